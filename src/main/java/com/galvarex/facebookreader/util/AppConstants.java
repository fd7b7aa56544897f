/*
 * Shared constants: opaque ARGB colours for error, not-sent and sent messages, plus string keys
 * for a threads-updated event, an update flag and the last-update-time preference.
 */
package com.galvarex.facebookreader.util;

public interface AppConstants {
    int MSG_ERROR_COLOR = 0xFFFF0000;
    int MSG_NOT_SENT_COLOR = 0xFF888888;
    int MSG_SENT_COLOR = 0xFF000000;
    String THREADS_UPDATED_EVENT = "THREADS_UPDATED_EVENT";

    String NEW_UPDATE_KEY = "NEW_UPDATE_KEY";

    String LAST_UPDATE_TIME_MILLIS_PREF = "last_update_time_millis";

}

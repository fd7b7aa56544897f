/*
 * A URLSpan that passes its URL to a settable handler when clicked.
 */
package com.galvarex.facebookreader.view;

import android.os.Parcel;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

public class ClickableUrlSpan extends URLSpan {
    private UrlClickHandler handler;

    public ClickableUrlSpan(final String url) {
        super(url);
    }

    public ClickableUrlSpan(final Parcel src) {
        super(src);
    }

    @Override
    public void onClick(final View widget) {
        Log.v(ClickableUrlSpan.class.getSimpleName(), "onClick");
        if(handler != null) {
            handler.onUrlClicked(getURL());
        }
    }

    public void setHandler(UrlClickHandler handler) {
        this.handler = handler;
    }

    public interface UrlClickHandler {
        void onUrlClicked(String url);
    }
}

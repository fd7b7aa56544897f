/*
 * Contract for loading photos of a user list, reporting redraw needs through the given handler.
 */
package com.galvarex.facebookreader.util;

import com.galvarex.facebookreader.model.User;

import java.util.List;

public interface UserPhotosLoader {

	void loadUserPhotos(final List<User> userList, final UserImageLoaderAsyncTask.RefreshHandler handler);
}

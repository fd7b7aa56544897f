/*
 * Lets loaders store a decoded Bitmap on a model object and read it back.
 */
package com.galvarex.facebookreader.util;

import android.graphics.Bitmap;

public interface HasBitmap {

    public void setBitmap(Bitmap bitmap);

    public Bitmap getBitmap();
}

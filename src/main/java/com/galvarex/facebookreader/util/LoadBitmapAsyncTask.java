/*
 * An AsyncTask that ignores its URL arguments and, in the background, produces the bitmap of a
 * drawable resource. Subclasses receive the result in onPostExecute.
 */
package com.galvarex.facebookreader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

public abstract class LoadBitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {
    private int resId;
    private Context context;

    public LoadBitmapAsyncTask(int resId, Context context) {
        this.resId = resId;
        this.context = context;
    }

    protected Bitmap doInBackground(String... urls) {

        // The cast requires the resource to be a bitmap image; a shape or other non-bitmap
        // drawable throws ClassCastException.
        Drawable blankDrawable = context.getResources().getDrawable(resId);
        Bitmap blankBitmap = ((BitmapDrawable) blankDrawable).getBitmap();

        return blankBitmap;
    }

    public abstract void onPostExecute(Bitmap result);
}

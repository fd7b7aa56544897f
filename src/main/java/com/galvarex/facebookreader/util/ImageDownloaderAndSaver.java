/*
 * An AsyncTask that gets a bitmap for a URL off the UI thread. It prefers a cached file in dir
 * named AppSingleton.FILES_PREFIX plus the filename; otherwise it downloads the image, writes that
 * file and decodes the file. onPostExecute runs on the UI thread, hands the result to the
 * HasBitmap target and then calls the subclass's onTaskFinished. downloadAndSaveImage is static,
 * so it can also be called directly on a worker thread.
 */
package com.galvarex.facebookreader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.galvarex.facebookreader.AppSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class ImageDownloaderAndSaver extends AsyncTask<String, Void, Bitmap> {
    private File dir;
    private Context context;
    private String filename;
    private HasBitmap hasBitmap;

    public ImageDownloaderAndSaver(Context context, File dir, String filename, HasBitmap hasBitmap) {
        this.dir = dir;
        this.filename = filename;
        this.context = context;
        this.hasBitmap = hasBitmap;
    }

    /**
     * Only the first URL argument is used.
     */
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];

        return downloadAndSaveImage(urldisplay, filename, this.dir, context);
    }

    /**
     * The result may be null, and it is passed to the target and the hook all the same.
     */
    protected void onPostExecute(Bitmap result) {
        hasBitmap.setBitmap(result);
        onTaskFinished();
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. It does not close the stream;
     * the caller does.
     */
    public static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];

        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }

    /**
     * Returns null when there is no cache file and the URL is null or empty, when decoding fails,
     * or on any error. A FileNotFoundException, which for example an HTTP 404 from URL.openStream
     * raises, is swallowed without a report.
     */
    public static Bitmap downloadAndSaveImage(String url, String filename, File dir, Context context) {
        Bitmap bitmap = null;
        try {
            InputStream in;
            String filenameToFile = AppSingleton.FILES_PREFIX + filename;
            File f = new File(dir, filenameToFile);

            // cached copy on disk takes precedence over the url
            if (f.exists()) {
                in = new FileInputStream(f);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } else {
                if (url == null || url.length() == 0) {
                    bitmap = null;
                } else {
                    in = new URL(url).openStream();
                    // Read whole before the cache file is made, so a cut download leaves no file.
                    byte[] data;
                    try {
                        data = toByteArray(in);
                    } finally {
                        in.close();
                    }

                    // Decoded from the written file, the same way a later cached load reads it.
                    f.createNewFile();
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }

                    InputStream is = new FileInputStream(f);
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }

            }

        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            // Other exceptions are reported only when they carry a message.
            if (e != null && e.getMessage() != null) {
                AppSingleton.INSTANCE.reportSilentError(e, "ImageDownloaderAndSaver", Thread.currentThread().getName(), context);
            }
        }
        return bitmap;
    }

    public abstract void onTaskFinished();
}

/*
 * An ImageView that plays an animated GIF. setGif decodes the stream into a GifDecoder and must be
 * called before playGif, which reads that decoder. playGif starts a background thread that walks
 * the frames, hands each to the UI thread through a Handler and sleeps for that frame's delay.
 * stopRendering only clears a flag, which the thread checks after finishing the current pass
 * through all frames.
 */
package com.galvarex.facebookreader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class GifDecoderView extends ImageView {

    /**
     * mIsPlayingGif is the request to keep looping. The internal flag stays true until the thread
     * exits, so calling playGif again after a stop starts nothing while the old thread is still
     * finishing.
     */
    private volatile boolean mIsPlayingGif = false;
    private volatile boolean mIsPlayingGifinternal = false;

    private GifDecoder mGifDecoder;

    private Bitmap mTmpBitmap;

    /**
     * Created on the constructing thread, normally the UI thread, so mUpdateResults runs there.
     */
    final Handler mHandler = new Handler();

    /**
     * Shows the most recent frame, skipping a null or recycled bitmap.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {

            if (mTmpBitmap != null && !mTmpBitmap.isRecycled()) {
                GifDecoderView.this.setImageBitmap(mTmpBitmap);
            }
        }
    };

    public GifDecoderView(Context context) {
        super(context);
    }

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifDecoderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Plays the decoded animation frame by frame on a background thread*/
    public synchronized void playGif(){
        if(!mIsPlayingGif && !mIsPlayingGifinternal) {
            mIsPlayingGif = true;
            mIsPlayingGifinternal = true;

            new Thread(new Runnable() {
                public void run() {
                    final int n = mGifDecoder.getFrameCount();
                    final int ntimes = mGifDecoder.getLoopCount();
                    int repetitionCounter = 0;
                    do {
                        for (int i = 0; i < n; i++) {
                            // A shared field, so if the UI thread lags, it may show a later frame
                            // than the one this post was made for.
                            mTmpBitmap = mGifDecoder.getFrame(i); // frame i
                            int t = mGifDecoder.getDelay(i); // display duration of frame in ms

                            mHandler.post(mUpdateResults);
                            try {
                                Thread.sleep(t);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // A loop count of 0 never increments the counter, so 0 <= 0 holds and the
                        // animation repeats until stopped. With a count of 2, the counter reaches
                        // 1, 2 and 3, giving three passes in all.
                        if (ntimes != 0) {
                            repetitionCounter++;
                        }
                    } while (mIsPlayingGif && (repetitionCounter <= ntimes));
                    mIsPlayingGifinternal = false;
                }
            }).start();

        }
    }

    /** Stops animation*/
    public void stopRendering(){
        mIsPlayingGif = false;
    }

    /** Sets input stream with data for gif animation*/
    public void setGif(InputStream is){
        mGifDecoder = new GifDecoder();
        mGifDecoder.read(is);
    }
}

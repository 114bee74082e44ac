/*
 * Shows video either through MediaCodec rendering onto the view's surface or by painting a Bitmap
 * in onDraw. hardDecodeImage rebuilds the decoder whenever the frame size changes, and releases it
 * on failure or when the surface is destroyed. drawImage converts RGBA bytes to packed ARGB ints
 * and stores them in a shared frame bitmap under the view's lock, which onDraw and getFrame also
 * take. isSurfaceReady and isHWDecoderSupported let the caller pick a path, and
 * setForceSoftwareDecode can turn the hardware path off.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

/**
 * Shows a video stream. With a hardware H.264 decoder, hardDecodeImage renders the access units
 * onto the surface; otherwise the caller decodes them and hands the pictures to drawImage, which
 * may be called from any thread.
 */
public class StreamView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String MIME_AVC = "video/avc";

    private final Bitmap.Config mConfig;
    private final boolean mHasHWDecoder;
    /**
     * These flags are volatile so that a write from one thread is seen by another without locking.
     */
    private volatile boolean mSurfaceReady;
    private volatile boolean mForceSoftwareDecode;
    private Bitmap mFrame;
    private MediaCodec mCodec;
    private int mCodecWidth;
    private int mCodecHeight;
    private long mFrameCount;

    public StreamView(Context context, Bitmap.Config config) {
        super(context);
        mConfig = config;
        mHasHWDecoder = hasAvcDecoder();
        getHolder().addCallback(this);
        setWillNotDraw(false);
    }

    /**
     * Scans the regular codecs for any decoder that lists video/avc, ignoring case. The
     * constructor checks this once.
     */
    private static boolean hasAvcDecoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(MIME_AVC)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isSurfaceReady() {
        return mSurfaceReady;
    }

    public boolean isHWDecoderSupported() {
        return !mForceSoftwareDecode && mHasHWDecoder;
    }

    public void setForceSoftwareDecode(boolean force) {
        mForceSoftwareDecode = force;
    }

    /**
     * Renders one access unit with the hardware decoder; false when it cannot.
     */
    public synchronized boolean hardDecodeImage(byte[] data, int size, int width, int height) {
        try {
            // A size change rebuilds the decoder. For example, 1280x720 followed by 640x480
            // releases the old codec and configures a new one on the same surface.
            if (mCodec == null || width != mCodecWidth || height != mCodecHeight) {
                releaseCodec();
                mCodec = MediaCodec.createDecoderByType(MIME_AVC);
                mCodec.configure(MediaFormat.createVideoFormat(MIME_AVC, width, height), getHolder().getSurface(), null, 0);
                mCodec.start();
                mCodecWidth = width;
                mCodecHeight = height;
            }
            // Waits up to 10000 µs (10 ms) for a free input slot. If none comes, the frame is
            // dropped and false is returned.
            int input = mCodec.dequeueInputBuffer(10000);
            if (input < 0) {
                return false;
            }
            ByteBuffer buffer = mCodec.getInputBuffer(input);
            buffer.clear();
            buffer.put(data, 0, size);
            // The presentation time is a counter that grows by 1000 µs per frame, not the stream's
            // timestamp.
            mCodec.queueInputBuffer(input, 0, size, mFrameCount++ * 1000, 0);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Drains without waiting and renders each ready output to the surface. Any negative
            // code, such as try-again or a format change, ends the loop.
            for (int output = mCodec.dequeueOutputBuffer(info, 0); output >= 0; output = mCodec.dequeueOutputBuffer(info, 0)) {
                mCodec.releaseOutputBuffer(output, true);
            }
            return true;
        } catch (Exception e) {
            Log.e("LinkBell", "Hardware decode fail:" + e.getMessage());
            // Dropping the broken codec makes the next call build a fresh one.
            releaseCodec();
            return false;
        }
    }

    private synchronized void releaseCodec() {
        if (mCodec != null) {
            try {
                mCodec.release();
            } catch (Exception e) {
                Log.e("LinkBell", "Release decoder fail:" + e.getMessage());
            }
            mCodec = null;
        }
    }

    /**
     * Shows a decoded picture of width x height pixels, 4 bytes each: R, G, B, A.
     */
    public void drawImage(ByteBuffer rgba, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // rgba must hold at least width*height*4 bytes. rewind makes reading start at position 0.
        int[] colors = new int[width * height];
        rgba.rewind();
        for (int i = 0; i < colors.length; i++) {
            int r = rgba.get() & 0xFF;
            int g = rgba.get() & 0xFF;
            int b = rgba.get() & 0xFF;
            int a = rgba.get() & 0xFF;
            // For example, the bytes 10, 20, 30, 255 become 0xFF0A141E.
            colors[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        // The conversion runs outside the lock, so onDraw waits only for the pixel copy.
        synchronized (this) {
            if (mFrame == null || mFrame.getWidth() != width || mFrame.getHeight() != height) {
                mFrame = Bitmap.createBitmap(width, height, mConfig);
            }
            mFrame.setPixels(colors, 0, width, 0, 0, width, height);
        }
        // postInvalidate can be called off the UI thread and schedules onDraw there.
        postInvalidate();
    }

    /**
     * A copy of the picture shown last, or null before the first one.
     */
    public synchronized Bitmap getFrame() {
        // A copy lets the caller keep the picture while later frames overwrite mFrame.
        return mFrame == null ? null : mFrame.copy(mFrame.getConfig(), false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            if (mFrame != null) {
                // Stretches the frame to the whole view, without keeping its aspect ratio.
                canvas.drawBitmap(mFrame, null, new Rect(0, 0, getWidth(), getHeight()), null);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The codec renders into this surface, so it is released once the surface is gone.
        mSurfaceReady = false;
        releaseCodec();
    }
}

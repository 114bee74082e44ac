package com.rallaria.linkbell.sdk.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Bounded queue of video frames between a stream callback and the thread that decodes or writes
 * them. add throws IllegalStateException when the queue is full; take blocks for the next frame
 * and hands its values, in the order they were added, to onTake.
 */
public abstract class ECVideoFrameQueue {
    private static class Frame {
        final byte[] data;
        final int size, frameIndex, frameType, width, height, reserved, sessionNo;
        final long timestamp;

        Frame(byte[] data, int size, int frameIndex, long timestamp, int frameType, int width, int height, int reserved,
              int sessionNo) {
            this.data = data;
            this.size = size;
            this.frameIndex = frameIndex;
            this.timestamp = timestamp;
            this.frameType = frameType;
            this.width = width;
            this.height = height;
            this.reserved = reserved;
            this.sessionNo = sessionNo;
        }
    }

    private final BlockingQueue<Frame> mQueue;

    protected ECVideoFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * The data is copied, because the caller may reuse its buffer.
     */
    public void add(byte[] data, int size, int frameIndex, long timestamp, int frameType, int width, int height,
                    int reserved, int sessionNo) {
        mQueue.add(new Frame(data.clone(), size, frameIndex, timestamp, frameType, width, height, reserved, sessionNo));
    }

    public boolean take() throws InterruptedException {
        Frame f = mQueue.take();
        return onTake(f.data, f.size, f.frameIndex, f.timestamp, f.frameType, f.width, f.height, f.reserved, f.sessionNo);
    }

    protected abstract boolean onTake(byte[] data, int size, int frameIndex, long timestamp, int frameType, int width,
                                      int height, int reserved, int sessionNo);

    public int size() {
        return mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }
}

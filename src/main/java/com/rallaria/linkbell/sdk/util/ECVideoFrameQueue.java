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
        final int a2, a3, a5, a6, a7, a8, sessionNo;
        final long timestamp;

        Frame(byte[] data, int a2, int a3, long timestamp, int a5, int a6, int a7, int a8, int sessionNo) {
            this.data = data;
            this.a2 = a2;
            this.a3 = a3;
            this.timestamp = timestamp;
            this.a5 = a5;
            this.a6 = a6;
            this.a7 = a7;
            this.a8 = a8;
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
    public void add(byte[] data, int a2, int a3, long timestamp, int a5, int a6, int a7, int a8, int sessionNo) {
        mQueue.add(new Frame(data.clone(), a2, a3, timestamp, a5, a6, a7, a8, sessionNo));
    }

    public boolean take() throws InterruptedException {
        Frame f = mQueue.take();
        return onTake(f.data, f.a2, f.a3, f.timestamp, f.a5, f.a6, f.a7, f.a8, f.sessionNo);
    }

    protected abstract boolean onTake(byte[] data, int a2, int a3, long timestamp, int a5, int a6, int a7, int a8,
                                      int sessionNo);

    public int size() {
        return mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }
}

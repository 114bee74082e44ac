package com.rallaria.linkbell.sdk.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Bounded queue of audio frames between a stream callback and the thread that plays or encodes
 * them. add waits while the queue is full; take blocks for the next frame and hands its values,
 * in the order they were added, to onTake.
 */
public abstract class ECAudioFrameQueue {
    private static class Frame {
        final byte[] data;
        final int size, frameIndex, sessionNo;
        final long timestamp;

        Frame(byte[] data, int size, int frameIndex, long timestamp, int sessionNo) {
            this.data = data;
            this.size = size;
            this.frameIndex = frameIndex;
            this.timestamp = timestamp;
            this.sessionNo = sessionNo;
        }
    }

    private final BlockingQueue<Frame> mQueue;

    protected ECAudioFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
    }

    public void add(byte[] data, int size, int frameIndex, long timestamp, int sessionNo) {
        try {
            mQueue.put(new Frame(data.clone(), size, frameIndex, timestamp, sessionNo));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean take() throws InterruptedException {
        Frame f = mQueue.take();
        return onTake(f.data, f.size, f.frameIndex, f.timestamp, f.sessionNo);
    }

    protected abstract boolean onTake(byte[] data, int size, int frameIndex, long timestamp, int sessionNo);

    public int size() {
        return mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }
}

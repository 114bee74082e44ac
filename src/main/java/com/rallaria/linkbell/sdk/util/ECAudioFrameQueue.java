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
        final int a2, a3, a5;
        final long timestamp;

        Frame(byte[] data, int a2, int a3, long timestamp, int a5) {
            this.data = data;
            this.a2 = a2;
            this.a3 = a3;
            this.timestamp = timestamp;
            this.a5 = a5;
        }
    }

    private final BlockingQueue<Frame> mQueue;

    protected ECAudioFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
    }

    public void add(byte[] data, int a2, int a3, long timestamp, int a5) {
        try {
            mQueue.put(new Frame(data.clone(), a2, a3, timestamp, a5));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean take() throws InterruptedException {
        Frame f = mQueue.take();
        return onTake(f.data, f.a2, f.a3, f.timestamp, f.a5);
    }

    protected abstract boolean onTake(byte[] data, int a2, int a3, long timestamp, int a5);

    public int size() {
        return mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }
}

package com.rallaria.easycamsdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues device commands and runs them one after the other on a single worker thread. The number
 * that send returns is unique per send and also serves as the playback session number.
 */
public class ECCommander {
    public interface ECCommand {
        int getHandle();

        String getMessage();
    }

    private static ECCommander sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final List<ECCommandTask> mTasks = new ArrayList<>();
    private int mSeq = 0;

    public static synchronized ECCommander getInstance() {
        if (sInstance == null) {
            sInstance = new ECCommander();
        }

        return sInstance;
    }

    /**
     * Returns a negative value when nothing will be sent (no command or no session), otherwise the
     * sequence number of this send, starting at 1.
     */
    public synchronized int send(ECCommand cmd) {
        if (cmd == null || cmd.getHandle() < 0) {
            return -1;
        }

        mSeq = (mSeq == Integer.MAX_VALUE) ? 1 : mSeq + 1;
        ECCommandTask task = new ECCommandTask(cmd, mSeq);
        mTasks.add(task);
        mExecutor.execute(() -> {
            task.run();
            synchronized (ECCommander.this) {
                mTasks.remove(task);
            }
        });

        return mSeq;
    }

    /**
     * Discards every queued command and ignores the reply in flight, without any callback.
     */
    public synchronized void dropAllCommand() {
        for (ECCommandTask task : mTasks) {
            task.cancel();
        }
        mTasks.clear();
    }
}

package com.rallaria.easycamsdk;

/**
 * One send of one command: hands the command's JSON to the session and waits for the reply. When
 * no reply arrives, nothing is reported, so the command's own timeout (10) ends it.
 */
public class ECCommandTask implements Runnable {
    public interface ECCommandResponse {
        void onCommandResult(ECCommandTask cmdTask, int handle, int result, String msg);

        void onCommandSendFail(ECCommandTask cmdTask, int handle, int errCode);
    }

    private static final int REPLY_TIMEOUT_MS = 20 * 1000;

    private final ECCommander.ECCommand mCommand;
    private final int mSeq;
    private volatile boolean mCancelled;

    public ECCommandTask(ECCommander.ECCommand cmd, int seq) {
        mCommand = cmd;
        mSeq = seq;
    }

    public void cancel() {
        mCancelled = true;
    }

    @Override
    public void run() {
        if (mCancelled) {
            return;
        }

        int handle = mCommand.getHandle();
        ECCommandResponse response = (mCommand instanceof ECCommandResponse) ? (ECCommandResponse) mCommand : null;
        int ret = EasyCamApi.getInstance().sendCommand(handle, mSeq, mCommand.getMessage());
        if (ret < 0) {
            if (!mCancelled && response != null) {
                response.onCommandSendFail(this, handle, ret);
            }
            return;
        }

        String reply = EasyCamApi.getInstance().waitCommandReply(handle, mSeq, REPLY_TIMEOUT_MS);
        if (!mCancelled && response != null && reply != null) {
            response.onCommandResult(this, handle, 0, reply);
        }
    }
}

/*
 * Sends a bare command-528 request that carries no settings, and reports the device's answer. When
 * the command goes through ECCommander, ECCommandTask passes the reply to onCommandResult on the
 * worker thread. CommandHandler then delivers it on the Looper of the thread that built the
 * command: onCommandSuccess gets the caller's param, and onCommandFail gets a code.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 528, which turns the device's picture upside down, or back.
 */
public class ECFlipVideoCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ECFlipVideoCommand mContext;

        public CommandHandler(ECFlipVideoCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECVideoMirrorFlipParam) msg.obj);
                    break;

                default:
                    // Gets 10 for the timeout, -1 for an unparsable reply, -2 for a failed send,
                    // or the device's own non-zero result.
                    mContext.onCommandFail(msg.what);
                    break;

            }

            // Any real result cancels the pending timeout message
            if (msg.what != 10) {
                removeMessages(10);
            }
        }
    }

    private int mHandle;
    /**
     * Never read or written by this command; it is only handed back to onCommandSuccess.
     */
    private ECVideoMirrorFlipParam mParam;

    private CommandHandler mCommandHandler;

    public ECFlipVideoCommand(int handle, ECVideoMirrorFlipParam param) {
        mHandle = handle;
        mParam = param;

        // The timeout runs from construction, not from the send, so queueing behind earlier
        // commands counts. A negative handle makes ECCommander.send refuse the command, leaving
        // onCommandFail(10) as its only report.
        mCommandHandler = new CommandHandler(this);
        // Report a timeout (10) if no result arrives within 15 seconds
        mCommandHandler.sendEmptyMessageDelayed(10, 15 * 1000);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("cmdId", 528);

        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int result, String msg) {
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (msg != null) {
            try {
                // A reply that is not JSON or has no result reports -1, and {"result":4} reaches
                // onCommandFail(4).
                JSONObject jsonObj = new JSONObject(msg);
                // A device that could not switch the picture answers a result other than 0.
                if (jsonObj.getInt("result") != 0) {
                    result = jsonObj.getInt("result");
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse flip video result fail:" + e.getMessage());
                result = -1;
            }
        }

        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    protected void onCommandSuccess(ECFlipVideoCommand cmd, ECVideoMirrorFlipParam param) {
    }

    protected void onCommandFail(int err) {

    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errCode) {
        Message reportMsg = new Message();
        // The session's errCode is dropped; the hook always sees -2.
        reportMsg.what = -2;
        mCommandHandler.sendMessage(reportMsg);
    }
}

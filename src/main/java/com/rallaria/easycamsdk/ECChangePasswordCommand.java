/*
 * Changes the device password with command 514: getMessage puts the param's old and new passwords
 * into the JSON request, and onCommandResult copies the reply's fields back into that same param.
 * When the command goes through ECCommander, both callbacks from ECCommandTask run on its single
 * worker thread. They post a Message, and CommandHandler turns it into onCommandSuccess or
 * onCommandFail on the thread that built the command.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 514, which changes the device's password from the old one in the param to the new
 * one. The device may move to a new event channel.
 */
public class ECChangePasswordCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    /**
     * Made through Handler's no-argument constructor, so it is bound to the Looper of the thread
     * that constructs the command, and both hooks run there.
     */
    private static class CommandHandler extends Handler {
        private ECChangePasswordCommand mContext;

        public CommandHandler(ECChangePasswordCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECChangePasswordParam) msg.obj);
                    break;

                default:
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
    private ECChangePasswordParam mParam;

    private CommandHandler mCommandHandler;

    public ECChangePasswordCommand(int handle, ECChangePasswordParam param) {
        mHandle = handle;
        mParam = param;

        // The 15 seconds count from construction, not from the send, so time queued behind other
        // commands on the single worker thread counts too. A negative handle makes
        // ECCommander.send refuse the command, and ECCommander.dropAllCommand cancels without
        // callbacks; either way onCommandFail(10) is the only report.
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
            jsonObj.put("cmdId", 514);
            jsonObj.put("oldPassword", mParam.getOldPassword());
            jsonObj.put("newPassword", mParam.getNewPassword());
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
                JSONObject jsonObj = new JSONObject(msg);
                // getInt makes changeResult required, and a reply without it reports -1. A parsed
                // value is not checked: {"changeResult":1} still reports 0 and reaches
                // onCommandSuccess with getChangeResult() returning 1, so callers must read it.
                mParam.setChangeResult(jsonObj.getInt("changeResult"));
                mParam.setEventChannel(jsonObj.optInt("eventChannel", -1));
            } catch (Exception e) {
                Log.e("LinkBell", "Parse change password result fail:" + e.getMessage());
                result = -1;
            }
        }

        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    protected void onCommandSuccess(ECChangePasswordCommand cmd, ECChangePasswordParam param) {
    }

    protected void onCommandFail(int err) {

    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errCode) {
        Message reportMsg = new Message();
        // The session's errCode is dropped, so every send failure reaches onCommandFail as -2,
        // with no param attached.
        reportMsg.what = -2;
        mCommandHandler.sendMessage(reportMsg);
    }
}

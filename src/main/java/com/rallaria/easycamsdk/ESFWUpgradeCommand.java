/*
 * Asks a station over a session to download firmware from the URL in an ECFWUpgradeParam and
 * upgrade, then reports the outcome on the thread that built the command. getMessage gives the
 * command-515 request. onCommandResult or onCommandSendFail post a code to a private Handler,
 * which also gets a delayed code 10 as a timeout. Code 0 calls onCommandSuccess with the param,
 * and any other code calls onCommandFail.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 515 through a station, which has the station fetch the firmware at the param's
 * download URL and upgrade to it.
 */
public class ESFWUpgradeCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ESFWUpgradeCommand mContext;

        public CommandHandler(ESFWUpgradeCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECFWUpgradeParam) msg.obj);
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
    private ECFWUpgradeParam mParam;

    private CommandHandler mCommandHandler;

    public ESFWUpgradeCommand(int handle, ECFWUpgradeParam param) {
        mHandle = handle;
        mParam = param;

        // Creating the handler here binds it to the constructing thread's Looper, which is also
        // where both hooks run.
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
            jsonObj.put("cmdId", 515);
            // If the URL is null, JSONObject.put removes the key, so the request then carries only
            // cmdId.
            jsonObj.put("url", mParam.getFWDownloadUrl());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int result, String msg) {
        // Replies for another session are ignored, so the timeout may still fire and report code
        // 10.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (msg != null) {
            try {
                JSONObject jsonObj = new JSONObject(msg);
                // A nonzero result in the reply, such as 2, replaces the transport result; a zero
                // keeps whatever code the transport gave. A reply that cannot be parsed is
                // reported as -1.
                if (jsonObj.getInt("result") != 0) {
                    result = jsonObj.getInt("result");
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse station FW upgrade result fail:" + e.getMessage());
                result = -1;
            }
        }

        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    protected void onCommandSuccess(ESFWUpgradeCommand cmd, ECFWUpgradeParam param) {
    }

    protected void onCommandFail(int err) {

    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errCode) {
        // errCode is dropped; callers only see -2, and no param is attached.
        Message reportMsg = new Message();
        reportMsg.what = -2;
        mCommandHandler.sendMessage(reportMsg);
    }
}

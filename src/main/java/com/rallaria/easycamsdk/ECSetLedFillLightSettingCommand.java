/*
 * Writes the LED fill light setting from the caller's param into one request and reports whether
 * the device accepted it. The param is read only when getMessage builds the request, so changes
 * made to it before then are the ones sent. Construction arms a 15-second timeout reported as 10;
 * the reply, a send failure (-2) or the timeout each reach the handler, which calls
 * onCommandSuccess for 0 and onCommandFail otherwise, and any non-timeout message cancels the
 * timeout.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 523 to change the LED fill light to the param's values, with the keys of command
 * 522.
 */
public class ECSetLedFillLightSettingCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ECSetLedFillLightSettingCommand mContext;

        public CommandHandler(ECSetLedFillLightSettingCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECLedFillLightParam) msg.obj);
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
    private ECLedFillLightParam mParam;

    private CommandHandler mCommandHandler;

    public ECSetLedFillLightSettingCommand(int handle, ECLedFillLightParam param) {
        mHandle = handle;
        mParam = param;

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
            jsonObj.put("cmdId", 523);
            // The boolean goes out as 1 for on and 0 for off; lightOnTime is passed on as the
            // param holds it, with no range check here.
            jsonObj.put("enable", mParam.isEnable() ? 1 : 0);
            jsonObj.put("lightOnTime", mParam.getLightOnTime());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int result, String msg) {
        // A reply for another session is ignored, leaving the timeout to report 10.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (msg != null) {
            try {
                JSONObject jsonObj = new JSONObject(msg);
                // A device result of 0 keeps the passed code, so a nonzero transport code still
                // fails; any nonzero device value, for example -3, replaces it and reaches
                // onCommandFail as -3.
                if (jsonObj.getInt("result") != 0) {
                    result = jsonObj.getInt("result");
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse set LED fill light setting result fail:" + e.getMessage());
                // Unparsable text or a missing result key becomes -1.
                result = -1;
            }
        }

        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    protected void onCommandSuccess(ECSetLedFillLightSettingCommand cmd, ECLedFillLightParam param) {
    }

    protected void onCommandFail(int err) {

    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errCode) {
        Message reportMsg = new Message();
        reportMsg.what = -2;
        mCommandHandler.sendMessage(reportMsg);
    }
}

/*
 * Requests the LED fill-light setting with a JSON message that carries only cmdId 522, then parses
 * the reply's enable and lightOnTime into the caller's ECLedFillLightParam. The outcome arrives
 * through onCommandResult or onCommandSendFail, which post a Message whose what is the result code
 * to CommandHandler. The handler calls onCommandSuccess for 0 and onCommandFail for any other
 * code. The two protected hooks are empty, so a subclass overrides them to act on the outcome.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECGetLedFillLightSettingCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ECGetLedFillLightSettingCommand mContext;

        public CommandHandler(ECGetLedFillLightSettingCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECLedFillLightParam) msg.obj);
                    break;

                default:
                    // Every nonzero code lands here, including -1 for a reply that failed to parse
                    // and -2 for a send failure.
                    mContext.onCommandFail(msg.what);
                    break;

            }

        }
    }

    private int mHandle;
    private ECLedFillLightParam mParam;

    private CommandHandler mCommandHandler;

    public ECGetLedFillLightSettingCommand(int handle, ECLedFillLightParam param) {
        mHandle = handle;
        mParam = param;

        // The no-argument Handler constructor binds to the constructing thread's Looper. The
        // command must therefore be created on a thread that has one, and the callbacks later run
        // there.
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("cmdId", 522);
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

                // Only 1 counts as enabled; any other integer gives false.
                mParam.setEnable(jsonObj.getInt("enable") == 1);
                mParam.setLightOnTime(jsonObj.getInt("lightOnTime"));
            } catch (Exception e) {
                Log.e("LinkBell", "Parse LED fill light setting result fail:" + e.getMessage());
                result = -1;
            }
        }

        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    protected void onCommandSuccess(ECGetLedFillLightSettingCommand cmd, ECLedFillLightParam param) {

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

/*
 * Builds a command-513 JSON request from the settings in an ECDevInfoParam and turns the station's
 * reply into a callback on the thread that built the command. The object is both the command,
 * whose getHandle and getMessage supply the session and payload, and the response, whose
 * onCommandResult or onCommandSendFail receive the outcome. Each outcome is posted as a code to a
 * private Handler, which also gets a delayed code 10 as a timeout. Code 0 calls onCommandSuccess
 * with the param, and any other code calls onCommandFail.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 513 through a station to change the station's settings to the values of the param
 * that are not -1.
 */
public class ESDevInfoSetCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    /**
     * Runs each posted code on the constructing thread and maps it to one hook: 0 casts obj back
     * to the param for onCommandSuccess, and anything else goes to onCommandFail.
     */
    private static class CommandHandler extends Handler {
        private ESDevInfoSetCommand mContext;

        public CommandHandler(ESDevInfoSetCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECDevInfoParam) msg.obj);
                    break;

                default:
                    // Failure codes come from this class as -1 for an unreadable reply, -2 for a
                    // send failure and 10 for the timeout, or else from the transport or the
                    // station's own result.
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
    private ECDevInfoParam mParam;

    private CommandHandler mCommandHandler;

    public ESDevInfoSetCommand(int handle, ECDevInfoParam param) {
        mHandle = handle;
        mParam = param;

        // A Handler built with no Looper argument binds to the constructing thread's Looper, so
        // the command must be created on a thread that has one, and both hooks run there.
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
            jsonObj.put("cmdId", 513);
            // Only the settings that are not -1 are sent, so a fresh param changes one setting alone.
            if (mParam.getPwrFreq() != -1) {
                jsonObj.put("pwrFreq", mParam.getPwrFreq());
            }
            if (mParam.getTimeZone() != -1) {
                jsonObj.put("timeZone", mParam.getTimeZone());
            }
            if (mParam.getTimeDst() != -1) {
                jsonObj.put("timeDst", mParam.getTimeDst());
            }
            if (mParam.getRecordMode() != -1) {
                jsonObj.put("recordMode", mParam.getRecordMode());
            }
            if (mParam.getTalkVol() != -1) {
                jsonObj.put("talkVol", mParam.getTalkVol());
            }
            if (mParam.getRemoveAlarmEnable() != -1) {
                jsonObj.put("removeAlarmEnable", mParam.getRemoveAlarmEnable());
            }
            if (mParam.getBatType() != -1) {
                jsonObj.put("batType", mParam.getBatType());
            }
            if (mParam.getDisableChargingBlink() != -1) {
                jsonObj.put("disableChargingBlink", mParam.getDisableChargingBlink());
            }
            if (mParam.getIndicatorEnable() != -1) {
                jsonObj.put("indicatorEnable", mParam.getIndicatorEnable());
            }
            if (mParam.getRingVolume() != -1) {
                jsonObj.put("ringVolume", mParam.getRingVolume());
            }
            if (mParam.getMicVolume() != -1) {
                jsonObj.put("micVolume", mParam.getMicVolume());
            }
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int result, String msg) {
        // A reply for another session is dropped with no callback, and the timeout stays pending.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (msg != null) {
            try {
                JSONObject jsonObj = new JSONObject(msg);
                // The transport result stands unless the reply's result is nonzero; for example,
                // transport 0 with {"result":3} reports 3, while {"result":0} keeps the transport
                // code.
                if (jsonObj.getInt("result") != 0) {
                    result = jsonObj.getInt("result");
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse station set dev info result fail:" + e.getMessage());
                // A reply that is not JSON, or has no integer result key, is reported as -1.
                result = -1;
            }
        }

        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    /**
     * Both hooks are empty, so a subclass overrides them to act; success hands back the same param
     * that was sent.
     */
    protected void onCommandSuccess(ESDevInfoSetCommand cmd, ECDevInfoParam param) {
    }

    protected void onCommandFail(int err) {

    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errCode) {
        Message reportMsg = new Message();
        // errCode is not passed on; a send failure always shows up as -2 with no param attached.
        reportMsg.what = -2;
        mCommandHandler.sendMessage(reportMsg);
    }
}

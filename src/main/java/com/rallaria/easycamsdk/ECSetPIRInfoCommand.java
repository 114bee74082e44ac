/*
 * Builds one request from the PIR settings in the caller's param and reports whether the device
 * accepted it. The request always carries the enable flag, sensitivity, week bitmap, one detection
 * time per weekday and the record duration; area and loitering time are added only when the param
 * holds something other than -1. A nonzero device result replaces the passed code, bad reply text
 * gives -1, and the handler turns 0 into onCommandSuccess and anything else, including the
 * 15-second timeout code 10 and send failure -2, into onCommandFail.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 518 to change the PIR settings to the param's values, with the keys of command
 * 517. The optional values are sent only when they are not -1.
 */
public class ECSetPIRInfoCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ECSetPIRInfoCommand mContext;

        public CommandHandler(ECSetPIRInfoCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECPIRInfoParam) msg.obj);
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
    private ECPIRInfoParam mParam;

    private CommandHandler mCommandHandler;

    public ECSetPIRInfoCommand(int handle, ECPIRInfoParam param) {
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
            jsonObj.put("cmdId", 518);
            // enable is sent as 1 or 0; the other values are passed on as the param holds them,
            // with no range checks in this method.
            jsonObj.put("enable", mParam.isEnable() ? 1 : 0);
            jsonObj.put("sensitivity", mParam.getSensitivity());
            jsonObj.put("weekBitmap", mParam.getWeekBitmap());
            jsonObj.put("detectTimeSun", mParam.getDetectTimeSun());
            jsonObj.put("detectTimeMon", mParam.getDetectTimeMon());
            jsonObj.put("detectTimeTue", mParam.getDetectTimeTue());
            jsonObj.put("detectTimeWed", mParam.getDetectTimeWed());
            jsonObj.put("detectTimeThu", mParam.getDetectTimeThu());
            jsonObj.put("detectTimeFri", mParam.getDetectTimeFri());
            jsonObj.put("detectTimeSat", mParam.getDetectTimeSat());
            jsonObj.put("recordDuration", mParam.getRecordDuration());
            // -1 marks an unset optional value: with area 3 and loitering time -1, the request
            // gets "area":3 and no loitering key at all.
            if (mParam.getArea() != -1) {
                jsonObj.put("area", mParam.getArea());
            }
            if (mParam.getLoiteringDetTime() != -1) {
                // The value from getLoiteringDetTime goes out under the key loiteringTime.
                jsonObj.put("loiteringTime", mParam.getLoiteringDetTime());
            }
        } catch (JSONException e) {
            // If a put throws, the error is logged and the request still goes out with the keys
            // added before the failure.
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int result, String msg) {
        // A mismatched session handle drops the reply; the timeout then reports 10.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (msg != null) {
            try {
                JSONObject jsonObj = new JSONObject(msg);
                if (jsonObj.getInt("result") != 0) {
                    result = jsonObj.getInt("result");
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse set PIR info result fail:" + e.getMessage());
                result = -1;
            }
        }

        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    protected void onCommandSuccess(ECSetPIRInfoCommand cmd, ECPIRInfoParam param) {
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

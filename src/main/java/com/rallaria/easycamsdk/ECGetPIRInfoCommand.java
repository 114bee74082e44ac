/*
 * Requests PIR detection settings with a JSON message holding only cmdId 517, and copies the
 * reply's fields into the caller's ECPIRInfoParam. The constructor starts a 15-second timer by
 * queueing message 10, so the time counts from construction, not from sending. onCommandResult and
 * onCommandSendFail post the real outcome to the same CommandHandler. The handler dispatches 0 to
 * onCommandSuccess and every other code to onCommandFail, then cancels the queued timer.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECGetPIRInfoCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ECGetPIRInfoCommand mContext;

        public CommandHandler(ECGetPIRInfoCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECPIRInfoParam) msg.obj);
                    break;

                default:
                    // A fired timer also reaches this branch, so a timeout shows up as
                    // onCommandFail(10).
                    mContext.onCommandFail(msg.what);
                    break;

            }

            // Any real result cancels the pending timeout message
            if (msg.what != 10) {
                // removeMessages only drops a timer that is still in the queue. If the timer
                // already fired, a late result still calls a second hook after onCommandFail(10).
                removeMessages(10);
            }
        }
    }

    private int mHandle;
    private ECPIRInfoParam mParam;

    private CommandHandler mCommandHandler;

    public ECGetPIRInfoCommand(int handle, ECPIRInfoParam param) {
        mHandle = handle;
        mParam = param;

        // The handler binds to the constructing thread's Looper, which then runs both the timeout
        // and the result callbacks.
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
            jsonObj.put("cmdId", 517);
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
                Log.d("LinkBell", "GetPIRInfo:" + msg);
                // These eleven keys are required. If any is missing, getInt throws and the result
                // becomes -1, and any fields parsed before the missing key are already written
                // into mParam.
                mParam.setEnable(jsonObj.getInt("enable") == 1);
                mParam.setSensitivity(jsonObj.getInt("sensitivity"));
                mParam.setWeekBitmap(jsonObj.getInt("weekBitmap"));
                mParam.setDetectTimeSun(jsonObj.getInt("detectTimeSun"));
                mParam.setDetectTimeMon(jsonObj.getInt("detectTimeMon"));
                mParam.setDetectTimeTue(jsonObj.getInt("detectTimeTue"));
                mParam.setDetectTimeWed(jsonObj.getInt("detectTimeWed"));
                mParam.setDetectTimeThu(jsonObj.getInt("detectTimeThu"));
                mParam.setDetectTimeFri(jsonObj.getInt("detectTimeFri"));
                mParam.setDetectTimeSat(jsonObj.getInt("detectTimeSat"));

                mParam.setRecordDuration(jsonObj.getInt("recordDuration"));

                // These three keys are optional. When one is absent, its field keeps its previous
                // value, which is -1 for a fresh param.
                if (jsonObj.has("area")) {
                    mParam.setArea(jsonObj.getInt("area"));
                }

                if (jsonObj.has("pirSettingVersion")) {
                    mParam.setPIRSettingVer(jsonObj.getInt("pirSettingVersion"));
                }

                if (jsonObj.has("loiteringTime")) {
                    mParam.setLoiteringDetTime(jsonObj.getInt("loiteringTime"));
                }

            } catch (Exception e) {
                Log.e("LinkBell", "Parse PIR info result fail:" + e.getMessage());
                result = -1;
            }
        }

        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    protected void onCommandSuccess(ECGetPIRInfoCommand cmd, ECPIRInfoParam param) {
    }

    protected void onCommandFail(int err) {

    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errCode) {
        Message reportMsg = new Message();
        // The errCode is dropped; callers only see -2.
        reportMsg.what = -2;
        mCommandHandler.sendMessage(reportMsg);
    }
}

/*
 * Reads the device's info with a bare command-512 request and copies the reply's fields into the
 * caller's ECDevInfoParam. When the command goes through ECCommander, sending and parsing run on
 * its worker thread. CommandHandler is bound to the Looper of the thread that built the command,
 * and it calls onCommandSuccess with that param or onCommandFail with a code. The codes are 10
 * when nothing is reported within 15 seconds, -1 for a reply that cannot be parsed and -2 for a
 * failed send.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 512 to read the device's info and settings into the param.
 */
public class ECDevInfoGetCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ECDevInfoGetCommand mContext;

        public CommandHandler(ECDevInfoGetCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECDevInfoParam) msg.obj);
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
    private ECDevInfoParam mParam;

    private CommandHandler mCommandHandler;

    public ECDevInfoGetCommand(int handle, ECDevInfoParam param) {
        mHandle = handle;
        mParam = param;

        // The timer starts here, not at the send, so waiting in ECCommander's single-thread queue
        // uses up the 15 seconds too. A command whose handle is negative is refused by
        // ECCommander.send, and its only report is this timeout.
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
            jsonObj.put("cmdId", 512);

        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObj.toString();
    }

    /**
     * ECCommandTask calls this with result 0 and the raw reply, on the worker thread. The param is
     * filled before the Message is posted, so the hooks see the finished values.
     */
    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int result, String msg) {
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (msg != null) {
            try {
                JSONObject jsonObj = new JSONObject(msg);
                // Names are required; each number is optional and stays -1 (0 for the SD sizes and the
                // firmware code) when the device leaves it out.
                mParam.setFWVerName(jsonObj.getString("fwVerName"));
                // Fields are set one at a time, so a failure partway keeps what was set before it.
                // A reply with fwVerName but no productName leaves the new firmware name in the
                // param and still reports -1.
                mParam.setProductName(jsonObj.getString("productName"));
                mParam.setModelName(jsonObj.getString("modelName"));
                if (jsonObj.has("fwVerCode")) {
                    // has only checks that the key exists; a value getInt cannot read as an int
                    // throws and ends parsing at that key with -1.
                    mParam.setFWVerCode(jsonObj.getInt("fwVerCode"));
                }
                if (jsonObj.has("pwrFreq")) {
                    mParam.setPwrFreq(jsonObj.getInt("pwrFreq"));
                }
                if (jsonObj.has("batPercent")) {
                    mParam.setBatPercent(jsonObj.getInt("batPercent"));
                }
                if (jsonObj.has("utcTimeSec")) {
                    mParam.setUtcTimeSec(jsonObj.getInt("utcTimeSec"));
                }
                if (jsonObj.has("timeZone")) {
                    mParam.setTimeZone(jsonObj.getInt("timeZone"));
                }
                if (jsonObj.has("timeDst")) {
                    mParam.setTimeDst(jsonObj.getInt("timeDst"));
                }
                if (jsonObj.has("langCode")) {
                    mParam.setLangCode(jsonObj.getInt("langCode"));
                }
                if (jsonObj.has("sdTotalMB")) {
                    mParam.setSdTotalMB(jsonObj.getInt("sdTotalMB"));
                }
                if (jsonObj.has("sdFreeMB")) {
                    mParam.setSdFreeMB(jsonObj.getInt("sdFreeMB"));
                }
                if (jsonObj.has("estimateRecordDays")) {
                    mParam.setEstimateRecordDays(jsonObj.getInt("estimateRecordDays"));
                }
                if (jsonObj.has("recordMode")) {
                    mParam.setRecordMode(jsonObj.getInt("recordMode"));
                }
                if (jsonObj.has("talkVol")) {
                    mParam.setTalkVol(jsonObj.getInt("talkVol"));
                }
                if (jsonObj.has("removeAlarmEnable")) {
                    mParam.setRemoveAlarmEnable(jsonObj.getInt("removeAlarmEnable"));
                }
                if (jsonObj.has("batType")) {
                    mParam.setBatType(jsonObj.getInt("batType"));
                }
                if (jsonObj.has("disableChargingBlink")) {
                    mParam.setDisableChargingBlink(jsonObj.getInt("disableChargingBlink"));
                }
                if (jsonObj.has("indicatorEnable")) {
                    mParam.setIndicatorEnable(jsonObj.getInt("indicatorEnable"));
                }
                if (jsonObj.has("ringVolume")) {
                    mParam.setRingVolume(jsonObj.getInt("ringVolume"));
                }
                if (jsonObj.has("micVolume")) {
                    mParam.setMicVolume(jsonObj.getInt("micVolume"));
                }
                if (jsonObj.has("supportCW2015")) {
                    mParam.setSupportCW2015(jsonObj.getInt("supportCW2015"));
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse get dev info result fail:" + e.getMessage());
                // This replaces the 0 passed in by ECCommandTask, so CommandHandler sends the
                // reply to onCommandFail(-1).
                result = -1;
            }
        }

        // Posted even when msg is null, in which case the unchanged result reports success with
        // the param untouched.
        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    /**
     * Empty hook for a subclass to override; it runs on the handler's thread and receives the same
     * param object the caller passed in.
     */
    protected void onCommandSuccess(ECDevInfoGetCommand cmd, ECDevInfoParam param) {
    }

    protected void onCommandFail(int err) {

    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errCode) {
        Message reportMsg = new Message();
        // The session's errCode is not forwarded: every send failure reaches onCommandFail as -2,
        // with no param.
        reportMsg.what = -2;
        mCommandHandler.sendMessage(reportMsg);
    }
}

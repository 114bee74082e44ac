/*
 * Asks the device to play the recording that holds a given event, sending the event time and id
 * from the param, and stores the device's answer back into that param. Unlike the set commands,
 * the device's result goes only into the param and not into the reported code: a reply of -6 with
 * transport code 0 still calls onCommandSuccess, so the caller must check getResult. Construction
 * arms the 15-second timeout (10), a send failure reports -2, and every non-timeout message clears
 * the timeout.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 773 to play the recording that holds the event in the param. Its frames come
 * through the playback stream callback, tagged with the number that ECCommander.send returned for
 * this command.
 */
public class ECStartPlayEventRecordCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ECStartPlayEventRecordCommand mContext;

        public CommandHandler(ECStartPlayEventRecordCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECStartPlayEventRecordParam) msg.obj);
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
    private ECStartPlayEventRecordParam mParam;

    private CommandHandler mCommandHandler;

    public ECStartPlayEventRecordCommand(int handle, ECStartPlayEventRecordParam param) {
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
            jsonObj.put("cmdId", 773);
            jsonObj.put("eventTime", mParam.getEventTime());
            jsonObj.put("eventId", mParam.getEventId());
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
                // A missing result key throws and reports -1, with the param's result left as it
                // was.
                mParam.setResult(jsonObj.getInt("result"));
                if (mParam.getResult() == 0) {
                    // totalTime is required only on success, so with result 0 a reply lacking it
                    // fails as -1 after the 0 is already stored; on a nonzero result the other
                    // fields keep their prior values, -1 and false for a new param.
                    mParam.setTotalTime(jsonObj.getInt("totalTime"));
                    // optInt gives 0 when the key is missing, so only an explicit 1 turns the flag
                    // on; 0 or 2 both mean false.
                    mParam.setSupportSessionNo(jsonObj.optInt("supportSessionNo") == 1);
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse start play event record result fail:" + e.getMessage());
                result = -1;
            }
        }

        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    protected void onCommandSuccess(ECStartPlayEventRecordCommand cmd, ECStartPlayEventRecordParam param) {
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

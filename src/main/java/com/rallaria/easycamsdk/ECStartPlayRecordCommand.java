/*
 * Asks the device to play the recording file named in the param and writes the device's answer,
 * play length, picture size and frame-tagging flag back into that param. The device's result is
 * stored in the param only, so a refusal such as -2 still arrives through onCommandSuccess when
 * the transport code is 0, and the caller reads getResult to tell. Construction starts a 15-second
 * timeout reported as 10, a send failure reports -2, and any non-timeout message removes the
 * pending timeout.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 771 to play the recording named in the param. Its frames come through the playback
 * stream callback, tagged with the number that ECCommander.send returned for this command.
 */
public class ECStartPlayRecordCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ECStartPlayRecordCommand mContext;

        public CommandHandler(ECStartPlayRecordCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECStartPlayRecordParam) msg.obj);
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
    private ECStartPlayRecordParam mParam;

    private CommandHandler mCommandHandler;

    public ECStartPlayRecordCommand(int handle, ECStartPlayRecordParam param) {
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
            jsonObj.put("cmdId", 771);
            // Only the file name is sent; the param's MAC is not part of this request.
            jsonObj.put("fileName", mParam.getFileName());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int result, String msg) {
        // Replies for another session are dropped, leaving the timeout to fire.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (msg != null) {
            try {
                JSONObject jsonObj = new JSONObject(msg);
                // result is required: without it the report becomes -1 and the param keeps its
                // previous result, -1 for a new one.
                mParam.setResult(jsonObj.getInt("result"));
                if (mParam.getResult() == 0) {
                    // On result 0, totalTime, videoWidth and videoHeight must all be present; if
                    // one is missing, those before it are stored and the report becomes -1.
                    // supportSessionNo is optional and only 1 sets it.
                    mParam.setTotalTime(jsonObj.getInt("totalTime"));
                    mParam.setVideoWidth(jsonObj.getInt("videoWidth"));
                    mParam.setVideoHeight(jsonObj.getInt("videoHeight"));
                    mParam.setSupportSessionNo(jsonObj.optInt("supportSessionNo") == 1);
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse start play record result fail:" + e.getMessage());
                result = -1;
            }
        }

        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    protected void onCommandSuccess(ECStartPlayRecordCommand cmd, ECStartPlayRecordParam param) {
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

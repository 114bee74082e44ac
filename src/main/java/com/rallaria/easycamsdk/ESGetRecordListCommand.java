/*
 * Requests one page of a device's records for a given year, month and day through a station with
 * command 769, and stores the reply in an ECRecordListParam. getMessage builds the request from
 * the param's date, MAC and optional page. onCommandResult copies the device's return value, the
 * total and the record strings back into the same param, then posts a code to a private Handler,
 * which also gets a delayed code 10 as a timeout. Code 0 calls onCommandSuccess, and any other
 * code calls onCommandFail.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 769 through a station for the record list of its device (its MAC), for the date
 * and page in the param.
 */
public class ESGetRecordListCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ESGetRecordListCommand mContext;

        public CommandHandler(ESGetRecordListCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECRecordListParam) msg.obj);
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
    private ECRecordListParam mParam;

    private CommandHandler mCommandHandler;

    public ESGetRecordListCommand(int handle, ECRecordListParam param) {
        mHandle = handle;
        mParam = param;

        // The handler binds to the constructing thread's Looper, which is where the record list is
        // handed over.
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
            jsonObj.put("cmdId", 769);
            jsonObj.put("year", mParam.getYear());
            jsonObj.put("month", mParam.getMonth());
            jsonObj.put("day", mParam.getDay());
            jsonObj.put("mac", mParam.getmMac());

            // A page of -1 leaves the page key out of the request.
            if (mParam.getPage() != -1) {
                jsonObj.put("page", mParam.getPage());
            }
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int result, String msg) {
        // Replies for another session are dropped, leaving the timeout pending.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (msg != null) {
            try {
                JSONObject jsonObj = new JSONObject(msg);
                // The device's own return value, kept apart from the transport result.
                mParam.setResult(jsonObj.getInt("getRecordListRet"));

                // When the key is absent, the previous total is kept.
                if (jsonObj.has("recordTotalNums")) {
                    mParam.setTotalNum(jsonObj.getInt("recordTotalNums"));
                }

                // A missing recordList key throws before the clear, so the previous records stay
                // in the param and the code becomes -1, though getRecordListRet and the total may
                // already be updated.
                JSONArray recList = jsonObj.getJSONArray("recordList");
                mParam.clearRecordList();
                for (int i = 0; i < recList.length(); i++) {
                    // Each element is stored in its string form, so an object element is kept as
                    // its JSON text.
                    mParam.addRecordToList(recList.get(i).toString());
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse station record list result fail:" + e.getMessage());
                result = -1;
            }
        }

        Message reportMsg = new Message();
        // The reported code is the transport result, or -1 after a parse failure; a nonzero
        // getRecordListRet alone does not turn the report into a failure.
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    protected void onCommandSuccess(ESGetRecordListCommand cmd, ECRecordListParam param) {
    }

    protected void onCommandFail(int err) {

    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errCode) {
        Message reportMsg = new Message();
        // -2 reports a send failure; errCode is not passed on.
        reportMsg.what = -2;
        mCommandHandler.sendMessage(reportMsg);
    }
}

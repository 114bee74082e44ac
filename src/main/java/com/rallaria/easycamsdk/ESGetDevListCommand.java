/*
 * Reads a station's paired and waiting devices with command 1281 and fills the two lists of an
 * ESDevListParam in place. getMessage sends just the command id. onCommandResult rebuilds both
 * lists from the reply's devList and newDevList arrays and posts a code to a private Handler,
 * which also gets a delayed code 10 as a timeout. Code 0 calls onCommandSuccess with the filled
 * param, and any other code calls onCommandFail.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 1281 to read a station's devices: those paired with it (devList) and those waiting
 * to be paired (newDevList).
 */
public class ESGetDevListCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ESGetDevListCommand mContext;

        public CommandHandler(ESGetDevListCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ESDevListParam) msg.obj);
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
    private ESDevListParam mParam;

    private CommandHandler mCommandHandler;

    public ESGetDevListCommand(int handle, ESDevListParam param) {
        mHandle = handle;
        mParam = param;

        // The handler binds to the constructing thread's Looper, so the list callbacks run on that
        // thread.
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
            jsonObj.put("cmdId", 1281);

        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int result, String msg) {
        // A reply for another session is dropped with no callback.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // The reply is not checked for a result key, so a parsable reply reports the transport
        // result unchanged.
        if (msg != null) {
            try {
                JSONObject jsonObj = new JSONObject(msg);
                // Both lists are emptied before parsing, so a reply that fails partway, for
                // example when the second devList entry has no mac, leaves one entry in devList
                // and an empty newDevList, and reports -1.
                mParam.getDevList().clear();
                mParam.getNewDevList().clear();
                addDevices(jsonObj.getJSONArray("devList"), mParam.getDevList());
                addDevices(jsonObj.getJSONArray("newDevList"), mParam.getNewDevList());
            } catch (Exception e) {
                Log.e("LinkBell", "Parse get station dev list result fail:" + e.getMessage());
                result = -1;
            }
        }

        Message reportMsg = new Message();
        reportMsg.what = result;
        reportMsg.obj = mParam;
        mCommandHandler.sendMessage(reportMsg);
    }

    /**
     * Each entry needs sn, mac and type, or the whole reply fails; name may be absent and then
     * stays null. mOnlineStatus and mNewestVersionCode keep their defaults of -1 and 0.
     */
    private static void addDevices(JSONArray devices, java.util.List<ESDevListParam.ESDevListInfo> list)
            throws JSONException {
        for (int i = 0; i < devices.length(); i++) {
            JSONObject dev = devices.getJSONObject(i);
            ESDevListParam.ESDevListInfo info = new ESDevListParam.ESDevListInfo();
            info.mDevSn = dev.getString("sn");
            info.mDevMac = dev.getString("mac");
            info.mDevType = dev.getInt("type");
            info.mDevName = dev.optString("name", null);
            list.add(info);
        }
    }

    protected void onCommandSuccess(ESGetDevListCommand cmd, ESDevListParam param) {
    }

    protected void onCommandFail(int err) {

    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int handle, int errCode) {
        Message reportMsg = new Message();
        // -2 marks a send failure; no list goes with it.
        reportMsg.what = -2;
        mCommandHandler.sendMessage(reportMsg);
    }
}

/*
 * Carries both passwords into ECChangePasswordCommand and takes back the reply's changeResult and
 * eventChannel, written on the worker thread before the success hook runs.
 */
package com.rallaria.easycamsdk;

public class ECChangePasswordParam {
    private String mOldPassword;
    private String mNewPassword;
    /**
     * 0: the password was changed
     */
    private int mChangeResult = -1;
    /**
     * The device's new event channel, or -1 when it kept its channel.
     */
    private int mEventChannel = -1;

    public String getOldPassword() {
        return mOldPassword;
    }

    public void setOldPassword(String oldPassword) {
        mOldPassword = oldPassword;
    }

    public String getNewPassword() {
        return mNewPassword;
    }

    public void setNewPassword(String newPassword) {
        mNewPassword = newPassword;
    }

    public int getChangeResult() {
        return mChangeResult;
    }

    /**
     * Set only from a reply that parses, so it stays -1 after a timeout or send failure.
     */
    public void setChangeResult(int changeResult) {
        mChangeResult = changeResult;
    }

    public int getEventChannel() {
        return mEventChannel;
    }

    public void setEventChannel(int eventChannel) {
        mEventChannel = eventChannel;
    }
}

/*
 * Holds the download URL that ECFWUpgradeCommand.getMessage places in its request.
 */
package com.rallaria.easycamsdk;

public class ECFWUpgradeParam {
    private String mFWDownloadUrl;

    public String getFWDownloadUrl() {
        return mFWDownloadUrl;
    }

    public void setFWDownloadUrl(String fWDownloadUrl) {
        mFWDownloadUrl = fWDownloadUrl;
    }
}

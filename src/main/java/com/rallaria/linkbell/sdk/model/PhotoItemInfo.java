/*
 * One entry of the local media list: a photo or video file with its capture time and selection
 * state, or, with a null photoUri, a header for one day.
 */
package com.rallaria.linkbell.sdk.model;

public class PhotoItemInfo {
    /** file:// URI; null marks a day header */
    public String photoUri;
    /** 0 photo, 1 video */
    public int mediaType;
    public int photoTimeYear;
    public int photoTimeMon;
    public int photoTimeDay;
    public int photoTimeHour;
    public int photoTimeMin;
    public int photoTimeSec;
    public int photoTimeMSec;
    /** 0 not in edit mode, 1 selectable, 2 selected */
    public int selectStatus;

    /**
     * Assigns every field as given. Headers pass a null photoUri and need only year, month and
     * day, which is all the header row shows.
     */
    public PhotoItemInfo(String photoUri, int mediaType, int photoTimeYear, int photoTimeMon, int photoTimeDay,
                         int photoTimeHour, int photoTimeMin, int photoTimeSec, int photoTimeMSec, int selectStatus) {
        this.photoUri = photoUri;
        this.mediaType = mediaType;
        this.photoTimeYear = photoTimeYear;
        this.photoTimeMon = photoTimeMon;
        this.photoTimeDay = photoTimeDay;
        this.photoTimeHour = photoTimeHour;
        this.photoTimeMin = photoTimeMin;
        this.photoTimeSec = photoTimeSec;
        this.photoTimeMSec = photoTimeMSec;
        this.selectStatus = selectStatus;
    }
}

/*
 * One selectable device row: its image, name, subtitle and device type.
 */
package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

public class DeviceSelectItemInfo {
    public Drawable img;
    public String name;
    public String subTitle;
    public int devType;
}

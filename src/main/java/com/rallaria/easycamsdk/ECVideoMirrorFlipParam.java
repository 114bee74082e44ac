package com.rallaria.easycamsdk;

/**
 * Flip and mirror switch the device's picture over and carry no values.
 */
public class ECVideoMirrorFlipParam {
}

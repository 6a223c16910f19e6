/*
 * Holds distinct integer request codes so results returned to activities can be told apart.
 */
package com.calbemex.lab;

/**
 * 所有Activity需要返回结果时使用的常量
 */
public class ActivityRequestCode {

    public static final int FILE_CHOOSER_REQUEST_CODE = 6666;
    public static final int EDIT_AVATAR_REQUEST_CODE = 6667;
    public static final int SCAN_QR_CODE_REQUEST_CODE = 6668;
}

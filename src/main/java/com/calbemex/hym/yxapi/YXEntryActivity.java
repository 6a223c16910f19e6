package com.calbemex.hym.yxapi;

import com.umeng.socialize.yixin.controller.activity.YXCallbackActivity;

/**
 * yixin回调Activity示例
 */
public class YXEntryActivity extends YXCallbackActivity{

}

package com.lannelix.hairstyle.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信第三方登录回调接口
 */
public class WXEntryActivity extends AbsWXCallbackActivity{
}

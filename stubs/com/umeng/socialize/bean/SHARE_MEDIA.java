// Stands in for the Umeng share SDK's SHARE_MEDIA: plain stand-in, the platforms the app signs in with.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, WEIXIN, SINA
}

// Stands in for the WeChat SDK's BaseResp: plain stand-in, the result code and text of a WeChat request.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    public String errStr;

    public static class ErrCode {
        public static final int ERR_USER_CANCEL = -2;
    }
}

// Stands in for the Umeng push SDK's enable/disable callback: plain stand-in.
package com.umeng.message;

public interface IUmengCallback {
    void onSuccess();

    void onFailure(String s, String s1);
}

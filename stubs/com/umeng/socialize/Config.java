// Stands in for the Umeng share SDK's Config: plain stand-in, the settings the app writes.
package com.umeng.socialize;

public class Config {
    public static String REDIRECT_URL;
    public static boolean dialogSwitch;
    public static boolean IsToastTip;
}

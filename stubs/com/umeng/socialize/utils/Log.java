// Stands in for the Umeng share SDK's log switch: plain stand-in.
package com.umeng.socialize.utils;

public class Log {
    public static boolean LOG;
}

// Stands in for the Umeng analytics SDK's MobclickAgent: plain stand-in, records nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void startWithConfigure(UMAnalyticsConfig config) {
    }

    public static class UMAnalyticsConfig {
        public UMAnalyticsConfig(Context context, String appKey, String channel, EScenarioType type, boolean catchCrash) {
        }
    }

    public enum EScenarioType {
        E_UM_NORMAL
    }
}

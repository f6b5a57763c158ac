// Stand-in for Bugly (com.tencent.bugly.crashreport.CrashReport): crash reporting is an outside
// service, so initialisation does nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}

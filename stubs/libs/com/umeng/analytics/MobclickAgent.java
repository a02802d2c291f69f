// Stand-in for Umeng analytics: no analytics service here, the calls are accepted and dropped.
package com.umeng.analytics;

public class MobclickAgent {

    public static void onProfileSignIn(String userId) {
    }

    public static void onProfileSignOff() {
    }
}

// Stand-in for the plug-in vendor's analytics bridge (an analytics service, not rebuilt here): the
// session calls that the activities make do nothing.
package com.prime31;

public class LocalyticsPlugin {
    public static void onPause() {
    }

    public static void onResume() {
    }
}

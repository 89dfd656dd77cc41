package com.google.firebase.perf.metrics;

/**
 * Stand-in for Firebase Performance's start trace (an outside monitoring service): it records nothing.
 */
public class AppStartTrace {

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}

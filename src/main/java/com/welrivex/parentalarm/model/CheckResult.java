package com.welrivex.parentalarm.model;

/**
 * The update backend's answer: status "1" when a newer version exists, with its version and the
 * APK's URL in data.
 */
public class CheckResult {
    public String status;
    public Data data;

    public static class Data {
        public String version;
        public String url;
    }
}

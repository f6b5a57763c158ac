/*
 * Holds one process-wide video path and an on/off flag in static fields, so every caller shares
 * them and sees the last value set.
 */
package com.mivivex.base.constant;

public class VideoPath {
    private static boolean gengGaiVideo = false;
    private static String videoPath;

    public static boolean isGengGaiVideo() {
        return gengGaiVideo;
    }

    public static void setGengGaiVideo(boolean gengGaiVideo) {
        VideoPath.gengGaiVideo = gengGaiVideo;
    }

    public static String getVideoPath() {
        return videoPath;
    }

    public static void setVideoPath(String videoPath) {
        VideoPath.videoPath = videoPath;
    }
}

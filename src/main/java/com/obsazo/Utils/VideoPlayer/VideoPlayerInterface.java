package com.obsazo.Utils.VideoPlayer;

/**
 * Lifecycle hooks for a video player. Nothing in this app plays a video, so there is nothing to
 * pause or resume.
 */
public class VideoPlayerInterface {
    public static void OnPause() {
    }

    public static void OnResume() {
    }
}

package com.shop.fasttranslate;

/** Whether continuous capture keeps running while the activity is paused in split screen. */
final class SplitScreenCapturePolicy {
    private SplitScreenCapturePolicy() {}

    /**
     * Only while the app is visible beside another one: split screen, screen on and unlocked, a
     * screen that may capture, and continuous capture requested. Anything else stops on pause.
     */
    static boolean retainOnPause(boolean splitScreen, boolean interactive, boolean keyguardLocked,
                                 boolean eligibleScreen, boolean continuousRequested) {
        return splitScreen && interactive && !keyguardLocked && eligibleScreen && continuousRequested;
    }
}

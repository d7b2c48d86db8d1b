/*
 * Puts a window into edge-to-edge mode with transparent system bars and dark bar icons. The status
 * bar stays shown, while the navigation bar is shown or hidden on request. apply uses the
 * WindowInsetsController on API 30 and later and legacy system UI visibility flags below that,
 * then asks for a fresh insets pass. contentInsets reads bar and display-cutout insets, and
 * resolveContentInsets keeps the larger value on each edge.
 */
package com.shop.fasttranslate;

import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

final class FullscreenWindowPolicy {
    private FullscreenWindowPolicy() {
    }

    /**
     * By default the navigation bar is hidden.
     */
    static void apply(Window window) {
        apply(window, false);
    }

    static void apply(Window window, boolean showNavigationBar) {
        if (window == null) return;

        // Clearing FLAG_FULLSCREEN keeps the status bar; drawing bar backgrounds is needed for the
        // transparent colors to apply.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 29) {
            // Turning off contrast enforcement stops the system from drawing a scrim behind the
            // transparent bars.
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = window.getAttributes();
            // ALWAYS on API 30 and later, and SHORT_EDGES on 28 and 29, let content extend into
            // the cutout; the changed attributes only apply once written back with setAttributes.
            params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }

        View decor = window.getDecorView();
        if (showNavigationBar) {
            // Strips hide and immersive flags on every API level before the navigation bar is
            // shown, writing only when one is actually set.
            int activeFlags = decor.getSystemUiVisibility();
            int hiddenFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if ((activeFlags & hiddenFlags) != 0) {
                decor.setSystemUiVisibility(activeFlags & ~hiddenFlags);
            }
        }

        if (Build.VERSION.SDK_INT >= 30) {
            // Content draws behind the bars, so padding has to come from contentInsets.
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // Passing the mask as both value and mask turns on light appearance, which means
                // dark icons, for both bars.
                controller.setSystemBarsAppearance(mask, mask);
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.show(WindowInsets.Type.statusBars());
                if (showNavigationBar) {
                    controller.show(WindowInsets.Type.navigationBars());
                } else {
                    controller.hide(WindowInsets.Type.navigationBars());
                }
            }
        } else {
            // Layout flags extend content under both bars, and FULLSCREEN is removed so the status
            // bar stays visible. When hiding, IMMERSIVE_STICKY lets a swipe reveal the navigation
            // bar only for a while.
            int flags = decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (showNavigationBar) {
                flags &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            if (Build.VERSION.SDK_INT >= 26) {
                // The light navigation bar flag exists only from API 26.
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
        // Triggers a new insets dispatch so views receive insets for the updated bar state.
        decor.requestApplyInsets();
    }

    static Edges contentInsets(WindowInsets insets) {
        // With no insets, every edge is 0.
        if (insets == null) return Edges.NONE;
        int systemLeft;
        int systemTop;
        int systemRight;
        int systemBottom;
        if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            systemLeft = bars.left;
            systemTop = bars.top;
            systemRight = bars.right;
            systemBottom = bars.bottom;
        } else {
            systemLeft = insets.getSystemWindowInsetLeft();
            systemTop = insets.getSystemWindowInsetTop();
            systemRight = insets.getSystemWindowInsetRight();
            // The bottom is the smaller of the current and stable insets. A hidden navigation bar
            // (current 0, stable 48) gives 0, and a current bottom of 800 against a stable 48 is
            // held at 48.
            systemBottom = Math.min(
                    insets.getSystemWindowInsetBottom(),
                    insets.getStableInsetBottom()
            );
        }

        int cutoutLeft = 0;
        int cutoutTop = 0;
        int cutoutRight = 0;
        int cutoutBottom = 0;
        // Cutout insets apply only from API 28 and when a cutout exists; otherwise they stay 0 and
        // the bars alone decide.
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
            cutoutLeft = insets.getDisplayCutout().getSafeInsetLeft();
            cutoutTop = insets.getDisplayCutout().getSafeInsetTop();
            cutoutRight = insets.getDisplayCutout().getSafeInsetRight();
            cutoutBottom = insets.getDisplayCutout().getSafeInsetBottom();
        }
        return resolveContentInsets(
                systemLeft,
                systemTop,
                systemRight,
                systemBottom,
                cutoutLeft,
                cutoutTop,
                cutoutRight,
                cutoutBottom
        );
    }

    /**
     * Each edge takes the larger of the bar and cutout insets, not their sum, because both are
     * measured from the same window edge; a bar top of 60 with a cutout top of 80 gives 80.
     */
    static Edges resolveContentInsets(
            int systemLeft,
            int systemTop,
            int systemRight,
            int systemBottom,
            int cutoutLeft,
            int cutoutTop,
            int cutoutRight,
            int cutoutBottom
    ) {
        return new Edges(
                Math.max(systemLeft, cutoutLeft),
                Math.max(systemTop, cutoutTop),
                Math.max(systemRight, cutoutRight),
                Math.max(systemBottom, cutoutBottom)
        );
    }

    /**
     * Edges holds padding in pixels; negative inputs are clamped to 0 so every edge is
     * nonnegative.
     */
    static final class Edges {
        static final Edges NONE = new Edges(0, 0, 0, 0);

        final int left;
        final int top;
        final int right;
        final int bottom;

        Edges(int left, int top, int right, int bottom) {
            this.left = Math.max(0, left);
            this.top = Math.max(0, top);
            this.right = Math.max(0, right);
            this.bottom = Math.max(0, bottom);
        }
    }
}

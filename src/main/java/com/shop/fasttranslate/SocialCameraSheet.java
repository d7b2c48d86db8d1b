/*
 * Shows the camera view as a rounded card pinned to the bottom of a full-size overlay, leaving a
 * tappable strip above it. A tap on that strip first tries to cancel the camera's photo editor,
 * and runs the dismiss callback only if nothing was cancelled. setOpen toggles visibility and
 * hides the supplied background views from accessibility while open, restoring their earlier
 * settings on close. setTopInset feeds onMeasure, which resizes the camera's layout params before
 * the normal FrameLayout measure runs.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 聊天首屏的取景层；上方保留可点击的关闭边界，下方交给现有取景与底部控件。
 */
final class SocialCameraSheet extends FrameLayout {
    private static final int TALL_SHEET_TOP_GAP_DP = 48;
    private final CameraSceneView camera;
    private final View[] backgroundViews;
    /**
     * Holds each background view's previous accessibility mode, index-aligned with
     * backgroundViews, so closing can restore it exactly.
     */
    private final int[] backgroundAccessibility;
    private boolean open;
    private int topInset;

    SocialCameraSheet(Context context, CameraSceneView camera, Runnable onDismiss, View... backgroundViews) {
        super(context);
        this.camera = camera;
        this.backgroundViews = backgroundViews;
        backgroundAccessibility = new int[backgroundViews.length];
        setVisibility(GONE);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x02000000, 0x18000000}));
        // Only taps outside the camera reach this listener, because the camera is made clickable
        // below and consumes its own touches.
        setOnClickListener(view -> {
            if (!camera.cancelPhotoEditor()) onDismiss.run();
        });
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Sends a multi-touch gesture to a single target instead of splitting it between the strip
        // and the camera.
        setMotionEventSplittingEnabled(false);
        GradientDrawable cameraBackground = new GradientDrawable();
        cameraBackground.setColor(0xff141414);
        cameraBackground.setCornerRadius(dp(28));
        camera.setBackground(cameraBackground);
        camera.setClipToOutline(true);
        camera.setClickable(true);
        addView(camera, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    void setOpen(boolean open) {
        // Without this guard, a second open call would save the already-hidden mode and later
        // restore that instead of the real one.
        if (this.open == open) return;
        this.open = open;
        for (int i = 0; i < backgroundViews.length; i++) {
            View child = backgroundViews[i];
            if (open) {
                backgroundAccessibility[i] = child.getImportantForAccessibility();
                child.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            } else {
                child.setImportantForAccessibility(backgroundAccessibility[i]);
            }
        }
        setVisibility(open ? VISIBLE : GONE);
    }

    void setTopInset(int topInset) {
        if (this.topInset == topInset) return;
        this.topInset = topInset;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int topGap = topInset + dp(TALL_SHEET_TOP_GAP_DP);
        LayoutParams params = (LayoutParams) camera.getLayoutParams();
        params.width = Math.max(1, width);
        // Example: height 2000, topInset 100, density 2.5 gives a gap of 100 + 120 = 220, so the
        // camera is 1780 px tall; max(1, …) stops the size reaching zero or going negative.
        params.height = Math.max(1, height - topGap);
        // The camera's params are changed before the superclass measures, so this pass already
        // uses the new size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

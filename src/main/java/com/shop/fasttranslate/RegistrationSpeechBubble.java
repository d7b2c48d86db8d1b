/*
 * Builds a chat-style message bubble: a FrameLayout whose background drawable paints a rounded
 * outline with a tail, around one TextView that callers reach through textView(). The caller
 * places the bubble and reports where the tail tip should point. setTailTipX passes that point to
 * the drawable, which picks the tail side by comparing the tip with its own center. It then moves
 * the horizontal padding to that side so the text never sits over the tail.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Owns the wrapped message and its tail without controlling placement. */
final class RegistrationSpeechBubble extends FrameLayout {
    private final TextView text;
    private final BubbleBackground bubbleBackground;

    RegistrationSpeechBubble(Context context) {
        super(context);
        bubbleBackground = new BubbleBackground(context);
        setBackground(bubbleBackground);
        // dp(10) on the tailed side makes space for the drawn tail; the
        // side without a tail has no horizontal inset.
        setPadding(dp(context, 10), 0, 0, 0);
        // The container is hidden from accessibility while the inner text is a polite live region,
        // so screen readers announce changes once, from the TextView.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        text = new TextView(context);
        text.setTextSize(19);
        text.setTextColor(0xFF171717);
        text.setTypeface(PreviewDialogStyle.regular());
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        text.setIncludeFontPadding(false);
        text.setLineSpacing(dp(context, 2), 1);
        text.setPadding(dp(context, 18), dp(context, 23),
                dp(context, 18), dp(context, 12));
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Full width and wrapped height, so the bubble's height follows the wrapped message.
        addView(text, new LayoutParams(-1, -2));
    }

    TextView textView() {
        return text;
    }

    void setTailTipX(float x) {
        bubbleBackground.setTailTipX(x);
        int tailSpace = dp(getContext(), 10);
        // Read after the drawable updates, because the tail side depends on the new tip; padding
        // is set only when it differs, which avoids a needless relayout.
        boolean rightTail = bubbleBackground.rightTail();
        int start = rightTail ? 0 : tailSpace;
        int end = rightTail ? tailSpace : 0;
        if (getPaddingLeft() != start || getPaddingRight() != end) {
            setPadding(start, 0, end, 0);
        }
    }

    private static int dp(Context context, float value) {
        return PreviewDialogStyle.dp(context, value);
    }

    /** Draws the filled message and its border within its exact bounds. */
    private static final class BubbleBackground extends Drawable {
        private final float corner;
        private final float tailReach;
        private final float halfStroke;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outline = new Path();
        private float tailTipX = Float.NaN;

        BubbleBackground(Context context) {
            corner = dp(context, 20);
            tailReach = dp(context, 10);
            // Half of the 1 dp stroke width; the outline is inset by this much so the centred
            // stroke stays inside the drawable bounds.
            halfStroke = context.getResources()
                    .getDisplayMetrics().density / 2f;
            fill.setColor(0xFFF5F5F5);
            border.setColor(0xFFE8E8E8);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(
                    context.getResources().getDisplayMetrics().density);
        }

        void setTailTipX(float value) {
            // An unset (NaN) tip always accepts the first finite value.
            if (!Float.isNaN(value) && !Float.isInfinite(value)
                    && !(Math.abs(tailTipX - value) < .5f)) {
                tailTipX = value;
                // The path is rebuilt here because a new tip can switch the tail side without any
                // change to the bounds.
                onBoundsChange(getBounds());
                invalidateSelf();
            }
        }

        boolean rightTail() {
            // The tail stays on the left until a tip is set; the check uses the current bounds, so
            // the side can flip when the bounds change.
            return !Float.isNaN(tailTipX)
                    && tailTipX > getBounds().exactCenterX();
        }

        @Override protected void onBoundsChange(Rect bounds) {
            RectF allocated = new RectF(bounds.left + halfStroke,
                    bounds.top + halfStroke,
                    bounds.right - halfStroke,
                    bounds.bottom - halfStroke);
            BubbleTailGeometry.outline(outline, allocated, corner,
                    tailReach, rightTail());
        }

        @Override public void draw(Canvas canvas) {
            // Fill first, then border, so the stroke is drawn over the edge of the fill.
            canvas.drawPath(outline, fill);
            canvas.drawPath(outline, border);
        }

        @Override public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            border.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            fill.setColorFilter(colorFilter);
            border.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            // Translucent because the area outside the rounded corners is left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}

/*
 * Shows an overlay with source text above its translation. A 44dp top row holds an optional sound
 * toggle and a close button, and a scroll view fills the rest. Whenever the scroll viewport
 * changes size or bound text changes, one posted fit pass runs. It uses CaptionLayout to
 * binary-search the largest text size at which both captions fit the viewport, then applies those
 * pixel sizes to the two TextViews. CaptionLayout can also draw the same captions directly onto a
 * canvas, vertically centred and clipped.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 显示原文与译文的遮罩，带关闭按钮与自动播报开关。
 */
final class SocialHoldResult extends LinearLayout {
    private static final int SOURCE_COLOR = 0xff696969;

    private final ScrollView scroll;
    private final LinearLayout text;
    private final TextView source;
    private final TextView translation;
    private final ImageButton sound;
    private final Button dismiss;
    /**
     * A single Runnable instance lets requestFit cancel a fit that is already pending before
     * posting again.
     */
    private final Runnable fitTask = this::fitText;
    private long entryId;
    /**
     * Last measured scroll viewport size, used as the area the fit pass fills.
     */
    private int lastWidth;
    private int lastHeight;
    private boolean needsFit = true;

    SocialHoldResult(Context context, Runnable onClose, Runnable onSound) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setPadding(dp(18), 0, dp(18), dp(6));
        LinearLayout close = new LinearLayout(context);
        close.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        sound = new ImageButton(context);
        sound.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = dp(11);
        sound.setPadding(pad, pad, pad, pad);
        // Drops the default elevation animation on press.
        sound.setStateListAnimator(null);
        sound.setBackground(PreviewDialogStyle.closeBackground(context, 0xfff5f5f5));
        sound.setOnClickListener(view -> onSound.run());
        sound.setVisibility(GONE);
        LinearLayout.LayoutParams soundParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        soundParams.setMarginEnd(dp(8));
        close.addView(sound, soundParams);
        dismiss = PreviewDialogStyle.closeButton(context, onClose);
        close.addView(dismiss, new LayoutParams(dp(44), dp(44)));
        addView(close, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        scroll = new ScrollView(context);
        // fillViewport makes the text column at least viewport-tall, so its CENTER_VERTICAL
        // gravity centres short captions.
        scroll.setFillViewport(true);
        // Height 0 with weight 1 gives the scroll view all the height left below the 44dp row.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        text.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(text, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        source = caption(SOURCE_COLOR);
        translation = caption(Color.BLACK);
        text.addView(source, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams translationParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        translationParams.topMargin = dp(12);
        text.addView(translation, translationParams);
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // A refit happens only on a real size change, so layout passes that keep the size do
            // not trigger repeated fitting.
            if (lastWidth != right - left || lastHeight != bottom - top) {
                lastWidth = right - left;
                lastHeight = bottom - top;
                requestFit();
            }
        });
    }

    void setSoundSwitch(boolean visible, boolean enabled, boolean alwaysAutoPlay) {
        sound.setVisibility(visible ? VISIBLE : GONE);
        if (!visible) return;
        String label = enabled
                ? (alwaysAutoPlay ? "Выключить автоозвучивание" : "关闭自动播报")
                : (alwaysAutoPlay ? "Включить автоозвучивание" : "开启自动播报");
        // The label encodes both the enabled state and the label language, so a matching label
        // means the right icon is already shown.
        if (label.equals(sound.getContentDescription())) return;
        sound.setImageDrawable(UiIcons.drawable(
                enabled ? "speech_on" : "speech_off", 0xff171717));
        sound.setContentDescription(label);
    }

    void bind(long id, String sourceText, String translationText, boolean visible) {
        // visible chooses the Russian label when true and the Chinese one otherwise.
        String close = visible ? "Закрыть перевод" : "关闭译文";
        if (!close.contentEquals(dismiss.getContentDescription())) {
            dismiss.setContentDescription(close);
        }
        // Identical id and texts return early, keeping the current text size and scroll position.
        if (entryId == id && sourceText.contentEquals(source.getText())
                && translationText.contentEquals(translation.getText())) {
            return;
        }
        boolean changedEntry = entryId != id;
        entryId = id;
        source.setText(sourceText);
        translation.setText(translationText);
        translation.setVisibility(translationText.isEmpty() ? GONE : VISIBLE);
        requestFit();
        // Scrolling back to the top happens only for a new entry; updated text of the same entry
        // keeps its position.
        if (changedEntry) scroll.scrollTo(0, 0);
    }

    private TextView caption(int color) {
        TextView view = new TextView(getContext());
        view.setTextColor(color);
        view.setTypeface(PreviewDialogStyle.regular());
        view.setIncludeFontPadding(false);
        // Initial size in sp; fitText later replaces it with a measured pixel size.
        view.setTextSize(28);
        view.setTextIsSelectable(true);
        // Matches the break strategy used by CaptionLayout, so the heights it measures agree with
        // what the TextViews render.
        view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        return view;
    }

    private void requestFit() {
        needsFit = true;
        // Several requests in one frame collapse into a single posted fit.
        removeCallbacks(fitTask);
        post(fitTask);
    }

    private void fitText() {
        // No fit runs before the scroll view has a nonzero size; the next size change calls
        // requestFit again.
        if (!needsFit || lastWidth <= 0 || lastHeight <= 0) return;
        needsFit = false;
        CaptionLayout layout = new CaptionLayout(getContext(), source.getText(), translation.getText(),
                lastWidth, lastHeight);
        // Sizes come from the chosen StaticLayout paints and are applied in pixels, replacing the
        // initial 28sp.
        source.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.source.getPaint().getTextSize());
        if (layout.translation != null) {
            translation.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.translation.getPaint().getTextSize());
        }
    }

    private static float sp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                context.getResources().getDisplayMetrics());
    }

    private int dp(float value) {
        return PreviewDialogStyle.dp(getContext(), value);
    }

    /**
     * Finds the largest translation size that fits and stores the final source and translation
     * layouts. The 12dp gap is kept only when a translation exists.
     */
    static final class CaptionLayout {
        final StaticLayout source;
        final StaticLayout translation;
        final int gap;

        CaptionLayout(Context context, CharSequence sourceText, CharSequence translationText,
                int width, int availableHeight) {
            boolean hasTranslation = translationText.length() > 0;
            gap = hasTranslation ? PreviewDialogStyle.dp(context, 12) : 0;
            // Search bounds run from 17sp to 84sp in truncated pixels; at density 2.625 that is 44
            // to 220 px.
            int low = (int) sp(context, 17);
            int high = (int) sp(context, 84);
            // 8dp of the height is held back as slack.
            int availablePixels = availableHeight - PreviewDialogStyle.dp(context, 8);
            // If even the smallest size overflows, it is used anyway and the scroll view handles
            // the excess.
            int bestPixels = low;
            while (low <= high) {
                int mid = (low + high) / 2;
                // Example: a trial size of 60 px for the translation lays out the source at
                // round(60 * 0.72) = 43 px.
                int height = layout(sourceText, sourceSize(mid, hasTranslation), width, SOURCE_COLOR).getHeight();
                if (hasTranslation) {
                    height += layout(translationText, mid, width, Color.BLACK).getHeight() + gap;
                }
                // A fitting size becomes the current best and the search moves higher; otherwise
                // it moves lower, ending on the largest fitting size.
                if (height <= availablePixels) {
                    bestPixels = mid;
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
            // With a translation, the source text is drawn smaller than it.
            source = layout(sourceText, sourceSize(bestPixels, hasTranslation), width, SOURCE_COLOR);
            translation = hasTranslation ? layout(translationText, bestPixels, width, Color.BLACK) : null;
        }

        private static int sourceSize(int translationSize, boolean hasTranslation) {
            return hasTranslation ? Math.round(translationSize * 0.72f) : translationSize;
        }

        private static StaticLayout layout(CharSequence value, int textPixels, int width, int color) {
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(PreviewDialogStyle.regular());
            paint.setTextSize(textPixels);
            paint.setColor(color);
            return StaticLayout.Builder
                    .obtain(value, 0, value.length(), paint, width)
                    .setIncludePad(false)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                    .build();
        }

        void draw(Canvas canvas, int left, int top, int width, int availableHeight) {
            // Total content height includes the gap, which is zero when there is no translation.
            int height = source.getHeight() + gap + (translation == null ? 0 : translation.getHeight());
            canvas.save();
            canvas.clipRect(left, top, left + width, top + availableHeight);
            // Centres content shorter than the area; taller content starts at the top, and the
            // clip cuts off the bottom.
            canvas.translate(left, top + Math.max(0, (availableHeight - height) / 2f));
            source.draw(canvas);
            if (translation != null) {
                // Translation is relative to the current position, so this step moves past the
                // source layout and the gap.
                canvas.translate(0, source.getHeight() + gap);
                translation.draw(canvas);
            }
            canvas.restore();
        }
    }
}

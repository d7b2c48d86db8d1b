package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public final class CameraSceneView extends FrameLayout implements AutoCloseable {
    public enum Mode { CHAT, TEXT }
    public interface Listener {
        void onFrame(byte[] jpeg, int width, int height, long token);
        void onClose();
        void onModeChanged(Mode mode);
        void onIssue(String message);
        default void onPhotoStarted(long token) {}
        default void onIntroPlaybackRequested() {}
        default void onAutoIntroChanged(boolean enabled) {}
        void onSceneInvalidated();
        default void onUnplacedTextRequested() {}
        /** Defaults to the unplaced-text request. */
        default void onTranslationTextRequested() { onUnplacedTextRequested(); }
        /** The user tapped the import control. */
        default void onImportRequested() {}
        /** The capture-region tutorial was dismissed. */
        default void onCaptureRegionTutorialDismissed() {}
    }

    /**
     * An immutable snapshot of the frame counters, built by the private constructor.
     */
    public static final class Diagnostics {
        public final long previewFrames;
        public final long imageFrames;
        public final long sampledFrames;
        public final long policyOffers;
        public final long encodedFrames;
        public final long encodeFailures;
        public final long deliveredFrames;
        public final long motionResets;
        public final long cropChanges;
        public final long lastImageAgeMs;
        public final long lastPreviewAgeMs;
        public final String lastSkipReason;
        private Diagnostics(long previewFrames, long imageFrames, long sampledFrames, long policyOffers, long encodedFrames, long encodeFailures, long deliveredFrames, long motionResets, long cropChanges, long lastImageAgeMs, long lastPreviewAgeMs, String lastSkipReason) {
            this.previewFrames = previewFrames; this.imageFrames = imageFrames; this.sampledFrames = sampledFrames; this.policyOffers = policyOffers;
            this.encodedFrames = encodedFrames; this.encodeFailures = encodeFailures; this.deliveredFrames = deliveredFrames;
            this.motionResets = motionResets; this.cropChanges = cropChanges; this.lastImageAgeMs = lastImageAgeMs;
            this.lastPreviewAgeMs = lastPreviewAgeMs; this.lastSkipReason = lastSkipReason;
        }
    }

    private volatile long previewFrames;
    private volatile long imageFrames;
    private volatile long sampledFrames;
    private volatile long policyOffers;
    private volatile long encodedFrames;
    private volatile long encodeFailures;
    private volatile long deliveredFrames;
    private volatile long motionResets;
    private volatile long cropChanges;
    private CameraGeometry.Frame submittedGeometry;
    private int unplacedTextCount;
    private volatile Mode mode = Mode.TEXT;
    /**
     * -1 means no frame token yet.
     */
    private volatile long currentToken = -1L;
    private volatile String lastSkipReason = "not_started";

    private static final class Block {
        final String text;
        final String original;
        final double x;
        final double y;
        final double w;
        final double h;
        Block(String t, String o, double x, double y, double w, double h) {
            text = t; original = o; this.x = x; this.y = y; this.w = w; this.h = h;
        }
    }

    private final class TextOverlay extends View {
        final List<Block> blocks = new ArrayList<>();
        final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint marker = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final List<PreviewBlock> prepared = new ArrayList<>();
        final RectF preparedViewport = new RectF();
        long version;
        /**
         * Long.MIN_VALUE never equals a real version, so the next prepareLayout always rebuilds.
         */
        long preparedVersion = Long.MIN_VALUE;
        long preparedToken = Long.MIN_VALUE;
        float preparedDensity;
        int skippedSmall;
        int ellipsized;
        int overlapPairs;

        TextOverlay(Context context) {
            super(context);
            // The overlay is hidden from accessibility services.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            background.setColor(0xF7FFFFFF);
            text.setColor(Color.BLACK);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            marker.setColor(Color.BLACK);
            marker.setTypeface(Typeface.DEFAULT_BOLD);
        }

        void textChanged() {
            version++;
            // Whoever changes blocks must call this, or onDraw keeps painting the cached layout of
            // the old text.
            preparedVersion = Long.MIN_VALUE;
            prepared.clear();
            invalidate();
        }

        LayoutDiagnostics layoutDiagnostics() {
            // Forces a layout pass, so the counts match the current text and viewport even if
            // nothing has been drawn yet.
            prepareLayout();
            return new LayoutDiagnostics(preparedToken, unplacedTextCount, blocks.size(),
                    prepared.size(), skippedSmall, ellipsized, overlapPairs);
        }

        private void prepareLayout() {
            RectF viewport = getSnapshotImageBounds();
            float density = getResources().getDisplayMetrics().density;
            // The layout is rebuilt only when the text version, frame token, viewport or display
            // density changes; otherwise the cached blocks and counters are reused.
            if (preparedVersion == version && preparedToken == currentToken
                    && preparedViewport.equals(viewport) && preparedDensity == density) return;
            preparedVersion = version;
            preparedToken = currentToken;
            // The viewport is copied, so the cache does not depend on the returned object staying
            // unchanged.
            preparedViewport.set(viewport); preparedDensity = density; prepared.clear();
            overlapPairs = 0; ellipsized = 0; skippedSmall = 0;
            // Every block counts as skipped here, so needsFullText reports true whenever text
            // exists but cannot be shown.
            if (mode != Mode.TEXT || submittedGeometry == null
                    || viewport.width() < 4f || viewport.height() < 4f) {
                // Nothing is laid out outside text mode or without a usable viewport.
                skippedSmall = blocks.size(); return;
            }
            for (Block block : blocks) {
                // Block coordinates are in thousandths of the viewport.
                RectF rect = new RectF(
                        viewport.left + (float) (block.x * viewport.width() / 1000.0),
                        viewport.top + (float) (block.y * viewport.height() / 1000.0),
                        viewport.left + (float) (((block.x + block.w) * viewport.width()) / 1000.0),
                        viewport.top + (float) (((block.y + block.h) * viewport.height()) / 1000.0));
                // intersect trims rect to the viewport in place. Blocks wholly outside, or under
                // 12dp by 10dp after trimming, are counted as skipped.
                if (!rect.intersect(viewport) || rect.width() < dp(12) || rect.height() < dp(10)) {
                    skippedSmall++;
                    continue;
                }
                float padding = dp(3);
                float availableHeight = Math.max(1f, rect.height() - padding * 2f);
                int width = Math.max(1, (int) (rect.width() - padding * 2f));
                TextPaint paint = new TextPaint(text);
                // The search range is 9dp to the smaller of 34dp and the usable height, but never
                // below 9dp. A box with 4dp of usable height gives max = min = 9dp, so the text is
                // laid out at 9dp and then clipped.
                float min = dp(9); float max = Math.max(min, Math.min(dp(34), availableHeight));
                // Binary search for the largest text size that fits the box height.
                for (int i = 0; i < 7; i++) {
                    // min only moves to sizes that fit, so it holds the best fitting size. Seven
                    // halvings of a 25dp range leave a step of about 0.2dp.
                    float mid = (min + max) / 2f; paint.setTextSize(mid);
                    if (layout(block.text, width, Integer.MAX_VALUE, paint).getHeight() <= availableHeight) min = mid; else max = mid;
                }
                paint.setTextSize(min); StaticLayout layout = layout(block.text, width, Integer.MAX_VALUE, paint);
                boolean clipped = layout.getHeight() > availableHeight;
                if (clipped) {
                    // Lines that fit are the usable height divided by the line spacing, at least
                    // 1. For example, 40px at 18px spacing gives 2 lines, and the rest is
                    // ellipsized.
                    int fitLines = Math.max(1, (int) (availableHeight / Math.max(1f, paint.getFontSpacing())));
                    layout = layout(block.text, width, fitLines, paint);
                }
                // Ellipsized lines or text past the last line count as truncated.
                for (int i = 0; i < layout.getLineCount(); i++) {
                    clipped |= layout.getEllipsisCount(i) > 0;
                }
                int lastLine = layout.getLineCount() - 1;
                // A layout with no lines, or one that ends before the last character, dropped
                // text.
                clipped |= lastLine < 0 || layout.getLineEnd(lastLine) < block.text.length();
                if (clipped) ellipsized++;
                // Each new block is tested against every block already placed, so each overlapping
                // pair is counted once.
                for (PreviewBlock earlier : prepared) {
                    if (RectF.intersects(earlier.box, rect)) overlapPairs++;
                }
                prepared.add(new PreviewBlock(rect, layout, clipped));
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            prepareLayout();
            if (prepared.isEmpty()) return;
            int stack = canvas.save();
            // Painting is limited to both the image viewport and the snapshot clip bounds.
            canvas.clipRect(preparedViewport);
            canvas.clipRect(getSnapshotClipBounds());
            for (PreviewBlock block : prepared) {
                RectF rect = block.box;
                canvas.drawRoundRect(rect, dp(2), dp(2), background);
                int saved = canvas.save();
                canvas.clipRect(rect);
                // The 3dp offset must match the padding used when the layout width and height were
                // computed.
                canvas.translate(rect.left + dp(3), rect.top + dp(3));
                block.layout.draw(canvas);
                canvas.restoreToCount(saved);
                if (block.truncated) {
                    // Mark truncated text with an ellipsis in the lower right corner.
                    saved = canvas.save();
                    canvas.clipRect(rect);
                    // The marker size follows the box height less 2dp, kept between 6dp and 10dp.
                    marker.setTextSize(Math.min(dp(10), Math.max(dp(6), rect.height() - dp(2))));
                    float markerWidth = marker.measureText("…") + dp(2);
                    float right = rect.right;
                    float left = Math.max(rect.left, right - markerWidth);
                    float baseline = rect.bottom - dp(1) - marker.descent();
                    // ascent is negative, so this is the top of the glyph, kept inside the box.
                    float top = Math.max(rect.top, marker.ascent() + baseline);
                    // The background patch hides the text under the marker.
                    canvas.drawRect(left, top, right, rect.bottom, background);
                    canvas.drawText("…", left + dp(1), baseline, marker);
                    canvas.restoreToCount(saved);
                }
            }
            canvas.restoreToCount(stack);
        }

        /**
         * Pass Integer.MAX_VALUE to measure the full text; end ellipsizing takes effect only when
         * maxLines cuts lines.
         */
        private StaticLayout layout(String text, int width, int maxLines, TextPaint paint) {
            return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                    .setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END)
                    .setEllipsizedWidth(width).build();
        }
    }

    /**
     * box is in view pixels, already trimmed to the viewport.
     */
    private static final class PreviewBlock {
        final RectF box;
        final StaticLayout layout;
        final boolean truncated;
        PreviewBlock(RectF box, StaticLayout layout, boolean truncated) {
            this.box = box;
            this.layout = layout;
            this.truncated = truncated;
        }
    }

    /**
     * A snapshot of one layout pass, filled from TextOverlay's counters.
     */
    public static final class LayoutDiagnostics {
        /** Token of the frame whose layout was measured. */
        public final long frameToken;
        public final int verifiedTextCount;
        /** Number of text blocks. */
        public final int total;
        /** Blocks laid out for painting. */
        public final int painted;
        public final int skippedSmall;
        public final int ellipsized;
        /** Count of overlapping painted block pairs. */
        public final int overlapPairs;

        private LayoutDiagnostics(long frameToken, int verifiedTextCount, int total,
                                  int painted, int skippedSmall,
                                  int ellipsized, int overlapPairs) {
            this.frameToken = frameToken;
            this.verifiedTextCount = verifiedTextCount;
            this.total = total;
            this.painted = painted;
            this.skippedSmall = skippedSmall;
            this.ellipsized = ellipsized;
            this.overlapPairs = overlapPairs;
        }

        /** True when some text was skipped, ellipsized or overlapped. */
        public boolean needsFullText() {
            return skippedSmall > 0 || ellipsized > 0 || overlapPairs > 0;
        }
    }

    private static final class CaptureSelection {
        final float left;
        final float top;
        final float right;
        final float bottom;
        final float normalizedLeft;
        final float normalizedTop;
        final float normalizedRight;
        final float normalizedBottom;
        final int viewWidth;
        final int viewHeight;
        final int rotation;
        CaptureSelection(RectF view, RectF normalized, int width, int height, int rotation) {
            left = view.left; top = view.top; right = view.right; bottom = view.bottom;
            normalizedLeft = normalized.left; normalizedTop = normalized.top;
            normalizedRight = normalized.right; normalizedBottom = normalized.bottom;
            viewWidth = width; viewHeight = height; this.rotation = rotation;
        }
    }

    private final class IconControl extends TextView {
        final String key;
        final int tint;
        IconControl(Context context, String key, int tint) {
            super(context);
            this.key = key;
            this.tint = tint;
            UiIcons.init(context);
            setFocusable(true);
            setClickable(true);
            setGravity(Gravity.CENTER);
            setIncludeFontPadding(false);
            setPadding(0, 0, 0, 0);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float size = dp(28);
            // The icon is a 28dp square centred in the control and drawn gray while the control is
            // disabled.
            UiIcons.draw(canvas, key, new RectF((getWidth() - size) / 2f,
                    (getHeight() - size) / 2f, (getWidth() + size) / 2f,
                    (getHeight() + size) / 2f), isEnabled() ? tint : 0xFF888888, 1f);
        }
    }
}

package com.shop.fasttranslate;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

final class AppAssistant {
    private BigDecimal accountAvailable;
    private BigDecimal accountTodaySpent;
    private final Activity host;
    private final SubtitleView subtitles;

    /**
     * Lays out its children in one row of equal widths, 24dp high with 6dp gaps.
     */
    private final class AccountActionRow extends ViewGroup {
        AccountActionRow() { super(host); }

        @Override protected LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.WRAP_CONTENT, dp(24));
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            final int count = getChildCount(), gap = dp(6), height = dp(24);
            // Used only when the parent sets no width limit: 108dp per child plus gaps and
            // padding, with one slot reserved even when the row is empty.
            final int cap = Math.max(1, count) * dp(108) + Math.max(0, count - 1) * gap
                    + getPaddingLeft() + getPaddingRight();
            final int widthSize = resolveSize(View.MeasureSpec.getMode(widthSpec)
                    == View.MeasureSpec.UNSPECIFIED ? cap : View.MeasureSpec.getSize(widthSpec),
                    widthSpec);
            final int inner = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
            // An empty row collapses to its padding height.
            setMeasuredDimension(widthSize, resolveSize((count == 0 ? 0 : height)
                    + getPaddingTop() + getPaddingBottom(), heightSpec));
            final int parts = Math.max(1, count);
            final int total = Math.max(0, inner - gap * (parts - 1));
            for (int i = 0; i < count; i++) {
                // Splits the leftover pixels one each to the leading children. For example, inner
                // 100 with three children and a 6-pixel gap gives total 88 and widths 30, 29, 29.
                final int width = total / parts + (i < total % parts ? 1 : 0);
                getChildAt(i).measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            }
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            int x = getPaddingLeft();
            final int y = getPaddingTop();
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                // This gap must match the 6dp gap subtracted in onMeasure, or the last child
                // overruns the padding.
                x += child.getMeasuredWidth() + dp(6);
            }
        }
    }

    /**
     * Sanitising, chunking and de-duplication rules for attachment records.
     */
    static final class AttachmentRecordPolicy {
        private static final int CHUNK_POINTS = 15500;

        /**
         * A null or empty record owner never matches, even when the current owner is also empty.
         */
        static boolean sameOwner(String recordOwner, String currentOwner) {
            return recordOwner != null && !recordOwner.isEmpty()
                    && recordOwner.equals(currentOwner);
        }

        static String safeName(String rawName) {
            if (rawName == null) return "FILE";
            // Control and format characters become spaces before trimming and path splitting, so
            // they cannot hide a separator.
            String name = rawName.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
            final int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            if (slash >= 0) name = name.substring(slash + 1);
            name = safeText(name);
            // Checked after safeText, because its replacements can themselves leave an empty
            // result.
            if (name.isEmpty() || name.startsWith("data:")) return "FILE";
            final int points = name.codePointCount(0, name.length());
            // Limits the name to 120 code points, not 120 chars.
            return points > 120 ? name.substring(0,
                    name.offsetByCodePoints(0, 120)) : name;
        }

        static String safeText(String text) {
            if (text == null) return "";
            // Order matters: data: URIs are replaced before the generic run of 256 or more base64
            // characters, and the remaining control characters are stripped last. Tab, LF and CR
            // are kept.
            return text
                    .replaceAll("(?i)(?:file|content)://[^\\s<>\\\"']+",
                            "[local reference omitted]")
                    .replaceAll("(?i)\\b[A-Z]:[\\\\/][^\\r\\n<>\\\"']+",
                            "[local path omitted]")
                    .replaceAll("(?i)(?<![:\\w])/(?:storage|sdcard|data/user|data/data|Users|home)/[^\\r\\n<>\\\"']+",
                            "[local path omitted]")
                    .replaceAll("(?i)data:[a-z0-9.+/-]+(?:;[a-z0-9=._-]+)*;base64,[a-z0-9+/=\\s]+",
                            "[encoded data omitted]")
                    .replaceAll("(?<![A-Za-z0-9+/=])[A-Za-z0-9+/]{256,}={0,2}(?![A-Za-z0-9+/=])",
                            "[encoded data omitted]")
                    .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
        }

        static List<String> chunks(String text) {
            final ArrayList<String> chunks = new ArrayList<>();
            if (text == null || text.isEmpty()) return chunks;
            for (int start = 0; start < text.length(); ) {
                final int points = text.codePointCount(start, text.length());
                // Counts code points rather than chars so a surrogate pair is never split across
                // chunks. For example, 40000 code points give chunks of 15500, 15500 and 9000.
                final int end = text.offsetByCodePoints(start, Math.min(CHUNK_POINTS, points));
                chunks.add(text.substring(start, end));
                start = end;
            }
            return chunks;
        }

        /**
         * Remembers recently claimed ids so each one is handled once.
         */
        static final class Once {
            private final LinkedHashMap<String, Boolean> ids = new LinkedHashMap<>();

            boolean claim(String id) {
                if (ids.containsKey(id)) return false;
                ids.put(id, Boolean.TRUE);
                while (ids.size() > 4096) ids.remove(ids.keySet().iterator().next());
                return true;
            }

            void clear() { ids.clear(); }
        }
    }

    private static final class ChatTurn {
        final String question;
        final String reply;

        ChatTurn(String question, String reply) {
            this.question = question;
            this.reply = reply;
        }
    }

    private static final class AttachmentRecordState {
        final String id = UUID.randomUUID().toString();
        final String owner;
        String fileEventId;
        int attempt;
        boolean processing;
        boolean fileSent;
        boolean taskSent;
        String lastTerminal = "";
        AssistantOriginalUpload.Status originalStatus;

        AttachmentRecordState(String owner) {
            this.owner = owner;
        }
    }

    /**
     * ScrollView that can keep an anchor view in place across layouts, follow the end of the
     * content, or run an action on a downward pull at the top.
     */
    private static final class TranscriptScroll extends ScrollView {
        private View scrollAnchor;
        private int anchorTop;
        private boolean followLayout;
        private boolean trackingPull;
        private boolean pullReady;
        private float pullX;
        private float pullY;
        private int pullDistance;
        private Runnable earlier;

        TranscriptScroll(Context context) { super(context); }

        void setEarlierAction(int distance, Runnable action) {
            pullDistance = distance;
            earlier = action;
        }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            boolean run = false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pullX = event.getX();
                    pullY = event.getY();
                    trackingPull = true;
                    pullReady = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!trackingPull) break;
                    final float x = event.getX(), y = event.getY();
                    // While the view is scrolled down, the pull origin keeps moving, so the
                    // distance is only measured from the moment the top is reached.
                    if (getScrollY() > 0) {
                        pullX = x;
                        pullY = y;
                        pullReady = false;
                        break;
                    }
                    final float down = y - pullY;
                    // The pull only counts if it is at least pullDistance downward and more
                    // vertical than horizontal.
                    pullReady = down >= pullDistance && down > Math.abs(x - pullX);
                    break;
                case MotionEvent.ACTION_UP:
                    run = trackingPull && pullReady && getScrollY() == 0;
                    pullReady = false;
                    trackingPull = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                // A second finger cancels the pull gesture.
                case MotionEvent.ACTION_POINTER_DOWN:
                    pullReady = false;
                    trackingPull = false;
                    break;
                default:
                    break;
            }
            // The event always reaches ScrollView first, including the UP, before the earlier
            // action runs.
            final boolean handled = super.dispatchTouchEvent(event);
            if (run && earlier != null) earlier.run();
            return handled;
        }

        void keepPosition(View anchor) {
            // Only the first anchor is kept until the next layout clears it.
            if (scrollAnchor == null && anchor != null) {
                scrollAnchor = anchor;
                anchorTop = anchor.getTop();
            }
        }

        void scrollToEnd(View content) {
            // While a layout is pending the content height is stale, so the scroll is deferred to
            // onLayout.
            if (isLayoutRequested() || content.isLayoutRequested() || !isLaidOut()) {
                followLayout = true;
            } else {
                scrollTo(0, content.getHeight());
            }
        }

        void clearPosition() {
            scrollAnchor = null;
            followLayout = false;
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            final int oldScroll = getScrollY();
            super.onLayout(changed, left, top, right, bottom);
            final View anchor = scrollAnchor;
            final boolean follow = followLayout;
            // Requests are one-shot: they are cleared before acting, whether or not they apply.
            clearPosition();
            if (follow && getChildCount() > 0) {
                scrollTo(0, getChildAt(0).getHeight());
            } else if (anchor != null && anchor.getParent() == getChildAt(0)) {
                scrollTo(0, oldScroll + anchor.getTop() - anchorTop);
            }
        }
    }

    private final class TokenUsageBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TokenUsageBar() {
            super(host);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            final float radius = getHeight() / 2f;
            paint.setColor(0xFFDDDDDD);
            canvas.drawRoundRect(0f, 0f, getWidth(), getHeight(),
                    radius, radius, paint);
            final BigDecimal ratio = CreditDisplayPolicy.remainingRatio(
                    accountAvailable, accountTodaySpent);
            // A null or zero ratio leaves only the grey track.
            if (ratio == null || ratio.signum() == 0) return;
            final float width = getWidth() * ratio.floatValue();
            paint.setColor(CreditDisplayPolicy.low(accountAvailable, accountTodaySpent)
                    ? 0xFFCB3038 : 0xFF171717);
            canvas.drawRoundRect(0f, 0f, width, getHeight(), radius, radius, paint);
        }
    }

    private static final class BubbleColumn extends LinearLayout {
        private final boolean fill;
        private final int clearance;

        BubbleColumn(Context context, boolean fill) {
            super(context);
            this.fill = fill;
            setOrientation(VERTICAL);
            clearance = Math.round(38f * context.getResources()
                    .getDisplayMetrics().density);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // An unspecified width passes through unchanged. Otherwise the width is capped by
            // peerBubbleLimit with a 38dp clearance, and fill turns that cap into an exact width.
            super.onMeasure(View.MeasureSpec.getMode(widthSpec)
                            == View.MeasureSpec.UNSPECIFIED ? widthSpec
                            : View.MeasureSpec.makeMeasureSpec(peerBubbleLimit(
                                    View.MeasureSpec.getSize(widthSpec), clearance),
                            fill ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                    heightSpec);
        }
    }

    /**
     * Dims the screen around a focus rectangle and points an arrow from the tutorial card to it.
     */
    private final class CoachPointer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shade = new Path();
        private final Path arrow = new Path();
        private final RectF card = new RectF();
        private RectF focus;
        private float focusRadius;
        private long highlightSince;
        private String targetKey = "";

        CoachPointer() {
            super(host);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void update(String key, SubtitleView.TutorialTarget target, RectF nextCard) {
            // The pulse animation restarts only when the target key changes.
            if (!targetKey.equals(key)) highlightSince = SystemClock.uptimeMillis();
            targetKey = key;
            setTarget(target);
            card.set(nextCard);
            invalidate();
        }

        private void setTarget(SubtitleView.TutorialTarget target) {
            focus = target == null ? null : target.bounds;
            focusRadius = target == null ? 0f : target.radius;
        }

        @Override protected void onDraw(Canvas canvas) {
            // For these two keys the target bounds are re-read on every frame while the facing
            // tutorial is animating.
            final boolean animatedRawCard = "facing-swap".equals(targetKey)
                    || "facing-divider".equals(targetKey);
            if (animatedRawCard) {
                setTarget(coachTarget(targetKey));
                if (subtitles.facingTutorialAnimating()) postInvalidateOnAnimation();
            }
            shade.reset();
            // EVEN_ODD fill turns the focus rectangle into a hole in the shade.
            shade.setFillType(Path.FillType.EVEN_ODD);
            shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (focus != null) shade.addRoundRect(focus, focusRadius, focusRadius,
                    Path.Direction.CW);
            paint.setColor(animatedRawCard ? 0x28000000 : 0x4D000000);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(shade, paint);
            if (focus == null) return;

            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawRoundRect(focus, focusRadius, focusRadius, paint);

            final long elapsed = SystemClock.uptimeMillis() - highlightSince;
            // The pulse lasts 480 ms and is skipped when animators are disabled. That check only
            // exists from API 26.
            final boolean animate = elapsed < 480L
                    && (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled());
            if (animate) {
                // For example, at 240 ms progress is 0.5, the ring grows by dp(4), and its alpha
                // is 80.
                final float progress = elapsed / 480f;
                final float grow = dp(1f + 6f * progress);
                paint.setAlpha(Math.round(160f * (1f - progress)));
                canvas.drawRoundRect(focus.left - grow, focus.top - grow,
                        focus.right + grow, focus.bottom + grow,
                        focusRadius + grow, focusRadius + grow, paint);
                // Alpha is restored because the arrow below reuses this paint.
                paint.setAlpha(255);
                postInvalidateOnAnimation();
            }

            final boolean below = card.bottom <= focus.top;
            // The arrow is drawn only when the card lies fully above or fully below the focus.
            // Overlapping rectangles get no arrow.
            if (!below && card.top < focus.bottom) return;
            final float x = focus.centerX();
            final float start = below ? card.bottom + dp(2) : card.top - dp(2);
            final float end = below ? focus.top - dp(2) : focus.bottom + dp(2);
            // The arrow leaves the card at least 16dp in from either side edge.
            final float cardX = Math.min(card.right - dp(16),
                    Math.max(card.left + dp(16), x));
            final float side = below ? -dp(6) : dp(6);
            // A gap shorter than 6dp is too small for an arrowhead.
            if (Math.abs(start - end) < dp(6)) return;
            arrow.reset();
            arrow.moveTo(cardX, start);
            arrow.lineTo(x, end);
            arrow.moveTo(x - dp(5), end + side);
            arrow.lineTo(x, end);
            arrow.lineTo(x + dp(5), end + side);
            canvas.drawPath(arrow, paint);
        }
    }

    /**
     * Draws an icon inline with text, vertically centred on the text.
     */
    private static final class InlineButtonIcon extends ReplacementSpan {
        private final Drawable icon;
        private final int gap;

        InlineButtonIcon(Drawable icon, int gap) {
            this.icon = icon;
            this.gap = gap;
        }

        @Override public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt fm) {
            if (fm != null) {
                final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
                // Vertical centre of the text relative to the baseline. The line metrics are
                // widened so an icon taller than the text still fits.
                final int center = (metrics.ascent + metrics.descent) / 2;
                fm.ascent = Math.min(metrics.ascent, center - icon.getBounds().height() / 2);
                fm.descent = Math.max(metrics.descent, center + icon.getBounds().height() / 2);
                fm.top = Math.min(metrics.top, fm.ascent);
                fm.bottom = Math.max(metrics.bottom, fm.descent);
            }
            // The gap is trailing space, since draw places the icon at x.
            return icon.getBounds().width() + gap;
        }

        @Override public void draw(Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            final float center = y + (metrics.ascent + metrics.descent) / 2f;
            // Restoring to the saved count undoes the translate, even if the drawable leaves extra
            // saves.
            final int add = canvas.save();
            canvas.translate(x, center - icon.getBounds().height() / 2f);
            icon.draw(canvas);
            canvas.restoreToCount(add);
        }
    }
}

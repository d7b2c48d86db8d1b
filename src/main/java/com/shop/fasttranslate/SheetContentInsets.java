/*
 * Keeps the rows inside a sheet body clear of display cutouts. Cutout rects come in through
 * update, and every attach, layout pass or scroll calls schedule, which posts at most one
 * applyRowsNow per animation frame. That pass first checks whether the body overlaps any cutout in
 * window space. If it does not, every tracked row is restored. If it does, collect flattens the
 * view tree into rows, and apply either shifts each row sideways or adds extra margins, or padding
 * when the row has no margin params. Row keeps each view's original padding, margins and
 * translation, so detaching or leaving the cutout puts them back.
 */
package com.shop.fasttranslate;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

final class SheetContentInsets implements ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnScrollChangedListener, View.OnAttachStateChangeListener {
    private final View body;
    /**
     * Copies of the non-empty cutout rects from the last update, in window coordinates. An empty
     * list makes every pass restore all rows.
     */
    private final ArrayList<Rect> cutouts = new ArrayList<>();
    /**
     * Saved state per view, keyed by identity. An entry lives from the first pass that collects
     * its view until a pass no longer collects it or the body stops touching the cutouts.
     */
    private final IdentityHashMap<View, Row> rows = new IdentityHashMap<>();
    private final ArrayList<View> visibleRows = new ArrayList<>();
    private final Runnable applyRows = this::applyRowsNow;
    private ViewTreeObserver observer;
    /**
     * True from posting until applyRowsNow starts, so a burst of layout and scroll events posts
     * only one pass.
     */
    private boolean scheduled;
    private boolean applying;

    SheetContentInsets(View body) {
        this.body = body;
        body.addOnAttachStateChangeListener(this);
        if (body.isAttachedToWindow()) attach();
    }

    /**
     * Returns the {left, right} system bar sizes. On API 30 and up with non-null bars they come
     * from the insets; otherwise they come from edges unchanged.
     */
    static int[] lateralBars(WindowInsets bars, FullscreenWindowPolicy.Edges edges) {
        if (Build.VERSION.SDK_INT >= 30 && bars != null) {
            Insets insets = bars.getInsets(WindowInsets.Type.systemBars());
            return new int[]{insets.left, insets.right};
        }
        return new int[]{edges.left, edges.right};
    }

    /**
     * On API below 30, with null insets or with no cutout, the list ends empty, and the scheduled
     * pass then restores every row.
     */
    void update(WindowInsets bars) {
        cutouts.clear();
        if (Build.VERSION.SDK_INT >= 30 && bars != null && bars.getDisplayCutout() != null) {
            for (Rect rect : bars.getDisplayCutout().getBoundingRects()) {
                if (rect != null && !rect.isEmpty()) cutouts.add(new Rect(rect));
            }
        }
        schedule();
    }

    private void attach() {
        observer = body.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(this);
        observer.addOnScrollChangedListener(this);
        schedule();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        attach();
    }

    /**
     * Unhooks from the cached observer only while it is still alive, because removing listeners
     * from a dead observer throws. It then cancels any pending pass and clears scheduled so a
     * later attach can post again.
     */
    @Override
    public void onViewDetachedFromWindow(View view) {
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
            observer.removeOnScrollChangedListener(this);
        }
        observer = null;
        body.removeCallbacks(applyRows);
        scheduled = false;
        for (Row row : rows.values()) row.restore();
        rows.clear();
    }

    @Override
    public void onGlobalLayout() {
        schedule();
    }

    @Override
    public void onScrollChanged() {
        schedule();
    }

    private void schedule() {
        if (scheduled || !body.isAttachedToWindow()) return;
        scheduled = true;
        body.postOnAnimation(applyRows);
    }

    /**
     * Clears scheduled first, so layout changes made by this pass can post the next one.
     */
    private void applyRowsNow() {
        scheduled = false;
        if (applying || !body.isAttachedToWindow()) return;
        applying = true;
        try {
            boolean touchesCutout = false;
            Rect parentBounds = new Rect();
            // Cutout rects are compared in window space. Body's visible rect is already relative
            // to the root, so it is offset only by the root view's position in the window.
            if (!cutouts.isEmpty() && body.getGlobalVisibleRect(parentBounds)) {
                int[] parentScreen = new int[2];
                body.getRootView().getLocationInWindow(parentScreen);
                parentBounds.offset(-parentScreen[0], -parentScreen[1]);
                for (Rect cutout : cutouts) {
                    if (Rect.intersects(parentBounds, cutout)) {
                        touchesCutout = true;
                        break;
                    }
                }
            }
            // No cutouts, a body that is off screen, or no overlap all undo every adjustment and
            // drop tracking.
            if (!touchesCutout) {
                for (Row row : rows.values()) row.restore();
                rows.clear();
                return;
            }
            visibleRows.clear();
            collect(body, true);
            IdentityHashMap<View, Boolean> visible = new IdentityHashMap<>();
            for (View view : visibleRows) {
                visible.put(view, Boolean.TRUE);
                Row row = rows.get(view);
                // A new Row snapshots padding and translation, so it must exist before apply
                // changes them.
                if (row == null) {
                    row = new Row(view);
                    rows.put(view, row);
                }
                apply(row);
            }
            // Stale views are gathered first because rows cannot be modified while its key set is
            // being iterated.
            ArrayList<View> stale = new ArrayList<>();
            for (View view : rows.keySet()) if (!visible.containsKey(view)) stale.add(view);
            for (View view : stale) rows.remove(view).restore();
        } finally {
            applying = false;
        }
    }

    /**
     * Descends into groups that only stack their children and adds everything else as a row. The
     * root, any ScrollView, a vertical LinearLayout without a background and a non-LinearLayout
     * group without a background are traversed. A horizontal LinearLayout, any other group with a
     * background, and every plain view become rows. A view that is not VISIBLE is skipped together
     * with its subtree.
     */
    private void collect(View view, boolean root) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean linear = view instanceof LinearLayout;
            boolean vertical = linear && ((LinearLayout) view).getOrientation() == LinearLayout.VERTICAL;
            boolean traverse = root || view instanceof ScrollView
                    || vertical && view.getBackground() == null
                    || !linear && view.getBackground() == null;
            if (traverse) {
                for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), false);
                return;
            }
        }
        visibleRows.add(view);
    }

    /**
     * The row's horizontal span comes from naturalBounds and its vertical span from the visible
     * rect. Because of this, a row that was shifted or narrowed earlier is measured from its
     * unadjusted position, and repeated passes give the same answer. The row is restored when it
     * is not on screen or has zero width.
     */
    private void apply(Row row) {
        View view = row.view;
        row.refreshParams();
        Rect visible = new Rect();
        if (cutouts.isEmpty() || !view.getGlobalVisibleRect(visible) || view.getWidth() <= 0) {
            row.restore();
            return;
        }
        int[] root = new int[2];
        view.getRootView().getLocationInWindow(root);
        visible.offset(-root[0], -root[1]);
        float[] natural = row.naturalBounds();
        int[] required = requiredInsets(natural[0], natural[1], visible.top, visible.bottom,
                view.getRootView().getWidth(), cutouts);
        int left = required[0];
        int right = required[1];
        if (left == 0 && right == 0) {
            row.restore();
            return;
        }
        // Prefer shifting the row when only one side is covered and it still fits its parent.
        float shift = left > 0 && right == 0 ? left : right > 0 && left == 0 ? -right : 0f;
        float[] parent = row.parentBounds();
        // The half-pixel slack absorbs float rounding. For example, a natural span of 10 to 310 in
        // a parent of 0 to 340 fits a shift of 24 (34 to 334). A shift of 40 would end at 350, so
        // margins are used instead.
        if (shift != 0f && natural[0] + shift >= parent[0] - 0.5f
                && natural[1] + shift <= parent[1] + 0.5f) {
            row.setMargins(0, 0);
            row.setShift(shift);
        } else {
            row.setShift(0f);
            row.setMargins(left, right);
        }
    }

    /**
     * For each cutout that overlaps the span horizontally and top to bottom vertically, a cutout
     * centered in the left half of the root pushes the left inset past its right edge, and one in
     * the right half pushes the right inset past its left edge. The largest demand on each side
     * wins. For a row spanning 0 to 1080 in a 1080-wide root, a cutout from 0 to 60 gives left
     * ceil(60 - 0) = 60, and one from 1000 to 1080 gives right ceil(1080 - 1000) = 80. Edges that
     * only touch count as no overlap.
     */
    static int[] requiredInsets(float start, float end, int top, int bottom, int rootWidth,
                                List<Rect> cutouts) {
        int leftInset = 0;
        int rightInset = 0;
        for (Rect cutout : cutouts) {
            if (bottom <= cutout.top || top >= cutout.bottom
                    || end <= cutout.left || start >= cutout.right) continue;
            if (cutout.exactCenterX() <= rootWidth / 2f) {
                leftInset = Math.max(leftInset,
                        Math.max(0, (int) Math.ceil(cutout.right - start)));
            } else {
                rightInset = Math.max(rightInset,
                        Math.max(0, (int) Math.ceil(end - cutout.left)));
            }
        }
        return new int[]{leftInset, rightInset};
    }

    /**
     * Per-view record. The padding, base translation and base margins are the view's own values.
     * The extras and shift are what this code adds on top, so zeroing them restores the original
     * layout.
     */
    private static final class Row {
        final View view;
        final int paddingLeft;
        final int paddingTop;
        final int paddingRight;
        final int paddingBottom;
        final float baseTranslation;
        int baseLeft;
        int baseRight;
        int extraLeft;
        int extraRight;
        float shift;
        /**
         * Width used for wrap-content rows. Extra margins narrow the laid-out width, so it is
         * re-read only while no extras are applied.
         */
        int naturalWidth;
        ViewGroup.LayoutParams knownParams;

        Row(View view) {
            this.view = view;
            paddingLeft = view.getPaddingLeft();
            paddingTop = view.getPaddingTop();
            paddingRight = view.getPaddingRight();
            paddingBottom = view.getPaddingBottom();
            baseTranslation = view.getTranslationX();
            refreshParams();
        }

        /**
         * When the view holds a different params object, any padding extras added under the old
         * non-margin params are undone, and the base margins are re-read. The extras are then
         * forgotten because the new params never received them.
         */
        void refreshParams() {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != knownParams) {
                if (!(knownParams instanceof ViewGroup.MarginLayoutParams)
                        && (extraLeft != 0 || extraRight != 0)) {
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
                knownParams = params;
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                    baseLeft = margins.leftMargin;
                    baseRight = margins.rightMargin;
                }
                extraLeft = 0;
                extraRight = 0;
                naturalWidth = view.getWidth();
            } else if (extraLeft == 0 && extraRight == 0) {
                naturalWidth = view.getWidth();
            }
        }

        /**
         * Returns the window-space span the row may occupy: the parent's content box, narrowed by
         * the base margins and moved by the base translation. For example, a parent at x 0 that is
         * 1080 wide, with padding 16 and margins 8 on each side, gives 24 to 1056. Without a View
         * parent the span is 0 to the root width.
         */
        float[] parentBounds() {
            if (!(view.getParent() instanceof View)) {
                return new float[]{0f, view.getRootView().getWidth()};
            }
            View parent = (View) view.getParent();
            // Parent content box in window coordinates, offset by the row's base margins.
            int[] window = new int[2];
            parent.getLocationInWindow(window);
            float start = window[0] + parent.getPaddingLeft() + baseLeft + baseTranslation;
            float end = window[0] + parent.getWidth() - parent.getPaddingRight()
                    - baseRight + baseTranslation;
            return new float[]{start, end};
        }

        /**
         * Estimates where the row sits with no extras. MATCH_PARENT fills the parent span, a fixed
         * width is used as given, and other negative widths use naturalWidth, all capped at the
         * parent span. Gravity then places the row. For example, a 400-wide row centered in 24 to
         * 1056 starts at 24 + (1032 - 400) / 2 = 340 and ends at 740. Any horizontal gravity other
         * than center or right starts at the left edge.
         */
        float[] naturalBounds() {
            float[] parent = parentBounds();
            int width = knownParams == null ? view.getWidth() : knownParams.width;
            float laidWidth = width == ViewGroup.LayoutParams.MATCH_PARENT
                    ? parent[1] - parent[0]
                    : Math.min(parent[1] - parent[0], Math.max(0, width < 0 ? naturalWidth : width));
            int gravity = Gravity.START;
            if (knownParams instanceof LinearLayout.LayoutParams) {
                int own = ((LinearLayout.LayoutParams) knownParams).gravity;
                if (own >= 0) {
                    gravity = own;
                } else if (view.getParent() instanceof LinearLayout) {
                    gravity = ((LinearLayout) view.getParent()).getGravity();
                }
            } else if (knownParams instanceof FrameLayout.LayoutParams) {
                int own = ((FrameLayout.LayoutParams) knownParams).gravity;
                if (own >= 0) {
                    gravity = own;
                }
            }
            int horizontal = Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection())
                    & Gravity.HORIZONTAL_GRAVITY_MASK;
            float start = horizontal == Gravity.CENTER_HORIZONTAL
                    ? parent[0] + (parent[1] - parent[0] - laidWidth) / 2f : parent[0];
            if (horizontal == Gravity.RIGHT) start = parent[1] - laidWidth;
            float end = start + laidWidth;
            return new float[]{start, end};
        }

        void setShift(float value) {
            if (shift == value) return;
            shift = value;
            view.setTranslationX(baseTranslation + value);
        }

        /**
         * Extras go into the margins when the params support them, and otherwise on top of the
         * captured padding. An unchanged pair returns early, so no new layout is requested.
         */
        void setMargins(int left, int right) {
            if (extraLeft == left && extraRight == right) return;
            extraLeft = left;
            extraRight = right;
            if (knownParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) knownParams;
                // Rebase onto the layout's input margin so repeated callbacks never accumulate.
                params.leftMargin = baseLeft + left;
                params.rightMargin = baseRight + right;
                view.setLayoutParams(params);
            } else {
                view.setPadding(paddingLeft + left, paddingTop, paddingRight + right, paddingBottom);
            }
        }

        void restore() {
            setShift(0f);
            setMargins(0, 0);
        }
    }
}

/*
 * Shows a bitmap full screen on black and lets the user drag a white frame over it, rotate it in
 * 90-degree steps outside avatar mode, and then report the rotation and the selection to a
 * Listener. The root is a vertical layout: a stage holding the CropCanvas with a hint bubble above
 * the picture, then a row of round buttons. The stage's onLayout gives the hint height to the
 * canvas as topInset, recomputes the image bounds and places the bubble just above them. A shared
 * decided flag makes sure the listener hears at most one of confirm or cancel. Window insets
 * become root padding so the controls clear the system bars and cutouts.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PhotoCropDialog extends Dialog {
    /**
     * onConfirm receives the rotation in degrees and a copy of the selection, given as fractions
     * 0..1 of the displayed, already rotated image.
     */
    public interface Listener { void onConfirm(int rotation, RectF selection); void onCancel(); }
    /**
     * decided is set by the first of confirm, the cancel button or a dialog cancel, and blocks the
     * later ones.
     */
    private final CropCanvas crop; private final TextView hint; private final LinearLayout root; private boolean decided;
    public PhotoCropDialog(Activity activity, Bitmap bitmap, boolean ru, int rotation, RectF selection, Listener listener) {
        this(activity, bitmap, ru, rotation, selection, listener, false);
    }
    /**
     * Avatar mode starts at rotation 0 and ignores any passed selection, because the canvas calls
     * full() to centre an avatar frame; no rotate button is added.
     */
    static PhotoCropDialog forAvatar(Activity activity, Bitmap bitmap, boolean ru, Listener listener) {
        PhotoCropDialog dialog = new PhotoCropDialog(activity, bitmap, ru, 0, null, listener, true);
        return dialog;
    }
    private PhotoCropDialog(Activity activity, Bitmap bitmap, boolean ru, int rotation, RectF selection, Listener listener, boolean avatarMode) {
        // This padding is only the starting value; setSafePadding replaces it once insets arrive.
        super(activity, android.R.style.Theme_Material_Light_NoActionBar); root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK); root.setPadding(dp(8), dp(10), dp(8), dp(44));
        // The insets are returned unconsumed so child views still receive them.
        root.setOnApplyWindowInsetsListener((view, insets) -> { applySafeInsets(insets); return insets; });
        crop = new CropCanvas(activity, bitmap, rotation, selection, avatarMode); crop.setContentDescription(ru ? "Область фото: перетащите рамку или её угол" : "照片选区：拖动框内移动，拖动边角调整大小");
        hint = new TextView(activity); hint.setText(ru ? "Двигайте белую рамку для точного перевода" : "拖动白框可选择区域精准翻译");
        hint.setTextSize(14); hint.setTextColor(Color.WHITE); hint.setGravity(Gravity.CENTER); hint.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        hint.setIncludeFontPadding(false); hint.setLineSpacing(dp(2), 1f);
        // For example, a 1080 px wide display at density 3 gives 1080 - 144 = 936 px, never below
        // dp(120) = 360 px.
        hint.setMaxWidth(Math.max(dp(120), activity.getResources().getDisplayMetrics().widthPixels - dp(48)));
        GradientDrawable hintBg = new GradientDrawable(); hintBg.setColor(0xFF303030); hintBg.setCornerRadius(dp(20));
        hint.setBackground(hintBg); hint.setPadding(dp(14), dp(10), dp(14), dp(10)); hint.setClickable(false); hint.setFocusable(false);
        // The hint is measured before this runs, so its height can set the canvas topInset before
        // the bounds are computed. For example, with bounds.top 400, a hint 90 px tall and dp(12)
        // = 36, the hint top is 400 - 90 - 36 = 274, and never less than dp(4).
        FrameLayout stage = new FrameLayout(activity) { @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            crop.topInset = hint.getMeasuredHeight() + dp(12); crop.updateBounds();
            int hx = (getWidth() - hint.getMeasuredWidth()) / 2;
            int hy = Math.max(dp(4), Math.round(crop.bounds.top) - hint.getMeasuredHeight() - dp(12));
            hint.layout(hx, hy, hx + hint.getMeasuredWidth(), hy + hint.getMeasuredHeight());
            crop.invalidate(); } };
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        stage.addView(crop, new FrameLayout.LayoutParams(-1, -1)); stage.addView(hint, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        // Zero height with weight 1 lets the stage fill whatever the button row leaves.
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER); root.addView(row, new LinearLayout.LayoutParams(-1, -2));
        if (avatarMode) {
            hint.setText(ru ? "Переместите рамку или потяните за угол" : "拖动框内移动，拖动四角调整大小");
            addIconButton(row, R.drawable.ui_icon_crop_full, ru ? "Сбросить" : "重置选区", crop::full);
        } else {
            addIconButton(row, R.drawable.ui_icon_crop_full, ru ? "Всё фото" : "整张图", crop::full);
            // rotate() also resets the selection to the whole image, because the old fractions
            // refer to the previous orientation.
            addIconButton(row, R.drawable.ui_icon_crop_rotate, ru ? "Повернуть" : "旋转", () -> { crop.rotate(); root.postInvalidateOnAnimation(); });
        }
        // The dialog is dismissed before the callback. dismiss() does not fire the cancel
        // listener, so onCancel is reported once.
        addIconButton(row, R.drawable.ui_icon_crop_cancel, ru ? "Отмена" : "取消", () -> { if (!decided) { decided = true; dismiss(); listener.onCancel(); } });
        LinearLayout.LayoutParams mainParams;
        // Rotation and a copy of the selection are taken before dismiss, so the listener's RectF
        // is not shared with the canvas.
        Runnable confirm = () -> {
            if (decided) return;
            decided = true;
            int finalRotation = crop.rotation;
            RectF finalSelection = new RectF(crop.selection);
            dismiss();
            listener.onConfirm(finalRotation, finalSelection);
        };
        if (avatarMode) {
            Button save = PreviewDialogStyle.action(activity, ru ? "Сохранить фото" : "使用头像", false);
            save.setOnClickListener(v -> confirm.run());
            // Weight 2 makes the save button twice as wide as each icon cell of weight 1.
            mainParams = new LinearLayout.LayoutParams(0, dp(48), 2); mainParams.setMarginEnd(dp(4)); row.addView(save, mainParams);
        } else {
            addIconButton(row, R.drawable.ui_icon_crop_confirm, ru ? "Перевести" : "确认翻译", confirm);
        }
        // This covers Back or other calls to cancel(). The decided check stops a second report
        // after a button has already acted.
        setContentView(root); setOnCancelListener(d -> { if (!decided) { decided = true; listener.onCancel(); } });
    }
    /**
     * The window only exists after super.show(). The dialog then draws edge to edge behind the
     * system bars, and insets padding keeps the controls visible.
     */
    @Override public void show() {
        super.show();
        Window window = getWindow();
        if (window == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            window.setDecorFitsSystemWindows(false);
        else window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Paint the system bars black so the photo does not show behind them.
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        // Clearing both light-appearance flags gives light bar icons over the black bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && window.getInsetsController() != null)
            window.getInsetsController().setSystemBarsAppearance(0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
        // Insets are requested on both root and decor. The posted pass reads the root's current
        // insets once it is attached, in case no listener dispatch arrives.
        window.setLayout(-1, -1); root.requestApplyInsets(); window.getDecorView().requestApplyInsets();
        root.post(() -> applySafeInsets(root.getRootWindowInsets()));
    }
    /**
     * Drops any drag in progress (no pointer, NONE action, no start snapshot) and recomputes the
     * hint width from the current display width before re-laying out and re-applying insets.
     */
    public void refreshLayout() {
        crop.pointer = -1; crop.action = CropCanvas.NONE; crop.start = null;
        hint.setMaxWidth(Math.max(dp(120), getContext().getResources().getDisplayMetrics().widthPixels - dp(48)));
        root.requestLayout(); root.requestApplyInsets();
        Window w = getWindow();
        if (w != null) { w.setLayout(-1, -1); w.getDecorView().requestApplyInsets(); }
        root.post(() -> applySafeInsets(root.getRootWindowInsets()));
    }
    /**
     * From API 30 on, system bars and cutout are read ignoring visibility, so hidden bars still
     * reserve space, and the bottom also covers the mandatory gesture area. Older versions take
     * the larger of system-window and stable insets, with the bottom system-window inset capped at
     * 96 dp, and widen each side to the cutout safe inset from API 28.
     */
    private void applySafeInsets(WindowInsets insets) {
        if (insets == null) return;
        int left = 0, top = 0, right = 0, bottom = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets safe = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets gesture = insets.getInsets(WindowInsets.Type.mandatorySystemGestures());
            left = safe.left; top = safe.top; right = safe.right; bottom = Math.max(safe.bottom, gesture.bottom);
        } else {
            left = Math.max(insets.getSystemWindowInsetLeft(), insets.getStableInsetLeft());
            top = Math.max(insets.getSystemWindowInsetTop(), insets.getStableInsetTop());
            right = Math.max(insets.getSystemWindowInsetRight(), insets.getStableInsetRight());
            bottom = Math.max(insets.getStableInsetBottom(), Math.min(insets.getSystemWindowInsetBottom(), dp(96)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
                top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
                right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
                bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
            }
        }
        setSafePadding(left, top, right, bottom);
    }
    /**
     * The bottom gets 20 dp plus at least 24 dp. An inset of 0 gives 44 dp, the same as the
     * initial padding; an inset of 48 dp gives 68 dp. Padding is only set when it changes, so
     * repeated inset passes with equal values cause no extra layout.
     */
    private void setSafePadding(int left, int top, int right, int bottom) {
        int l = dp(8) + Math.max(0, left);
        int t = dp(10) + Math.max(0, top);
        int r = dp(8) + Math.max(0, right);
        int b = dp(20) + Math.max(dp(24), Math.max(0, bottom));
        if (root.getPaddingLeft() != l || root.getPaddingTop() != t || root.getPaddingRight() != r || root.getPaddingBottom() != b)
            root.setPadding(l, t, r, b);
    }
    /**
     * Each button sits centred in a cell of weight 1 and 56 dp height, as a 48 dp white-tinted
     * icon on a dark circle inset by 4 dp.
     */
    private void addIconButton(LinearLayout row, int icon, String desc, Runnable action) {
        FrameLayout cell = new FrameLayout(getContext());
        row.addView(cell, new LinearLayout.LayoutParams(0, dp(56), 1));
        ImageButton button = new ImageButton(getContext());
        button.setImageDrawable(getContext().getDrawable(icon));
        button.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setContentDescription(desc);
        button.setPadding(dp(13), dp(13), dp(13), dp(13));
        button.setMinimumWidth(0); button.setMinimumHeight(0); button.setBackgroundTintList(null);
        GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(0xFF282828);
        button.setBackground(new InsetDrawable(circle, dp(4)));
        // setBackground can replace padding with the InsetDrawable's own, so the 13 dp padding is
        // applied again afterwards.
        button.setPadding(dp(13), dp(13), dp(13), dp(13));
        button.setOnClickListener(v -> action.run());
        cell.addView(button, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
    }
    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    private int dp(float v) { return Math.round(v * getContext().getResources().getDisplayMetrics().density); }
    /**
     * Draws the rotated bitmap fitted into bounds, dims the area outside the selection and turns
     * one-finger drags into selection changes.
     */
    private static final class CropCanvas extends View {
        /**
         * These are bit flags, so a corner combines two of them; LEFT|TOP = 3 drags the top-left
         * corner.
         */
        static final int NONE = 0, LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;
        private final Bitmap bitmap;
        /**
         * selection holds fractions of bounds, and bounds is the on-screen rectangle of the
         * rotated image, recomputed by updateBounds.
         */
        private final RectF selection = new RectF(0, 0, 1, 1), bounds = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix image = new Matrix();
        private final boolean avatar;
        /**
         * pointer -1 means no active drag. start is the selection at ACTION_DOWN, and each move is
         * applied to it. topInset is written by the stage's onLayout.
         */
        private int rotation; float topInset; private int action; private float downX, downY; private float[] start; private int pointer = -1;
        CropCanvas(Context c, Bitmap b, int r, RectF s, boolean avatarMode) {
            super(c); bitmap = b; avatar = avatarMode;
            // Folds any angle into 0..359, for example -90 becomes 270 and 450 becomes 90.
            rotation = ((r % 360) + 360) % 360;
            if (avatarMode) full();
            else if (s != null) selection.set(s);
            setContentDescription("Photo crop");
        }
        void full() {
            if (avatar) {
                float[] centered = AvatarCropGeometry.centered(bitmap.getWidth(), bitmap.getHeight());
                selection.set(centered[0], centered[1], centered[2], centered[3]);
            } else selection.set(0, 0, 1, 1);
            invalidate();
        }
        /**
         * Cycles 0, 90, 180, 270, 0. requestLayout makes the stage's onLayout run again so the
         * hint follows the new bounds.
         */
        void rotate() { rotation = (rotation + 90) % 360; full(); requestLayout(); }
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // Only avatar mode drops a drag in progress when the view is resized.
            if (avatar) { pointer = -1; start = null; }
        }
        /**
         * At 90 or 270 degrees the source width and height swap. The margin is the smaller of 24
         * dp and 12% of the smaller of width and space below topInset. The image is then fitted
         * and centred, vertically within the area below topInset. Example: a 1080x1800 view,
         * topInset 150, a 4000x3000 bitmap at 0 degrees and density 3 give margin 72, scale
         * min(936/4000, 1506/3000) = 0.234, and a 936x702 rectangle at left 72, top
         * (1800+150-702)/2 = 624.
         */
        float updateBounds() {
            int sw = rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
            int sh = rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
            float reserved = Math.min(dp(24), Math.min(getWidth(), Math.max(1, (float)getHeight() - topInset)) * .12f);
            float scale = Math.min(Math.max(1f, getWidth() - reserved * 2f) / sw, Math.max(1f, getHeight() - topInset - reserved * 2f) / sh);
            bounds.set((getWidth() - sw * scale) / 2f, (getHeight() + topInset - sh * scale) / 2f, (getWidth() + sw * scale) / 2f, (getHeight() + topInset + sh * scale) / 2f);
            return scale;
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float scale = updateBounds(); image.reset();
            // The bitmap is moved so its centre is at the origin, then rotated, scaled and moved
            // to the bounds centre; rotating first would swing it around its top-left corner.
            image.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f); image.postRotate(rotation); image.postScale(scale, scale);
            image.postTranslate(bounds.centerX(), bounds.centerY()); canvas.drawBitmap(bitmap, image, paint);
            RectF crop = new RectF(bounds.left + selection.left * bounds.width(), bounds.top + selection.top * bounds.height(),
                    bounds.left + selection.right * bounds.width(), bounds.top + selection.bottom * bounds.height());
            paint.setStyle(Paint.Style.FILL); paint.setColor(0x99000000);
            // The top and bottom bands span the full width, while the side bands only span
            // crop.top to crop.bottom, so no area is dimmed twice.
            canvas.drawRect(bounds.left, bounds.top, bounds.right, crop.top, paint); canvas.drawRect(bounds.left, crop.bottom, bounds.right, bounds.bottom, paint);
            canvas.drawRect(bounds.left, crop.top, crop.left, crop.bottom, paint); canvas.drawRect(crop.right, crop.top, bounds.right, crop.bottom, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(Color.WHITE); paint.setStrokeWidth(dp(2)); canvas.drawRect(crop, paint);
            // The four white dots mark the corner handles.
            paint.setStyle(Paint.Style.FILL); for (float x : new float[]{crop.left, crop.right}) for (float y : new float[]{crop.top, crop.bottom}) canvas.drawCircle(x, y, dp(5), paint);
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // Before the first layout bounds are empty and touches are ignored.
            if (bounds.isEmpty()) return false; int action = e.getActionMasked();
            float x = e.getX(), y = e.getY();
            if (action == MotionEvent.ACTION_DOWN) {
                RectF crop = new RectF(bounds.left + selection.left * bounds.width(), bounds.top + selection.top * bounds.height(), bounds.left + selection.right * bounds.width(), bounds.top + selection.bottom * bounds.height());
                // In avatar mode the grab margin shrinks with small selections.
                float slop = avatar ? Math.min(dp(26), Math.min(crop.width(), crop.height()) / 3f) : dp(28);
                // Returning false for a down outside the slop band leaves the gesture to other
                // views.
                if (x < crop.left - slop || x > crop.right + slop || y < crop.top - slop || y > crop.bottom + slop) return false;
                this.action = NONE;
                // When a narrow frame puts both edges within slop, left wins over right and, on
                // the next line, top over bottom. A touch near no edge moves the whole frame. With
                // slop 84 px, a touch 30 px right of the left edge and 40 px below the top gives
                // LEFT|TOP.
                if (Math.abs(x - crop.left) < slop) this.action |= LEFT; else if (Math.abs(x - crop.right) < slop) this.action |= RIGHT;
                if (Math.abs(y - crop.top) < slop) this.action |= TOP; else if (Math.abs(y - crop.bottom) < slop) this.action |= BOTTOM;
                if (this.action == NONE) this.action = MOVE; pointer = e.getPointerId(0); downX = x; downY = y;
                start = new float[]{selection.left, selection.top, selection.right, selection.bottom}; return true;
            }
            // A second finger or a cancel ends the drag; later moves are ignored until a new down.
            if (e.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL) { pointer = -1; return true; }
            if (action == MotionEvent.ACTION_MOVE && pointer >= 0) {
                int index = e.findPointerIndex(pointer); if (index < 0) return true;
                // Deltas are measured from the down point as fractions of bounds and applied to
                // the start snapshot, so errors do not build up across move events.
                float dx = (e.getX(index) - downX) / bounds.width(), dy = (e.getY(index) - downY) / bounds.height();
                int sw = rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
                int sh = rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
                float[] next = avatar ? AvatarCropGeometry.drag(start, this.action, dx, dy, sw, sh)
                        : CameraRoiGeometry.drag(start, this.action, dx, dy, Math.min(1f, 64f / sw), Math.min(1f, 64f / sh));
                // A null result keeps the current selection.
                if (next != null) selection.set(next[0], next[1], next[2], next[3]);
                invalidate(); return true;
            }
            if (action == MotionEvent.ACTION_UP) { pointer = -1; return true; }
            // Other events are consumed only while a drag is active.
            return pointer >= 0;
        }
        /**
         * Needed here because a static nested view cannot call the dialog's dp.
         */
        private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    }
}

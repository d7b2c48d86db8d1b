/*
 * Builds bottom-sheet dialogs and the controls placed in them: a shared palette and fonts, dp
 * conversion, rounded backgrounds, a header with a close button, a back button and action buttons.
 * create wraps content in a focusable ScrollView, while createTall uses the content directly. Both
 * produce a SheetDialog, which pins a white panel with rounded top corners to the bottom of a
 * full-window shell. After show, the sheet's resize reruns on every inset change and layout pass.
 * It recomputes status-bar, side-bar and keyboard insets, pads the views, reports keyboard changes
 * and records geometry to a MainActivity owner. Dialogs that are not SheetDialog get a simpler
 * bottom-gravity fallback in show and a height-capping layout listener in tallBody.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PreviewDialogStyle {
    /**
     * ARGB palette: INK is heading text and the primary button fill, SURFACE fills secondary
     * buttons and the close circle, and MUTED colors the close and back icons.
     */
    static final int INK = 0xFF171717;
    static final int SURFACE = 0xFFF5F5F5;
    static final int MUTED = 0xFF626262;
    static final int LINE = 0xFFE8E8E8;

    private static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    /**
     * On API 28+ the medium face is weight 500 derived from the regular sans-serif face; older
     * versions use the named medium family instead.
     */
    private static final Typeface MEDIUM = Build.VERSION.SDK_INT >= 28 ? Typeface.create(REGULAR, 500, false) : Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private PreviewDialogStyle() {
    }

    static Typeface regular() {
        return REGULAR;
    }

    static Typeface medium() {
        return MEDIUM;
    }

    /**
     * Multiplies by display density and rounds to whole pixels; for example, 24 dp at density 2.75
     * gives 66 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is taken in dp and converted, so round(ctx, color, 14) gives 14 dp corners on any
     * screen.
     */
    static GradientDrawable round(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    /**
     * The ScrollView becomes the panel's surface so long content scrolls, while content itself is
     * the inset body that receives safe-area padding. The scroll view requests focus itself, so
     * focus starts on it rather than on a view inside content.
     */
    static Dialog create(Activity activity, View content) {
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollView.setClipToOutline(true);
        scrollView.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.requestFocus();
        return new SheetDialog(activity, scrollView, content, false);
    }

    /**
     * There is no scroll wrapper, so content is both surface and inset body. The tall panel fills
     * the height below a 48 dp top gap, which shrinks to 16 dp while the keyboard is visible.
     */
    static Dialog createTall(Activity activity, View content) {
        return new SheetDialog(activity, content, content, true);
    }

    /**
     * The window is configured only after dialog.show(), because resize returns early until
     * isShowing is true. Sheet dialogs take the whole window, so their own shell handles gravity
     * and dimming.
     */
    static void show(Dialog dialog) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        if (dialog instanceof SheetDialog) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            SheetDialog sheet = (SheetDialog) dialog;
            sheet.applyWindowPolicy();
            sheet.resize();
            return;
        }
        // Fallback for dialogs that are not sheet dialogs.
        Context context = dialog.getContext();
        ViewGroup decor = window.findViewById(android.R.id.content);
        if (decor != null && decor.getChildCount() > 0) {
            float radius = dp(context, 24);
            GradientDrawable sheet = round(context, Color.WHITE, 24);
            // Corner radii come as four x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left, so only the top two corners are rounded.
            sheet.setCornerRadii(new float[]{
                    radius, radius, radius, radius, 0f, 0f, 0f, 0f
            });
            decor.getChildAt(0).setBackground(sheet);
        }
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        FullscreenWindowPolicy.apply(window, multiWindow(dialog));
    }

    /**
     * Tall dialogs need no extra step here; SheetDialog already sizes itself from its tall flag.
     */
    static void showTall(Dialog dialog) {
        show(dialog);
    }

    /**
     * False before API 24 or when the dialog has no owner activity.
     */
    private static boolean multiWindow(Dialog dialog) {
        Activity owner = dialog.getOwnerActivity();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && owner != null && owner.isInMultiWindowMode();
    }

    /**
     * Screen height minus 48 dp, never below 160 dp; for example, 800 gives 752 and 180 gives 160.
     */
    static int tallHeightDp(Context context) {
        return Math.max(160, context.getResources().getConfiguration().screenHeightDp
                - 48);
    }

    static void tallBody(Dialog dialog, View body) {
        tallBody(dialog, body, null);
    }

    /**
     * For a SheetDialog it stores the callback and calls resize. If the dialog is already showing,
     * the callback fires at once, because lastKeyboard is still null.
     */
    static void tallBody(Dialog dialog, View body, KeyboardVisibility keyboard) {
        // Sheet dialogs size themselves; only attach the keyboard callback.
        if (dialog instanceof SheetDialog) {
            SheetDialog sheet = (SheetDialog) dialog;
            sheet.keyboard = keyboard;
            sheet.resize();
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        // Body height is the visible height minus 16 dp, capped at tallHeightDp and floored at 120
        // dp. For example, at density 2 with an 800 dp screen and a 900 px visible frame:
        // min(1504, 884) = 884, then max(240, 884) = 884 px.
        Runnable adapter = () -> {
            if (!dialog.isShowing()) {
                return;
            }
            Context context = body.getContext();
            Rect visible = new Rect();
            decor.getWindowVisibleDisplayFrame(visible);
            int fullHeight = dp(context, context.getResources().getConfiguration()
                    .screenHeightDp);
            // An empty visible frame is treated as the full screen height.
            int visibleHeight = visible.isEmpty() ? fullHeight : visible.height();
            int availableHeight = Math.max(dp(context, 120), Math.min(
                    dp(context, tallHeightDp(context)),
                    visibleHeight - dp(context, 16)));
            ViewGroup.LayoutParams params = body.getLayoutParams();
            // Params are reassigned only when the height differs. This runs from a global layout
            // listener, and setting new params would trigger another layout pass.
            if (params != null && params.height != availableHeight) {
                params.height = availableHeight;
                body.setLayoutParams(params);
            }
            if (keyboard != null) {
                // WindowInsets.Type is Android 11+; older versions compare the
                // visible frame against the screen height.
                boolean legacyKeyboard = fullHeight - visibleHeight
                        > dp(context, 100);
                WindowInsets rootInsets = decor.getRootWindowInsets();
                // Unlike the sheet path, this adapter reports the keyboard state on every layout
                // pass, not only when it changes.
                keyboard.changed(Build.VERSION.SDK_INT >= 30 && rootInsets != null
                        ? rootInsets.isVisible(WindowInsets.Type.ime())
                        : legacyKeyboard);
            }
        };
        // The layout listener follows later changes, and the post runs the adapter once after the
        // current layout even if no further pass happens.
        decor.getViewTreeObserver().addOnGlobalLayoutListener(adapter::run);
        decor.post(adapter);
    }

    /**
     * surface is placed in the panel, and insetBody receives safe-area padding. The base values
     * are insetBody's original padding and are kept as minimums.
     */
    private static final class SheetDialog extends Dialog {
        KeyboardVisibility keyboard;
        final View surface, insetBody;
        final SheetContentInsets contentInsets;
        final int baseLeft, baseTop, baseRight, baseBottom;
        final boolean tall;
        final FrameLayout shell, panel;
        /**
         * Boxed so that null means "not computed yet": the first resize always applies the window
         * policy and, once showing, fires the keyboard callback.
         */
        Boolean lastKeyboard, lastMultiWindow;
        /**
         * The window fills the screen, so a tap outside the panel reaches shell's click listener.
         * Outside dismissal is therefore decided by this flag, which mirrors the framework
         * setters.
         */
        private boolean cancelOutside = true;

        SheetDialog(Activity activity, View surface, View insetBody, boolean tall) {
            // The owner activity is read later by multiWindow and recordSheetGeometry.
            super(activity, android.R.style.Theme_Material_Light_NoActionBar);
            setOwnerActivity(activity);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCanceledOnTouchOutside(true);
            this.surface = surface;
            this.insetBody = insetBody;
            contentInsets = new SheetContentInsets(insetBody);
            baseLeft = insetBody.getPaddingLeft();
            baseTop = insetBody.getPaddingTop();
            baseRight = insetBody.getPaddingRight();
            baseBottom = insetBody.getPaddingBottom();
            this.tall = tall;
            shell = new FrameLayout(activity);
            // The shell spans the whole window, so its clicks are outside taps. panel and surface
            // are clickable so that taps on the sheet are consumed before reaching shell.
            shell.setOnClickListener(v -> { if (isCancelableOutside()) dismiss(); });
            panel = new FrameLayout(activity);
            panel.setClickable(true);
            surface.setClickable(true);
            float radius = dp(activity, 24);
            GradientDrawable sheet = round(activity, Color.WHITE, 24);
            sheet.setCornerRadii(new float[]{
                    radius, radius, radius, radius, 0f, 0f, 0f, 0f
            });
            panel.setBackground(sheet);
            panel.setClipToOutline(true);
            // In tall mode the surface and panel fill the space below the top margin. Otherwise
            // they wrap their content, and Gravity.BOTTOM keeps the panel at the bottom edge.
            panel.addView(surface, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    tall ? FrameLayout.LayoutParams.MATCH_PARENT
                            : FrameLayout.LayoutParams.WRAP_CONTENT));
            shell.addView(panel, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    tall ? FrameLayout.LayoutParams.MATCH_PARENT
                            : FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
            setContentView(shell, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Window window = getWindow();
            if (window != null) {
                // A transparent window background leaves only the panel's rounded white shape
                // visible over the 0.28 dim.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.28f);
                // The keyboard starts hidden, and ADJUST_RESIZE asks for the window to resize when
                // it opens.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                applyWindowPolicy();
            }
            // resize is rerun on every inset dispatch and layout pass. It compares each value
            // before setting it, so it does not feed its own layout loop.
            shell.setOnApplyWindowInsetsListener((view, insets) -> { resize(); return insets; });
            shell.getViewTreeObserver().addOnGlobalLayoutListener(this::resize);
        }

        @Override
        public void setCanceledOnTouchOutside(boolean cancelable) {
            super.setCanceledOnTouchOutside(cancelable);
            cancelOutside = cancelable;
        }

        /**
         * A non-cancelable dialog also ignores shell taps, and a later
         * setCanceledOnTouchOutside(true) turns them back on.
         */
        @Override
        public void setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            cancelOutside = cancelable;
        }

        private boolean isCancelableOutside() {
            return cancelOutside;
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // The fullscreen policy is reapplied whenever the dialog regains window focus.
            if (hasFocus) {
                applyWindowPolicy();
            }
        }

        void applyWindowPolicy() {
            // Stores the multi-window state the policy was applied with, so resize can detect a
            // change.
            lastMultiWindow = multiWindow(this);
            FullscreenWindowPolicy.apply(getWindow(), lastMultiWindow);
        }

        /**
         * Recomputes the sheet layout, returning before the dialog is showing. From API 30 the
         * keyboard comes from IME insets. Earlier versions measure how far the decor's bottom on
         * screen extends below the visible frame.
         */
        void resize() {
            Window window = getWindow();
            if (window == null || !isShowing()) {
                return;
            }
            boolean nextMultiWindow = multiWindow(this);
            if (lastMultiWindow == null || lastMultiWindow != nextMultiWindow) {
                applyWindowPolicy();
            }
            View decor = window.getDecorView();
            WindowInsets insets = decor.getRootWindowInsets();
            FullscreenWindowPolicy.Edges edges =
                    FullscreenWindowPolicy.contentInsets(insets);
            boolean keyboardVisible = false;
            int keyboardBottom = 0;
            if (Build.VERSION.SDK_INT >= 30 && insets != null) {
                keyboardVisible = insets.isVisible(WindowInsets.Type.ime());
                keyboardBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
            } else {
                Rect rect = new Rect();
                decor.getWindowVisibleDisplayFrame(rect);
                int[] origin = new int[2];
                decor.getLocationOnScreen(origin);
                if (!rect.isEmpty()) {
                    // For example, a decor at y 0 and 2000 px tall with a visible bottom of 1200
                    // gives 800 px, which becomes the panel's bottom padding.
                    keyboardBottom = Math.max(0, origin[1] + decor.getHeight() - rect.bottom);
                    int screenHeight = dp(getContext(), getContext().getResources()
                            .getConfiguration().screenHeightDp);
                    // The keyboard counts as visible when that overlap, or the gap between the
                    // screen and the visible frame, exceeds 100 dp.
                    keyboardVisible = keyboardBottom > dp(getContext(), 100)
                            || screenHeight - rect.height() > dp(getContext(), 100);
                }
            }
            // The shell takes only the top content inset. The keyboard goes to the panel's bottom
            // padding, and the side and bottom bars go to insetBody.
            if (shell.getPaddingLeft() != 0 || shell.getPaddingTop() != edges.top
                    || shell.getPaddingRight() != 0 || shell.getPaddingBottom() != 0) {
                shell.setPadding(0, edges.top, 0, 0);
            }
            if (panel.getPaddingBottom() != keyboardBottom) panel.setPadding(0, 0, 0, keyboardBottom);
            // lateralBars gives [left, right]. Each side takes the larger of the original padding
            // and the bar, so existing padding never shrinks; for example, base 16 px and bar 48
            // px give 48 px.
            int[] lateralSafeBars = SheetContentInsets.lateralBars(insets, edges);
            int safeLeft = Math.max(baseLeft, lateralSafeBars[0]);
            int safeRight = Math.max(baseRight, lateralSafeBars[1]);
            int scrollBottom = Math.max(baseBottom, edges.bottom);
            if (insetBody.getPaddingLeft() != safeLeft
                    || insetBody.getPaddingRight() != safeRight
                    || insetBody.getPaddingTop() != baseTop
                    || insetBody.getPaddingBottom() != scrollBottom) {
                insetBody.setPadding(safeLeft, baseTop, safeRight, scrollBottom);
            }
            contentInsets.update(insets);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
            // Tall sheets keep a 48 dp gap above the panel, or 16 dp while the keyboard is
            // visible; other sheets always use 16 dp.
            int gap = dp(getContext(), tall ? (keyboardVisible ? 16 : 48) : 16);
            if (params.topMargin != gap) {
                params.topMargin = gap;
                panel.setLayoutParams(params);
            }
            // The callback fires only the first time or when visibility flips, unlike the
            // non-sheet adapter.
            if (keyboard != null && (lastKeyboard == null || keyboardVisible != lastKeyboard)) {
                lastKeyboard = keyboardVisible;
                keyboard.changed(keyboardVisible);
            }
            // Geometry is recorded after every resize, including ones that changed nothing.
            recordSheetGeometry(this, decor, edges.left, edges.right, keyboardVisible);
        }
    }

    /**
     * Only MainActivity owners receive the geometry, and only once the surface has been laid out
     * with a non-zero width.
     */
    private static void recordSheetGeometry(SheetDialog sheet, View decor,
            int left, int right, boolean keyboard) {
        Activity activity = sheet.getOwnerActivity();
        if (activity instanceof MainActivity && sheet.surface.getWidth() > 0) {
            ((MainActivity) activity).recordSheetWindowGeometry(decor, sheet.shell,
                    sheet.panel, sheet.surface, sheet.insetBody, left, right, keyboard);
        }
    }

    /**
     * The title takes all remaining width through weight 1, followed by a 44 dp close button with
     * an 8 dp gap. The heading is marked as an accessibility heading on API 28+.
     */
    static LinearLayout header(Context context, String title, Runnable close) {
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(context, 44));

        TextView heading = new TextView(context);
        heading.setText(title);
        heading.setTextColor(INK);
        heading.setTextSize(21);
        heading.setTypeface(medium());
        if (Build.VERSION.SDK_INT >= 28) {
            heading.setAccessibilityHeading(true);
        }
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button closeButton = closeButton(context, close);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                dp(context, 44), dp(context, 44));
        closeParams.leftMargin = dp(context, 8);
        header.addView(closeButton, closeParams);
        return header;
    }

    /**
     * The button has no text; CloseButton draws a cross in the current text color. The theme
     * minimums are cleared and replaced by a 44 dp touch target. The background tint is cleared so
     * the theme does not recolor the custom background.
     */
    static Button closeButton(Context context, Runnable close) {
        Button button = new CloseButton(context);
        button.setContentDescription("\u5173\u95ed");
        button.setTextColor(MUTED);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(dp(context, 44));
        button.setMinimumHeight(dp(context, 44));
        button.setPadding(0, 0, 0, 0);
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        button.setBackground(closeBackground(context, SURFACE));
        button.setOnClickListener(view -> close.run());
        return button;
    }

    /**
     * The ripple's content and mask are both inset circles, so the touch ripple stays within the
     * same circle as the fill.
     */
    static Drawable closeBackground(Context context, int color) {
        return new RippleDrawable(
                ColorStateList.valueOf(0x22000000),
                new CloseCircle(context, color),
                new CloseCircle(context, Color.WHITE));
    }

    /**
     * Draws a left-pointing chevron as two lines meeting at (x - 2.5 dp, y), spanning 5 dp above
     * and below the center. It reuses the close button's circular background.
     */
    static Button backButton(Context context, Runnable back) {
        Button button = new Button(context) {
            private final Paint arrow = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                arrow.setColor(getCurrentTextColor());
                arrow.setStrokeWidth(dp(context, 1.5f));
                arrow.setStrokeCap(Paint.Cap.ROUND);
                float x = getWidth() / 2f;
                float y = getHeight() / 2f;
                float dx = dp(context, 2.5f), dy = dp(context, 5);
                canvas.drawLine(x + dx, y - dy, x - dx, y, arrow);
                canvas.drawLine(x - dx, y, x + dx, y + dy, arrow);
            }
        };
        button.setContentDescription("\u8fd4\u56de");
        button.setTextColor(MUTED);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(dp(context, 44));
        button.setMinimumHeight(dp(context, 44));
        button.setPadding(0, 0, 0, 0);
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        button.setBackground(closeBackground(context, SURFACE));
        button.setOnClickListener(view -> back.run());
        return button;
    }

    /**
     * Text is gray when disabled and otherwise white for primary or INK for secondary, with a
     * light ripple over the dark primary fill. The disabled state is added first because a
     * StateListDrawable uses the first matching state, which leaves the empty state set as the
     * default.
     */
    static Button action(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(medium());
        button.setLetterSpacing(0f);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(dp(context, 48));
        button.setStateListAnimator(null);
        button.setPadding(dp(context, 14), dp(context, 4), dp(context, 14), dp(context, 4));
        button.setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xFF686868, primary ? Color.WHITE : INK}));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, round(context, 0xFFE9E9E9, 14));
        states.addState(new int[]{}, round(context, primary ? INK : SURFACE, 14));
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(primary ? 0x22FFFFFF : 0x15000000), states, null));
        return button;
    }

    /**
     * Called with the keyboard's visibility. For sheet dialogs it is called only on change; for
     * others it is called after every layout pass.
     */
    interface KeyboardVisibility {
        void changed(boolean visible);
    }

    private static final class CloseButton extends Button {
        private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Half-length of each diagonal of the cross, in pixels (5 dp).
         */
        private final float arm;

        CloseButton(Context context) {
            super(context);
            arm = dp(context, 5);
            cross.setStrokeWidth(dp(context, 1.5f));
            cross.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float x = getWidth() / 2f;
            float y = getHeight() / 2f;
            cross.setColor(getCurrentTextColor());
            canvas.drawLine(x - arm, y - arm, x + arm, y + arm, cross);
            canvas.drawLine(x + arm, y - arm, x - arm, y + arm, cross);
        }
    }

    /**
     * Draws a circle 4 dp inside the bounds, with the radius clamped at zero for tiny bounds. For
     * example, a 44 dp button at density 2 is 88 px, giving a radius of 44 - 8 = 36 px.
     */
    private static final class CloseCircle extends Drawable {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float inset;

        CloseCircle(Context context, int color) {
            inset = dp(context, 4);
            fill.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            float radius = Math.max(0f, Math.min(getBounds().width(), getBounds().height()) / 2f - inset);
            canvas.drawCircle(getBounds().exactCenterX(),
                    getBounds().exactCenterY(), radius, fill);
        }

        @Override
        public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fill.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the area outside the circle is left transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }

}

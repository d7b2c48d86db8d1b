/*
 * Shows a short, toast-based notice over an Activity: a round portrait beside up to four lines of
 * text, placed inside the window's safe area and lined up with a registered header when one is
 * shown. show returns a Handle at once, and dispatch moves all view and static-state work onto the
 * main thread, so the maps and the single active Ticket are only touched there. Lifecycle
 * callbacks, registered once per Application, keep a visibility flag per activity and dismiss that
 * activity's notice when it stops or is destroyed. Only one notice is on screen at a time, because
 * presenting a new one dismisses the last, and a timer dismisses it later if it is still active.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class AppNotice {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Gives each Handle a distinct id starting at 1, so Handle.cancel dismisses only its own
     * notice and never a newer one.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * Weak keys let finished activities leave the map; only an explicit false blocks present, so
     * an activity with no entry counts as visible.
     */
    private static final WeakHashMap<Activity, Boolean> VISIBLE = new WeakHashMap<>();
    private static final WeakHashMap<Activity, UserNoticePolicy.Gate> RECENT = new WeakHashMap<>();
    /**
     * The header is held through a WeakReference as well, so the map value does not keep the view
     * alive.
     */
    private static final WeakHashMap<Activity, WeakReference<SubtitleView>> HEADERS = new WeakHashMap<>();
    /**
     * Last Application that callbacks were registered on; a repeat call with the same instance
     * registers nothing more.
     */
    private static Application application;
    /**
     * Notice currently shown, or null; read and replaced only on the main thread.
     */
    private static Ticket active;
    private static Bitmap portrait;
    /**
     * True when the cached portrait was decoded without subsampling, so it serves any requested
     * size.
     */
    private static boolean portraitFullSize;

    private AppNotice() {}

    /**
     * Adds false only when no entry exists, so it never overrides a state the callbacks already
     * recorded; notices then wait for a start or resume callback.
     */
    static void init(Activity activity) {
        dispatch(() -> {
            observe(activity.getApplication());
            if (!VISIBLE.containsKey(activity)) VISIBLE.put(activity, false);
        });
    }

    static void attachHeader(Activity activity, SubtitleView header) {
        dispatch(() -> HEADERS.put(activity, new WeakReference<>(header)));
    }

    /**
     * The returned handle is already cancelled when no Activity is found or the cleaned text is
     * empty; otherwise present may still cancel it later on the main thread.
     */
    static Handle show(Context context, String message) {
        Handle handle = new Handle(IDS.incrementAndGet());
        Activity activity = findActivity(context);
        String text = clean(message);
        if (activity == null || text.isEmpty()) {
            handle.cancelled.set(true);
        } else {
            dispatch(() -> present(activity, text, handle));
        }
        return handle;
    }

    static void cancel(Context context) {
        Activity activity = findActivity(context);
        dispatch(() -> {
            if (active != null && active.owner.get() == activity) dismiss();
        });
    }

    static void cancelAll() {
        dispatch(AppNotice::dismiss);
    }

    private static void present(Activity activity, String message, Handle handle) {
        // Checked again here because a posted action may run after the caller cancelled or the
        // activity began finishing.
        if (handle.cancelled.get() || activity.isFinishing() || activity.isDestroyed()) return;
        observe(activity.getApplication());
        if (Boolean.FALSE.equals(VISIBLE.get(activity))) return;
        UserNoticePolicy.Gate gate = RECENT.get(activity);
        if (gate == null) {
            gate = new UserNoticePolicy.Gate(0L);
            RECENT.put(activity, gate);
        }
        // A message the per-activity gate rejects within the 3000 ms window cancels the handle and
        // shows nothing.
        if (!gate.allow(message, SystemClock.elapsedRealtime(), 3_000L, false)) {
            handle.cancelled.set(true);
            return;
        }
        // The earlier notice is dismissed before any layout work, even if this one is later given
        // up for lack of space.
        dismiss();
        Context context = activity.getApplicationContext();
        int stroke = PreviewDialogStyle.dp(context, 1);
        int portraitSize = PreviewDialogStyle.dp(context, 32);
        LinearLayout sheet = new LinearLayout(context);
        sheet.setGravity(Gravity.CENTER_VERTICAL);
        sheet.setOrientation(LinearLayout.HORIZONTAL);
        sheet.setPadding(
                PreviewDialogStyle.dp(context, 10),
                PreviewDialogStyle.dp(context, 8),
                PreviewDialogStyle.dp(context, 10),
                PreviewDialogStyle.dp(context, 8)
        );
        GradientDrawable surface = PreviewDialogStyle.round(context, Color.WHITE, 18);
        surface.setStroke(Math.max(1, stroke), 0xFFE8E8E8);
        sheet.setBackground(surface);
        sheet.setElevation(0f);
        sheet.setTranslationZ(0f);
        sheet.setClickable(false);
        sheet.setFocusable(false);

        ImageView avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable avatarBackground = new GradientDrawable();
        avatarBackground.setColor(0xFFD9E7FF);
        avatarBackground.setShape(GradientDrawable.OVAL);
        avatar.setBackground(avatarBackground);
        avatar.setClipToOutline(true);
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        Bitmap asset = portrait(context, portraitSize);
        if (asset == null) avatar.setImageResource(R.drawable.wan_launcher);
        else avatar.setImageBitmap(asset);
        sheet.addView(avatar, new LinearLayout.LayoutParams(portraitSize, portraitSize));

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextSize(12f);
        text.setTextColor(0xFF171717);
        text.setTypeface(PreviewDialogStyle.regular());
        text.setIncludeFontPadding(false);
        text.setLineSpacing(PreviewDialogStyle.dp(context, 2), 1f);
        text.setMaxLines(4);
        text.setEllipsize(TextUtils.TruncateAt.END);

        View view = activity.getWindow().getDecorView();
        // The decor view measures zero before its first layout, so the display metrics stand in.
        int screenWidth = view.getWidth() > 0 ? view.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = view.getHeight() > 0 ? view.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        WindowInsets insets = view.getRootWindowInsets();
        if (insets != null) {
            // From API R on, cutout and keyboard insets are included; older releases fall back to
            // system window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets inset = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime()
                );
                left = inset.left;
                right = inset.right;
                top = inset.top;
                bottom = inset.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
        }
        Rect visible = new Rect();
        view.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (!visible.isEmpty()) {
            // Converts the visible frame to decor coordinates to find the keyboard's height; for
            // example, height 2000, location 0 and visible bottom 1200 give 800, which becomes the
            // bottom inset if it is larger.
            int keyboardBottom = Math.max(0, screenHeight - Math.min(screenHeight, visible.bottom - location[1]));
            bottom = Math.max(bottom, keyboardBottom);
        }
        // Leaves a 24dp margin in all; if the space cannot hold 36dp plus the portrait, the notice
        // is given up.
        int maximumWidth = screenWidth - left - right - PreviewDialogStyle.dp(context, 24);
        if (maximumWidth < PreviewDialogStyle.dp(context, 36) + portraitSize) {
            handle.cancelled.set(true);
            return;
        }
        // The 28dp covers the 8dp text margin and the 20dp horizontal padding; at density 1 with a
        // 400px screen and no insets, maximumWidth is 376 and the text gets min(360, 376-32-28) =
        // 316.
        text.setMaxWidth(Math.max(1, Math.min(
                PreviewDialogStyle.dp(context, 360),
                maximumWidth - portraitSize - PreviewDialogStyle.dp(context, 28)
        )));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textParams.leftMargin = PreviewDialogStyle.dp(context, 8);
        sheet.addView(text, textParams);
        // Measuring with an unbounded height shows how tall the wrapped text really makes the
        // sheet.
        sheet.measure(
                View.MeasureSpec.makeMeasureSpec(maximumWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        // When four lines do not fit within a 16dp margin, one line is tried; if even that
        // overflows, the notice is dropped.
        int safeHeight = Math.max(0, screenHeight - top - bottom
                - PreviewDialogStyle.dp(context, 16));
        if (sheet.getMeasuredHeight() > safeHeight) {
            text.setMaxLines(1);
            sheet.measure(
                    View.MeasureSpec.makeMeasureSpec(maximumWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
        }
        if (sheet.getMeasuredHeight() > safeHeight) {
            handle.cancelled.set(true);
            return;
        }
        // Defaults to 5dp below the top; with a shown header the sheet is centred on it, so header
        // centre 300, location 0, top 50 and height 60 give 220.
        int minimumY = PreviewDialogStyle.dp(context, 5);
        int targetY = minimumY;
        WeakReference<SubtitleView> headerReference = HEADERS.get(activity);
        SubtitleView header = headerReference == null ? null : headerReference.get();
        int headerCenter = header != null && header.isShown() ? header.noticeHeaderCenterOnScreen() : -1;
        if (headerCenter >= 0) {
            targetY = Math.max(minimumY, headerCenter - location[1] - top - sheet.getMeasuredHeight() / 2);
        }
        // Clamped so the sheet's bottom stays above the bottom inset, and never below 0.
        int y = Math.min(
                targetY,
                Math.max(0, screenHeight - top - bottom - sheet.getMeasuredHeight())
        );
        Toast toast = new Toast(context);
        toast.setView(sheet);
        // Length is counted in code points, so a surrogate pair counts as one character.
        toast.setDuration(message.codePointCount(0, message.length()) > 30
                ? Toast.LENGTH_LONG
                : Toast.LENGTH_SHORT);
        // Half the difference of the side insets shifts the sheet to the centre of the usable
        // width.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, (left - right) / 2, y);
        Ticket ticket = new Ticket(handle, activity, toast);
        // Set before show so that, if show throws, the catch can tell that this ticket is still
        // the active one.
        active = ticket;
        try {
            toast.show();
        } catch (RuntimeException error) {
            if (active == ticket) dismiss();
            return;
        }
        // Backup timer of 4200 or 2800 ms; comparing the ticket by identity keeps it from closing
        // a newer notice.
        MAIN.postDelayed(() -> {
            if (active == ticket) dismiss();
        }, toast.getDuration() == Toast.LENGTH_LONG ? 4_200L : 2_800L);
    }

    /**
     * Clears active before cancelling, marks the handle cancelled, and does nothing when no notice
     * is active.
     */
    private static void dismiss() {
        Ticket old = active;
        active = null;
        if (old != null) {
            old.handle.cancelled.set(true);
            old.toast.cancel();
        }
    }

    private static Bitmap portrait(Context context, int size) {
        // A cached bitmap is reused only if it was decoded at full size or its shorter side
        // already reaches the requested size.
        if (portrait != null && (portraitFullSize || Math.min(portrait.getWidth(), portrait.getHeight()) >= size)) {
            return portrait;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the image's size; the asset is opened a second time for
            // the real decode.
            try (InputStream input = context.getAssets().open("assistant/front.png")) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The sample size doubles while the halved shorter side still reaches the target; a
            // 512px side with size 64 gives 2, 4 and then 8 (64px) before stopping at 16.
            while (Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            try (InputStream input = context.getAssets().open("assistant/front.png")) {
                portrait = BitmapFactory.decodeStream(input, null, options);
            }
            // If the asset is missing or decoding throws, the earlier cache, possibly null, stays,
            // and the avatar uses the launcher drawable.
            portraitFullSize = options.inSampleSize == 1;
        } catch (Exception ignored) {
            // The bundled mark is optional; the notice remains useful without it.
        }
        return portrait;
    }

    /**
     * Turns null into an empty string, replaces format and control characters with spaces,
     * collapses whitespace and trims; text over 240 code points is cut to 239 plus an ellipsis, so
     * it stays at 240.
     */
    private static String clean(String value) {
        String text = value == null ? "" : value
                .replaceAll("[\\p{Cf}\\p{Cc}]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (text.codePointCount(0, text.length()) <= 240) return text;
        return text.substring(0, text.offsetByCodePoints(0, 239)) + '\u2026';
    }

    /**
     * Unwraps ContextWrapper layers, at most 12 deep, and stops at a wrapper whose base is itself.
     */
    private static Activity findActivity(Context context) {
        Context current = context;
        for (int index = 0; current != null && index < 12; index++) {
            if (current instanceof Activity) return (Activity) current;
            if (!(current instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) return null;
            current = base;
        }
        return null;
    }

    /**
     * On the main thread the action runs at once, so callers there see its effect before this call
     * returns.
     */
    private static void dispatch(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else MAIN.post(action);
    }

    /**
     * Stopped activities are marked not visible and lose their notice; destroyed ones are also
     * removed from every map.
     */
    private static void observe(Application value) {
        if (application == value) return;
        application = value;
        value.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                VISIBLE.put(activity, false);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                VISIBLE.put(activity, true);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                VISIBLE.put(activity, true);
            }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) {
                VISIBLE.put(activity, false);
                AppNotice.cancel(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AppNotice.cancel(activity);
                VISIBLE.remove(activity);
                RECENT.remove(activity);
                HEADERS.remove(activity);
            }
        });
    }

    /**
     * The cancelled flag is set by the caller, by a rejected or unfitting notice, or by dismiss;
     * cancel sets it at once on any thread so a pending present returns early.
     */
    static final class Handle {
        private final long id;
        private final AtomicBoolean cancelled = new AtomicBoolean();

        private Handle(long id) {
            this.id = id;
        }

        void cancel() {
            cancelled.set(true);
            dispatch(() -> {
                if (active != null && active.handle.id == id) dismiss();
            });
        }
    }

    /**
     * Holds the owner weakly so a shown notice does not keep its activity alive; cancel compares
     * against this reference.
     */
    private static final class Ticket {
        final Handle handle;
        final WeakReference<Activity> owner;
        final Toast toast;

        Ticket(Handle handle, Activity owner, Toast toast) {
            this.handle = handle;
            this.owner = new WeakReference<>(owner);
            this.toast = toast;
        }
    }
}

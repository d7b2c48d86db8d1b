/*
 * Loads a fixed set of drawable resources once into a shared, name-keyed cache, then hands out
 * tinted copies or paints the cached instances into given bounds. init must run first: draw does
 * nothing until it has, and lookups find nothing before it. drawable gives callers a separate
 * mutated copy where it can, while draw and paint retint, realpha and rebound the cached instance
 * itself, so each paint overwrites what the previous one set. The name "live_on" is not a cache
 * key; draw builds it from three layered drawables, and two of them fade with a progress value.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.PathInterpolator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class UiIcons {
    /**
     * A synchronized map because drawable and paint read it without the class lock that init holds
     * while filling it.
     */
    private static final Map<String, Drawable> ICONS = Collections.synchronizedMap(new HashMap<>());
    /**
     * Ease-out curve: alpha drops quickly at first, then settles.
     */
    private static final PathInterpolator FADE = new PathInterpolator(0, 0, 0.58f, 1);
    /**
     * Ease-in curve: the wave reappears slowly, then speeds up to full.
     */
    private static final PathInterpolator REVEAL = new PathInterpolator(0.42f, 0, 1, 1);
    /**
     * Volatile so draw's unlocked check sees the flag; it is set only after every put, so true
     * means the cache is filled.
     */
    private static volatile boolean initialized;

    private UiIcons() { }

    /**
     * Repeated calls are no-ops. The application context is used when available so the static
     * cache holds no shorter-lived context. If a put throws, the flag stays false and the next
     * call loads everything again.
     */
    static synchronized void init(Context context) {
        if (initialized) return;
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) context = applicationContext;
        put(context, "mirror_swap", R.drawable.ui_icon_mirror_swap);
        put(context, "divider_down", R.drawable.ui_icon_divider_down);
        put(context, "drag_hand", R.drawable.ui_icon_drag_hand);
        put(context, "return_live", R.drawable.ui_icon_return_live);
        put(context, "upload", R.drawable.ui_icon_upload);
        put(context, "web_search", R.drawable.ui_icon_web_search);
        put(context, "add_attachment", R.drawable.ui_icon_add_attachment);
        put(context, "send_active", R.drawable.ui_icon_send_active);
        put(context, "send_inactive", R.drawable.ui_icon_send_inactive);
        put(context, "speech_on", R.drawable.ui_icon_speech_on);
        put(context, "speech_off", R.drawable.ui_icon_speech_off);
        put(context, "volume", R.drawable.ui_icon_volume);
        put(context, "live_off", R.drawable.ui_icon_live_off);
        put(context, "live_on_center", R.drawable.ui_icon_live_on_center);
        put(context, "live_on_inner", R.drawable.ui_icon_live_on_inner);
        put(context, "live_on_outer", R.drawable.ui_icon_live_on_outer);
        put(context, "hold", R.drawable.ui_icon_hold);
        put(context, "keyboard", R.drawable.ui_icon_keyboard);
        put(context, "invite", R.drawable.ui_icon_invite);
        put(context, "history", R.drawable.ui_icon_history);
        put(context, "continuation_off", R.drawable.ui_icon_continuation_off);
        put(context, "continuation_on", R.drawable.ui_icon_continuation_on);
        put(context, "camera", R.drawable.ui_icon_camera);
        put(context, "photo_library", R.drawable.ui_icon_photo_library);
        put(context, "photo_text_list", R.drawable.ui_icon_photo_text_list);
        put(context, "delete", R.drawable.ui_icon_delete);
        put(context, "rotate", R.drawable.ui_icon_rotate);
        put(context, "social_messages", R.drawable.ui_social_messages);
        put(context, "social_language", R.drawable.ui_social_language);
        put(context, "social_eye", R.drawable.ui_social_eye);
        put(context, "social_eye_off", R.drawable.ui_social_eye_off);
        put(context, "social_nearby", R.drawable.ui_social_nearby);
        put(context, "social_me", R.drawable.ui_social_me);
        put(context, "listening", R.drawable.ui_icon_listening);
        put(context, "question", R.drawable.ui_icon_question);
        put(context, "alert", R.drawable.ui_icon_alert);
        put(context, "done", R.drawable.ui_icon_done);
        put(context, "context_info", R.drawable.ui_icon_context_info);
        put(context, "context_question", R.drawable.ui_icon_context_question);
        put(context, "caption_live", R.drawable.ui_icon_caption_live);
        put(context, "entry_camera", R.drawable.ui_icon_entry_camera);
        put(context, "entry_marker", R.drawable.ui_icon_entry_marker);
        put(context, "entry_marker_marked", R.drawable.ui_icon_entry_marker_marked);
        put(context, "entry_copy", R.drawable.ui_icon_entry_copy);
        put(context, "history_clock_dashed", R.drawable.ui_icon_history_clock_dashed);
        put(context, "trophy", R.drawable.ui_icon_trophy);
        put(context, "thumbs_up", R.drawable.ui_icon_thumbs_up);
        put(context, "market_face", R.drawable.ui_icon_market_face);
        put(context, "market_transport", R.drawable.ui_icon_market_transport);
        put(context, "market_jobs", R.drawable.ui_icon_market_jobs);
        put(context, "market_trade", R.drawable.ui_icon_market_trade);
        put(context, "market_secondhand", R.drawable.ui_icon_market_secondhand);
        put(context, "market_life", R.drawable.ui_icon_market_life);
        initialized = true;
    }

    /**
     * Returns null for names not in the cache, including "live_on" and any name before init. When
     * a constant state exists, the copy is mutated so tinting it leaves the cached instance
     * untouched; otherwise the cached instance itself is returned and changed.
     */
    static Drawable drawable(String name, int color) {
        Drawable source = ICONS.get(name);
        if (source == null) return null;
        Drawable drawable = source.getConstantState() == null
                ? source : source.getConstantState().newDrawable().mutate();
        // Marked markers and market categories keep their own colours.
        if ("entry_marker_marked".equals(name) || marketCategory(name)) {
            drawable.clearColorFilter();
        } else {
            drawable.setTint(color);
        }
        // Resets to opaque because the returned drawable may be the cached one, whose alpha paint
        // may have lowered.
        drawable.setAlpha(255);
        return drawable;
    }

    private static void put(Context context, String name, int resId) {
        // mutate keeps tint and alpha changes on the cached instance from reaching other drawables
        // built from the same resource.
        ICONS.put(name, context.getDrawable(resId).mutate());
    }

    /**
     * progress matters only for "live_on" and is clamped to 0..1 there.
     */
    static void draw(Canvas canvas, String name, RectF bounds, int color, float progress) {
        if (bounds.isEmpty() || !initialized) return;
        if ("live_on".equals(name)) {
            // Animated broadcast icon: fixed centre plus two waves fading out and back in.
            float clamped = Math.max(0f, Math.min(1f, progress));
            paint(canvas, "live_on_center", bounds, color, 1f, true);
            paint(canvas, "live_on_inner", bounds, color, broadcastAlpha(clamped, false), true);
            paint(canvas, "live_on_outer", bounds, color, broadcastAlpha(clamped, true), true);
        } else {
            paint(canvas, name, bounds, color, 1f, "mirror_swap".equals(name)
                    || "continuation_on".equals(name) || "entry_marker_marked".equals(name)
                    || marketCategory(name));
        }
    }

    /**
     * "market_face" is not in this set, so it gets tinted like ordinary icons.
     */
    private static boolean marketCategory(String name) {
        return "market_transport".equals(name) || "market_jobs".equals(name)
                || "market_trade".equals(name) || "market_secondhand".equals(name)
                || "market_life".equals(name);
    }

    // Alpha of a broadcast wave at the given progress: visible, fading out, hidden, fading in, visible.
    static float broadcastAlpha(float progress, boolean outer) {
        // Inner wave: fades out over 0–0.10, stays hidden until 0.20, fades in over 0.20–0.30.
        // Outer wave: fades out over 0.10–0.20, stays hidden until 0.30, fades in over 0.30–0.40.
        // From 0.40 both are fully visible.
        float start = outer ? 0.10f : 0f;
        float hideEnd = start + 0.10f;
        float showStart = outer ? 0.30f : 0.20f;
        float showEnd = showStart + 0.10f;
        if (progress < start) return 1f;
        if (progress < hideEnd) {
            // Dividing by the 0.10 window maps it to 0..1. For example, inner at 0.05 gives 1
            // minus FADE at 0.5; outer at 0.35 gives REVEAL at 0.5.
            return 1f - FADE.getInterpolation((progress - start) / 0.10f);
        }
        if (progress < showStart) return 0f;
        if (progress < showEnd) {
            return REVEAL.getInterpolation((progress - showStart) / 0.10f);
        }
        return 1f;
    }

    private static void paint(Canvas canvas, String name, RectF bounds,
                              int color, float alpha, boolean fixedColor) {
        Drawable drawable = ICONS.get(name);
        // Skips hidden layers, such as the inner wave between 0.10 and 0.20.
        if (drawable == null || alpha <= 0f) return;
        if (fixedColor) drawable.clearColorFilter();
        else drawable.setTint(color);
        // Clamps, then scales to the 0..255 range; 0.5 becomes round(127.5) = 128.
        drawable.setAlpha(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f));
        // Bounds are rounded to whole pixels, and the cached drawable keeps them until the next
        // paint.
        drawable.setBounds(Math.round(bounds.left), Math.round(bounds.top),
                Math.round(bounds.right), Math.round(bounds.bottom));
        drawable.draw(canvas);
    }
}

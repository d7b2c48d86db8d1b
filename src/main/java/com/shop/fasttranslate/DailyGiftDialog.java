/*
 * Builds and runs a one-shot modal announcing credited value, either the daily free credit or an
 * invitation bonus, in Russian when uiLanguage is "ru" and in Simplified Chinese otherwise. The
 * constructor assembles the whole view tree; show attaches the window, starts the avatar and
 * confetti, and when speech is enabled posts a voice clip whose playback drives the avatar's
 * mouth. Every exit path (the button, an external dismiss or cancel, a failed show) goes through
 * finish, which runs once, guarded by closed, and stops confetti, speech and avatar. Once closed,
 * the instance cannot be shown again.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class DailyGiftDialog {
    private final Activity host;
    private final Dialog dialog;
    private final ScrollView surface;
    private final AssistantAvatarView avatar;
    private final DailyGiftConfettiView confetti;
    private final boolean russian;
    private final boolean speak;
    private MediaPlayer player;
    private boolean closed;
    /**
     * Called from the dialog's dismiss listener, so it fires only if the dialog was actually
     * showing when it closed.
     */
    private Runnable dismissedListener;

    /**
     * Kept as fields so the exact instances can later be removed with removeCallbacks.
     */
    private final Runnable startSpeech = this::playSpeech;
    private final Runnable mouthPulse = this::pulseMouth;

    DailyGiftDialog(Activity host, String uiLanguage, String creditLabel, boolean autoPlay) {
        // Delegates with inviteRewardPurchase false, so speech follows autoPlay alone.
        this(host, uiLanguage, creditLabel, autoPlay, false);
    }

    DailyGiftDialog(Activity host,
                    String uiLanguage,
                    String valueText,
                    boolean autoPlay,
                    boolean inviteRewardPurchase) {
        this.host = host;
        russian = "ru".equals(uiLanguage);
        // Invite-reward dialogs stay silent whatever autoPlay says.
        speak = autoPlay && !inviteRewardPurchase;
        dialog = new Dialog(host);
        dialog.setOwnerActivity(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps do nothing; the back key can still cancel, which also reaches the dismiss
        // listener.
        dialog.setCanceledOnTouchOutside(false);
        // finish runs before the external listener, so that listener sees the dialog already torn
        // down.
        dialog.setOnDismissListener(d -> {
            finish();
            if (dismissedListener != null) dismissedListener.run();
        });

        surface = new ScrollView(host);
        surface.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        surface.setBackground(PreviewDialogStyle.round(host, Color.WHITE, 24));
        // Clips children to the rounded background so content cannot draw past the corners.
        surface.setClipToOutline(true);

        LinearLayout body = new LinearLayout(host);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(dp(20), dp(12), dp(20), dp(20));
        // FrameLayout params because ScrollView is a FrameLayout; wrap-content height lets long
        // text scroll.
        surface.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        avatar = new AssistantAvatarView(host);
        avatar.setUiLanguage(uiLanguage);
        // The avatar is decorative here: not clickable, not focusable and hidden from
        // accessibility.
        avatar.setOnClickListener(null);
        avatar.setClickable(false);
        avatar.setFocusable(false);
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Screens shorter than 400 dp get a 92 dp avatar instead of 128 dp so the dialog fits.
        int avatarDp = host.getResources().getConfiguration().screenHeightDp < 400 ? 92 : 128;
        int avatarSize = dp(avatarDp);
        body.addView(avatar, new LinearLayout.LayoutParams(avatarSize, avatarSize));

        RegistrationSpeechBubble bubble = new RegistrationSpeechBubble(host);
        TextView message = bubble.textView();
        message.setTextLocale(russian ? new Locale("ru", "RU") : Locale.SIMPLIFIED_CHINESE);
        String prefix = inviteRewardPurchase
                ? (russian ? "Бонус за приглашение уже начислен. " : "邀请奖励已经到账。 ")
                : (russian
                ? "Сегодняшний бесплатный лимит на перевод уже начислен. "
                : "今天的免费翻译额度已经到账。 ");
        String suffix = russian ? " единиц" : " 额度";
        String displayedValue = "+" + valueText;
        SpannableString text = new SpannableString(prefix + displayedValue + suffix);
        // Colours only the "+value" part; with value "50" the span covers "+50", three characters
        // starting right after the prefix.
        text.setSpan(new ForegroundColorSpan(0xffd5222f),
                prefix.length(), prefix.length() + displayedValue.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(text);

        confetti = new DailyGiftConfettiView(host);
        confetti.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Confetti overlays the bubble's top-start corner; the 49 dp start padding on the text is
        // the 14 dp margin plus the 30 dp confetti width plus a 5 dp gap.
        FrameLayout.LayoutParams confettiParams = new FrameLayout.LayoutParams(
                dp(30), dp(30), Gravity.START | Gravity.TOP);
        confettiParams.setMarginStart(dp(14));
        confettiParams.topMargin = dp(19);
        bubble.addView(confetti, confettiParams);
        message.setPaddingRelative(dp(49), message.getPaddingTop(),
                message.getPaddingEnd(), message.getPaddingBottom());
        body.addView(bubble, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (inviteRewardPurchase) {
            TextView expiry = new TextView(host);
            expiry.setText(russian
                    ? "Бонус действует до 24:00 по пекинскому времени сегодня."
                    : "今日有效，北京时间今天24点到期。");
            expiry.setTextSize(12);
            expiry.setTextColor(0xff626262);
            expiry.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams expiryParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            expiryParams.topMargin = dp(12);
            body.addView(expiry, expiryParams);
        }

        // Recomputed on every layout of body, because the tail tip is in bubble coordinates and
        // depends on where the avatar ends up. Example: avatar 100 px wide at left 50 gives
        // tailPadding 86 and mouthX 50 + (100 + 86) / 2 = 143, minus the bubble's left.
        body.addOnLayoutChangeListener((v, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            float tailPadding = Math.min(avatar.getWidth(), avatar.getHeight()) * 0.86f;
            float mouthX = avatar.getLeft() + (avatar.getWidth() + tailPadding) / 2f;
            bubble.setTailTipX(mouthX - bubble.getLeft());
        });

        Button dismiss = PreviewDialogStyle.action(host,
                inviteRewardPurchase
                        ? (russian ? "Понятно" : "知道了")
                        : (russian ? "Получить" : "领取"), true);
        // Goes through close, which finishes first and then dismisses.
        dismiss.setOnClickListener(v -> close());
        LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dismissParams.topMargin = dp(14);
        body.addView(dismiss, dismissParams);
        dialog.setContentView(surface);
    }

    boolean show() {
        // Refuses once closed or while the host activity is finishing or destroyed, returning
        // false.
        if (closed || host.isFinishing() || host.isDestroyed()) return false;
        // A repeat call while already showing is reported as success without doing anything again.
        if (dialog.isShowing()) return true;
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                // Transparent so that only the surface's rounded white background is visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.32f);
            }
            dialog.show();
            if (window != null) {
                // Width is the screen width minus 36 dp, held between 160 and 380 dp; a 360 dp
                // screen gives 324 dp, a 600 dp screen 380 dp.
                int maxWidth = Math.min(380,
                        Math.max(160, host.getResources().getConfiguration().screenWidthDp - 36));
                window.setLayout(dp(maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (WindowManager.BadTokenException e) {
            // A bad window token means the host window is gone; close marks the dialog closed so
            // later show calls return false.
            close();
            return false;
        }
        avatar.setHostActive(true);
        confetti.startLoop();
        // Posted rather than called, so finish can still cancel it with removeCallbacks before it
        // runs.
        if (speak) surface.post(startSpeech);
        return true;
    }

    boolean isShowing() {
        // closed is checked first, so this turns false as soon as close or dismissal has started.
        return !closed && dialog.isShowing();
    }

    void setOnDismiss(Runnable dismissedListener) {
        this.dismissedListener = dismissedListener;
    }

    void close() {
        finish();
        if (dialog.isShowing()) dialog.dismiss();
    }

    private void finish() {
        // Both close and the dismiss listener call this; the flag makes the second call return at
        // once.
        if (closed) return;
        closed = true;
        confetti.release();
        surface.removeCallbacks(startSpeech);
        releaseSpeech();
        avatar.setHostActive(false);
    }

    private void playSpeech() {
        // The posted start may run after the dialog has closed; this drops it.
        if (!isShowing()) return;
        try {
            player = MediaPlayer.create(host, russian ? R.raw.daily_gift_ru : R.raw.daily_gift_zh);
            // MediaPlayer.create returns null when it cannot create the player; the avatar then
            // stays idle.
            if (player == null) return;
            player.setOnCompletionListener(mp -> {
                // Compares against the current player so callbacks from an already released player
                // do nothing.
                if (player == mp) releaseSpeech();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                if (player == mp) releaseSpeech();
                // Returning true marks the error handled, so the completion listener is not called
                // afterwards.
                return true;
            });
            player.start();
            avatar.setState(AssistantAvatarView.State.SPEAKING);
            pulseMouth();
        } catch (RuntimeException e) {
            releaseSpeech();
        }
    }

    // Moves the avatar's mouth with a triangle wave while the speech plays
    private void pulseMouth() {
        // Stops rescheduling itself once the player is released or the dialog is no longer
        // showing.
        if (player == null || !isShowing()) return;
        // The wave repeats every 390 ms: phase 0 gives amplitude 0.045, phase 0.5 gives the peak
        // 0.155, and a new value is set every 87 ms.
        float phase = (SystemClock.uptimeMillis() % 390L) / 390f;
        float triangle = 1f - Math.abs(phase * 2f - 1f);
        avatar.setSpeechAmplitude(0.045f + triangle * 0.11f);
        surface.postDelayed(mouthPulse, 87L);
    }

    private void releaseSpeech() {
        // The pulse is removed first so it cannot post itself again, and player is cleared before
        // release so the identity checks in the listeners fail for the old instance.
        surface.removeCallbacks(mouthPulse);
        MediaPlayer old = player;
        player = null;
        if (old != null) old.release();
        // Reset to idle even when no player existed, so the avatar never stays in the speaking
        // pose.
        avatar.setState(AssistantAvatarView.State.IDLE);
    }

    private int dp(float value) {
        return PreviewDialogStyle.dp(host, value);
    }
}

/*
 * Builds and drives a native first-run screen inside a ScrollView with four states: a login-method
 * picker, an SMS phone/code form, a nickname/avatar/gender profile step, and an account-deletion
 * receipt. Each public transition sets state flags (enteringSms, enteringName, deletionDeadline,
 * busy) and calls render(), which saves typed text, discards the view tree and rebuilds it from
 * those flags. Results leave through Listener, and the host reports back through smsSent,
 * smsCoolingDown, setProgress and requireName. Speech and listening are tied to voiceGeneration,
 * so callbacks from superseded audio are dropped. start() must run before any prompt plays, and
 * pause()/close() stop timers and voice.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Native first-run/login flow.
 */
final class OnboardingFlow {
    private final Activity host;
    private final AssistantAvatarView avatar;
    private final PreviewVoice voice;
    private final ScrollView surface;
    private final FrameLayout viewport;
    private final Listener listener;
    /**
     * Set to "ru" or "zh" by the constructor, but later setters store the caller's value as given;
     * t() treats anything other than exactly "ru" as Chinese.
     */
    private String language;
    private boolean enteringName;
    /**
     * When non-null the flow is in preview mode: Back and the top close button run it, and both
     * login buttons jump straight to the name step instead of contacting the listener.
     */
    private Runnable previewExit;
    /**
     * Set by start() and cleared by pause(); speak() and the countdown re-posting do nothing while
     * false.
     */
    private boolean active;
    /**
     * Terminal: once set, render(), setProgress(), start() and the SMS callbacks all return early.
     */
    private boolean closed;
    /**
     * Ensures the opening greeting is spoken at most once per flow.
     */
    private boolean introduced;
    private boolean listening;
    /**
     * Buttons read this only when they are built (see action()), so a change to busy needs a
     * rebuild to take effect.
     */
    private boolean busy;
    /**
     * True only while busy because of the external provider login started via setYandexProgress;
     * lets Back abandon that login.
     */
    private boolean yandexPending;
    private boolean speaking;
    private boolean error;
    /**
     * Bumped by stopVoice(); speech and recognition callbacks capture the value at start and
     * ignore themselves once it has moved on.
     */
    private int voiceGeneration;
    /**
     * Kept as fixed Runnable instances so removeCallbacks() can cancel exactly the object that
     * postDelayed() queued.
     */
    private final Runnable mouthPulse = this::pulseMouth;
    private final Runnable updateResend = this::updateResendButton;
    /**
     * When non-empty it replaces the state's default caption text.
     */
    private String message = "";
    private EditText input;
    private Button mic;
    private String name = "";
    private String gender = "";
    /**
     * Raw image bytes handed to onFinished; profilePreview is the decoded copy shown in the
     * picker.
     */
    private byte[] profileAvatar;
    private Bitmap profilePreview;
    private TextView caption;
    private boolean enteringSms;
    private boolean bindingSms;
    private boolean verifyBoundPhone;
    private String deletionDeadline = "";
    private EditText smsInput;
    private Button smsSubmit;
    private Button resend;
    /**
     * Null while the form asks for a phone number; non-null once a code has been sent and the form
     * asks for the 6-digit code.
     */
    private SocialLoginClient.SmsChallenge smsChallenge;
    private String smsPhone = "";
    /**
     * elapsedRealtime() in ms after which the code-stage resend button unlocks.
     */
    private long resendAt;
    private int smsFormRevision;
    /**
     * Phone that will be re-requested automatically when its cooldown ends; empty when no
     * automatic retry is armed.
     */
    private String pendingAutomaticPhone = "";
    /**
     * Phone the cooldown in phoneRetryAt applies to; other typed numbers are not held back by it.
     */
    private String coolingPhone = "";
    private long phoneRetryAt;

    interface Listener {
        void onProvider(String provider, String language);
        void onPickAvatar();
        void onFinished(String language, String nickname, String gender, byte[] profileImage);
        /** User switched to another login method. */
        void onSwitchLoginMethod();
        void onCancel();
        /** Leave registration after the deletion receipt. */
        void onDismissDeletionReceipt();
        /** User left the SMS form. */
        void onSmsCancel();
        /** Request the domestic verification code for the submitted phone. */
        void onSmsSend(String phone);
        /** Re-submit an unverified domestic phone to restart cooldown/delivery. */
        void onSmsRetry(String phone);
        /** Verify the already-sent code. */
        void onSmsVerify(String phone, String code, String language, SocialLoginClient.SmsChallenge challenge);
    }

    OnboardingFlow(Activity host, PreviewVoice voice, String language, boolean enteringName, Listener listener) {
        this.host = host;
        this.voice = voice;
        // "ru".equals tolerates null, so a null or unknown language falls back to "zh".
        this.language = "ru".equals(language) ? "ru" : "zh";
        this.enteringName = enteringName;
        this.listener = listener;
        surface = new ScrollView(host);
        surface.setFillViewport(true);
        surface.setOverScrollMode(View.OVER_SCROLL_NEVER);
        surface.setVerticalScrollBarEnabled(false);
        surface.setBackgroundColor(-1);
        surface.setOnApplyWindowInsetsListener(this::applyInsets);
        // render() sizes padding, avatar and panel width from screenWidthDp, so a width change
        // needs a full rebuild. Height-only changes, such as the keyboard opening, are ignored so
        // typed text and focus are not thrown away.
        surface.addOnLayoutChangeListener((view, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> {
            // Rebuild only for a real viewport width transition.
            if (right - left != oldRight - oldLeft) {
                // Posted rather than run directly so the view tree is not rebuilt during the
                // layout pass that reported the change; the closed check covers a post that runs
                // after close().
                surface.post(() -> { if (!closed) render(); });
            }
        });
        viewport = new FrameLayout(host);
        // Gives hideKeyboard() a focusable target so the active EditText can give up focus.
        viewport.setFocusableInTouchMode(true);
        surface.addView(viewport, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Created once and reused by every render(); it is purely decorative, so it is made
        // non-clickable and hidden from accessibility.
        avatar = new AssistantAvatarView(host);
        avatar.setOnClickListener(null);
        avatar.setFocusable(false);
        avatar.setClickable(false);
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Builds the first screen immediately; no speech plays until start() marks the flow
        // active.
        render();
    }

    View view() { return surface; }

    void restoreAuthorizationLanguage(String language) {
        // Re-renders only on a real change, so an unchanged language keeps the current views and
        // typed text.
        if (!this.language.equals(language)) {
            this.language = language;
            render();
        }
    }

    void setPreviewExit(Runnable exit) {
        previewExit = exit;
        render();
    }

    /**
     * Safe to call again on every resume. Insets and the countdown are refreshed each time, but
     * the greeting runs only the first time the flow is active and not busy. A busy start leaves
     * introduced false, so a later start can still greet. The SMS form and deletion receipt
     * consume the greeting without speaking.
     */
    void start() {
        if (closed) return;
        active = true;
        avatar.setHostActive(true);
        surface.requestApplyInsets();
        updateResendButton();
        if (introduced || busy) return;
        introduced = true;
        if (enteringSms || !deletionDeadline.isEmpty()) return;
        if (enteringName) speak(namePrompt(), language, null);
        else speak("你好，我是万俄大翻译。请选择登录方式。", "zh", () -> speak(
                "Привет! Я — 万俄大翻译. Выберите способ входа.", "ru", null));
    }

    void pause() {
        active = false;
        // Also bumps smsFormRevision and drops any armed automatic resend, so an SMS is never sent
        // automatically while the screen is in the background.
        cancelAutomaticSms();
        surface.removeCallbacks(updateResend);
        // Leave the voice running while a permission request is pending.
        if (!voice.awaitingPermission()) stopVoice();
        avatar.setHostActive(false);
    }

    void close() {
        // Set before pause() so the caption refresh inside cancelAutomaticSms() is skipped and no
        // later render can rebuild the screen.
        closed = true;
        pause();
        clearSms();
        // Drop nickname and avatar data once the flow is closed.
        if (input != null) input.setText("");
        name = "";
        profileAvatar = null;
        profilePreview = null;
    }

    boolean russianUi() { return "ru".equals(language); }

    void setProfileAvatar(byte[] image) {
        // Accepted only on the name step while idle. An image that BitmapFactory cannot decode is
        // rejected with a spoken notice and leaves any earlier avatar in place.
        if (closed || !enteringName || busy || image == null) return;
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) {
            showProfileRequirement(t("无法读取这张照片，请换一张。",
                    "Не удалось открыть фото. Выберите другое."));
            return;
        }
        profileAvatar = image;
        profilePreview = bitmap;
        render();
    }

    /** Return true when the native registration surface consumed Back. */
    boolean back() {
        if (enteringSms) { listener.onSmsCancel(); return true; }
        if (previewExit != null) { previewExit.run(); return true; }
        if (busy && yandexPending) {
            listener.onSwitchLoginMethod();
            showLoginMethods();
            return true;
        }
        if (busy) return true;
        if (!deletionDeadline.isEmpty()) {
            listener.onDismissDeletionReceipt();
            return true;
        }
        if (enteringName) { listener.onCancel(); return true; }
        return false;
    }

    /** Switch to the nickname step. */
    void requireName(String language) {
        // Leaving any SMS stage resets its countdown and challenge before the name form is built
        // and its prompt spoken.
        clearSms();
        deletionDeadline = "";
        this.language = language;
        enteringName = true;
        busy = false;
        message = "";
        error = false;
        render();
        speak(namePrompt(), this.language, null);
    }

    void showSmsForm(String language, boolean bindPhone, boolean verifyingExistingPhone) {
        // Also used by the "other number" button to go from code entry back to phone entry.
        // clearSms() resets the bind and verify flags, so they are set again from the arguments
        // afterwards.
        stopVoice();
        clearSms();
        deletionDeadline = "";
        this.language = language;
        enteringSms = true;
        bindingSms = bindPhone;
        verifyBoundPhone = verifyingExistingPhone;
        error = false;
        busy = false;
        enteringName = false;
        message = "";
        render();
    }

    boolean verifyingBoundPhone() { return verifyBoundPhone; }

    void showLoginMethods() {
        stopVoice();
        hideKeyboard();
        clearSms();
        deletionDeadline = "";
        error = false;
        busy = false;
        enteringName = false;
        message = "";
        render();
    }

    void showDeletionReceipt(String deadline) {
        stopVoice();
        hideKeyboard();
        clearSms();
        deletionDeadline = deadline;
        error = false;
        busy = false;
        enteringName = false;
        message = "";
        render();
    }

    void smsSent(String phone, SocialLoginClient.SmsChallenge challenge) {
        // Ignored once the form has been left. With retryAfterSeconds 60 the resend button unlocks
        // 60 000 ms later. The switch to the code field comes from the rebuild that setProgress()
        // does when busy was true before this call.
        if (closed || !enteringSms) return;
        smsPhone = phone;
        smsChallenge = challenge;
        pendingAutomaticPhone = "";
        coolingPhone = "";
        phoneRetryAt = 0L;
        resendAt = SystemClock.elapsedRealtime()
                + challenge.retryAfterSeconds * 1_000L;
        setProgress("", false, false);
        if (smsInput != null) smsInput.requestFocus();
    }

    /** Start the countdown for a phone whose code request is cooling down. */
    void smsCoolingDown(String phone, int retryAfterSeconds, boolean retryAutomatically) {
        // Arms an automatic retry only while the screen is active, still at the phone stage and
        // showing this same valid phone. With retryAfterSeconds 30 an automatic retry is due at
        // now + 31 000 ms and a manual one unlocks at now + 30 000 ms. updateResendButton() starts
        // the one-second countdown ticks.
        if (closed || !enteringSms) return;
        coolingPhone = phone;
        boolean automatic = retryAutomatically && active && smsChallenge == null
                && phone.equals(smsFormPhone());
        pendingAutomaticPhone = automatic ? coolingPhone : "";
        // An automatic retry waits one extra second past the cooldown.
        phoneRetryAt = SystemClock.elapsedRealtime()
                + (retryAfterSeconds + (automatic ? 1 : 0)) * 1_000L;
        setProgress(retryPrompt(automatic), false, false);
        updateResendButton();
    }

    /** Increments whenever the SMS form is reset or interacted with. */
    int smsFormRevision() { return smsFormRevision; }

    private String retryPrompt(boolean automatic) {
        return automatic
                ? t("倒计时结束后会自动发送验证码。",
                "Код отправится автоматически после отсчёта.")
                : t("倒计时结束后可以再次获取验证码。",
                "После отсчёта можно снова запросить код.");
    }

    /** A later form interaction supersedes the selection that started this wait. */
    private void cancelAutomaticSms() {
        // Called on every phone edit, on pause() and before a manual send. The revision bump
        // happens even when no automatic retry is armed.
        smsFormRevision++;
        if (pendingAutomaticPhone.isEmpty()) return;
        pendingAutomaticPhone = "";
        // Update only the caption instead of rebuilding the form.
        message = retryPrompt(false);
        if (!closed) refreshCaption();
    }

    private void clearSms() {
        // Resets every SMS field and stops the countdown tick; the mode flags go too, so callers
        // that stay in the form must set them again.
        smsFormRevision++;
        if (smsInput != null) smsInput.setText("");
        verifyBoundPhone = false;
        bindingSms = false;
        enteringSms = false;
        smsChallenge = null;
        smsPhone = "";
        resendAt = 0L;
        pendingAutomaticPhone = "";
        coolingPhone = "";
        phoneRetryAt = 0L;
        surface.removeCallbacks(updateResend);
    }

    void setProgress(String text, boolean busy, boolean error) {
        setProgress(text, busy, error, false);
    }

    /** Progress of the Yandex login; a busy state also marks it pending. */
    void setYandexProgress(String text, boolean busy, boolean error) {
        setProgress(text, busy, error, busy);
    }

    /**
     * The null text becomes "". A change in busy or the pending external login needs a rebuild
     * because buttons take their enabled state only when built. Otherwise only the caption text
     * and colour change, so focus and typed text stay. For example, going from idle to busy
     * rebuilds and disables every button.
     */
    private void setProgress(String text, boolean changedBusy, boolean error,
                             boolean externalWebView) {
        if (closed) return;
        boolean rebuild = changedBusy != busy || externalWebView != yandexPending;
        busy = changedBusy;
        yandexPending = externalWebView;
        message = text == null ? "" : text;
        this.error = error;
        // Rebuild only when the busy or Yandex state changed; otherwise just
        // update the caption.
        if (rebuild) render(); else refreshCaption();
    }

    /** Name-entry speech/ASR issues are transient modal notices, not input errors. */
    void showVoiceIssue(String text) {
        // Dropped while listening, since listen() reports its own failures through its error
        // callback. On the name step a transient notice is used so the caption keeps showing the
        // requirement.
        if (closed || !active || busy || listening) return;
        if (enteringName) AppNotice.show(host, text);
        else setProgress(text, false, true);
    }

    /**
     * Pads the scroll surface so content clears system bars, cutouts, gesture areas and, on API
     * 30+, the keyboard. Older releases use the legacy system-window insets. The insets are
     * returned unconsumed.
     */
    private WindowInsets applyInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets inset = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.mandatorySystemGestures()
                    | WindowInsets.Type.ime());
            view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
        } else {
            view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
        }
        return insets;
    }

    private void render() {
        if (closed) return;
        // Typed nickname and phone are saved before the old fields are discarded, so a rebuild
        // does not lose them. A code being typed is not saved and starts empty after a rebuild.
        if (input != null) name = input.getText().toString();
        if (enteringSms && smsChallenge == null && smsInput != null) {
            smsPhone = smsInput.getText().toString();
        }
        // The countdown tick and old button references are dropped so nothing updates a view that
        // is no longer shown; addSmsForm() restarts the tick.
        surface.removeCallbacks(updateResend);
        // A view can have only one parent, so the shared avatar is detached from the previous
        // panel before the new one adopts it.
        if (avatar.getParent() instanceof LinearLayout) {
            ((LinearLayout) avatar.getParent()).removeView(avatar);
        }
        viewport.removeAllViews();
        input = null;
        mic = null;
        smsInput = null;
        smsSubmit = null;
        resend = null;

        int width = host.getResources().getConfiguration().screenWidthDp;
        LinearLayout panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        // A 340dp-wide screen gets 20dp side padding and a 128dp avatar; at 360dp or more it gets
        // 26dp and 144dp. Above 460dp the panel is fixed at 440dp and centred, otherwise it fills
        // the width (-1).
        int side = dp(width < 360 ? 20 : 26);
        panel.setPadding(side, dp(16), side, dp(24));
        viewport.addView(panel, new FrameLayout.LayoutParams(width > 460 ? dp(440) : -1,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        // The top row is either the SMS back button, the preview close button or the name-step
        // back button. Otherwise a 40dp spacer keeps the avatar at the same height on every
        // screen.
        if (enteringSms) {
            Button top = action(bindingSms ? t("返回资料", "К профилю")
                    : "返回登录", false, listener::onSmsCancel);
            // Forced enabled after action() so the user can leave the SMS form even while a
            // request is busy.
            top.setEnabled(true);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(-2, dp(40));
            topParams.gravity = Gravity.END;
            panel.addView(top, topParams);
        } else if (previewExit != null) {
            Button close = PreviewDialogStyle.closeButton(host, previewExit);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dp(40), dp(40));
            params.gravity = Gravity.END;
            panel.addView(close, params);
        } else if (enteringName) {
            Button top = action(t("返回登录", "К экрану входа"), false, listener::onCancel);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(-2, dp(40));
            topParams.gravity = Gravity.END;
            panel.addView(top, topParams);
        } else {
            panel.addView(new View(host), new LinearLayout.LayoutParams(1, dp(40)));
        }

        int avatarSize = dp(width < 360 ? 128 : 144);
        panel.addView(avatar, new LinearLayout.LayoutParams(avatarSize, avatarSize));

        RegistrationSpeechBubble speechBubble = new RegistrationSpeechBubble(host);
        caption = speechBubble.textView();
        caption.setPadding(caption.getPaddingLeft(), dp(17),
                caption.getPaddingRight(), dp(17));
        caption.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(panel, speechBubble, 0, -2);
        // Points the bubble's tail at 93% of the avatar's width, measured in bubble coordinates,
        // and recomputes it on each layout because both positions move with the width.
        speechBubble.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                oldLeft, oldTop, oldRight, oldBottom) ->
                speechBubble.setTailTipX(avatar.getLeft()
                        + avatar.getWidth() * 0.93f - speechBubble.getLeft()));
        refreshCaption();

        // Body priority: a deletion receipt wins over the SMS form, which wins over the name step;
        // otherwise the two login buttons are shown.
        if (!deletionDeadline.isEmpty()) {
            add(panel, action(t("返回登录", "К экрану входа"), true,
                    listener::onDismissDeletionReceipt), 16, dp(48));
        } else if (enteringSms) {
            addSmsForm(panel);
        } else if (enteringName) {
            addNameForm(panel);
        } else {
            add(panel, action("手机号登录 · +86", true, () -> {
                // In preview mode, go straight to the name step.
                if (previewExit != null) requireName("zh");
                else { listener.onSwitchLoginMethod(); showSmsForm("zh", false, false); }
            }), 16, dp(48));
            // The label shows progress only while the external login is pending; the button itself
            // is disabled by action() whenever busy.
            add(panel, action(busy && yandexPending ? t("正在登录…", "Входим…")
                    : "Войти с Яндекс ID", false,
                    () -> select("yandex", "ru")), 8, dp(48));
        }
    }

    private void addSmsForm(LinearLayout panel) {
        // The form has two stages keyed on smsChallenge. The phone stage uses a phone keyboard,
        // allows 18 characters and restores smsPhone. The code stage uses a numeric keyboard,
        // allows 6 characters and starts empty.
        boolean code = smsChallenge != null;
        smsInput = new EditText(host);
        smsInput.setSingleLine();
        smsInput.setTextSize(16);
        smsInput.setHint(t(code ? "6 位验证码" : "+86 手机号",
                code ? "Код из 6 цифр" : "Номер телефона +86"));
        smsInput.setInputType(code ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_PHONE);
        smsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                code ? 6 : 18)});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            smsInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        smsInput.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        smsInput.setPadding(dp(14), 0, dp(14), 0);
        smsInput.setBackground(PreviewDialogStyle.round(host, 0xFFF5F5F5, 15));
        if (!code) smsInput.setText(smsPhone);
        smsInput.setEnabled(!busy);
        // The keyboard's Done key submits just like the primary button; other editor actions are
        // left to the default handling.
        smsInput.setOnEditorActionListener((text,actionId,event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            submitSms();
            return true;
        });
        if (!code) {
            // Only the phone stage listens for edits. Each edit cancels an armed automatic retry
            // and recomputes the countdown, since the cooldown applies only while the typed number
            // equals coolingPhone.
            smsInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s,int a,int b,int c) {}
                public void onTextChanged(CharSequence s,int a,int b,int c) {}
                public void afterTextChanged(Editable editable) {
                    cancelAutomaticSms();
                    updateResendButton();
                }
            });
        }
        add(panel, smsInput, 16, dp(48));

        // Code-stage label: verifying an existing bound phone, binding a phone to a profile, or
        // plain login.
        String submitLabel = verifyBoundPhone
                ? t("验证号码", "Подтвердить номер")
                : bindingSms
                ? t("验证并绑定", "Подтвердить и привязать")
                : "验证并登录";
        smsSubmit = action(code ? submitLabel
                : t("获取验证码", "Получить код"), true, this::submitSms);
        add(panel, smsSubmit, 8, dp(48));
        if (code) {
            // The code stage adds a second row: resend on the left and "change number" on the
            // right, which returns to phone entry in the same mode.
            LinearLayout secondary = new LinearLayout(host);
            resend = action("", false, () -> listener.onSmsSend(smsPhone));
            secondary.addView(resend, new LinearLayout.LayoutParams(0, -1, 1));
            Button edit = action(t(verifyBoundPhone ? "重新输入号码" : "换个手机号",
                    verifyBoundPhone ? "Ввести номер заново" : "Другой номер"), false,
                    () -> showSmsForm(language, bindingSms, verifyBoundPhone));
            LinearLayout.LayoutParams editParams =
                    new LinearLayout.LayoutParams(0, -1, 1);
            editParams.leftMargin = dp(8);
            secondary.addView(edit, editParams);
            add(panel, secondary, 8, dp(44));
        }
        // Sets the right countdown state and label straight away rather than waiting for the first
        // tick.
        updateResendButton();
    }

    private void submitSms() {
        // At the phone stage a number that smsFormPhone() rejects shows an error. A number still
        // cooling down is silently refused while the button shows the countdown. Otherwise any
        // armed automatic retry is cancelled before the listener is asked to send.
        if (busy || smsInput == null) return;
        String raw = smsInput.getText().toString().trim();
        if (smsChallenge == null) {
            String phone = smsFormPhone();
            if (phone.isEmpty()) {
                setProgress(t("请输入中国大陆手机号。",
                        "Введите номер материкового Китая (+86)."), false, true);
                return;
            }
            if (waitForPhone(phone) > 0) return;
            cancelAutomaticSms();
            hideKeyboard();
            listener.onSmsSend(phone);
            return;
        }
        // The code must be exactly six ASCII digits after trimming: " 123456 " passes, "12345" and
        // "12a456" fail. It is sent with the phone and challenge from smsSent().
        if (!raw.matches("[0-9]{6}")) {
            setProgress(t("请输入短信里的 6 位验证码。",
                    "Введите 6 цифр из SMS."), false, true);
            return;
        }
        hideKeyboard();
        listener.onSmsVerify(smsPhone, raw, language, smsChallenge);
    }

    /** Return the canonical domestic phone when the input is locally sendable. */
    private String smsFormPhone() {
        if (smsChallenge != null) return smsPhone;
        if (smsInput == null) return "";
        String raw = smsInput.getText().toString().trim().replaceAll("[\\s-]", "");
        if (!raw.matches("(?:\\+86)?1[3-9][0-9]{9}")) return "";
        return raw.startsWith("+") ? raw : "+86" + raw;
    }

    /**
     * Returns whole seconds left, rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2, and a
     * deadline already passed gives 0. The phone cooldown counts only for coolingPhone; at the
     * code stage the later of it and resendAt applies.
     */
    private long waitForPhone(String phone) {
        long until = phone.equals(coolingPhone) ? phoneRetryAt : 0L;
        if (smsChallenge != null) until = Math.max(until, resendAt);
        return Math.max(0L,(until - SystemClock.elapsedRealtime() + 999L)/1_000L);
    }

    private void updateResendButton() {
        // Removing first keeps at most one tick queued however often this is called. It does
        // nothing unless the SMS form is built and showing.
        surface.removeCallbacks(updateResend);
        if (closed || !enteringSms || smsSubmit == null) return;
        String phone = smsFormPhone();
        long seconds = waitForPhone(phone);
        if (resend != null) {
            resend.setEnabled(!busy && seconds == 0);
            resend.setText(seconds > 0 ? t(seconds + " 秒后重发",
                    "Повтор через " + seconds + " с")
                    : t("重新发送", "Отправить снова"));
        } else {
            // The first domestic-phone request shares this same countdown state.
            smsSubmit.setEnabled(!busy && seconds == 0);
            smsSubmit.setText(seconds > 0 ? t(seconds + " 秒后可获取",
                    "Код через " + seconds + " с")
                    : t("获取验证码", "Получить код"));
            // When the countdown reaches zero with a retry armed for the number still typed, the
            // retry fires once. The pending phone is cleared before the call, so a later tick
            // cannot send it again; if the number changed, the retry is dropped.
            if (seconds == 0 && !pendingAutomaticPhone.isEmpty()) {
                boolean send = active && !busy && !host.isFinishing()
                        && pendingAutomaticPhone.equals(phone);
                pendingAutomaticPhone = "";
                if (send) {
                    hideKeyboard();
                    listener.onSmsRetry(phone);
                    return;
                }
            }
        }
        // Re-posts every second only while active and still counting; a zero count or a paused
        // screen ends the loop.
        if (active && seconds > 0) surface.postDelayed(updateResend, 1_000L);
    }

    private void addNameForm(LinearLayout panel) {
        // Builds the avatar picker, nickname field and rules, gender choices, and a row with voice
        // input and the finish button; all editable controls reflect busy as it stood at build
        // time.
        addAvatarPicker(panel);

        input = new EditText(host);
        input.setSingleLine();
        input.setHint(t("输入昵称", "Введите имя"));
        input.setText(name);
        input.setTextSize(16);
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setBackground(PreviewDialogStyle.round(host,0xFFF5F5F5,15));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setTag("nickname-onboarding-input");
        // The filter enforces the nickname policy while typing and shows a too-long notice in the
        // current UI language when it trims input.
        input.setFilters(new InputFilter[]{new NicknameInputFilter(() ->
                AppNotice.show(host, NicknameInputPolicy.feedback(
                        "NICKNAME_TOO_LONG", "ru".equals(language))))});
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Stays disabled while speech recognition is running so typed text cannot race the
        // recognised result.
        input.setEnabled(!busy && !listening);
        input.setOnEditorActionListener((text, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            finishName();
            return true;
        });
        add(panel, input, 16, dp(48));

        TextView nicknameRules = new TextView(host);
        nicknameRules.setText(NicknameInputPolicy.hint("ru".equals(language)));
        nicknameRules.setTextSize(12);
        nicknameRules.setTextColor(0xFF626262);
        nicknameRules.setTag("nickname-rules");
        add(panel, nicknameRules, 6, -2);

        addGenderControls(panel);

        LinearLayout row = new LinearLayout(host);
        mic = action(listening ? t("停止", "Стоп") : t("语音输入", "Голосовой ввод"),
                false, this::listen);
        Button start = action(t("进入 App", "Начать"), true, this::finishName);
        row.addView(mic, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(0, -1, 1);
        startParams.leftMargin = dp(8);
        row.addView(start, startParams);
        add(panel, row, 8, dp(48));
    }

    private void addAvatarPicker(LinearLayout panel) {
        // A 74dp tap target holding a 68dp rounded photo and a 27dp camera badge in the
        // bottom-right corner. Taps reach the listener only while not busy.
        FrameLayout avatarPicker = new FrameLayout(host);
        avatarPicker.setContentDescription(t("选择头像，必填", "Выбрать фото профиля, обязательно"));
        avatarPicker.setFocusable(true);
        avatarPicker.setEnabled(!busy);
        avatarPicker.setOnClickListener(view -> { if (!busy) listener.onPickAvatar(); });
        ImageView image = new ImageView(host);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(PreviewDialogStyle.round(host, 0xFFF5F5F5, 34));
        image.setClipToOutline(true);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (profilePreview != null) image.setImageBitmap(profilePreview);
        else {
            // With no chosen photo a bundled placeholder is shown; if the asset cannot be opened
            // the image is left empty.
            try (InputStream input = host.getAssets().open("client/assets/islands-200.webp")) {
                image.setImageBitmap(BitmapFactory.decodeStream(input));
            } catch (IOException ignored) {}
        }
        avatarPicker.addView(image,new FrameLayout.LayoutParams(dp(68),dp(68),Gravity.CENTER));
        ImageView camera = new ImageView(host);
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(0xFFF5F5F5); badge.setShape(GradientDrawable.OVAL);
        badge.setStroke(dp(2), Color.WHITE); camera.setBackground(badge);
        camera.setImageDrawable(UiIcons.drawable("camera", 0xFF171717));
        camera.setScaleType(ImageView.ScaleType.FIT_CENTER);
        camera.setPadding(dp(6), dp(6), dp(6), dp(6));
        camera.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        avatarPicker.addView(camera,new FrameLayout.LayoutParams(dp(27),dp(27),Gravity.END|Gravity.BOTTOM));
        LinearLayout.LayoutParams avatarParams =
                new LinearLayout.LayoutParams(dp(74), dp(74));
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL; avatarParams.topMargin = dp(12);
        panel.addView(avatarPicker, avatarParams);
        TextView photoHint = new TextView(host);
        photoHint.setText(t("头像必填", "Фото обязательно"));
        photoHint.setTextColor(0xFF626262); photoHint.setTextSize(12);
        photoHint.setGravity(Gravity.CENTER);
        add(panel, photoHint, 4, -2);
    }

    private void addGenderControls(LinearLayout panel) {
        TextView label = new TextView(host);
        label.setText(t("性别（必填）", "Пол · обязательно"));
        label.setTextSize(12); label.setTextColor(0xFF626262);
        add(panel, label, 8, -2);
        LinearLayout row = new LinearLayout(host);
        addGenderChoice(row, "male", t("男", "Мужской"));
        addGenderChoice(row, "female", t("女", "Женский"));
        add(panel, row, 6, dp(44));
    }

    private void addGenderChoice(LinearLayout row, String value, String label) {
        // Choosing a value stores it and rebuilds the whole screen so both buttons are restyled.
        boolean selected = value.equals(gender);
        Button choice = action(label, selected, () -> { gender = value; render(); });
        StateListDrawable states = new StateListDrawable();
        // The disabled state is added first because StateListDrawable uses the first matching
        // entry, and the empty state set matches every state.
        states.addState(new int[] {-android.R.attr.state_enabled},
                PreviewDialogStyle.round(host, 0xFFE9E9E9, 22));
        states.addState(new int[] {}, PreviewDialogStyle.round(host,
                selected ? 0xFF171717 : 0xFFF5F5F5, 22));
        int tint = selected ? 0x22FFFFFF : 0x15000000;
        choice.setBackground(new RippleDrawable(ColorStateList.valueOf(tint),
                states, null));
        choice.setSelected(selected);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, -1, 1);
        // Only the second choice gets a left margin, giving an 8dp gap between the two.
        if (row.getChildCount() > 0) params.leftMargin = dp(8);
        row.addView(choice, params);
    }

    /**
     * Shared button factory: the enabled state is fixed from busy when built, which is why busy
     * changes go through a rebuild.
     */
    private Button action(String text, boolean primary, Runnable run) {
        Button button = PreviewDialogStyle.action(host, text, primary);
        button.setEnabled(!busy);
        button.setOnClickListener(view -> run.run());
        return button;
    }

    private void select(String provider, String language) {
        if (busy) return;
        stopVoice();
        this.language = language;
        // In preview mode choosing a provider only switches language and moves to the name step.
        if (previewExit != null) { requireName(language); return; }
        listener.onProvider(provider, language);
    }

    private void finishName() {
        // Checks run in order: nickname policy error, then the avatar and gender requirement, and
        // only then the normalized nickname goes to the listener. Voice and keyboard are stopped
        // first so nothing keeps running after hand-off.
        if (busy || input == null || listening) return;
        String raw = input.getText().toString();
        String invalid = NicknameInputPolicy.inputError(raw);
        if (invalid != null) {
            setProgress(NicknameInputPolicy.feedback(invalid, "ru".equals(language)),
                    false, true);
            return;
        }
        String entered = NicknameInputPolicy.normalize(raw);
        String missing = profileRequirement(profileAvatar, gender, russianUi());
        if (missing != null) {
            showProfileRequirement(missing);
            return;
        }
        stopVoice();
        hideKeyboard();
        listener.onFinished(language, entered, gender, profileAvatar);
    }

    /**
     * A pure check used here and by callers: an empty byte array counts as a missing photo, and
     * gender must be exactly "male" or "female". Returns null when both are present, and one
     * combined message when both are missing.
     */
    static String profileRequirement(byte[] avatar, String gender, boolean russian) {
        boolean needAvatar = avatar == null || avatar.length == 0;
        boolean needGender = !"male".equals(gender) && !"female".equals(gender);
        if (needAvatar && needGender)
            return russian ? "Добавьте фото профиля и укажите пол."
                    : "请上传头像并选择性别。";
        if (needAvatar)
            return russian ? "Нажмите на аватар и добавьте фото."
                    : "请点头像上传照片。";
        if (needGender) return russian ? "Укажите пол." : "请选择性别。";
        return null;
    }

    /**
     * Shows the message as an error caption and also speaks it, which needs the flow to be active.
     */
    void showProfileRequirement(String validation) {
        setProgress(validation, false, true);
        speak(validation, language, null);
    }

    private void listen() {
        // Acts as a toggle: a second tap asks the voice service to finish and deliver its result;
        // otherwise any speech is stopped and listening begins.
        if (busy) return;
        if (listening) { voice.finishListening(); return; }
        stopVoice();
        hideKeyboard();
        int generation = voiceGeneration;
        listening = true;
        input.setEnabled(false);
        mic.setText(t("停止", "Стоп"));
        avatar.setState(AssistantAvatarView.State.LISTENING);
        setProgress(t("请说出昵称。", "Произнесите своё имя."), false, false);
        voice.listen(language, text -> {
            // Results are ignored once the flow is closed, another voice action has started or
            // listening was stopped. Trailing sentence punctuation is removed, so "Анна." becomes
            // "Анна" and "小明。！" becomes "小明".
            if (closed || generation != voiceGeneration || !listening) return;
            stopVoice();
            if (input != null && text != null) {
                input.setText(text.trim().replaceFirst("[。.!！]+$", ""));
                input.setSelection(input.length());
            }
            setProgress("", false, false);
        }, reason -> {
            if (closed || generation != voiceGeneration || !listening) return;
            stopVoice();
            setProgress(reason, false, true);
        });
    }

    private void speak(String text, String language, Runnable done) {
        if (!active || closed) return;
        // Stopping first bumps voiceGeneration, so the start and done callbacks of any earlier cue
        // are ignored. Only the cue's own generation animates the mouth or runs the done
        // continuation.
        stopVoice();
        int generation = voiceGeneration;
        voice.speakCue("registration_prompt", text, language, () -> {
            if (!active || closed || generation != voiceGeneration) return;
            speaking = true;
            avatar.setState(AssistantAvatarView.State.SPEAKING);
            pulseMouth();
        }, () -> {
            if (!active || closed || generation != voiceGeneration) return;
            speaking = false;
            avatar.setState(AssistantAvatarView.State.IDLE);
            if (done != null) done.run();
        });
    }

    private void pulseMouth() {
        // A triangle wave with a 390 ms period drives the mouth. At 0 ms the amplitude is 0.045;
        // at 195 ms the phase is 0.5, the triangle is 1 and the amplitude is 0.155. It re-posts
        // every 87 ms until speaking ends.
        if (!speaking || closed) return;
        float phase = (SystemClock.uptimeMillis() % 390) / 390f;
        float triangle = 1f - Math.abs(phase * 2f - 1f);
        avatar.setSpeechAmplitude(0.045f + triangle * 0.11f);
        surface.postDelayed(mouthPulse, 87);
    }

    private void stopVoice() {
        // Every stop invalidates pending speech and recognition callbacks, then resets the avatar
        // and re-enables the nickname field according to busy.
        voiceGeneration++;
        voice.stop();
        listening = false;
        speaking = false;
        surface.removeCallbacks(mouthPulse);
        avatar.setState(AssistantAvatarView.State.IDLE);
        if (input != null) input.setEnabled(!busy);
        if (mic != null) mic.setText(t("语音输入", "Голосовой ввод"));
    }

    private void refreshCaption() {
        // The default text follows the state: the name prompt, the login greeting, one of three
        // SMS prompts, or the deletion notice, which overrides the rest. A non-empty message
        // always wins, and error turns the text the error colour.
        if (caption == null) return;
        String defaultText = enteringName ? namePrompt()
                : "你好，我是万俄大翻译。请选择登录方式。\n"
                + "Привет! Я — 万俄大翻译. Выберите способ входа.";
        if (enteringSms) defaultText = smsChallenge != null
                ? t("输入短信里的 6 位验证码。", "Введите 6 цифр из SMS.")
                : verifyBoundPhone
                ? t("请输入原来绑定的手机号。",
                "Введите номер телефона, привязанный к аккаунту.")
                : t("输入中国大陆手机号。",
                "Введите номер материкового Китая (+86).");
        if (!deletionDeadline.isEmpty()) {
            String deadline = AccountDeletionDeadline.display(deletionDeadline, "ru".equals(language));
            defaultText = t("已退出登录。账号将在 " + deadline
                            + " 后删除。在此之前用原方式登录，账号会自动恢复。",
                    "Вы вышли из аккаунта. Он будет удалён после " + deadline
                            + ". Чтобы восстановить его, войдите до этого срока прежним способом.");
        }
        caption.setText(!message.isEmpty() ? message : defaultText);
        caption.setTextColor(error ? 0xFF922E36 : 0xFF171717);
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) host.getSystemService(
                android.content.Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(surface.getWindowToken(), 0);
        // Park focus on the viewport.
        viewport.requestFocus();
    }

    private String namePrompt() {
        return t("先点头像上传照片，取个昵称，再选择性别。头像和性别都必填。",
                "Нажмите на аватар и добавьте фото, укажите имя и пол. Фото и пол обязательны.");
    }

    /**
     * Only the exact string "ru" selects Russian; every other value, including null, selects
     * Chinese.
     */
    private String t(String zh, String ru) { return "ru".equals(language) ? ru : zh; }

    private int dp(float value) { return PreviewDialogStyle.dp(host, value); }

    /**
     * Children fill the width. height is in pixels, so callers pass dp(...) or -2 for
     * WRAP_CONTENT, while topDp is converted here.
     */
    private void add(LinearLayout panel, View child, int topDp, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
        params.topMargin = dp(topDp);
        panel.addView(child, params);
    }
}

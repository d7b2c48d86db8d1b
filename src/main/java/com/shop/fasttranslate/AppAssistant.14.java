package com.shop.fasttranslate;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

final class AppAssistant {
    /**
     * Mouth amplitudes cycled every 115 ms while the avatar speaks. The last entry is 0, so the
     * mouth closes once in each six-frame cycle of about 690 ms.
     */
    private static final float[] MOUTH_OPENINGS = {0.10f, 0.04f, 0.13f, 0.02f, 0.070f, 0f};
    private static final Step[] STEPS = enabledSteps();

    private Dialog dialog;
    private FrameLayout coach;
    private CoachPointer pointer;
    private LinearLayout coachCard, transcript;
    private ScrollView coachPanelScroll, coachCaptionScroll;
    private TranscriptScroll transcriptScroll;
    private AssistantAvatarView coachPortrait;
    private TextView coachCaption, chatStatus;
    private int coachIndex = -1;
    private boolean automaticSpeech = false, speaking, closed;
    private int voiceGeneration;
    private final Activity host; private final FrameLayout scene; private final AssistantAvatarView footerAvatar; private final PreviewVoice voice; private final Host actions;
    private final AssistantAttachmentUi attachments; private final SubtitleView subtitles;
    private final int[] location = new int[2], pointerLocation = new int[2];
    private TutorialLibraryDialog tutorialLibrary;

    private static final class Step {
        final String target;
        final String zhTitle;
        final String ruTitle;
        final String zh;
        final String ru;
        final boolean spoken;

        Step(String target, String zhTitle, String ruTitle, String zh, String ru) {
            this(target, zhTitle, ruTitle, zh, ru, true);
        }

        Step(String target, String zhTitle, String ruTitle, String zh, String ru, boolean spoken) {
            this.target = target;
            this.zhTitle = zhTitle;
            this.ruTitle = ruTitle;
            this.zh = zh;
            this.ru = ru;
            this.spoken = spoken;
        }
    }

    /**
     * JSONException is checked, so it is rethrown as an AssertionError and callers need no
     * handler.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private Button inlineButton(String label, Runnable action) {
        Button button = button(label, false, action);
        button.setTextSize(12f);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(4), 0, dp(4), 0);
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        return button;
    }

    private Button attachmentButton(Runnable action) {
        Button button = inlineButton("", action);
        button.setMinimumHeight(0);
        button.setSingleLine(false);
        button.setMaxLines(2);
        return button;
    }

    private void copyChatText(String text) {
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service or empty text returns without showing any notice.
        if (clipboard == null || text == null || text.isEmpty()) return;
        try {
            clipboard.setPrimaryClip(ClipData.newPlainText("万俄大翻译", text));
            AppNotice.show(host, t("已复制", "Скопировано"));
        } catch (RuntimeException e) {
            AppNotice.show(host, t("复制失败，请重试。", "Не удалось скопировать. Повторите."));
        }
    }

    private void openSource(String url) {
        if (actions.requiredUpdateBlocked()) return;
        // Only http and https links are opened. Null or other schemes are ignored without a
        // notice.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return;
        try {
            host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) {
            AppNotice.show(host, t("暂时打不开这个来源。", "Не удалось открыть источник."));
        }
    }

    private void scrollToLatest() {
        if (transcriptScroll != null && transcript != null) transcriptScroll.scrollToEnd(transcript);
    }

    private void status(String message) {
        if (chatStatus == null) return;
        chatStatus.setText(message);
        // An empty message hides the status row. The message must not be null.
        chatStatus.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void startCoach() {
        // A non-null tutorialLibrary means a library dialog is already open, so a second one is
        // never created.
        if (actions.requiredUpdateBlocked() || closed || host.isFinishing() || host.isDestroyed()
                || paymentInFlight() || tutorialLibrary != null) return;
        String lang = lang();
        attachments.stop();
        stopVoice();
        detachDialog();
        tutorialLibrary = new TutorialLibraryDialog(host, lang, FormalTutorialCatalog.CHAPTERS,
                new TutorialLibraryDialog.Listener() {
                    @Override
                    public void quickStart(TutorialLibraryDialog current) { quickStart(current, ""); }

                    @Override
                    public void quickStart(TutorialLibraryDialog current, String guideId) {
                        // Callbacks from a library dialog that is no longer current are ignored.
                        if (tutorialLibrary != current) return;
                        tutorialLibrary = null;
                        // The assistant may have closed, or an update may have become required,
                        // while the library was open. In that case the coach is not started.
                        if (closed || actions.requiredUpdateBlocked()) hide();
                        else startQuickCoach(guideId);
                    }

                    @Override
                    public void closed(TutorialLibraryDialog current) {
                        if (tutorialLibrary != current) return;
                        tutorialLibrary = null;
                        hide();
                    }
                });
        markShowing(true);
        tutorialLibrary.show();
    }

    private void startQuickCoach() { startQuickCoach(""); }

    private void startQuickCoach(String guideId) {
        if (actions.requiredUpdateBlocked()) return;
        attachments.stop();
        stopVoice();
        detachDialog();
        coach = new FrameLayout(host);
        coach.setClickable(true);
        coach.setFocusable(true);
        coach.setContentDescription(t("新手教学", "Обучение"));
        pointer = new CoachPointer();
        coach.addView(pointer, new FrameLayout.LayoutParams(-1, -1));
        // Layout and inset changes both reposition the panel. Positioning needs the final size and
        // the system-bar insets.
        coach.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> positionCoach());
        coach.setOnApplyWindowInsetsListener((v, insets) -> { v.post(this::positionCoach); return insets; });
        scene.addView(coach, new FrameLayout.LayoutParams(-1, -1));
        // Requests insets now so the listener fires and positions the panel once insets are known.
        coach.requestApplyInsets();
        markShowing(true);
        // An empty or unknown guideId starts at the first step. The first matching target wins.
        int start = 0;
        for (int i = 0; i < STEPS.length; i++)
            if (STEPS[i].target.equals(guideId)) { start = i; break; }
        showStep(start);
    }

    private void showStep(int index) {
        if (coach == null) return;
        subtitles.stopFacingTutorialGesture();
        stopVoice();
        // Captured after stopVoice. Voice callbacks from this step only act while voiceGeneration
        // still has this value.
        final int generation = voiceGeneration;
        coachIndex = index;
        // Valid indices run from 0 to STEPS.length. STEPS.length selects the closing DONE step.
        Step step = index == STEPS.length ? DONE : STEPS[index];
        // The face-to-face tutorial mode is on only for these two targets. Every other step
        // switches it off.
        boolean faceToFaceGuide = "facing-swap".equals(step.target) || "facing-divider".equals(step.target);
        if (faceToFaceGuide) {
            actions.beginFacingTutorial();
            subtitles.startFacingTutorialGesture(step.target);
        } else {
            actions.endFacingTutorial();
        }
        String text = t(step.zh, step.ru);

        // Each step rebuilds the whole panel, so the previous one is removed first.
        if (coachPanelScroll != null) coach.removeView(coachPanelScroll);
        if (coachPortrait != null) coachPortrait.setHostActive(false);
        coachCard = column();
        coachCard.setPadding(dp(14), dp(11), dp(14), dp(13));
        GradientDrawable cardBg = PreviewDialogStyle.round(host, -1, 0);
        float coachRadius = dp(22);
        // Radii pairs run top-left, top-right, bottom-right, bottom-left. Only the bottom corners
        // are rounded.
        cardBg.setCornerRadii(new float[]{0, 0, 0, 0, coachRadius, coachRadius, coachRadius, coachRadius});
        coachCard.setBackground(cardBg);
        coachPanelScroll = new ScrollView(host);
        coachPanelScroll.setFillViewport(false);
        coachPanelScroll.setClipToOutline(true);
        // The scroll view gets its own mutated copy of the background so its outline clips content
        // to the same rounded shape.
        coachPanelScroll.setBackground(cardBg.getConstantState().newDrawable().mutate());
        coachPanelScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        coachPanelScroll.setElevation(dp(4));
        coachPanelScroll.addView(coachCard, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        coach.addView(coachPanelScroll, panelLp);
        coachCard.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> positionCoach());

        LinearLayout top = new LinearLayout(host);
        top.setGravity(Gravity.CENTER_VERTICAL);
        coachPortrait = newPortrait();
        top.addView(coachPortrait, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout titles = column();
        titles.setPadding(dp(6), 0, 0, 0);
        // The closing step shows no "n/total" progress.
        addText(titles, index == STEPS.length ? t("新手教学", "Обучение")
                        : t("新手教学", "Обучение") + " · " + (index + 1) + "/" + STEPS.length,
                12, -10329502, false, 0);
        addText(titles, t(step.zhTitle, step.ruTitle), 17, -15263977, true, 2);
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        Button close = PreviewDialogStyle.closeButton(host, this::hide);
        close.setContentDescription(t("退出引导", "Закрыть обучение"));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(dp(44), dp(44));
        closeLp.leftMargin = dp(8);
        top.addView(close, closeLp);
        coachCard.addView(top);

        coachCaptionScroll = new ScrollView(host);
        coachCaptionScroll.setFillViewport(false);
        coachCaptionScroll.setNestedScrollingEnabled(true);
        coachCaptionScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        coachCaption = text("", 15, -15263977, false);
        coachCaptionScroll.addView(coachCaption, new FrameLayout.LayoutParams(-1, -2));
        add(coachCard, coachCaptionScroll, 6);
        final TextView captionView = coachCaption;
        // The caption stays invisible until the voice starts.
        captionView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The full text is set now so the caption is measured at its final height and the panel
        // does not resize when the voice starts.
        captionView.setText(text);
        captionView.setTextColor(Color.TRANSPARENT);
        captionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        LinearLayout actions = new LinearLayout(host);
        // Back appears only after the first step.
        if (index > 0) addWeighted(actions, button(t("上一步", "Назад"), false,
                () -> showStep(index - 1)), false);
        // The label reads finish on the last step and start on the closing step, where the button
        // closes the coach.
        addWeighted(actions, button(index == STEPS.length ? t("开始使用", "Начать")
                        : index == STEPS.length - 1 ? t("完成引导", "Завершить")
                        : t("下一步", "Далее"),
                true, index == STEPS.length ? this::hide : () -> showStep(index + 1)), index > 0);
        add(coachCard, actions, 11);
        coach.post(this::positionCoach);
        // Below API 26 the entrance animation always plays. From API 26 it plays only when
        // animators are enabled.
        if (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()) {
            coachPanelScroll.setTranslationY(-dp(12));
            coachPanelScroll.setAlpha(0);
            coachPanelScroll.animate().translationY(0).alpha(1).setDuration(180).start();
        }
        // Unspoken steps reveal the caption at once.
        if (!step.spoken) {
            captionView.setTextColor(-15263977);
            captionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            return;
        }
        // Cue names come from the target with hyphens replaced by underscores. For example,
        // "facing-swap" becomes "tour_facing_swap".
        speak(index == STEPS.length ? "tour_done" : "tour_" + step.target.replace('-', '_'),
                text, coachPortrait, () -> {
            // Both callbacks reveal the caption, so it still becomes visible if only the finish
            // callback runs. Stale callbacks and callbacks after the coach is gone are ignored.
            if (generation != voiceGeneration || coach == null) return;
            captionView.setTextColor(-15263977);
            captionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }, () -> {
            if (generation != voiceGeneration || coach == null) return;
            captionView.setTextColor(-15263977);
            captionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }, false);
    }

    private void positionCoach() {
        if (coach == null || coachCard == null || coachPanelScroll == null
                || pointer == null || coachIndex < 0) return;
        int width = pointer.getWidth(), height = pointer.getHeight();
        // Before the first layout the size is zero. The layout listener calls this method again
        // later.
        if (width == 0 || height == 0) return;
        FrameLayout.LayoutParams cardLp = (FrameLayout.LayoutParams) coachPanelScroll.getLayoutParams();
        // The closing step has no target.
        String targetId = coachIndex == STEPS.length ? "" : STEPS[coachIndex].target;
        SubtitleView.TutorialTarget target = coachTarget(targetId);
        android.graphics.RectF targetRect = target == null ? null : target.bounds;

        int insetLeft = 0, insetTop = 0, insetRight = 0, insetBottom = 0;
        WindowInsets insets = coach.getRootWindowInsets();
        if (insets != null) {
            // API 30 and later read system-bar and cutout insets. Older versions read
            // system-window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                insetLeft = bars.left; insetTop = bars.top;
                insetRight = bars.right; insetBottom = bars.bottom;
            } else {
                insetLeft = insets.getSystemWindowInsetLeft();
                insetTop = insets.getSystemWindowInsetTop();
                insetRight = insets.getSystemWindowInsetRight();
                insetBottom = insets.getSystemWindowInsetBottom();
            }
        }
        int availableBottom = height - insetBottom - dp(8);
        int panelTop = 0;
        if (targetRect != null) {
            // The target area is padded by 15dp above and below.
            int targetTop = Math.round(targetRect.top) - dp(15);
            int targetBottom = Math.round(targetRect.bottom) + dp(15);
            int bottomRegion = availableBottom - targetBottom;
            int topRegion = targetTop - insetTop;
            // The panel moves below the target only when the target is near the top and there is
            // more room below. Then availableBottom becomes the height below the panel. Otherwise
            // the panel ends at the target's top. Example at 1px per dp, height 800, insets 24 and
            // 0: availableBottom is 792. A target spanning 100 to 160 gives targetTop 85, which is
            // below 172. The room below is 617 and the room above is 61, so panelTop is 175 and
            // 617 remains.
            if (targetTop < dp(148) + insetTop && bottomRegion > topRegion) {
                panelTop = targetBottom;
                availableBottom -= panelTop;
            } else if (targetTop > 0) {
                availableBottom = targetTop;
            }
        }

        int safeLeft = insetLeft + dp(14), safeRight = insetRight + dp(14);
        // The status-bar inset is added only when the panel sits at the top edge.
        int topPadding = panelTop == 0 ? insetTop + dp(11) : dp(11);
        // Padding is changed only when it differs. setPadding triggers a layout, and the layout
        // listener calls this method, so an unconditional set would loop. The same applies to the
        // caption and panel layout params below.
        if (coachCard.getPaddingLeft() != safeLeft || coachCard.getPaddingTop() != topPadding
                || coachCard.getPaddingRight() != safeRight) {
            coachCard.setPadding(safeLeft, topPadding, safeRight, dp(13));
        }
        int cardAvailable = Math.max(1, availableBottom);
        int fixedContentHeight = coachCard.getPaddingTop() + coachCard.getPaddingBottom();
        for (int i = 0; i < coachCard.getChildCount(); i++) {
            View child = coachCard.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            fixedContentHeight += lp.topMargin + lp.bottomMargin;
            // Every row except the caption counts at least 44dp, even before it has been measured.
            if (child != coachCaptionScroll) fixedContentHeight += Math.max(dp(44), child.getMeasuredHeight());
        }
        int minimumCaptionHeight = coachCaption == null ? dp(24)
                : Math.max(dp(24), coachCaption.getLineHeight());
        // The panel aims for 44% of the screen height. It never goes below its fixed content or
        // above the available space.
        int preferredCardHeight = Math.round(height * 0.44f);
        int fixedHeight = fixedContentHeight + minimumCaptionHeight;
        int desiredHeight = Math.min(cardAvailable, Math.max(fixedHeight, preferredCardHeight));
        // When even the minimum content does not fit, the whole panel takes the
        // available height and scrolls.
        boolean exceedsAvailable = fixedHeight > cardAvailable;

        if (coachCaptionScroll != null && coachCaption != null) {
            int wrapWidth = Math.max(1, width - safeLeft - safeRight);
            coachCaption.measure(View.MeasureSpec.makeMeasureSpec(wrapWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int captionHeight;
            // If the content does not fit, the caption takes its full height and the outer panel
            // scrolls instead of the caption.
            if (exceedsAvailable) {
                captionHeight = coachCaption.getMeasuredHeight();
            } else {
                int captionBudget = Math.max(minimumCaptionHeight, desiredHeight - fixedContentHeight);
                captionHeight = Math.min(coachCaption.getMeasuredHeight(), captionBudget);
            }
            LinearLayout.LayoutParams captionLp =
                    (LinearLayout.LayoutParams) coachCaptionScroll.getLayoutParams();
            if (captionLp.height != captionHeight) {
                captionLp.height = captionHeight;
                coachCaptionScroll.setLayoutParams(captionLp);
            }
        }

        // -2 means wrap content.
        int targetCardHeight = exceedsAvailable ? cardAvailable : -2;
        // The height is computed from layout values rather than measured size, so the pointer can
        // be updated before the pending layout pass.
        int expectedCardHeight = Math.min(cardAvailable, fixedContentHeight
                + (coachCaptionScroll == null ? 0 : coachCaptionScroll.getLayoutParams().height));
        if (cardLp.width != width || cardLp.height != targetCardHeight || cardLp.topMargin != panelTop
                || cardLp.leftMargin != 0 || cardLp.rightMargin != 0) {
            cardLp.width = width;
            cardLp.height = targetCardHeight;
            cardLp.topMargin = panelTop;
            cardLp.leftMargin = 0;
            cardLp.rightMargin = 0;
            coachPanelScroll.setLayoutParams(cardLp);
        }
        // Expected card bounds in the pointer's coordinates.
        android.graphics.RectF cardRect = new android.graphics.RectF(
                0, panelTop, width, panelTop + expectedCardHeight);
        pointer.update(targetId, target, cardRect);
    }

    /** Returns the target's bounds in the pointer's coordinates, or null when it is not shown. */
    private SubtitleView.TutorialTarget coachTarget(String target) {
        // An empty target id belongs to the closing step and has no highlight.
        if (target.isEmpty()) return null;
        SubtitleView.TutorialTarget tutorialTarget;
        if ("avatar".equals(target)) {
            if (!footerAvatar.isShown()
                    || footerAvatar.getHeight() <= 0 || footerAvatar.getWidth() <= 0) return null;
            float cx = footerAvatar.getWidth() / 2f;
            float cy = footerAvatar.getHeight() / 2f;
            // The avatar highlight is a circle centred on the avatar. Its radius is a fixed
            // fraction of the smaller half-side.
            float radius = Math.min(cx, cy) * 0.77272725f;
            tutorialTarget = new SubtitleView.TutorialTarget(
                    new android.graphics.RectF(cx - radius, cy - radius,
                            cx + radius, cy + radius), radius);
            footerAvatar.getLocationInWindow(location);
        } else {
            tutorialTarget = subtitles.getTutorialTarget(target);
            if (tutorialTarget == null) return null;
            subtitles.getLocationInWindow(location);
        }
        pointer.getLocationInWindow(pointerLocation);
        // Converts from the source view's window position to the pointer's coordinates.
        tutorialTarget.bounds.offset(location[0] - pointerLocation[0],
                location[1] - pointerLocation[1]);
        return tutorialTarget;
    }

    private void speak(String cue, String text, AssistantAvatarView avatar, Runnable start,
                       Runnable finish) {
        speak(cue, text, avatar, start, finish, false);
    }

    private void speak(String cue, String text, AssistantAvatarView avatar, Runnable start,
                       Runnable finish, boolean online) {
        if (actions.requiredUpdateBlocked()) return;
        final int generation = voiceGeneration;
        // With automatic speech off, both callbacks run synchronously. finish is skipped if start
        // has already changed the generation.
        if (!automaticSpeech) {
            start.run();
            if (generation == voiceGeneration) finish.run();
            return;
        }
        Runnable begin = () -> {
            if (generation != voiceGeneration) return;
            start.run();
            // Without an avatar there is no speaking state or mouth movement, but end still runs
            // finish.
            if (avatar == null) return;
            speaking = true;
            avatar.setState(AssistantAvatarView.State.SPEAKING);
            moveMouth(avatar, generation, 0);
        };
        Runnable end = () -> {
            if (generation != voiceGeneration) return;
            speaking = false;
            if (avatar != null) avatar.setState(AssistantAvatarView.State.IDLE);
            finish.run();
        };
        if (online) voice.speakOnline(text, lang(), begin, end);
        else if (cue == null) voice.speak(text, lang(), begin, end);
        else voice.speakCue(cue, text, lang(), begin, end);
    }

    private void moveMouth(AssistantAvatarView avatar, int generation, int step) {
        // The mouth animation stops once speaking ends, the generation changes, or the avatar
        // leaves the window.
        if (!speaking || generation != voiceGeneration || !avatar.isAttachedToWindow()) return;
        avatar.setSpeechAmplitude(MOUTH_OPENINGS[step % MOUTH_OPENINGS.length]);
        avatar.postDelayed(() -> moveMouth(avatar, generation, step + 1), 115L);
    }
}

package com.shop.fasttranslate;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.json.JSONObject;

final class AppAssistant {
    private static final int HISTORY_PAGE = 20;

    private final Activity host;
    private final AssistantAttachmentUi attachments;
    private final ArrayList<Message> history = new ArrayList<>();
    private final ArrayList<Message> earlierMessages = new ArrayList<>();
    private AssistantHistoryRestoreSync conversationRestore;
    private boolean conversationRestorePending;
    private OfficialAnnouncements announcements;
    private List<OfficialAnnouncements.Entry> announcementEntries = Collections.emptyList();
    private final Map<Long, View> announcementViews = new HashMap<>();
    private final Map<View, Long> transcriptTimes = new IdentityHashMap<>();
    private TranscriptScroll transcriptScroll;
    private final Runnable acknowledgeVisibleAnnouncements = this::readVisibleAnnouncements;
    private Dialog dialog;
    private LinearLayout transcript;
    private Button earlierMessagesButton;
    private boolean historyLoaded;
    private boolean loadingEarlierMessages;
    private boolean historyExpanded;
    private View earlierAnnounceButton;
    private String accountSection = "chat";
    private int unrenderedMessages;

    private static final class BubbleColumn extends LinearLayout {
        private final boolean fill;
        private final int clearance;

        BubbleColumn(Context context, boolean fill) {
            super(context);
            this.fill = fill;
            setOrientation(VERTICAL);
            // 38dp of clearance, rounded: density 2.75 gives 105px.
            clearance = Math.round(context.getResources().getDisplayMetrics().density * 38f);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int mode = MeasureSpec.getMode(widthSpec);
            int size = MeasureSpec.getSize(widthSpec);
            // An UNSPECIFIED width carries no usable size, so it is passed on unchanged. Filled
            // columns take the full limit and others wrap up to it.
            if (mode != MeasureSpec.UNSPECIFIED) {
                widthSpec = MeasureSpec.makeMeasureSpec(
                        peerBubbleLimit(size, clearance), fill
                                ? MeasureSpec.EXACTLY
                                : MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    private void renderAnnouncements() {
        if (announcements == null || transcript == null || transcriptScroll == null) {
            return;
        }
        // A reader scrolled away from the bottom keeps the first visible item in place. Only one
        // already at the latest entry is moved to the new end.
        boolean preserveScroll = !followingLatest();
        if (preserveScroll) {
            transcriptScroll.keepPosition(firstTranscriptAnchor());
        }
        Set<Long> active = new HashSet<>();
        // screenWidthDp is in dp, so a 400dp screen gives 312.
        int bubbleWidth = (int) (host.getResources().getConfiguration()
                .screenWidthDp * .78f);
        for (OfficialAnnouncements.Entry entry : announcementEntries) {
            active.add(entry.id);
            // An entry already on screen is not rebuilt, so its text is not refreshed here.
            if (announcementViews.containsKey(entry.id)) {
                continue;
            }
            boolean promotion = "promotion".equals(entry.kind);
            String label = !promotion
                    ? t("官方公告", "Объявление")
                    : t("广告", "Реклама");
            String body = label + "\n" + entry.text(russian());
            if (promotion) {
                body += "\n\n" + promotionPublisher();
            }
            TextView messageText = conversationBubble(body, false, bubbleWidth);
            View rendered = messageText;
            if (promotion) {
                LinearLayout group = column();
                group.addView(messageText, new LinearLayout.LayoutParams(-2, -2));
                // The empty action is replaced by the click listener below, which needs the button
                // itself.
                Button optOut = button(t("停止接收广告",
                        "Отписаться от рекламы"), false, () -> {});
                optOut.setTextSize(12);
                optOut.setOnClickListener(view -> {
                    optOut.setEnabled(false);
                    announcements.promotionPreference(false, saved -> {
                        // The preference result can arrive after the card was removed or the
                        // dialog closed.
                        if (!optOut.isAttachedToWindow()) {
                            return;
                        }
                        // Only an explicit FALSE counts as saved. Null or TRUE re-enables the
                        // button and asks the user to retry.
                        if (Boolean.FALSE.equals(saved)) {
                            optOut.setText(t("已停止接收广告",
                                    "Реклама отключена"));
                        } else {
                            optOut.setEnabled(true);
                            AppNotice.show(host,
                                    t("暂时无法保存，请重试。",
                                            "Не удалось сохранить. Повторите попытку."));
                        }
                    });
                });
                group.addView(optOut, new LinearLayout.LayoutParams(-2, -2));
                rendered = group;
            }
            LinearLayout.LayoutParams announcementParams = new LinearLayout.LayoutParams(-2, -2);
            announcementParams.gravity = Gravity.START;
            announcementViews.put(entry.id, rendered);
            insertTranscriptView(rendered, announcementParams, entry.createdAt, false);
        }
        // Views whose id is no longer among the entries are removed from the transcript and from
        // the map.
        Iterator<Map.Entry<Long, View>> rendered = announcementViews.entrySet().iterator();
        while (rendered.hasNext()) {
            Map.Entry<Long, View> rememberedView = rendered.next();
            if (active.contains(rememberedView.getKey())) {
                continue;
            }
            removeTranscriptView(rememberedView.getValue());
            rendered.remove();
        }
        if (announcements.hasEarlier() && earlierAnnounceButton == null) {
            earlierAnnounceButton = historyButton(t("更早的公告",
                    "Ранние объявления"), announcements::loadEarlier);
            insertHistoryButton(earlierAnnounceButton);
        } else if (!announcements.hasEarlier() && earlierAnnounceButton != null) {
            removeTranscriptView(earlierAnnounceButton);
            earlierAnnounceButton = null;
        }
        if (!preserveScroll) {
            scrollToLatest();
        }
        scheduleAnnouncementRead();
    }

    private void scheduleAnnouncementRead() {
        if (transcript == null || announcementViews.isEmpty()) {
            return;
        }
        // Removing before posting keeps at most one pending read check.
        transcript.removeCallbacks(acknowledgeVisibleAnnouncements);
        transcript.post(acknowledgeVisibleAnnouncements);
    }

    private void readVisibleAnnouncements() {
        // Reads are reported only while the chat section is shown, focused and on screen.
        if (announcements == null || dialog == null || !dialog.isShowing()
                || transcript == null || !transcript.isShown()
                || !transcript.hasWindowFocus()
                || !"chat".equals(accountSection)) {
            return;
        }
        List<Long> visible = new ArrayList<>();
        Rect clipped = new Rect();
        for (Map.Entry<Long, View> rememberedView : announcementViews.entrySet()) {
            View view = rememberedView.getValue();
            if (view instanceof LinearLayout) {
                // Promotional cards also hold the opt-out button below the
                // message; only the announcement text counts as being read.
                view = ((LinearLayout) view).getChildAt(0);
            }
            // A view counts as read when its visible part is at least 42dp tall, or all of it when
            // shorter. At density 2, a 120px card needs 84px showing.
            if (view.getLocalVisibleRect(clipped)
                    && clipped.height() >= Math.min(view.getHeight(), dp(42))) {
                visible.add(rememberedView.getKey());
            }
        }
        announcements.markVisible(visible);
    }

    private String promotionPublisher() {
        return t("发送方 Example Co.\n客服 5550100",
                "Отправитель: Example Co.\nПоддержка: +86 5550100");
    }

    private void setMessageTopMargin(View view, int topMargin) {
        if (view == null) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // An unchanged margin skips setLayoutParams and the layout pass it requests.
        if (params.topMargin == topMargin) return;
        params.topMargin = topMargin;
        view.setLayoutParams(params);
    }

    private Button historyButton(String label, Runnable action) {
        Button b = button(label, false, action);
        b.setTextSize(14);
        b.setGravity(Gravity.CENTER);
        b.setMinimumHeight(dp(44));
        b.setMinHeight(dp(44));
        b.setPadding(dp(14), dp(4), dp(14), dp(4));
        int disabled = 0xff707070;
        int enabled = 0xff414141;
        ColorStateList textColors = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled},
                        new int[0]}, new int[]{disabled, enabled});
        b.setTextColor(textColors);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xfff5f5f5);
        background.setCornerRadius(dp(32));
        background.setStroke(dp(1), 0xffe5e5e5);
        // With no mask, the ripple is clipped to the rounded background.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x16000000),
                background, null));
        setButtonIcon(b, R.drawable.ui_icon_history_up, 14, false);
        return b;
    }

    private void insertHistoryButton(View b) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Long.MIN_VALUE is the smallest time possible, so history buttons are ordered ahead of
        // every timestamped entry.
        insertTranscriptView(b, params, Long.MIN_VALUE, true);
    }

    private void updateEarlierMessagesButton() {
        if (transcript == null) return;
        // The button is kept while messages are held back locally or the restore reports older
        // ones.
        boolean hasEarlier = unrenderedMessages > 0
                || (conversationRestore != null && conversationRestore.hasEarlier());
        if (!hasEarlier && earlierMessagesButton != null) {
            removeTranscriptView(earlierMessagesButton);
            earlierMessagesButton = null;
        } else if (hasEarlier && earlierMessagesButton == null) {
            earlierMessagesButton = historyButton(
                    t("更早的消息", "Предыдущие сообщения"),
                    this::loadEarlierMessages);
            earlierMessagesButton.setTag("assistant-earlier-messages");
            insertHistoryButton(earlierMessagesButton);
        }
        if (earlierMessagesButton != null) {
            // Disabled while a page is loading or a restore is pending, matching the guards in
            // loadEarlierMessages.
            earlierMessagesButton.setEnabled(!loadingEarlierMessages
                    && !conversationRestorePending);
            String label = loadingEarlierMessages
                    ? t("正在加载…", "Загрузка…")
                    : t("更早的消息", "Предыдущие сообщения");
            if (!label.contentEquals(earlierMessagesButton.getContentDescription())) {
                earlierMessagesButton.setText(label);
                setButtonIcon(earlierMessagesButton, R.drawable.ui_icon_history_up,
                        14, false);
            }
        }
    }

    private ArrayList<Message> transcriptHistory() {
        ArrayList<Message> merged = new ArrayList<>(earlierMessages);
        merged.addAll(history);
        // Collections.sort is stable, so messages with equal times keep earlierMessages ahead of
        // history.
        Collections.sort(merged, (left, right) -> Long.compare(left.createdAt, right.createdAt));
        return merged;
    }

    private boolean isRendered(Message message) {
        return transcript != null && message.renderedView != null
                && message.renderedView.getParent() == transcript;
    }

    private View firstTranscriptAnchor() {
        int top = transcriptScroll.getScrollY();
        for (int index = 0; index < transcript.getChildCount(); index++) {
            View child = transcript.getChildAt(index);
            // History buttons and hidden children are never used as scroll anchors.
            if (child == earlierMessagesButton || child == earlierAnnounceButton
                    || child.getVisibility() != View.VISIBLE) continue;
            // The anchor is the first child whose bottom lies below the current scroll top.
            if (child.getBottom() > top) return child;
        }
        return null;
    }

    private void loadEarlierMessages() {
        if (transcript == null || !historyLoaded || conversationRestorePending
                || loadingEarlierMessages
                || dialog == null || !dialog.isShowing()
                || !"chat".equals(accountSection)) return;
        if (conversationRestore != null && conversationRestore.hasEarlier()) {
            ArrayList<Message> merged = transcriptHistory();
            // With fewer than a page held back, older messages must be fetched. Otherwise the
            // check asks whether the server still has messages newer than the one that would open
            // the next page (35 held back gives index 15). The short-circuit also keeps that index
            // from going negative.
            boolean needsOlderThanWindow = unrenderedMessages < HISTORY_PAGE
                    || conversationRestore.hasEarlierAfter(
                    merged.get(unrenderedMessages - HISTORY_PAGE).createdAt);
            // Local rendering is skipped only when loadEarlier() reports a restore started. If it
            // declines, the messages already held are paged in below.
            if (needsOlderThanWindow && conversationRestore.loadEarlier()) {
                return;
            }
        }
        if (unrenderedMessages > 0) renderHistoryWindow(true);
    }

    private void renderHistoryWindow(boolean includeEarlier) {
        if (transcript == null) return;
        // Earlier messages are inserted above the reader, so the position is always anchored in
        // that case.
        boolean preserveScroll = includeEarlier || !followingLatest();
        if (preserveScroll) transcriptScroll.keepPosition(firstTranscriptAnchor());
        ArrayList<Message> all = transcriptHistory();
        // By default only the newest page is shown: 53 messages give a start of 33.
        int desiredStart = Math.max(0, all.size() - HISTORY_PAGE);
        boolean expanded = includeEarlier || historyExpanded;
        if (expanded) {
            int firstRendered = 0;
            while (firstRendered < all.size()
                    && !isRendered(all.get(firstRendered))) firstRendered++;
            if (firstRendered < all.size()) {
                // Loading earlier reaches one page above the first rendered message. Otherwise an
                // expanded transcript keeps its current start, so new messages never trim it.
                desiredStart = includeEarlier
                        ? Math.max(0, firstRendered - HISTORY_PAGE)
                        : firstRendered;
                if (includeEarlier && conversationRestore != null) {
                    // The window start moves forward while the restore still has unfetched
                    // messages after that time, so the window never begins across a gap. It stops
                    // at firstRendered at the latest.
                    while (desiredStart < firstRendered
                            && conversationRestore.hasEarlierAfter(
                            all.get(desiredStart).createdAt)) {
                        desiredStart++;
                    }
                }
            }
        }
        // Once expanded, later re-renders keep the start at the first rendered message.
        if (includeEarlier) historyExpanded = true;
        // This counts the merged messages before the window, which the earlier-messages button and
        // loadEarlierMessages rely on.
        unrenderedMessages = desiredStart;
        for (int index = 0; index < all.size(); index++) {
            Message item = all.get(index);
            // A view is dropped when it falls before the window, or when the time it was inserted
            // under no longer matches its message. A view missing from transcriptTimes gives null,
            // which never equals, so it is rebuilt.
            if (isRendered(item) && (index < desiredStart || !Objects.equals(
                    item.createdAt, transcriptTimes.get(item.renderedView)))) {
                removeTranscriptView(item.renderedView);
                releasePreview(item);
                item.renderedView = null;
            }
        }
        // Rendering runs from newest down to desiredStart. Messages already attached to the
        // transcript are left in place.
        for (int index = all.size() - 1; index >= desiredStart; index--) {
            Message item = all.get(index);
            if (!isRendered(item)) renderMessage(item, true);
        }
        updateEarlierMessagesButton();
        if (!preserveScroll) scrollToLatest();
    }

    private void renderLatestMessages() {
        renderHistoryWindow(false);
        renderAnnouncements();
    }

    private void clearEarlierMessages() {
        for (Message historical : earlierMessages) {
            removeTranscriptView(historical.renderedView);
            releasePreview(historical);
        }
        earlierMessages.clear();
        loadingEarlierMessages = false;
        // Dropping earlier messages also returns the window to the newest page.
        historyExpanded = false;
    }

    private void pauseOlderMessages() {
        if (transcript == null) return;
        // Pausing cancels any pending read check and forgets the kept scroll position.
        transcript.removeCallbacks(acknowledgeVisibleAnnouncements);
        transcriptScroll.clearPosition();
    }

    private void renderAttachmentConfirmation(Message m, boolean disabled) {
        AssistantAttachmentUi.Entry entry = m.attachment;
        // The dialog is captured at render time; both buttons check it with ownsInline before
        // acting.
        Dialog owner = dialog;
        LinearLayout container = new BubbleColumn(host, true);
        container.setBackground(
                new ConversationBubbleDrawable(host, 0xfff5f5f5, false));
        container.setPadding(dp(22), dp(10), dp(12), dp(10));
        container.addView(text(m.text, 14, 0xff171717, false));
        Button question = inlineButton(t("用于这个文件", "Применить к файлу"), () -> {
            // Each tap re-checks that the confirmation is still active and allowed, so repeated
            // taps do nothing after it succeeds.
            if (!m.confirmationActive || !ownsInline(entry, owner)
                    || !attachments.canConfirm(entry, m.confirmationQuestion,
                    m.confirmationWeb)) return;
            if (attachments.start(entry, "custom", m.confirmationQuestion,
                    lang(), m.confirmationWeb)) {
                // The confirmation stays active when start fails, so the user can try again. The
                // card is refreshed either way.
                m.confirmationActive = false;
            }
            refreshAttachment(entry);
        });
        Button ordinary = inlineButton(t("作为普通问题", "Обычный вопрос"), () -> {
            if (!m.confirmationActive || !ownsInline(entry, owner)
                    || !attachments.canConfirm(entry, m.confirmationQuestion,
                    m.confirmationWeb)) return;
            if (attachments.confirmOrdinary(entry, m.confirmationQuestion,
                    m.confirmationWeb)) {
                m.confirmationActive = false;
            }
            refreshAttachment(entry);
        });
        m.inlineButtons.add(question);
        m.inlineButtons.add(ordinary);
        add(container, question, 8);
        add(container, ordinary, 5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.gravity = Gravity.START;
        addMessageView(m, container, params, disabled);
        updateAttachmentMessage(m);
    }

    private String fileHeading(String format, String name) {
        String kind = fileBadge(format, name);
        // DOC and DOCX share one heading, as do PPT and PPTX. Other badges are shown as they are.
        switch (kind) {
            case "IMG": return t("图片", "Фото");
            case "DOC":
            case "DOCX": return "Word";
            case "PPT":
            case "PPTX": return "PPT";
            case "FILE": return t("文件", "Файл");
            default: return kind;
        }
    }

    private void renderAttachmentCard(Message m, boolean disabled) {
        // Any earlier preview for this message is released before a new card replaces it.
        releasePreview(m);
        AssistantAttachmentUi.Entry entry = m.attachment;
        JSONObject saved = m.savedFile;
        // A message without a live entry or a saved record renders nothing.
        if (entry == null && saved == null) return;
        // The live entry wins over the saved record for name and format.
        String rawName = entry == null ? saved.optString("name", "") : entry.name;
        String heading = fileHeading(entry == null
                ? saved.optString("format", "") : entry.format, rawName);
        LinearLayout card = new LinearLayout(host);
        card.setGravity(Gravity.CENTER_HORIZONTAL); card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout stage = new LinearLayout(host); stage.setGravity(Gravity.CENTER);
        FrameLayout preview = new FrameLayout(host);
        GradientDrawable pb = PreviewDialogStyle.round(host, 0xfff5f5f5, 46);
        pb.setStroke(dp(1), 0xffe4e4e4); preview.setBackground(pb); preview.setClipToOutline(true);
        m.previewImage = new ImageView(host); m.previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.addView(m.previewImage, new FrameLayout.LayoutParams(-1, -1));
        m.previewBadge = text(heading, 17, 0xff171717, true); m.previewBadge.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(-1, -1);
        badgeLp.bottomMargin = dp(15); preview.addView(m.previewBadge, badgeLp);
        String live = saved != null && "complete".equals(saved.optString("state"))
                ? t("已完成", "Готово")
                : t("历史附件", "Из истории");
        m.liveLabel = text(live, 10, 0xff171717, false);
        m.liveLabel.setGravity(Gravity.CENTER); m.liveLabel.setSingleLine(true);
        m.liveLabel.setPadding(dp(4), dp(2), dp(4), dp(2));
        m.liveLabel.setBackground(PreviewDialogStyle.round(host, 0xecffffff, 9));
        FrameLayout.LayoutParams liveLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        liveLp.bottomMargin = dp(10); preview.addView(m.liveLabel, liveLp);
        preview.setContentDescription(heading + " · " + live);
        String safeName = rawName;
        preview.setOnLongClickListener(view -> {
            copyChatText(AttachmentRecordPolicy.safeName(safeName));
            return true;
        });
        Dialog owner = dialog;
        if (entry != null) {
            m.leftFileAction = attachmentButton(
                    () -> useAttachmentCard(m, owner, true));
            // Zero width with weight 1 splits the space on either side of the preview evenly.
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(
                    0, dp(36), 1f);
            op.rightMargin = dp(8); stage.addView(m.leftFileAction, op);
        }
        stage.addView(preview, new LinearLayout.LayoutParams(dp(92), dp(92)));
        if (entry != null) {
            m.rightFileAction = attachmentButton(
                    () -> useAttachmentCard(m, owner, false));
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(
                    0, dp(36), 1f);
            op.leftMargin = dp(8); stage.addView(m.rightFileAction, op);
        }
        card.addView(stage, new LinearLayout.LayoutParams(-1, -2));
        m.fileError = text("", 12, 0xff8b4f49, false); m.fileError.setGravity(Gravity.CENTER);
        m.fileError.setVisibility(View.GONE); add(card, m.fileError, 6);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(268), -2);
        params.gravity = Gravity.CENTER_HORIZONTAL; addMessageView(m, card, params, disabled);
        m.previewCard = preview;
        // Saved records load their preview image. Live entries take their state from the
        // attachment instead.
        if (entry == null) loadAttachmentPreview(m); else updateAttachmentMessage(m);
    }
}

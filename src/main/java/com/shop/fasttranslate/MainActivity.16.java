/*
 * Turns typed text and streamed caption updates into translated subtitle entries that share one
 * subtitle view. Typed text is checked by manualInputProblem and updateManualInputState;
 * submitManualTranslation then either sends it to the current room or gives it a new entry id and
 * passes it to the translator, keeping the draft in pendingManualDrafts until completeManualDraft
 * receives the outcome. Direct captions arrive as separate source and translation updates per
 * entry id and are merged in a bounded DirectEntry map. A pair is rendered once both sides exist,
 * and when both sides are complete it is committed and persisted exactly once, then optionally
 * sent to a relay reviewer whose correction is applied only if the entry still matches. Nearly
 * every entry point returns early once destroyed is set or the screen is not in the foreground.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * Volatile, so a read on any thread sees the latest write; the methods below treat destroyed,
     * or foreground being false, as a reason to drop input.
     */
    private volatile boolean destroyed;
    private volatile boolean foreground;
    private boolean readAloudBusy;

    private SubtitleView subtitles;
    private EditText manualInput;
    private CaptionTranslator translator;
    /**
     * When both this and currentRoom are non-null, typed text goes to the room instead of the
     * local translator.
     */
    volatile RoomSessionClient roomClient;
    private RoomSessionClient.Room currentRoom;
    private boolean meetingClosing;
    private String roomPendingTyped = "";
    private boolean voiceTrialTimingEnabled;
    /**
     * Comma-joined rows of twelve fields each, capped at 120 by dropping the oldest row.
     */
    private final ArrayDeque<String> voiceTrialCompleted = new ArrayDeque<>();
    private String manualDraft = "";
    private CloudEndpointConfig relayConfig;
    private HistoryMeetingController historyMeetings;

    /**
     * When the committed direct entry equals this id, its id is copied into lastHoldResultEntry.
     */
    private long pendingHoldResultEntry;
    private long lastHoldResultEntry;
    private long socialResultEntry;
    /**
     * Entry id whose translation outcome may restore or clear manualDraft; 0 means no entry owns
     * the draft.
     */
    private long manualDraftOwner;
    /**
     * When non-empty, this text replaces the direction and problem hints and takes the error
     * color.
     */
    private String manualInputNotice = "";
    /** Submitted manual text, keyed by entry id, kept until its translation completes. */
    private final LinkedHashMap<Long, String> pendingManualDrafts = new LinkedHashMap<>();

    /**
     * The direct entry whose source is still arriving; activeEntry and activeOriginal are cleared
     * once that source completes.
     */
    private long activeEntry;
    private String activeOriginal = "";
    private String activeLanguage = "zh";
    private final Map<Long, Long> translationStarted = new HashMap<>();
    private volatile long lastTranslationAt;
    private TextView manualInputHint;
    private TextView manualInputCounter;
    private Button manualInputSubmit;

    /**
     * Holds the source and target updates for one entry id. The committed flag makes sure the
     * final pair is committed, persisted and reviewed only once.
     */
    private static final class DirectEntry {
        String source = "";
        String language = "";
        String target = "";
        boolean sourceComplete;
        boolean targetComplete;
        boolean committed;
        long targetReceivedAt;
    }

    /**
     * Insertion order sets the eviction order: above 150 entries the oldest is removed first.
     */
    private final LinkedHashMap<Long, DirectEntry> directEntries = new LinkedHashMap<>();
    private SonioxCaptionReview sonioxCaptionReview;
    private UltimateCaptionReview ultimateCaptionReview;

    /**
     * Returns "" when the text can be submitted, otherwise a localized message. The checks run in
     * the same order as submitManualTranslation, so the submit button state matches what submit
     * accepts. For example, "你好 привет" passes the length checks, but manualLanguage finds both
     * scripts and returns "", so the mixed-language message is returned.
     */
    private String manualInputProblem(String raw) {
        ManualInputPolicy.Status status = ManualInputPolicy.inspect(raw);
        if (status == ManualInputPolicy.Status.EMPTY) {
            return ui("请输入中文或俄文", "Введите текст на русском или китайском");
        }
        if (status == ManualInputPolicy.Status.INVALID_UNICODE) {
            return ui("包含不完整字符，请重新输入", "Текст содержит неполный символ.");
        }
        if (status == ManualInputPolicy.Status.TOO_LONG) {
            return ui("最多160字，请分段输入", "До 160 символов. Разделите текст на части.");
        }
        // Normalization can change the text, so the normalized and trimmed form is checked again
        // before its language is decided.
        String text = ChineseNormalizer.normalize(raw).trim();
        if (ManualInputPolicy.inspect(text) != ManualInputPolicy.Status.VALID) {
            return ui("最多160字，请分段输入", "До 160 символов за один перевод.");
        }
        if (manualLanguage(text).isEmpty()) {
            return ui("中俄文请分开输入", "Вводите китайский и русский текст отдельно.");
        }
        if (translator == null) {
            return ui("点头像连接服务", "Подключите сервис через портрет.");
        }
        return "";
    }

    /**
     * Refreshes the counter, hint text, hint colors and submit button from the current input; does
     * nothing until all three views are bound.
     */
    private void updateManualInputState() {
        if (manualInput == null || manualInputCounter == null || manualInputHint == null) {
            return;
        }
        String raw = manualInput.getText().toString();
        int count = ManualInputPolicy.count(raw);
        manualInputCounter.setText(count + " / 160");
        String problem = manualInputProblem(raw);
        // Empty input has a problem but is not shown as blocked, so the initial prompt keeps the
        // neutral color.
        boolean blocked = !problem.isEmpty() && !raw.isEmpty();
        String text;
        if (!manualInputNotice.isEmpty()) {
            text = manualInputNotice;
        } else if (problem.isEmpty()) {
            // An empty problem means the normalized text is purely one language. The raw text
            // picks the label, and anything other than "zh" gets the Russian-to-Chinese label.
            text = "zh".equals(manualLanguage(raw))
                    ? ui("中文 → 俄文", "Китайский → русский")
                    : ui("Русский → 中文", "Русский → китайский");
        } else {
            text = raw.isEmpty() ? ui("自动识别中俄文", "Автоопределение языка") : problem;
        }
        manualInputHint.setText(text);
        manualInputHint.setTextColor(blocked || !manualInputNotice.isEmpty() ? 0xffb3261e : 0xff777777);
        manualInputCounter.setTextColor(count > 160 ? 0xffb3261e : 0xff777777);
        if (manualInputSubmit != null) {
            // The button stays disabled while translator is null, because manualInputProblem
            // reports that case too.
            manualInputSubmit.setEnabled(problem.isEmpty());
        }
    }

    /**
     * Always removes the pending text, but only the entry that still owns the draft may change it.
     * On failure the submitted text is restored so it can be sent again. On success the draft is
     * cleared only if it still equals the submitted text, which keeps edits made after submitting.
     * Example: entry 7 owns "你好" and a later submission makes entry 9 the owner; the outcome for 7
     * then only drops its map entry.
     */
    private void completeManualDraft(long entryId, boolean success) {
        String pending = pendingManualDrafts.remove(entryId);
        if (pending == null || manualDraftOwner != entryId) {
            return;
        }
        manualDraftOwner = 0L;
        if (!success) {
            manualDraft = pending;
        } else if (pending.equals(manualDraft)) {
            manualDraft = "";
        }
    }

    /** Returns "zh" or "ru" when the text is purely Han or purely Russian Cyrillic, otherwise "". */
    private static String manualLanguage(String text) {
        // Walks the text by code point, so a supplementary ideograph stored as a surrogate pair is
        // counted once.
        int index = 0;
        int han = 0;
        int cyrillic = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
            // UnicodeBlock.of returns null for code points outside any block; those get an empty
            // name and are skipped like digits, Latin letters and punctuation.
            String name = block == null ? "" : block.toString();
            if (name.startsWith("CJK_UNIFIED_IDEOGRAPHS")
                    || name.startsWith("CJK_COMPATIBILITY_IDEOGRAPHS")) {
                han++;
            } else if (name.startsWith("CYRILLIC")) {
                // Only А–я, Ё and ё count. Any other letter from a Cyrillic block rejects the
                // whole text at once, so "Привет, 123" gives "ru" but a text with a non-Russian
                // Cyrillic letter gives "".
                if ((codePoint >= 0x0410 && codePoint <= 0x044f)
                        || codePoint == 0x0401 || codePoint == 0x0451) cyrillic++;
                else return "";
            }
        }
        if (han > 0 && cyrillic == 0) return "zh";
        if (cyrillic > 0 && han == 0) return "ru";
        return "";
    }

    /**
     * Returns true only when the text was handed off, either to the room or to the translator. The
     * raw text is checked before normalizing and the normalized text again after, as in
     * manualInputProblem.
     */
    private boolean submitManualTranslation(String text) {
        if (meetingClosing || destroyed || !foreground || translator == null || text == null) return false;
        ManualInputPolicy.Status status = ManualInputPolicy.inspect(text);
        if (status != ManualInputPolicy.Status.VALID) return false;
        if (!allowManualTranslationAction()) return false;
        text = ChineseNormalizer.normalize(text).trim();
        if (ManualInputPolicy.inspect(text) != ManualInputPolicy.Status.VALID) return false;
        String sourceLanguage = manualLanguage(text);
        if (sourceLanguage.isEmpty()) return false;
        // In a room nothing is translated locally; a failed send shows a notice and returns false
        // with the draft unchanged.
        if (currentRoom != null && roomClient != null) {
            if (!roomClient.sendText(text)) {
                AppNotice.show(this, "\u8bf7\u5148\u8fde\u63a5\u623f\u95f4\uff0c\u518d\u53d1\u9001\u6587\u5b57");
                return false;
            }
            manualDraft = text;
            roomPendingTyped = text;
            record("room_text_sent", 0L, "room",
                    "characters", text.codePointCount(0, text.length()),
                    "sourceLanguage", sourceLanguage);
            recordSocialFlagLanguage(sourceLanguage);
            return true;
        }
        // Camera text mode is closed and the history group prepared before the entry id is
        // allocated, so the new entry joins the current group.
        if (cameraTextActive()) closeCamera();
        String historyGroup = prepareInputHistoryGroup();
        prepareEnhancedInput(historyGroup);
        long entryId = CloudSpeechController.allocateUtteranceId();
        // The entry is bound to its history group only when a history controller exists and a
        // group was prepared.
        if (historyMeetings != null && !historyGroup.isEmpty()) {
            rememberHistoryGroup(entryId, historyGroup);
            historyMeetings.bindEntryGroup(entryId, historyGroup);
            historyMeetings.finishManualGroup(System.currentTimeMillis());
        }
        manualDraft = text;
        socialResultEntry = entryId;
        manualDraftOwner = entryId;
        pendingManualDrafts.put(entryId, text);
        // Keeps at most 8 pending drafts by evicting the oldest. A later outcome for an evicted
        // entry finds nothing and leaves manualDraft alone.
        while (pendingManualDrafts.size() > 8) {
            pendingManualDrafts.remove(pendingManualDrafts.keySet().iterator().next());
        }
        // The original is shown and committed in a new paragraph before translation starts, so the
        // typed text appears at once.
        subtitles.startNewParagraph();
        subtitles.scrollToLatest();
        beginOrUpdate(entryId, text, sourceLanguage);
        subtitles.commitOriginal(entryId);
        // The start time is stored before translator.finish, so elapsed times count the whole
        // request.
        translationStarted.put(entryId, SystemClock.elapsedRealtime());
        record("translation_requested", entryId, sourceLanguage, "original", text,
                "inputMethod", "typed", "sourceLanguage", sourceLanguage,
                "targetLanguage", "zh".equals(sourceLanguage) ? "ru" : "zh", "isFinal", true);
        translator.finish(entryId, text, sourceLanguage);
        recordSocialFlagLanguage(sourceLanguage);
        requestLogSync();
        return true;
    }

    /**
     * Gets or creates the merge record for an entry. The new record is the newest, so eviction
     * never removes it. An evicted id that gets another update starts over with an uncommitted,
     * empty record.
     */
    private DirectEntry directEntry(long entryId) {
        DirectEntry entry = directEntries.get(entryId);
        if (entry == null) {
            entry = new DirectEntry();
            directEntries.put(entryId, entry);
            while (directEntries.size() > 150) {
                directEntries.remove(directEntries.keySet().iterator().next());
            }
        }
        return entry;
    }

    /**
     * Takes a source update for a direct caption. It is ignored while read-aloud is busy, for
     * non-positive ids, for blank text, for languages other than zh and ru, and after the entry is
     * committed.
     */
    private void acceptDirectSource(long entryId, String rawText, String language, boolean complete) {
        if (destroyed || !foreground || !usesDirectCaption()
                || readAloudBusy || entryId <= 0 || rawText == null || rawText.trim().isEmpty()) return;
        if (!"zh".equals(language) && !"ru".equals(language)) return;
        DirectEntry entry = directEntry(entryId);
        if (entry.committed) return;
        entry.source = ChineseNormalizer.normalize(rawText).trim();
        entry.language = language;
        entry.sourceComplete = complete;
        activeEntry = entryId;
        activeOriginal = entry.source;
        activeLanguage = language;
        beginOrUpdate(entryId, entry.source, language);
        // Only the first source update of an entry records the start time and the started event.
        if (!translationStarted.containsKey(entryId)) {
            translationStarted.put(entryId, SystemClock.elapsedRealtime());
            record("direct_translation_started", entryId, directCaptionSource(),
                    "sourceLanguage", language, "targetLanguage", "zh".equals(language) ? "ru" : "zh");
        }
        // Committing the original before rendering lets renderDirectTarget commit the pair at once
        // if the translation is already final.
        if (complete) subtitles.commitOriginal(entryId);
        renderDirectTarget(entryId, entry);
        if (complete && activeEntry == entryId) {
            activeEntry = 0L;
            activeOriginal = "";
        }
    }

    /**
     * Takes a translation update; only the zh→ru and ru→zh directions are accepted.
     */
    private void acceptDirectTranslation(long entryId, String rawText, String sourceLanguage,
            String targetLanguage, boolean complete, String model) {
        if (destroyed || !foreground || !usesDirectCaption()
                || readAloudBusy || entryId <= 0 || rawText == null) return;
        boolean zhRu = "zh".equals(sourceLanguage) && "ru".equals(targetLanguage);
        boolean ruZh = "ru".equals(sourceLanguage) && "zh".equals(targetLanguage);
        if (!zhRu && !ruZh) return;
        DirectEntry entry = directEntry(entryId);
        // Once a complete target has arrived, later partial updates can't overwrite it.
        if (entry.committed || entry.targetComplete) return;
        entry.target = ChineseNormalizer.normalize(rawText).trim();
        entry.targetComplete = complete;
        // A translation may arrive before any source; the language is taken from the translation,
        // and rendering waits until a source exists.
        if (entry.language.isEmpty()) {
            entry.language = sourceLanguage;
        }
        // The same timestamp goes to the shared field and the entry, so both agree.
        lastTranslationAt = SystemClock.elapsedRealtime();
        entry.targetReceivedAt = lastTranslationAt;
        record(complete ? "translation_final" : "translation_partial", entryId,
                directCaptionSource(), "rawText", rawText,
                "translation", entry.target, "complete", complete,
                "sourceLanguage", sourceLanguage, "targetLanguage", targetLanguage,
                "model", model, "elapsedMs", elapsedSinceTranslation(entryId));
        renderDirectTarget(entryId, entry);
    }

    /**
     * Called after every source or target update. It does nothing until both texts exist, and it
     * commits only when both sides are complete. Example: the source completes, a partial
     * translation renders as not final, and then the final translation arrives, finalPair is true
     * and the pair is committed. The order works the other way round too.
     */
    private void renderDirectTarget(long entryId, DirectEntry entry) {
        if (entry.source.isEmpty() || entry.target.isEmpty()) return;
        boolean finalPair = entry.sourceComplete && entry.targetComplete;
        boolean pairChanged = subtitles.updateTranslation(entryId, entry.target, finalPair, false);
        observeRealtimeTranslation(entryId, entry.target, finalPair, pairChanged);
        rememberVoiceTrialTiming(entryId, entry.target, finalPair,
                entry.targetReceivedAt, pairChanged);
        // Setting committed before the commit steps means later updates for this entry return
        // early, so it is never persisted twice.
        if (!finalPair || entry.committed) return;
        if (entryId == pendingHoldResultEntry) lastHoldResultEntry = entryId;
        entry.committed = true;
        subtitles.commitEntry(entryId);
        translationStarted.remove(entryId);
        persistDirectCaption(entryId, entry);
        requestLogSync();
        maybeRotateSession();
        // Review runs last, after the pair is committed and persisted, because the correction
        // listener requires entry.committed.
        reviewSonioxCaption(entryId, entry);
    }

    /**
     * Writes the pair to meeting history and syncs a requested and a final event with the same
     * payload. It is also called after a review correction, so the same entry id is written again
     * with the corrected translation.
     */
    private void persistDirectCaption(long entryId, DirectEntry entry) {
        if (destroyed || entryId <= 0 || entry.source.isEmpty() || entry.target.isEmpty()) {
            return;
        }
        if (historyMeetings != null) {
            historyMeetings.source(entryId, entry.language, entry.source,
                    entry.target, "", System.currentTimeMillis(), true);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("isFinal", Boolean.TRUE);
        payload.put("original", entry.source);
        payload.put("sourceLanguage", entry.language);
        payload.put("translation", entry.target);
        syncCompletedTranslation("translation_requested", entryId, payload);
        syncCompletedTranslation("translation_final", entryId, payload);
    }

    /**
     * Runs only in the review trial with a relay config. The reviewer is created once, reused for
     * later entries, and cleared by closeSonioxReview.
     */
    private void reviewSonioxCaption(long entryId, DirectEntry entry) {
        if (!isSonioxReviewTrial() || relayConfig == null) {
            return;
        }
        if (sonioxCaptionReview == null) {
            sonioxCaptionReview = SonioxCaptionReview.forRelay(relayConfig,
                    new SonioxCaptionReview.Listener() {
                        @Override
                        public void correction(long entryId, String original,
                                String sourceLanguage, String machineTranslation,
                                String correctedTranslation) {
                            // A correction is used only if the entry still exists, is committed
                            // and still has the reviewed source, language and target. Late
                            // corrections for evicted or changed entries are dropped.
                            if (destroyed || !foreground || !isSonioxReviewTrial()) return;
                            DirectEntry entry = directEntries.get(entryId);
                            if (entry == null || !entry.committed
                                    || !entry.source.equals(original)
                                    || !entry.language.equals(sourceLanguage)
                                    || !entry.target.equals(machineTranslation)) {
                                return;
                            }
                            // The view must accept the correction before the entry and the history
                            // record change.
                            if (!subtitles.applyReviewedTranslation(entryId,
                                    machineTranslation, correctedTranslation)) return;
                            entry.target = correctedTranslation;
                            persistDirectCaption(entryId, entry);
                            record("translation_reviewed", entryId, "soniox",
                                    "translation", correctedTranslation,
                                    "sourceLanguage", sourceLanguage,
                                    "targetLanguage", "zh".equals(sourceLanguage) ? "ru" : "zh");
                            requestLogSync();
                        }

                        @Override
                        public void outcome(long entryId, String result, long elapsedMs) {
                            record("translation_review_check", entryId, "soniox",
                                    "result", result, "elapsedMs", elapsedMs);
                            // The outcome is always recorded. A timing row is added only when
                            // timing is on: field 0 tags the reviewer, field 1 the result, field
                            // 11 the elapsed time, and the rest stay empty.
                            if (!voiceTrialTimingEnabled) return;
                            String[] values = new String[12];
                            Arrays.fill(values, "");
                            values[0] = "soniox_review";
                            values[1] = "review_" + result;
                            values[11] = String.valueOf(elapsedMs);
                            voiceTrialCompleted.addLast(TextUtils.join(",", values));
                            while (voiceTrialCompleted.size() > 120) {
                                voiceTrialCompleted.removeFirst();
                            }
                        }
                    });
        }
        sonioxCaptionReview.consider(entryId, entry.source, entry.language, entry.target);
    }

    /**
     * Nulling the field makes the next review create a new reviewer.
     */
    private void closeSonioxReview() {
        if (sonioxCaptionReview != null) sonioxCaptionReview.close();
        sonioxCaptionReview = null;
    }

    /**
     * Scans the subtitle conversation snapshot for the item whose id is "c_" plus the entry id, so
     * entry 42 matches "c_42". Returns null when subtitles is unset or nothing matches.
     */
    private ConversationContextEntry ultimateEntry(long entryId) {
        if (subtitles == null) return null;
        String wanted = "c_" + entryId;
        for (ConversationContextEntry item : subtitles.conversationSnapshot(false)) {
            if (wanted.equals(item.id)) return item;
        }
        return null;
    }

    /**
     * Skipped inside a room. Only a complete entry with both original and translation is sent, and
     * the reviewer is created on first use.
     */
    private void reviewUltimateCaption(long entryId) {
        if (!isUltimateTrial() || relayConfig == null || currentRoom != null
                || destroyed || !foreground) return;
        ConversationContextEntry entry = ultimateEntry(entryId);
        if (entry == null || !entry.complete || entry.original.isEmpty()
                || entry.translation.isEmpty()) {
            return;
        }
        if (ultimateCaptionReview == null) {
            ultimateCaptionReview = UltimateCaptionReview.forRelay(relayConfig,
                    new UltimateCaptionReview.Listener() {
                        @Override
                        public void correction(long entryId, String original,
                                String sourceLanguage, String machineTranslation, String correctedTranslation) {
                            applyUltimateCorrection(entryId, original, sourceLanguage,
                                    machineTranslation, correctedTranslation);
                        }

                        @Override
                        public void outcome(long entryId, String result, long elapsedMs) {
                            record("translation_review_check", entryId, "deepseek",
                                    "result", result, "elapsedMs", elapsedMs);
                            if (!voiceTrialTimingEnabled) return;
                            String[] values = new String[12];
                            Arrays.fill(values, "");
                            values[0] = "ultimate_qwen_dp";
                            values[1] = "review_" + result;
                            values[11] = String.valueOf(elapsedMs);
                            voiceTrialCompleted.addLast(TextUtils.join(",", values));
                            while (voiceTrialCompleted.size() > 120) {
                                voiceTrialCompleted.removeFirst();
                            }
                        }
                    });
        }
        ultimateCaptionReview.consider(entryId, entry.original,
                entry.sourceLanguage, entry.translation);
    }

    /**
     * Checks the correction against the current snapshot, because the entry may have changed while
     * the review ran. The view has to accept the normalized text first; only then are the
     * translator and the reviewer told, so all three hold the same corrected text. Returns false
     * if any check fails.
     */
    private boolean applyUltimateCorrection(long entryId, String original, String sourceLanguage,
            String machineTranslation, String correctedTranslation) {
        if (destroyed || !foreground || !isUltimateTrial() || currentRoom != null) return false;
        ConversationContextEntry entry = ultimateEntry(entryId);
        if (entry == null || !entry.complete
                || !entry.original.equals(original)
                || !entry.sourceLanguage.equals(sourceLanguage)
                || !entry.translation.equals(machineTranslation)) {
            return false;
        }
        String normalized = ChineseNormalizer.normalize(correctedTranslation);
        if (!subtitles.applyReviewedTranslation(entryId, machineTranslation, normalized)) return false;
        if (translator != null) {
            translator.acceptReviewedTranslation(entryId, original, sourceLanguage,
                    machineTranslation, normalized);
        }
        if (ultimateCaptionReview != null) {
            ultimateCaptionReview.acceptCorrection(entryId, original, sourceLanguage,
                    machineTranslation, normalized);
        }
        record("translation_reviewed", entryId, "deepseek", "translation", normalized,
                "sourceLanguage", sourceLanguage,
                "targetLanguage", "zh".equals(sourceLanguage) ? "ru" : "zh");
        requestLogSync();
        return true;
    }

    /**
     * Pending speech is cleared before the reviewer is closed, and the field is nulled so the next
     * review creates a new reviewer.
     */
    private void closeUltimateReview() {
        clearUltimatePendingSpeech();
        if (ultimateCaptionReview != null) ultimateCaptionReview.close();
        ultimateCaptionReview = null;
    }

}

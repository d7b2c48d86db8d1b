/*
 * Turns speech-recognition partial and final results into subtitle entries and translation
 * requests, dropping them while a room exists or is being created, the activity is destroyed or in
 * the background, direct translation is on, capture is blocked, or the translator is missing.
 * Partials must pass captionDirectionGate. In the ultimate trial, rejected partials are parked and
 * retried, and finals go to a lazily built boundary assembler whose listener calls back into
 * beginOrUpdate and submitFinal. Entry ids come from callbackUtterance, then activeEntry, then
 * nextEntry, and beginOrUpdate keeps nextEntry above every id it sees. The discard paths remove an
 * entry from each shared structure, and every shown access to pendingRecognition holds
 * sessionGate.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends Activity {
    /**
     * Only compared with "ru", which picks the Russian notice text; any other value gets the other
     * text.
     */
    private String uiLanguage = "zh";
    /**
     * Parked previews keyed by entry id in insertion order; holdUltimatePreview keeps at most 32
     * and evicts the oldest first.
     */
    private final Map<Long, UltimateHeldPreview> ultimateHeldPreviews = new LinkedHashMap<>();
    /**
     * Wall-clock audio start per entry in insertion order, capped at 256 by
     * rememberUltimateAudioStart and read back in beginOrUpdate.
     */
    private final Map<Long, Long> ultimateAudioStarts = new LinkedHashMap<>();

    /**
     * Snapshot of a partial the direction gate refused; retry is kept so removeUltimateHeldPreview
     * can cancel it and the retry lambda can check it is still the current hold.
     */
    private static final class UltimateHeldPreview {
        final long id; final String text; final String language; final boolean sentenceDraft;
        int attempts; Runnable retry;
        UltimateHeldPreview(long id, String text, String language, boolean sentenceDraft) {
            this.id = id; this.text = text; this.language = language; this.sentenceDraft = sentenceDraft;
        }
    }

    /**
     * Both caption reviews are reset and pending speech is cleared even when direct caption is
     * off; only then are uncommitted direct entries interrupted and logged. Committed entries are
     * skipped in the loop but still leave the map when it is cleared at the end.
     */
    private void interruptDirectEntries(String reason) {
        if (sonioxCaptionReview != null) sonioxCaptionReview.reset();
        if (ultimateCaptionReview != null) ultimateCaptionReview.reset();
        clearUltimatePendingSpeech();
        if (!usesDirectCaption()) return;
        for (Map.Entry<Long, DirectEntry> live : directEntries.entrySet()) {
            if (live.getValue().committed) continue;
            long id = live.getKey();
            subtitles.interruptEntry(id);
            translationStarted.remove(id);
            synchronized (sessionGate) { pendingRecognition.remove(id); }
            record("asr_interrupted", id, directCaptionSource(), "reason", reason, "complete", false, "discarded", false);
            if (activeEntry == id) { activeEntry = 0; activeOriginal = ""; }
        }
        directEntries.clear();
    }

    /**
     * A String from the static get of the reflectively loaded class is returned trimmed; a missing
     * class, any exception, or a null or non-String value falls through to SecretStore, and if
     * that throws the result is an empty string.
     */
    private String trialKey() {
        try {
            Object value = Class.forName("com.shop.fasttranslate.TrialCredential").getMethod("get").invoke(null);
            if (value instanceof String) return ((String) value).trim();
        } catch (Exception ignored) {}
        try { return new SecretStore(this).getKey(); } catch (Exception ignored) { return ""; }
    }
    private CaptionTranslator translator;
    private SubtitleView subtitles;
    private volatile boolean destroyed;
    private volatile boolean foreground;
    private RoomSessionClient.Room currentRoom;
    private boolean roomCreating;
    /**
     * Both hold flags are written off the main thread's view; beginOrUpdate reads them to decide
     * whether an entry is the hold-to-talk result.
     */
    private volatile boolean holdRequested;
    private volatile boolean holdAwaitingRelease;
    private CloudSpeechController cloudSpeech;
    /**
     * Set by beginOrUpdate to the latest entry updated while hold-to-talk is held or awaiting
     * release.
     */
    private long pendingHoldResultEntry;
    private long socialResultEntry;
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile boolean useDirectTranslation;
    private boolean speakerEnrollmentBusy;
    private SonioxCaptionReview sonioxCaptionReview;
    private UltimateCaptionReview ultimateCaptionReview;
    private UltimateBoundaryAssembler ultimateBoundary;
    private final LinkedHashMap<Long, DirectEntry> directEntries = new LinkedHashMap<>();
    private final LinkedHashMap<Long, SpeakerPending> speakerPending= new LinkedHashMap<>();
    private String speechSource="whisper";
    private final Object sessionGate=new Object();
    /**
     * Bounded to 150 ids by beginOrUpdate; membership decides whether the subtitle view begins a
     * new entry or updates an existing one.
     */
    private final Set<Long> pendingRecognition=new LinkedHashSet<>();
    private final Set<Long> knownEntries=new LinkedHashSet<>();
    private final LiveCaptionDirectionGate captionDirectionGate = new LiveCaptionDirectionGate();
    private HistoryMeetingController historyMeetings;
    /**
     * elapsedRealtime when translation was first requested per entry; partials set it only if
     * absent, while submitFinal overwrites it.
     */
    private final Map<Long, Long> translationStarted = new HashMap<>();
    private boolean callbackWasFinal = true;
    private long callbackUtterance;
    private long activeEntry;
    /**
     * Starts at 1 because 0 in activeEntry means no active entry.
     */
    private long nextEntry = 1L;
    private String activeOriginal = "";
    private String activeLanguage = "zh";

    private static final class DirectEntry {
        String source = ""; String target = ""; String language = ""; boolean sourceComplete; boolean targetComplete; long targetReceivedAt; boolean committed;
    }

    /**
     * Blank text and every gate condition return silently. Id choice: with callbackUtterance 0,
     * activeEntry 0 and nextEntry 5, the id is 5 but nextEntry is not advanced here; only
     * beginOrUpdate raises it to 6, so a refused partial lets the next one reuse 5.
     */
    private void acceptPartial(String text, String language, boolean sentenceDraft, boolean continuous) {
        if (currentRoom != null || roomCreating || destroyed || !foreground || useDirectTranslation || readAloudBlocksCapture() || speakerEnrollmentBusy || translator == null || text == null || text.trim().isEmpty()) return;
        // In continuous capture without cloud speech, the attribution check may withhold a
        // partial, passed as non-final, with no logging.
        if (cloudSpeech == null && captureMode == SubtitleView.CaptureMode.CONTINUOUS
                && StandaloneSubtitleAttribution.withhold(text, false)) return;
        String normalized = ChineseNormalizer.normalize(text).trim();
        String detectedLanguage = CaptionTranslator.detectLanguage(normalized, language);
        long id = callbackUtterance > 0L ? callbackUtterance : activeEntry != 0L ? activeEntry : nextEntry;
        long now = SystemClock.elapsedRealtime();
        // The continuous flag is checked first, so a continuous partial uses the continuous gate
        // even in the ultimate trial.
        boolean accepted = continuous ? captionDirectionGate.acceptContinuousTrialPartial(id, detectedLanguage, normalized, now)
                : isUltimateTrial() ? captionDirectionGate.acceptUltimatePartial(id, detectedLanguage, normalized, now)
                : captionDirectionGate.acceptPartial(id, detectedLanguage, normalized, now);
        // Refused partials are logged; the ultimate trial parks them for retry and other modes
        // drop them.
        if (!accepted) {
            record("asr_preview_direction_held", id, speechSource, "detectedLanguage", detectedLanguage);
            if (isUltimateTrial()) holdUltimatePreview(id, normalized, detectedLanguage, sentenceDraft);
            return;
        }
        // An accepted partial cancels any parked older text for the same id so its retry cannot
        // resubmit stale text.
        removeUltimateHeldPreview(id);
        submitPartial(id, normalized, detectedLanguage, sentenceDraft, continuous);
    }

    /**
     * Makes the entry active, updates its subtitle and sends the text as a sentence draft or a
     * partial; the ultimate trial also shows it to the boundary assembler first.
     */
    private void submitPartial(long id, String normalized, String detectedLanguage,
            boolean sentenceDraft, boolean continuous) {
        bindEnhancedHistoryOwner(id);
        if (isUltimateTrial()) ultimateBoundary().observeNext(id, normalized, detectedLanguage, sentenceDraft);
        activeLanguage = detectedLanguage;
        activeEntry = id;
        beginOrUpdate(activeEntry, normalized, activeLanguage);
        subtitles.setContinuousTrialSource(activeEntry, continuous);
        activeOriginal = normalized;
        // Keeps the first partial's time so latency is measured from the earliest preview.
        if (!translationStarted.containsKey(activeEntry)) translationStarted.put(activeEntry, SystemClock.elapsedRealtime());
        if (sentenceDraft) translator.sentenceDraft(activeEntry, normalized, activeLanguage, continuous);
        else translator.partial(activeEntry, normalized, activeLanguage, continuous);
    }

    /**
     * Ignores destroyed state and ids of 0 or below; otherwise removes the id from the gate,
     * translator, subtitles, every map and set, and the held previews, then closes its trial
     * timing and logs the rejection.
     */
    private void discardStandaloneSubtitleAttribution(long id) {
        if (destroyed || id <= 0L) return;
        removeUltimateHeldPreview(id);
        if (ultimateBoundary != null) ultimateBoundary.discard(id);
        captionDirectionGate.discard(id);
        if (translator != null) translator.discard(id);
        if (subtitles != null) subtitles.discardEntry(id);
        directEntries.remove(id);
        knownEntries.remove(id);
        speakerPending.remove(id);
        translationStarted.remove(id);
        synchronized (sessionGate) { pendingRecognition.remove(id); }
        finishVoiceTrialTiming(id, "subtitle_attribution_filtered");
        if (activeEntry == id) { activeEntry = 0; activeOriginal = ""; }
        record("asr_rejected", id, speechSource, "discarded", true,
                "reason", "subtitle_attribution_filtered");
    }

    private void acceptFinal(String text, String language, boolean continuous) {
        if (currentRoom != null || roomCreating || destroyed || !foreground || useDirectTranslation || readAloudBlocksCapture() || speakerEnrollmentBusy || translator == null) return;
        // Finals are checked with the final flag; a withheld final discards the callback or active
        // entry instead of showing it.
        if (cloudSpeech == null && captureMode == SubtitleView.CaptureMode.CONTINUOUS
                && StandaloneSubtitleAttribution.withhold(text, true)) {
            discardStandaloneSubtitleAttribution(callbackUtterance > 0L ? callbackUtterance : activeEntry);
            return;
        }
        // A blank final discards the current entry if there is one; the unclear-speech notice and
        // the avatar question appear only when the callback was marked final, and the log sync
        // runs either way.
        if (text == null || text.trim().isEmpty()) {
            long id = callbackUtterance > 0L ? callbackUtterance : activeEntry;
            if (id != 0L) {
                removeUltimateHeldPreview(id);
                if (ultimateBoundary != null) ultimateBoundary.discard(id);
                captionDirectionGate.discard(id);
                translator.discard(id); subtitles.discardEntry(id); knownEntries.remove(id); translationStarted.remove(id);
                record("asr_rejected", id, speechSource, "discarded", true,
                        "reason", "empty_or_rejected_result");
            }
            if (activeEntry == id) { activeEntry = 0; activeOriginal = ""; }
            if (foreground && callbackWasFinal) showPipelineNotice(
                    UserNoticePolicy.unclear("ru".equals(uiLanguage)));
            if (callbackWasFinal) showAssistantNotice(AssistantAvatarView.State.QUESTION,
                    1600L);
            requestLogSync();
            return;
        }
        String normalized = ChineseNormalizer.normalize(text).trim();
        String detectedLanguage = CaptionTranslator.detectLanguage(normalized, language);
        // Unlike acceptPartial this consumes nextEntry: with no callback or active entry and
        // nextEntry 5, the final gets id 5 and nextEntry becomes 6.
        long id = callbackUtterance > 0L ? callbackUtterance : activeEntry != 0L ? activeEntry : nextEntry++;
        removeUltimateHeldPreview(id);
        // In the ultimate trial the assembler owns finals and reaches submitFinal later through
        // its finish or revise callbacks.
        if (isUltimateTrial()) {
            ultimateBoundary().onFinal(id, normalized, detectedLanguage);
            return;
        }
        submitFinal(id, normalized, detectedLanguage,
                continuous ? TranslationContext.LatencyTrial.CONTINUOUS : TranslationContext.LatencyTrial.NONE);
    }

    /**
     * Accepted only in the Russian colloquial or enhanced trial, for a positive id and non-blank
     * text whose language is "ru", or "zh" in the enhanced trial. The original is committed and
     * shown, but pending translation is discarded and the entry is interrupted, so no translation
     * appears; history gets empty translation fields.
     */
    private void acceptUncertainRussian(long id, String text, String language) {
        boolean enhanced = isQwenEnhancedTrial();
        if ((!isRussianColloquialTrial() && !enhanced)
                || currentRoom != null || roomCreating || destroyed || !foreground
                || useDirectTranslation || readAloudBlocksCapture() || translator == null
                || id <= 0L || text == null || text.trim().isEmpty()
                || (!"ru".equals(language)
                && (!enhanced || !"zh".equals(language)))) return;
        String original = ChineseNormalizer.normalize(text).trim();
        if (enhanced) bindEnhancedHistoryOwner(id);
        removeUltimateHeldPreview(id);
        captionDirectionGate.discard(id);
        translator.discard(id);
        beginOrUpdate(id, original, language);
        subtitles.commitOriginal(id);
        subtitles.clearTranslationDraft(id);
        subtitles.interruptEntry(id);
        if (historyMeetings != null) historyMeetings.source(id, language, original, "", "",
                System.currentTimeMillis(), false);
        translationStarted.remove(id);
        record("asr_uncertain", id, speechSource, "original", original,
                "sourceLanguage", language, "complete", true, "reason",
                enhanced ? "subtitle_credit_pending" : "critical_ambiguity");
        finishVoiceTrialTiming(id, "uncertain");
        if (activeEntry == id) { activeEntry = 0; activeOriginal = ""; }
        // The enhanced trial shows a 15000 ms notice of its own; the other trial shows the generic
        // unclear notice.
        showPipelineNotice(enhanced ? new UserNoticePolicy.Notice(
                "enhanced_credit_pending",
                "疑似字幕署名，待确认，暂不作为译文，请结合原声核对。",
                "Возможная подпись к субтитрам. Пока не переводим; проверьте по записи.",
                "ru".equals(uiLanguage), 15000L, false)
                : UserNoticePolicy.unclear("ru".equals(uiLanguage)));
        showAssistantNotice(AssistantAvatarView.State.QUESTION,
                1800L);
        requestLogSync();
    }

    /**
     * Used by the boundary listener, which has no latency trial to pass.
     */
    private void submitFinal(long id, String normalized, String detectedLanguage) {
        submitFinal(id, normalized, detectedLanguage, TranslationContext.LatencyTrial.NONE);
    }

    /**
     * The direction is confirmed and the original committed before translator.finish. The logged
     * target is "zh" for Russian and "ru" for anything else. The active entry is cleared
     * afterwards so the next partial takes a new id, while activeLanguage keeps the final's
     * language.
     */
    private void submitFinal(long id, String normalized, String detectedLanguage,
            TranslationContext.LatencyTrial trial) {
        bindEnhancedHistoryOwner(id);
        captionDirectionGate.confirm(id, detectedLanguage, SystemClock.elapsedRealtime());
        beginOrUpdate(id, normalized, detectedLanguage);
        subtitles.setContinuousTrialSource(id,
                trial == TranslationContext.LatencyTrial.CONTINUOUS);
        subtitles.commitOriginal(id);
        translationStarted.put(id, SystemClock.elapsedRealtime());
        record("translation_requested", id, detectedLanguage, "original", normalized,
                "sourceLanguage", detectedLanguage, "targetLanguage",
                "ru".equals(detectedLanguage) ? "zh" : "ru", "isFinal", true);
        translator.finish(id, normalized, detectedLanguage, trial);
        if (activeEntry == id) { activeEntry = 0; activeOriginal = ""; }
        activeLanguage = detectedLanguage;
    }

    // Keeps a direction-held preview and retries it a couple of times before dropping it.
    private void holdUltimatePreview(long id, String text, String language, boolean sentenceDraft) {
        // Removing first cancels any earlier retry for the id, so each id has at most one retry
        // loop.
        removeUltimateHeldPreview(id);
        UltimateHeldPreview held = new UltimateHeldPreview(id, text, language, sentenceDraft);
        held.retry = () -> {
            // A retry whose hold was replaced or removed finds a different map value and exits.
            if (ultimateHeldPreviews.get(id) != held) return;
            if (destroyed || !foreground || !isUltimateTrial() || currentRoom != null
                    || roomCreating || useDirectTranslation || readAloudBlocksCapture()
                    || speakerEnrollmentBusy || translator == null) {
                removeUltimateHeldPreview(id); return;
            }
            if (captionDirectionGate.acceptUltimatePartial(id,
                    held.language, held.text, SystemClock.elapsedRealtime())) {
                removeUltimateHeldPreview(id);
                submitPartial(id, held.text, held.language,
                        held.sentenceDraft, false);
            } else if (++held.attempts < 2) {
                subtitles.postDelayed(held.retry, 160L);
            } else removeUltimateHeldPreview(id);
        };
        ultimateHeldPreviews.put(id, held);
        // Insertion order makes the first key the oldest hold, and removal also cancels its posted
        // retry.
        while (ultimateHeldPreviews.size() > 32) {
            removeUltimateHeldPreview(ultimateHeldPreviews.keySet().iterator().next());
        }
        subtitles.postDelayed(held.retry, 160L);
    }

    /**
     * The subtitles check covers calls made before the view exists.
     */
    private void removeUltimateHeldPreview(long entry) {
        UltimateHeldPreview held = ultimateHeldPreviews.remove(entry);
        if (held != null && held.retry != null && subtitles != null) {
            subtitles.removeCallbacks(held.retry);
        }
    }

    private void clearUltimatePendingSpeech() {
        // Iterates a copy because each removal changes the map.
        for (Long entry : new ArrayList<>(ultimateHeldPreviews.keySet())) {
            removeUltimateHeldPreview(entry);
        }
        if (ultimateBoundary != null) ultimateBoundary.clear();
        ultimateAudioStarts.clear();
    }

    /**
     * Built on first use. Dispatch posts delayed tasks on the subtitle view, runs immediate tasks
     * inline and reads time from elapsedRealtime, so all assembler callbacks run on that view's
     * thread.
     */
    private UltimateBoundaryAssembler ultimateBoundary() {
        if (ultimateBoundary == null) {
            ultimateBoundary = new UltimateBoundaryAssembler(
                    new CaptionTranslator.Dispatch() {
                        @Override public void later(Runnable task, long delayMillis) {
                            subtitles.postDelayed(task, delayMillis);
                        }
                        @Override public void run(Runnable task) { task.run(); }
                        @Override public long now() { return SystemClock.elapsedRealtime(); }
                        @Override public void remove(Runnable task) {
                            subtitles.removeCallbacks(task);
                        }
                    },
                    new UltimateBoundaryAssembler.Listener() {
                        @Override public void bridge(long entry, long previous, String previousText,
                                String language) {
                            // Each callback rechecks ultimateSpeechActive because delayed tasks
                            // may fire after the trial stopped or the activity left the
                            // foreground.
                            if (!ultimateSpeechActive()) return;
                            ConversationContextEntry current = ultimateEntry(entry);
                            ConversationContextEntry prior = ultimateEntry(previous);
                            // Different speakers: do not carry the previous sentence over as context.
                            if (current != null && prior != null
                                    && !current.participant.isEmpty()
                                    && !prior.participant.isEmpty()
                                    && !current.participant.equals(prior.participant)) {
                                translator.setAdjacentSourceContext(entry, 0L, "", language);
                                return;
                            }
                            // The same speaker, or a missing or empty participant on either side,
                            // keeps the previous sentence as context.
                            translator.setAdjacentSourceContext(entry, previous,
                                    previousText, language);
                        }
                        // The preview makes the entry active and updates its subtitle; the
                        // assembler's translation text is sent as a sentence draft only when it is
                        // non-empty.
                        @Override public void preview(long entry, String original,
                                String translation, String language) {
                            if (!ultimateSpeechActive()) return;
                            activeEntry = entry;
                            activeLanguage = language;
                            activeOriginal = original;
                            beginOrUpdate(entry, original, language);
                            if (!translationStarted.containsKey(entry)) {
                                translationStarted.put(entry, SystemClock.elapsedRealtime());
                            }
                            if (!translation.isEmpty()) {
                                translator.sentenceDraft(entry, translation, language);
                            }
                        }
                        @Override public void finish(long entry, String original,
                                String language) {
                            if (ultimateSpeechActive()) submitFinal(entry, original, language);
                        }
                        // A revision applies only if the stored entry still holds oldOriginal in
                        // the same language; otherwise a newer result has replaced it and the
                        // revision is ignored.
                        @Override public void revise(long entry, String oldOriginal,
                                String original, String language) {
                            if (!ultimateSpeechActive()) return;
                            ConversationContextEntry current = ultimateEntry(entry);
                            if (current == null || !current.original.equals(oldOriginal)
                                    || !current.sourceLanguage.equals(language)) return;
                            submitFinal(entry, original, language);
                        }
                    });
        }
        return ultimateBoundary;
    }

    private boolean ultimateSpeechActive() {
        return isUltimateTrial() && !destroyed && foreground && currentRoom == null
                && !useDirectTranslation && translator != null;
    }

    /**
     * Only the ultimate or enhanced trial, positive entries and a buffer of 0 to 120000 ms are
     * accepted, and the first call per entry wins. Example: a wall clock of 1000000 ms and 2500 ms
     * buffered give 997500; Math.max keeps the value at least 1.
     */
    private void rememberUltimateAudioStart(long entry, long bufferedMilliseconds) {
        if ((!isUltimateTrial() && !isQwenEnhancedTrial()) || entry <= 0L
                || bufferedMilliseconds < 0L || bufferedMilliseconds > 120000L
                || ultimateAudioStarts.containsKey(entry)) return;
        long started = Math.max(1L, System.currentTimeMillis() - bufferedMilliseconds);
        ultimateAudioStarts.put(entry, started);
        while (ultimateAudioStarts.size() > 256) {
            ultimateAudioStarts.remove(ultimateAudioStarts.keySet().iterator().next());
        }
        if (historyMeetings != null) historyMeetings.rememberSourceStart(entry, started);
    }

    /**
     * In the ultimate or enhanced trial, the text is compared with the stored entry after removing
     * punctuation and whitespace. "你好，" to "你好世界" is an extension, while "hello" to "help" or a
     * language change marks a source revision.
     */
    private void beginOrUpdate(long id, String text, String language) {
        if (isUltimateTrial() || isQwenEnhancedTrial()) {
            ConversationContextEntry old = ultimateEntry(id);
            if (old != null) {
                // Compare without punctuation and whitespace; anything but an extension counts as a revision.
                String oldKey = old.original.replaceAll("[\\p{P}\\p{Z}\\s]+", "");
                String nextKey = text.replaceAll("[\\p{P}\\p{Z}\\s]+", "");
                if (!old.sourceLanguage.equals(language) || !nextKey.startsWith(oldKey)) {
                    subtitles.markUltimateSourceRevision(id);
                }
                // The caption review is invalidated on any change to text or language, pure
                // extensions included.
                if (isUltimateTrial() && ultimateCaptionReview != null
                        && (!old.original.equals(text)
                        || !old.sourceLanguage.equals(language))) {
                    ultimateCaptionReview.invalidate(id);
                }
            }
        }
        // The current wall-clock time is passed to history on every update, not only the first.
        long startedAt = System.currentTimeMillis();
        if (historyMeetings != null) historyMeetings.rememberSourceStart(id, startedAt);
        // Keeps nextEntry past every id seen, including callback ids, so later fresh ids never
        // collide.
        nextEntry = Math.max(nextEntry, id + 1L);
        // In hold-to-talk with no room, the latest entry updated while the key is held or awaiting
        // release becomes the hold and social result entry.
        if (captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK
                && (holdRequested || holdAwaitingRelease) && currentRoom == null) {
            pendingHoldResultEntry = id; socialResultEntry = id;
        }
        if (knownEntries.add(id)) subtitles.beginEntry(id, text, language);
        else subtitles.updateOriginal(id, text, language);
        // A start recorded by rememberUltimateAudioStart is applied only in the two trials that
        // record it.
        Long audioStartedAt = (isUltimateTrial() || isQwenEnhancedTrial())
                ? ultimateAudioStarts.get(id) : null;
        if (audioStartedAt != null) subtitles.setUltimateSourceStartedAt(id, audioStartedAt);
        while (knownEntries.size() > 150) knownEntries.remove(knownEntries.iterator().next());
    }

}

package com.shop.fasttranslate;

import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class SubtitleView extends View {

    public interface OnSpeakerFocusListener {
        void onSpeakerFocusRequested();
    }

    /**
     * One displayed block built from entries, with its layouts, positions and the motion slices
     * bound to it.
     */
    private static final class Group {
        final long id;
        final int part;
        final String key;
        final String language;
        final ArrayList<Entry> members = new ArrayList<>();
        final ArrayList<BilingualPagination.Page> parts = new ArrayList<>();
        final ArrayList<Integer> partIndices = new ArrayList<>();
        final ArrayList<MotionSlice> originalSlices = new ArrayList<>();
        final ArrayList<MotionSlice> targetSlices = new ArrayList<>();
        String original = "";
        String translation = "";
        float fontSize;
        StaticLayout originalLayout;
        TextPaint originalPaint;
        StaticLayout translationLayout;
        TextPaint translationPaint;
        float textTop;
        float separatorTop;
        float translationTop;
        float top;
        float height;
        boolean overfull;

        Group(long id, int part, String language) {
            this.id = id;
            this.part = part;
            // For id 7 and part 2 the key is "7:2".
            this.key = id + ":" + part;
            this.language = language;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();
    private final ArrayList<Group> groups = new ArrayList<>();
    private final Set<Long> capacityStarts = new HashSet<>();
    private final Set<Long> paragraphStarts = new HashSet<>();
    private final Map<Long, EntryPhotoIcon> photoThumbnails = new HashMap<>();
    private final ArrayList<MediaHit> mediaHits = new ArrayList<>();
    private final ArrayList<VoiceHit> voiceHits = new ArrayList<>();
    private final ArrayList<CopyHit> copyHits = new ArrayList<>();
    private final ArrayList<GroupHit> groupHits = new ArrayList<>();
    private final Set<Long> unreadEntries = new HashSet<>();
    private long nextOrdinal = 1;
    private boolean nextParagraphPending;
    private boolean facingMode;
    private boolean roomActive;
    private boolean roomDisconnected;
    private boolean reportedBrowsingHistory;
    private String roomReadingLanguage = "";
    private String activeRoomScope = "";
    private boolean speakerFocusEnabled;
    private OnSpeakerFocusListener speakerFocusListener;
    private long contentRevision;
    private boolean following = true;
    private long activeId = Long.MIN_VALUE;
    private String issue = "";
    private String issueScope = "";
    private StaticLayout issueLayout;
    private boolean textAnimationsEnabled = false;
    private boolean systemMotionAllowed = true;
    // When non-negative, replaces the uptime clock as the time base for text motion.
    private long motionTimeOverride = -1L;

    public void setRoomPresentation(boolean active, String readingLanguage) {
        setRoomPresentation(active, readingLanguage, "");
    }

    public void setRoomPresentation(boolean active, String readingLanguage,
                                    String roomScope) {
        if (active) return;
        // The scope is empty unless a room is active and a scope was given.
        String scope = active && roomScope != null ? roomScope : "";
        boolean sessionChanged = roomActive != active
                || !activeRoomScope.equals(scope);
        if (sessionChanged) {
            clearFacingSelection();
        }
        roomDisconnected = false;
        roomActive = active;
        activeRoomScope = scope;
        // Hit regions belong to the previous presentation and are dropped here.
        voiceHits.clear();
        mediaHits.clear();
        copyHits.clear();
        groupHits.clear();
        if (active && facingMode) {
            // Facing mode is not shown while a room is active.
            setFacingMode(false);
        }
        // Active rooms read Russian only when asked for "ru" and Chinese for anything else;
        // outside a room the language is empty.
        String language = active && "ru".equals(readingLanguage) ? "ru"
                : active ? "zh" : "";
        roomReadingLanguage = language;
        // The active entry moves to the latest visible one, and unread ids that are gone or no
        // longer visible are pruned.
        activeId = latestVisibleEntryId();
        Iterator<Long> unread = unreadEntries.iterator();
        while (unread.hasNext()) {
            Entry entry = find(unread.next());
            if (entry == null || !visibleEntry(entry)) unread.remove();
        }
        clearLayouts();
        scrollToLatest();
        updateViewport();
    }

    public void setOnSpeakerFocusListener(OnSpeakerFocusListener listener) {
        speakerFocusListener = listener;
        reflow();
    }

    public void setSpeakerFocusEnabled(boolean enabled) {
        speakerFocusEnabled = enabled;
        updateAccessibility();
        invalidate();
    }

    public DiagnosticSnapshot diagnosticSnapshot() {
        return new DiagnosticSnapshot(this);
    }


    /**
     * A known id is treated as an update of its original text. Each new entry gets the next
     * ordinal and takes over as active.
     */
    public void beginEntry(long id, String original, String language) {
        if (find(id) != null) {
            activeId = id;
            updateOriginal(id, original, language);
            return;
        }
        // A new entry clears any shown issue message.
        issue = "";
        issueScope = "";
        issueLayout = null;
        Entry entry = new Entry(id, clean(original), direction(language, original));
        entry.startedAt = System.currentTimeMillis();
        entry.sourceReceivedAt = SystemClock.uptimeMillis();
        entry.ordinal = nextOrdinal++;
        entry.sourceMotion.update(
                presentation(entry.original), canAnimateText(), motionNow());
        entries.add(entry);
        activeId = id;
        if (reportedBrowsingHistory && visibleEntry(entry)) unreadEntries.add(id);
        // A pending paragraph break is consumed by the first entry created after it.
        if (nextParagraphPending) {
            paragraphStarts.add(id);
            nextParagraphPending = false;
        }
        contentRevision++;
        // Keep at most 100 entries; the oldest one is dropped.
        if (entries.size() > 100) {
            // The carry steps run while the entry is still in the list, before it is removed.
            Entry removed = entries.get(0);
            carryBeforeRemoval(removed);
            carryParagraphBoundary(removed);
            entries.remove(0);
            photoThumbnails.remove(removed.id);
            capacityStarts.remove(removed.id);
            unreadEntries.remove(removed.id);
        }
        reflow();
    }

    /**
     * An unknown id starts a new entry; beginEntry calls back here only for ids it already holds,
     * so the two never loop.
     */
    public void updateOriginal(long id, String original, String language) {
        Entry entry = find(id);
        if (entry == null) {
            beginEntry(id, original, language);
            return;
        }
        String cleaned = clean(original);
        String next = direction(language, cleaned);
        boolean directionChanged = !entry.language.equals(next);
        if (directionChanged) {
            // A language correction resets the translation and both motion models.
            entry.translation = "";
            entry.complete = false;
            capacityStarts.remove(id);
            // Only an entry that already had text is marked as starting in a corrected direction.
            if (!entry.original.isEmpty()) {
                entry.startsCorrectedDirection = true;
            }
            entry.chunkPreviewAdopted = false;
            entry.stableTranslationPrefix = "";
            entry.ultimateRebasePrefix = null;
            entry.sourceMotion.settle();
            entry.targetMotion.settle();
            // The target language is the opposite of the source: a "zh" source translates to "ru",
            // anything else to "zh".
            entry.sourceMotion = new StaggerTextModel(next);
            entry.targetMotion = new StaggerTextModel("zh".equals(next) ? "ru" : "zh");
        }
        // A direction change continues even when the text is identical, so the new motion model
        // receives the text.
        if (!directionChanged && entry.original.equals(cleaned)) return;
        entry.original = cleaned;
        entry.language = next;
        // New source text un-finalizes and un-commits the entry.
        entry.originalFinal = false;
        entry.committed = false;
        contentRevision++;
        entry.sourceReceivedAt = SystemClock.uptimeMillis();
        entry.sourceMotion.update(
                presentation(cleaned), canAnimateText(), motionNow());
        reflow();
    }

    void setUltimateSourceStartedAt(long id, long sourceStartedAt) {
        Entry entry = find(id);
        // Non-positive timestamps are ignored and the local start time is kept.
        if (entry != null && sourceStartedAt > 0L) {
            entry.startedAt = sourceStartedAt;
        }
    }

    public boolean updateTranslation(long id, String translation, boolean complete) {
        return updateTranslation(id, translation, complete, true);
    }

    /**
     * Applies only to an entry that is complete, committed and still shows expectedTranslation; a
     * stale, empty or identical review returns false.
     */
    boolean applyReviewedTranslation(long id, String expectedTranslation,
                                     String reviewedTranslation) {
        Entry entry = find(id);
        if (entry == null || !entry.complete || !entry.committed
                || !entry.translation.equals(expectedTranslation)) return false;
        String cleaned = clean(reviewedTranslation);
        if (cleaned.isEmpty() || entry.translation.equals(cleaned)) return false;
        // Temporarily stop following so the replaced text is stored without animation.
        boolean wasFollowing = following;
        following = false;
        boolean changed;
        try {
            changed = storeTranslation(
                    entry, cleaned, presentation(cleaned), true);
            entry.targetMotion.settle();
        } finally {
            following = wasFollowing;
        }
        return changed;
    }

    boolean updateTranslation(
            long id, String translation, boolean complete, boolean allowShortFirstUpdate) {
        return updateTranslation(
                id, translation, complete, allowShortFirstUpdate, false, false,
                "");
    }

    boolean updateTranslationPreview(long id, String translation) {
        return updateTranslation(
                id, translation, false, true, true, false, "");
    }

    boolean updateChunkTranslationPreview(long id, String translation) {
        return updateTranslation(
                id, translation, false, true, true, true, "");
    }

    boolean updateTrailingTranslationPreview(
            long id, String sourcePrefix, String translation) {
        return updateTranslation(
                id, translation, false, true, true, true, presentation(sourcePrefix));
    }

    boolean updateStableChunkTranslationPreview(
            long id, String sourcePrefix, String translation) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return false;
        String stablePrefix = presentation(sourcePrefix);
        String cleaned = clean(translation);
        String presented = presentation(cleaned);
        // Drop frames that were cut against a different stable prefix.
        if (!entry.stableTranslationPrefix.equals(stablePrefix)) return false;
        String translatedTail = SubtitleTextPresentation.translatedTail(
                presented, stablePrefix);
        if (translatedTail == null || translatedTail.isEmpty()) return false;
        // The prefix advances before the check below, so a frame that is not displayed still moves
        // the stable prefix forward.
        entry.stableTranslationPrefix = presented;
        String current = entry.targetMotion.text();
        // Rejected when the shown draft already extends this frame, or, for the first chunk, when
        // the opening draft is kept.
        if (SubtitleTextPresentation.translatedTail(current, presented) != null
                || (stablePrefix.isEmpty()
                && SubtitleTextPresentation.retainsOpeningDraft(
                        current, presented, "zh".equals(entry.language)))) {
            return false;
        }
        return storeTranslation(entry, cleaned, presented, false);
    }

    boolean updateIncrementalTranslationPreview(
            long id, String sourcePrefix, String translation, boolean terminalBoundary) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return false;
        String stablePrefix = presentation(sourcePrefix);
        String cleaned = clean(translation);
        String presented = presentation(cleaned);
        if (!entry.stableTranslationPrefix.equals(stablePrefix)) return false;
        boolean chinese = "zh".equals(entry.language);
        if (!SubtitleTextPresentation.acceptsIncrementalTail(
                entry.targetMotion.text(), presented, stablePrefix,
                terminalBoundary, chinese)) return false;
        return storeTranslation(entry, cleaned, presented, false);
    }

    boolean updateRevisableTailPreview(
        long id, String sourcePrefix, String translation, boolean terminalBoundary) {
        return updateRevisableTailPreview(
            id, sourcePrefix, translation, terminalBoundary, false);
    }

    boolean updateEnhancedRevisableTailPreview(
        long id, String sourcePrefix, String translation, boolean terminalBoundary) {
        return updateRevisableTailPreview(
            id, sourcePrefix, translation, terminalBoundary, true);
    }

    void setContinuousTrialSource(long id, boolean enabled) {
        Entry entry = find(id);
        if (entry != null) {
            entry.continuousRussian = enabled && "ru".equals(entry.language);
        }
    }

    boolean updateContinuousSentencePreview(
        long id, String sourceSnapshot, String translation) {
        Entry entry = find(id);
        // Only continuous Russian entries are handled, and only while the snapshot still equals
        // the current original text.
        if (entry == null || entry.complete || !entry.continuousRussian
                || !entry.original.equals(sourceSnapshot)) return false;
        String current = entry.targetMotion.text();
        String presented = presentation(translation);
        // True when the new source brings a quantity that the shown draft contradicts
        // while the previously shown source did not.
        boolean numberChanged = !entry.lastVisibleSource.isEmpty()
            && !entry.lastVisibleSource.equals(sourceSnapshot)
            && !EnhancedNumberPolicy.quantities(
                sourceSnapshot, "ru").isEmpty()
            && !EnhancedNumberPolicy.conflict(
                entry.lastVisibleSource, "ru", "zh", current)
            && EnhancedNumberPolicy.conflict(
                sourceSnapshot, "ru", "zh", current);
        // Replacing an obsolete draft is tried only before any stable chunk is fixed; otherwise
        // the frame goes through the enhanced revisable-tail path with an empty prefix as a
        // terminal boundary.
        if (entry.stableTranslationPrefix.isEmpty()
                && SubtitleTextPresentation.replacesObsoleteRussianDraft(
                entry.lastVisibleSource, sourceSnapshot, current, presented,
                numberChanged)) {
            entry.ultimateSourceRevision = false;
            entry.ultimateRebasePrefix = null;
            return storeTranslation(
                entry, clean(translation), presented, false);
        }
        return updateEnhancedRevisableTailPreview(id, "", translation, true);
    }

    /**
     * Stage codes left for ultimatePreviewStage: 21 once the echo check passes, 22 or 23 on
     * rejection without or with a pending rebase prefix, 20 for an exact tail and 24 for an
     * accepted rebase. An echo rejection returns before this point and leaves the previous stage.
     */
    private boolean updateRevisableTailPreview(
        long id, String sourcePrefix, String translation,
        boolean terminalBoundary, boolean enhanced) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return false;
        if (entry.continuousRussian
                && SubtitleTextPresentation.foreignSourceEcho(
                        entry.original, translation)) return false;
        entry.ultimatePreviewStage = 21;
        String stablePrefix = presentation(sourcePrefix);
        String cleaned = clean(translation);
        String presented = presentation(cleaned);
        if (!entry.stableTranslationPrefix.equals(stablePrefix)) return false;
        boolean chinese = "zh".equals(entry.language);
        boolean exact = enhanced
                ? SubtitleTextPresentation.acceptsEnhancedRevisableTail(
                entry.targetMotion.text(), presented, stablePrefix,
                terminalBoundary, chinese, entry.ultimateSourceRevision,
                SystemClock.uptimeMillis() - entry.targetReceivedAt
                        >= 1200L)
                : SubtitleTextPresentation.acceptsRevisableTail(
                entry.targetMotion.text(), presented, stablePrefix,
                terminalBoundary, chinese, entry.ultimateSourceRevision);
        if (!exact
                && !SubtitleTextPresentation.acceptsUltimatePrefixRebase(
                entry.targetMotion.text(), presented,
                entry.ultimateRebasePrefix, stablePrefix,
                terminalBoundary,
                SystemClock.uptimeMillis() - entry.targetReceivedAt >= 1500L,
                chinese)) {
            entry.ultimatePreviewStage = entry.ultimateRebasePrefix == null
                    ? 22 : 23;
            return false;
        }
        entry.ultimatePreviewStage = exact ? 20 : 24;
        entry.ultimateRebasePrefix = null;
        // Only a terminal boundary clears the pending source revision.
        if (terminalBoundary) entry.ultimateSourceRevision = false;
        return storeTranslation(entry, cleaned, presented, false);
    }

    /**
     * An unknown id reports stage 21.
     */
    int ultimatePreviewStage(long id) {
        Entry entry = find(id);
        return entry == null ? 21 : entry.ultimatePreviewStage;
    }

    void markUltimateSourceRevision(long id) {
        Entry entry = find(id);
        if (entry != null) entry.ultimateSourceRevision = true;
    }

    boolean updateUltimateStableChunkTranslationPreview(
            long id, String sourcePrefix, String translation) {
        return updateUltimateStableChunkTranslationPreview(
                id, sourcePrefix, translation, false);
    }

    boolean updateEnhancedStableChunkTranslationPreview(
            long id, String sourcePrefix, String translation) {
        return updateUltimateStableChunkTranslationPreview(
                id, sourcePrefix, translation, true);
    }

    private boolean updateUltimateStableChunkTranslationPreview(
            long id, String sourcePrefix, String translation,
            boolean enhanced) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return false;
        // Reject echoes of the source before touching any preview state.
        if (entry.continuousRussian
                && SubtitleTextPresentation.foreignSourceEcho(
                        entry.original, translation)) return false;
        String stablePrefix = presentation(sourcePrefix);
        String cleaned = clean(translation);
        String presented = presentation(cleaned);
        if (!entry.stableTranslationPrefix.equals(stablePrefix)) return false;
        String translatedTail = SubtitleTextPresentation.translatedTail(
                presented, stablePrefix);
        if (translatedTail == null || translatedTail.isEmpty()) return false;
        // The stable prefix advances before the draft is compared, so it moves forward even when
        // this frame is not shown.
        entry.stableTranslationPrefix = presented;
        String current = entry.targetMotion.text();
        // A frame that extends the shown draft is stored directly. Otherwise it is rejected if the
        // draft already extends it, stored if enhanced revisable-tail rules accept it, or else
        // used only to remember a rebase prefix.
        if (!presented.startsWith(current)) {
            if (SubtitleTextPresentation.translatedTail(
                    current, presented) != null) {
                entry.ultimateRebasePrefix = null;
                return false;
            } else if (enhanced
                    && SubtitleTextPresentation.acceptsEnhancedRevisableTail(
                    current, presented, stablePrefix, true,
                    "zh".equals(entry.language),
                    entry.ultimateSourceRevision, false)) {
                entry.ultimateRebasePrefix = null;
                entry.ultimateSourceRevision = false;
                return storeTranslation(entry, cleaned, presented, false);
            } else {
                // Remember the prefix the shown draft still agrees with.
                if (entry.ultimateRebasePrefix == null
                        && SubtitleTextPresentation.translatedTail(
                                current, stablePrefix) != null) {
                    entry.ultimateRebasePrefix = stablePrefix;
                }
                return false;
            }
        }
        entry.ultimateRebasePrefix = null;
        return storeTranslation(entry, cleaned, presented, false);
    }

    void resetIncrementalTranslationPreview(long id, String sourcePrefix) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return;
        String stablePrefix = presentation(sourcePrefix);
        // Only move the stable prefix back to a prefix of the current one.
        if (SubtitleTextPresentation.translatedTail(
                entry.stableTranslationPrefix, stablePrefix) != null) {
            entry.stableTranslationPrefix = stablePrefix;
        }
    }

    void resetUltimateTranslationPreview(long id, String sourcePrefix) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return;
        String previous = entry.stableTranslationPrefix;
        String stablePrefix = presentation(sourcePrefix);
        resetIncrementalTranslationPreview(id, sourcePrefix);
        // Stops when the reset did not take effect or the prefix did not change.
        if (!entry.stableTranslationPrefix.equals(stablePrefix)
                || previous.equals(stablePrefix)) return;
        String current = entry.targetMotion.text();
        String tail = SubtitleTextPresentation.translatedTail(
                current, stablePrefix);
        // If the draft still extends the new prefix, remember that prefix for a later rebase,
        // unless the draft has nothing beyond it. Otherwise drop a remembered prefix that the new
        // one no longer extends.
        if (tail != null) {
            entry.ultimateRebasePrefix = tail.isEmpty() ? null : stablePrefix;
        } else if (entry.ultimateRebasePrefix != null
                && SubtitleTextPresentation.translatedTail(
                        stablePrefix, entry.ultimateRebasePrefix) == null) {
            entry.ultimateRebasePrefix = null;
        }
    }

    /**
     * Complete frames skip every check. A draft is refused for a complete entry or when it does
     * not extend the stable prefix, and is stored only if at least one of the four acceptance
     * tests passes.
     */
    private boolean updateTranslation(
            long id,
            String translation,
            boolean complete,
            boolean allowShortFirstUpdate,
            boolean allowCorrectedShortFirstUpdate,
            boolean allowCorrectedChunkAdoption,
            String incrementalTrailingPrefix) {
        Entry entry = find(id);
        if (entry == null) return false;
        String cleaned = clean(translation);
        String presented = presentation(cleaned);
        String current = entry.targetMotion.text();
        if (!complete) {
            if (entry.complete) return false;
            if (SubtitleTextPresentation.translatedTail(
                    presented, entry.stableTranslationPrefix) == null) return false;
            boolean growing =
                    SubtitleTextPresentation.acceptsTranslationDraft(current, presented,
                            allowShortFirstUpdate);
            boolean correctedStart = allowCorrectedShortFirstUpdate
                    && SubtitleTextPresentation.replacesShortDraft(
                            current, presented, "zh".equals(entry.language));
            boolean adoptedChunkPreview = allowCorrectedChunkAdoption
                    && !entry.chunkPreviewAdopted
                    && SubtitleTextPresentation.adoptsChunkPreview(
                            current, presented, "zh".equals(entry.language));
            boolean grewIncrementally =
                    SubtitleTextPresentation.extendsTranslatedTail(
                            current, presented, incrementalTrailingPrefix,
                            "zh".equals(entry.language));
            if (!growing && !correctedStart && !adoptedChunkPreview
                    && !grewIncrementally) return false;
            // The flag is set whenever chunk adoption was allowed, even if another test accepted
            // the frame, so later chunk frames can no longer adopt.
            if (allowCorrectedChunkAdoption) {
                // A chunk preview may be adopted only once per entry.
                entry.chunkPreviewAdopted = true;
            }
        }
        return storeTranslation(entry, cleaned, presented, complete);
    }

    private boolean storeTranslation(
        Entry entry, String cleaned, String presented, boolean complete) {
        String current = entry.targetMotion.text();
        // Drafts of continuous Russian entries that echo the source are dropped; complete text is
        // stored regardless.
        if (!complete && entry.continuousRussian
                && SubtitleTextPresentation.foreignSourceEcho(
                        entry.original, presented)) return false;
        boolean newlyComplete = complete && !entry.complete;
        entry.complete = complete;
        if (complete) {
            entry.stableTranslationPrefix = "";
            entry.ultimateSourceRevision = false;
            entry.ultimateRebasePrefix = null;
        } else {
            // A new draft reopens a committed entry.
            entry.committed = false;
        }
        // The receive time and last visible source move only when the stored text actually
        // changes, so repeated identical frames do not reset the age checks below.
        if (!entry.translation.equals(cleaned)) {
            entry.targetReceivedAt = SystemClock.uptimeMillis();
            if (entry.continuousRussian) {
                entry.lastVisibleSource = entry.original;
            }
        }
        // A complete translation is never animated; only drafts may be.
        entry.targetMotion.update(presented, !complete && canAnimateText(),
                motionNow());
        if (!entry.translation.equals(cleaned)) {
            entry.translation = cleaned;
            contentRevision++;
            if (reportedBrowsingHistory && visibleEntry(entry)) {
                unreadEntries.add(entry.id);
            }
            reflow();
        } else if (newlyComplete && roomActive) {
            updateAccessibility();
            invalidate();
        } else if (newlyComplete) {
            contentRevision++;
            reflow();
        } else {
            updateAccessibility();
            invalidate();
        }
        // Reports whether the displayed text changed, comparing presented forms, not the cleaned
        // text stored in translation.
        return !current.equals(presented);
    }

    public void commitOriginal(long id) {
        Entry entry = find(id);
        if (entry == null) return;
        entry.originalFinal = true;
        entry.sourceMotion.settle();
        invalidate();
    }

    /**
     * Commits and completes the entry at once, settling both motion models so no animation
     * continues.
     */
    public void commitEntry(long id) {
        Entry entry = find(id);
        if (entry == null) return;
        boolean newlyComplete = !entry.complete;
        entry.committed = true;
        entry.complete = true;
        entry.originalFinal = true;
        entry.sourceMotion.settle();
        entry.targetMotion.settle();
        if (newlyComplete && roomActive) {
            updateAccessibility();
            invalidate();
        } else if (newlyComplete) {
            contentRevision++;
            reflow();
        } else {
            updateAccessibility();
            invalidate();
        }
    }

    /**
     * Complete entries keep their translation; only drafts are cleared.
     */
    void clearTranslationDraft(long id) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return;
        // Replace the whole target model instead of animating the draft away.
        entry.translation = "";
        entry.stableTranslationPrefix = "";
        entry.ultimateRebasePrefix = null;
        entry.ultimateSourceRevision = false;
        entry.chunkPreviewAdopted = false;
        entry.targetMotion = new StaggerTextModel("");
        contentRevision++;
        reflow();
    }

    /**
     * Marks the entry committed and interrupted but not complete; an already complete entry is
     * left alone.
     */
    public void interruptEntry(long id) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return;
        entry.committed = true;
        entry.interrupted = true;
        entry.sourceMotion.settle();
        entry.targetMotion.settle();
        updateAccessibility();
        invalidate();
    }

    /**
     * Carry steps run before the entry leaves the list. If it was active, the newest remaining
     * entry becomes active, or none when the list is empty.
     */
    public void discardEntry(long id) {
        Entry entry = find(id);
        if (entry == null) return;
        carryBeforeRemoval(entry);
        carryParagraphBoundary(entry);
        entries.remove(entry);
        photoThumbnails.remove(id);
        capacityStarts.remove(id);
        contentRevision++;
        if (activeId == id) activeId = entries.isEmpty()
                ? Long.MIN_VALUE : entries.get(entries.size() - 1).id;
        reflow();
    }

    public void setTextAnimationsEnabled(boolean enabled) {
        // The old schedule state is taken before the system preference is read again, so a change
        // in either input triggers the rebind below.
        boolean wasScheduled =
                textAnimationsEnabled && systemMotionAllowed;
        textAnimationsEnabled = enabled;
        systemMotionAllowed = readSystemMotionPreference();
        if (!systemMotionAllowed) cancelLiveIconFrame();
        if (!systemMotionAllowed) {
            pauseFacingDragHint();
            stopFacingSwapAnimation();
        }
        // Disabling animation, by the caller or the system, settles all running text motion at
        // once.
        if (!enabled || !systemMotionAllowed) settleTextModels();
        boolean scheduled =
                textAnimationsEnabled && systemMotionAllowed;
        if (wasScheduled != scheduled) {
            // Rebind motion slices when animation is switched on or off.
            for (Group group : groups) bindMotionSlices(group);
        }
        invalidate();
    }

    public void pauseTextAnimations() { setTextAnimationsEnabled(false); }

    /**
     * Animation needs the feature switch, the system preference and following. A time override
     * lets motion run even when the window is not visible.
     */
    private boolean canAnimateText() {
        return textAnimationsEnabled
                && systemMotionAllowed
                && following
                && (motionTimeOverride >= 0L || getWindowVisibility() == View.VISIBLE);
    }

    private long motionNow() {
        return motionTimeOverride >= 0L
                ? motionTimeOverride : SystemClock.uptimeMillis();
    }

}

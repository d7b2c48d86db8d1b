/*
 * Tracks a realtime session's clock and decides when to warn and then pause it. start and stop
 * open and reset a session for a scope. translation, inputActivity, speech and the suspend and
 * resume calls report output and quiet. Each tick turns that state into a Tick with the chapter, a
 * one-time hour reminder and the nearest of three pause prompts, and continueSession answers a
 * prompt and restarts the timers it covers. Every public instance method is synchronized on the
 * policy.
 */
package com.shop.fasttranslate;

/** Pure timing policy for long realtime sessions. */
public final class LongSessionPolicy {
    public enum Prompt { NONE, QUIET, NO_OUTPUT, DURATION }

    /**
     * prompt is the pending prompt with the nearest deadline, pause repeats it once that deadline
     * has passed, and remainingMs is the time left (0 with no prompt).
     */
    public static final class Tick {
        public final long elapsedMs;
        public final int chapter;
        public final boolean chapterChanged;
        public final boolean hourReminder;
        public final Prompt prompt;
        public final Prompt pause;
        public final long remainingMs;

        Tick(long elapsedMs, int chapter, boolean chapterChanged, boolean hourReminder,
             Prompt prompt, Prompt pause, long remainingMs) {
            this.elapsedMs = elapsedMs;
            this.chapter = chapter;
            this.chapterChanged = chapterChanged;
            this.hourReminder = hourReminder;
            this.prompt = prompt;
            this.pause = pause;
            this.remainingMs = remainingMs;
        }
    }

    public static final long CHAPTER_MS = 20L * 60L * 1000L;
    public static final long CONTINUE_MS = 2L * 60L * 60L * 1000L;
    public static final long CONTINUE_WARNING_MS = 60_000L;
    public static final long REMINDER_MS = 60L * 60L * 1000L;
    public static final long QUIET_MS = 5L * 60L * 1000L;
    public static final long QUIET_WARNING_MS = 30_000L;
    public static final long NO_OUTPUT_MS = 60_000L;
    public static final long NO_OUTPUT_WARNING_MS = 30_000L;
    private static final long SPEECH_GRACE_MS = 10_000L;
    public static final long EVIDENCE_STALE_MS = 2_000L;
    public static final long PLANNED_RENEWAL_MAX_MS = 15_000L;

    private String scope = "";
    private long startedAt;
    private long continueAt;
    private long speechGraceUntil;
    private long quietSince = -1L;
    private long quietEvidenceAt = -1L;
    private long quietPauseAt = -1L;
    private long plannedRenewalAt = -1L;
    private long plannedLastEvidenceAt = -1L;
    private int lastChapter = 1;
    private boolean durationWarned;
    private boolean hourReminded;
    private final RealtimeOutputActivity outputActivity = new RealtimeOutputActivity();
    private long lastOutputAt;
    private long noOutputPauseAt = -1L;
    private long outputSuspendedAt = -1L;

    public synchronized boolean active() { return !scope.isEmpty(); }
    public synchronized String scope() { return scope; }

    /**
     * A null or empty scope, or the current one, changes nothing, so repeated starts keep the
     * running timers; another scope resets everything through stop first.
     */
    public synchronized void start(String scope, long now) {
        String next = scope == null ? "" : scope;
        if (next.isEmpty() || next.equals(this.scope)) return;
        stop();
        this.scope = next;
        startedAt = Math.max(0L, now);
        continueAt = startedAt + CONTINUE_MS;
        lastOutputAt = startedAt;
    }

    public synchronized void stop() {
        scope = "";
        speechGraceUntil = 0L;
        continueAt = 0L;
        startedAt = 0L;
        clearQuiet();
        lastChapter = 1;
        durationWarned = false;
        hourReminded = false;
        outputActivity.clear();
        lastOutputAt = 0L;
        outputSuspendedAt = -1L;
        noOutputPauseAt = -1L;
    }

    public synchronized long elapsed(long now) { return active() ? Math.max(0L, now - startedAt) : 0L; }
    /**
     * Chapters start at 1: 45 minutes elapsed gives 45/20 + 1 = 3.
     */
    public synchronized int chapter(long now) { return (int) Math.min(Integer.MAX_VALUE, elapsed(now) / CHAPTER_MS + 1L); }

    public synchronized boolean translation(long contentAt, String text, boolean partial,
                                            long receivedAt) {
        // Output counts only when it was not received before the start or before the last counted
        // output, and when outputActivity reports it displayed. Counted output restarts the
        // no-output timer, withdraws that pending pause and ends quiet tracking.
        if (!active() || receivedAt < startedAt || receivedAt < lastOutputAt
                || !outputActivity.displayed(contentAt, text, partial)) {
            return false;
        }
        lastOutputAt = receivedAt;
        noOutputPauseAt = -1L;
        clearQuiet();
        return true;
    }

    public synchronized void finishTranslation(long contentAt) {
        if (active()) outputActivity.finish(contentAt);
    }

    public synchronized long noOutputElapsed(long now) {
        long effectiveNow = outputSuspendedAt >= 0L ? outputSuspendedAt : now;
        return active() ? Math.max(0L, effectiveNow - lastOutputAt) : 0L;
    }

    public synchronized void suspendOutput(long now) {
        if (!active() || outputSuspendedAt >= 0L) return;
        outputSuspendedAt = Math.max(lastOutputAt, now);
    }

    public synchronized void resumeOutput(long now) {
        if (!active() || outputSuspendedAt < 0L) return;
        // Moves the last output forward by the suspended span. Output at 10 s, suspension at 40 s
        // and resume at 100 s give lastOutputAt 70 s, so 30 s have passed, as at suspension.
        long suspended = now - Math.max(outputSuspendedAt, lastOutputAt);
        lastOutputAt += Math.max(0L, suspended);
        if (noOutputPauseAt >= 0L) noOutputPauseAt += Math.max(0L, now - outputSuspendedAt);
        outputSuspendedAt = -1L;
    }

    public synchronized void inputActivity(int audioDeliveredBytes, long now) {
        if (!active()) return;
        // A report of 1, one inside the speech grace period or one before the start ends quiet
        // tracking.
        if (audioDeliveredBytes == 1 || now < speechGraceUntil || now < startedAt) {
            clearQuiet();
            return;
        }
        // Within 15 s of a planned renewal, nonzero reports are ignored. The first zero report
        // resumes quiet tracking, moving quietSince (and any pending pause) forward by the time
        // since the last evidence before the renewal. Example: quiet since 100 s, last evidence at
        // 200 s and a zero report at 205 s give 105 s. Outside that window the renewal is dropped
        // and the report is handled as usual.
        if (plannedRenewalAt >= 0L) {
            if (now < plannedRenewalAt || now - plannedRenewalAt > PLANNED_RENEWAL_MAX_MS) {
                clearQuiet();
            } else if (audioDeliveredBytes == 0) {
                if (quietSince >= 0L && plannedLastEvidenceAt >= 0L) {
                    long drainElapsed = Math.max(0L, now - plannedLastEvidenceAt);
                    quietSince += drainElapsed;
                    if (quietPauseAt >= 0L) quietPauseAt += drainElapsed;
                    quietEvidenceAt = now;
                    plannedRenewalAt = -1L;
                    plannedLastEvidenceAt = -1L;
                    return;
                }
                clearQuiet();
            } else {
                return;
            }
        }
        if (audioDeliveredBytes != 0) {
            clearQuiet();
            return;
        }
        // Zero reports form one quiet run only while each comes within 2 s of the last; a longer
        // gap, a backwards clock or no prior evidence starts a new run now and drops any pending
        // quiet pause.
        if (quietEvidenceAt < 0L || now < quietEvidenceAt ||
                now - quietEvidenceAt > EVIDENCE_STALE_MS) {
            quietSince = now;
            quietPauseAt = -1L;
        }
        quietEvidenceAt = now;
    }

    public synchronized void speech(long now) {
        if (!active()) return;
        speechGraceUntil = Math.max(speechGraceUntil, now + SPEECH_GRACE_MS);
        clearQuiet();
    }

    /**
     * Requires quiet evidence at most 2 s old, else quiet tracking ends; the evidence time is kept
     * so inputActivity can leave the renewal gap out of the quiet run.
     */
    public synchronized void suspendForPlannedRenewal(long now) {
        if (!active() || plannedRenewalAt >= 0L) return;
        if (quietEvidenceAt < 0L || now < quietEvidenceAt ||
                now - quietEvidenceAt > EVIDENCE_STALE_MS) {
            clearQuiet();
            return;
        }
        plannedRenewalAt = now;
        plannedLastEvidenceAt = quietEvidenceAt;
        quietEvidenceAt = -1L;
    }

    public synchronized void interruptInput() { clearQuiet(); }

    private void clearQuiet() {
        plannedLastEvidenceAt = -1L;
        plannedRenewalAt = -1L;
        quietPauseAt = -1L;
        quietEvidenceAt = -1L;
        quietSince = -1L;
    }

    /**
     * Lets tick end quiet tracking once evidence stops arriving, without another inputActivity
     * call.
     */
    private void expireEvidence(long now) {
        if (plannedRenewalAt >= 0L) {
            // A renewal older than the allowed window ends quiet tracking.
            if (now < plannedRenewalAt || now - plannedRenewalAt > PLANNED_RENEWAL_MAX_MS) {
                clearQuiet();
            }
            return;
        }
        if (quietEvidenceAt >= 0L &&
                (now < quietEvidenceAt || now - quietEvidenceAt > EVIDENCE_STALE_MS)) {
            clearQuiet();
        }
    }

    public synchronized Tick tick(long now) {
        if (!active()) return new Tick(0L, 1, false, false, Prompt.NONE, Prompt.NONE, 0L);
        expireEvidence(now);
        int chapter = chapter(now);
        // lastChapter only rises, so each new chapter is flagged once.
        boolean changed = chapter > lastChapter;
        lastChapter = Math.max(lastChapter, chapter);
        boolean reminder = false;
        if (!hourReminded && elapsed(now) >= REMINDER_MS) {
            hourReminded = true;
            reminder = true;
        }
        // The duration prompt opens a minute before continueAt. A tick arriving after continueAt
        // moves the deadline a minute ahead, so the warning still lasts a full minute.
        if (!durationWarned && now >= continueAt - CONTINUE_WARNING_MS) {
            if (now >= continueAt) continueAt = now + CONTINUE_WARNING_MS;
            durationWarned = true;
        }
        // Five minutes of quiet schedules a pause 30 s later, but not while a renewal is pending.
        if (plannedRenewalAt < 0L && quietSince >= 0L && quietPauseAt < 0L &&
                now - quietSince >= QUIET_MS) {
            quietPauseAt = now + QUIET_WARNING_MS;
        }
        // A minute without output, outside suspension, schedules a pause 30 s later. With no
        // output since a start at 0, a tick at 60 s sets it at 90 s and reports NO_OUTPUT with 30
        // s left.
        if (outputSuspendedAt < 0L && noOutputPauseAt < 0L &&
                noOutputElapsed(now) >= NO_OUTPUT_MS) {
            noOutputPauseAt = now + NO_OUTPUT_WARNING_MS;
        }
        Prompt due = Prompt.NONE;
        long deadline = Long.MAX_VALUE;
        // The earliest deadline wins; on equal deadlines DURATION beats NO_OUTPUT, which beats
        // QUIET, since later checks need a strictly earlier time.
        if (durationWarned) {
            due = Prompt.DURATION;
            deadline = continueAt;
        }
        if (outputSuspendedAt < 0L && noOutputPauseAt >= 0L && noOutputPauseAt < deadline) {
            due = Prompt.NO_OUTPUT;
            deadline = noOutputPauseAt;
        }
        if (plannedRenewalAt < 0L && quietPauseAt >= 0L && quietPauseAt < deadline) {
            due = Prompt.QUIET;
            deadline = quietPauseAt;
        }
        Prompt pause = due != Prompt.NONE && now >= deadline ? due : Prompt.NONE;
        return new Tick(elapsed(now), chapter, changed, reminder, due, pause,
                due == Prompt.NONE ? 0L : Math.max(0L, deadline - now));
    }

    /**
     * Any prompt restarts the no-output timer, ends quiet tracking and grants 10 s of speech
     * grace. Only DURATION opens a new 2-hour window, and the hour reminder is not re-armed.
     */
    public synchronized void continueSession(Prompt prompt, long now) {
        if (!active() || prompt == Prompt.NONE) return;
        if (prompt == Prompt.DURATION) {
            continueAt = now + CONTINUE_MS;
            durationWarned = false;
        }
        lastOutputAt = Math.max(lastOutputAt, now);
        noOutputPauseAt = -1L;
        clearQuiet();
        speechGraceUntil = Math.max(speechGraceUntil, now + SPEECH_GRACE_MS);
    }

    /**
     * Hours show only when nonzero and are unpadded: 3,725,000 ms gives "1:02:05", 65,000 ms gives
     * "01:05", and negative input gives "00:00".
     */
    public static String formatElapsed(long milliseconds) {
        long seconds = Math.max(0L, milliseconds) / 1000L;
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        return (hours > 0L ? hours + ":" : "") + two(minutes) + ":" + two(seconds % 60L);
    }

    private static String two(long value) {
        return value < 10L ? "0" + value : Long.toString(value);
    }
}

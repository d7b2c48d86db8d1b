package com.shop.fasttranslate;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SubtitleView extends View {

    private boolean cameraPresentation;
    private OnConversationToolListener conversationToolListener;
    private EntryMediaListener entryMediaListener;
    private boolean facingDragHintActive;
    private float facingDragHintBaseSplit;
    private boolean facingDragHintBaseSwapped;
    private OnFacingDragHintListener facingDragHintListener;
    private int facingDragHintPhase;
    private boolean facingDragHintScheduled;
    private boolean facingDragHintSeen;
    private boolean facingDragHintShowing;
    private boolean facingLanguagesSwapped;
    private boolean facingMode;
    private boolean facingTutorialAwaitingFocus;
    private long facingTutorialEnd;
    private boolean facingTutorialGesture;
    private int footerInsetLeft;
    private float footerRowHeight;
    private float footerStatusHeight;
    private float headerHeight;
    private long highlightUntil;
    private Runnable historyRequestedListener;
    private Runnable messagesRequested;
    private boolean reportedBrowsingHistory;
    private boolean roomActive;
    private Shader selectionFill;
    private float textLeft;
    private float textWidth;
    /**
     * One per immersive toolbar box; the footer layout fills exactly four.
     */
    private final RectF[] immersiveBounds = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final Map<Long, EntryPhotoIcon> photoThumbnails = new HashMap<>();
    private final Set<Long> markedEntries = new HashSet<>();
    private final Set<Long> photoEntries = new HashSet<>();
    private final ArrayList<MediaHit> mediaHits = new ArrayList<>();
    private final ArrayList<VoiceHit> voiceHits = new ArrayList<>();
    private final ArrayList<CopyHit> copyHits = new ArrayList<>();
    private final ArrayList<GroupHit> groupHits = new ArrayList<>();
    private long highlightId = Long.MIN_VALUE;
    private String selectedGroupKey = "";
    private String roomReadingLanguage = "";
    private final Rect hitClipBounds = new Rect();
    private final RectF facingSwitchBounds = new RectF();
    private final RectF returnLiveBounds = new RectF();
    private final RectF continuationSwitchBounds = new RectF();
    private final RectF continuousCaptureBounds = new RectF();
    private final RectF holdCaptureBounds = new RectF();
    private final RectF manualTranslationBounds = new RectF();
    private final RectF cameraBounds = new RectF();
    private final RectF speakerFocusBounds = new RectF();
    private final RectF inviteRoomBounds = new RectF();
    private final RectF historyButtonBounds = new RectF();
    private final RectF trophyButtonBounds = new RectF();
    private final RectF meetingButtonBounds = new RectF();
    private final RectF assistantAvatarBounds = new RectF();
    private final Paint decoration = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float facingSplitFraction = 0.5f;
    /**
     * Posted steps run on the main thread together with drawing.
     */
    private final Handler captureGestureHandler = new Handler(Looper.getMainLooper());
    /**
     * This is created once so that removeCallbacks can match the instance that was posted.
     */
    private final Runnable facingDragHintStep = this::advanceFacingDragHint;

    private static final class Group {

        final long id;
        final String key;
        final int part;
        final String language;

        final ArrayList<Entry> members = new ArrayList<>();
        final ArrayList<BilingualPagination.Page> parts = new ArrayList<>();
        final ArrayList<Integer> partIndices = new ArrayList<>();
        final ArrayList<MotionSlice> originalSlices = new ArrayList<>();
        final ArrayList<MotionSlice> targetSlices = new ArrayList<>();

        String original = "";
        String translation = "";
        StaticLayout originalLayout, translationLayout;
        TextPaint originalPaint, translationPaint;

        float fontSize;
        float top, separatorTop, textTop, translationTop, height;
        boolean overfull;

        Group(long id, int part, String language) {
            this.id = id;
            this.part = part;
            // "id:part" identifies one paginated part; selection compares against this key.
            this.key = id + ":" + part;
            this.language = language;
        }
    }

    private static final class GroupHit {

        final long id;
        final String key;
        final RectF bounds;
        final boolean topHalf;
        final float anchorY;

        /**
         * A plain hit is not a top half and is anchored at its vertical center.
         */
        GroupHit(Group group, RectF bounds) {
            this(group, bounds, false, bounds.centerY());
        }

        GroupHit(Group group, RectF bounds, boolean topHalf, float anchorY) {
            this.id = group.id;
            this.key = group.key;
            this.bounds = bounds;
            this.topHalf = topHalf;
            this.anchorY = anchorY;
        }
    }

    private static final class VoiceHit {

        final Group group;
        final RectF bounds;
        final String text;
        final String language;

        VoiceHit(Group group, RectF bounds, String text, String language) {
            this.group = group;
            this.bounds = bounds;
            this.text = text;
            this.language = language;
        }
    }

    private static final class MediaHit {

        final long id;
        /**
         * Action values: 0 is photo, 1 is marker, 2 is question. groupKey is set only for question
         * hits.
         */
        final int action;
        final RectF bounds;
        String groupKey;
        final boolean active;

        MediaHit(long id, int action, RectF bounds, boolean active) {
            this.id = id;
            this.action = action;
            this.bounds = bounds;
            this.active = active;
        }
    }

    private static final class CopyHit {

        final RectF bounds;
        final String text;

        CopyHit(RectF bounds, String text) {
            this.bounds = bounds;
            this.text = text;
        }
    }

    private void advanceFacingDragHint() {
        // The step runnable may already be posted. Removing it first and clearing the flag keeps
        // at most one pending step.
        captureGestureHandler.removeCallbacks(facingDragHintStep);
        facingDragHintScheduled = false;
        if (!facingDragHintActive) return;
        if (!canRunFacingDragHint()) {
            // A tutorial gesture that is waiting for focus stays active without pausing, so it
            // resumes when focus returns. Any other blocked hint pauses.
            if (!facingTutorialGesture || !facingTutorialAwaitingFocus) {
                pauseFacingDragHint();
            }
            return;
        }

        // A negative elapsed time counts as the delay before the hint starts: nothing is shown,
        // but the timeline still runs. The hint ends at the tutorial's end time, or after 9200 ms
        // (4600 × 2) otherwise.
        long elapsed = facingDragHintElapsed();
        long limit = facingTutorialGesture
                ? facingTutorialEnd : 4600L * 2L;
        if (elapsed >= limit) {
            // A tutorial run settles the hint; a regular run ends by recording the hint as seen,
            // which also notifies the listener once.
            if (facingTutorialGesture) {
                settleFacingDragHint();
            } else {
                markFacingDragHintSeen();
            }
            invalidate();
            return;
        }

        facingDragHintShowing = elapsed >= 0L;
        // Phase 1 (0 to 3400 ms) shows the language swap and phase 2 shows the drag. The swap
        // shows between 1160 and 2560 ms and is XORed with the starting state, so it always shows
        // the opposite of what the user had.
        facingDragHintPhase = elapsed < 3400L ? 1 : 2;
        boolean swap = elapsed >= 1160L && elapsed < 2560L;
        facingLanguagesSwapped = swap ^ facingDragHintBaseSwapped;
        float split = facingDragHintBaseSplit;
        // Split keyframes: 0.5 to 0.24 over 3400 to 4900 ms, then to 0.76 by 6800 ms, then back to
        // 0.5 by 8500 ms. Outside these windows the base split is used. For example, at 4150 ms
        // the progress is 0.5, so the split is 0.5 − 0.26 × 0.5 = 0.37.
        if (elapsed >= 3400L && elapsed < 4900L) {
            split = hintLerp(0.5f, 0.24f, (elapsed - 3400L) / 1500f);
        } else if (elapsed >= 4900L && elapsed < 6800L) {
            split = hintLerp(0.24f, 0.76f, (elapsed - 4900L) / 1900f);
        } else if (elapsed >= 6800L && elapsed < 8500L) {
            split = hintLerp(0.76f, 0.5f, (elapsed - 6800L) / 1700f);
        }
        facingSplitFraction = split;
        invalidate();
        scheduleFacingDragHintStep();
    }

    /** Smoothstep interpolation between two values, with progress clamped to [0, 1]. */
    private static float hintLerp(float from, float to, float progress) {
        float ratio = Math.max(0f, Math.min(1f, progress));
        // Smoothstep eases both ends. For example, a progress of 0.25 gives 0.0625 × 2.5 ≈ 0.156.
        ratio = ratio * ratio * (3f - 2f * ratio);
        return from + (to - from) * ratio;
    }

    private void markFacingDragHintSeen() {
        // This guard makes the listener fire at most once. Exceptions from the listener are
        // swallowed so the animation step keeps running.
        if (facingDragHintSeen) return;
        facingDragHintSeen = true;
        pauseFacingDragHint();
        if (facingDragHintListener != null) {
            try {
                facingDragHintListener.onFacingDragHintSeen();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void drawConnectionPort(Canvas canvas, float centerX, float centerY) {
        decoration.setStyle(Paint.Style.FILL);
        decoration.setColor(0xFFFFFFFF);
        // A white dot, then a grey outline at the same radius.
        canvas.drawCircle(centerX, centerY, dp(1.8f), decoration);
        decoration.setStyle(Paint.Style.STROKE);
        decoration.setColor(0xFFC6C6C6);
        canvas.drawCircle(centerX, centerY, dp(1.8f), decoration);
    }

    private void drawRule(Canvas canvas, float y) {
        decoration.setStyle(Paint.Style.FILL);
        // This is a wedge 1.2 dp tall at the left that narrows to a point at the right, fading out
        // along the gradient. The shader is cleared afterwards because decoration is shared by
        // other drawing.
        decoration.setShader(new LinearGradient(textLeft, 0f, textLeft + textWidth, 0f, new int[]{
                0xAAAAAAAA,
                0x55CCCCCC,
                0x00DDDDDD
        }, new float[]{0f, 0.58f, 1f}, Shader.TileMode.CLAMP));
        Path rule = new Path();
        rule.moveTo(textLeft, y);
        rule.lineTo(textLeft + textWidth, y + dp(0.6f));
        rule.lineTo(textLeft, y + dp(1.2f));
        rule.close();
        canvas.drawPath(rule, decoration);
        decoration.setShader(null);
    }

    private void drawHeader(Canvas canvas, Group group, float top) {
        float actionWidth = entryActionsWidth();
        float actionLeft = textLeft + textWidth - actionWidth;
        // In a room (not facing mode) the target is the reading language. Otherwise it is the
        // opposite of the group language, and every language other than "zh" maps to "zh".
        String targetLanguage = (roomActive && !facingMode)
                ? roomReadingLanguage
                : ("zh".equals(group.language) ? "ru" : "zh");
        drawGroupLabel(canvas, group, top, actionLeft - dp(8f));
        drawVoiceFor(canvas, group, group.translation, targetLanguage,
                actionLeft, top, actionWidth, null);
    }

    private void drawGroupLabel(Canvas canvas, Group group, float top, float maximumRight) {
        Entry first = group.members.isEmpty() ? null : group.members.get(0);
        Entry latest = group.members.isEmpty() ? null : group.members.get(group.members.size() - 1);
        smallText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        smallText.setTextSize(sp(11f));
        smallText.setColor(0xFF777777);
        smallText.setLetterSpacing(0f);
        // The part is zero-based and shown plus one, for example "07·2". A range of members
        // appends the last ordinal, as in "07–09".
        String number = first == null ? "" : String.format(Locale.ROOT, "%02d", first.ordinal)
                + (group.part > 0 ? "\u00b7" + (group.part + 1) : "");
        if (first != null && latest != first) {
            number += "\u2013" + String.format(Locale.ROOT, "%02d", latest.ordinal);
        }
        String language;
        if ("zh".equals(group.language)) {
            language = ui("\u4e2d\u6587", "\u041a\u0438\u0442\u0430\u0439\u0441\u043a\u0438\u0439");
        } else if ("ru".equals(group.language)) {
            language = ui("\u4fc4\u6587", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439");
        } else {
            language = ui("\u8bed\u79cd\u672a\u660e",
                    "\u042f\u0437\u044b\u043a \u043d\u0435\u044f\u0441\u0435\u043d");
        }
        String status = "";
        if (latest != null) {
            if (roomActive) {
                // In a room, the status comes from the first member. Otherwise it appears only
                // while the latest member is incomplete, with one text per originalFinal state.
                status = roomEntryStatus(first);
            } else if (!latest.complete) {
                status = latest.originalFinal
                        ? ui(" \u00b7 \u7ffb\u8bd1\u4e2d",
                        " \u00b7 \u041f\u0435\u0440\u0435\u0432\u043e\u0434\u2026")
                        : ui(" \u00b7 \u542c\u5199", " \u00b7 \u0420\u0435\u0447\u044c\u2026");
            }
        }
        String participant = first == null || first.participant.isEmpty()
                ? "" : first.participant + " \u00b7 ";
        String label = number + " \u00b7 " + participant + language + status;
        // The width is kept at 1 or more, so a label squeezed by the actions still ellipsizes
        // instead of failing.
        label = TextUtils.ellipsize(label, smallText, Math.max(1f,
                maximumRight - textLeft), TextUtils.TruncateAt.END).toString();
        // The baseline is placed so the text sits vertically centered in the header.
        canvas.drawText(label, textLeft, top + headerHeight / 2f
                - (smallText.ascent() + smallText.descent()) / 2f, smallText);
    }

    private void drawTranslationRowBackground(Canvas canvas, Group group, float top) {
        if (groupMarked(group)) {
            decoration.setShader(null);
            decoration.setColor(0xFFF5F5F5);
            decoration.setStyle(Paint.Style.FILL);
            RectF marked = new RectF(textLeft - dp(4f), top,
                    textLeft + textWidth + dp(4f), top + group.height);
            canvas.drawRoundRect(marked, dp(8f), dp(8f), decoration);
        }
        boolean jumpFlash = highlightId == group.id
                && SystemClock.uptimeMillis() < highlightUntil;
        if (selectedGroupKey.equals(group.key) || jumpFlash) {
            drawSelectionFill(canvas, top, top + group.height);
            // This reposts a redraw every 60 ms while the flash lasts, so the flash also clears
            // once highlightUntil passes.
            if (jumpFlash) postInvalidateDelayed(60L);
        }
        // The tap region reaches 10 dp left of the text.
        RectF regionBounds = new RectF(textLeft - dp(10f), top,
                textLeft + textWidth, top + group.height);
        if (clipVisibleHit(canvas, regionBounds, null)) {
            groupHits.add(new GroupHit(group, regionBounds));
        }
        applyCaptionColors(group);
    }

    private void drawSelectionFill(Canvas canvas, float top, float bottom) {
        decoration.setStyle(Paint.Style.FILL);
        decoration.setColor(0xFFFFFFFF);
        decoration.setShader(selectionFill);
        canvas.drawRect(textLeft - dp(4f), top, textLeft + textWidth + dp(4f), bottom, decoration);
        decoration.setShader(null);
    }

    private void applyCaptionColors(Group group) {
        Entry latest = group.members.isEmpty()
                ? null : group.members.get(group.members.size() - 1);
        // An empty group leaves the paints unchanged. A final original is darker grey, and a
        // complete translation is black.
        if (latest != null) {
            group.originalPaint.setColor(latest.originalFinal ? 0xFF666666 : 0xFF999999);
            group.translationPaint.setColor(latest.complete ? 0xFF000000 : 0xFF555555);
        }
    }

    private void drawVoiceFor(Canvas canvas, Group group, String text, String language,
                              float actionLeft, float top, float actionWidth, RectF mirror) {
        boolean media = entryMediaListener != null && !roomChat()
                && !group.members.isEmpty();
        boolean immersiveRoomQuestion = media && messagesRequested != null
                && conversationToolListener != null;
        // Slot order: 0 is voice, 1 is photo, 2 is marker, 3 is question (only when present), and
        // copy is last. Room chat shows voice only, and the plain layout shows voice and copy.
        int actionCount = roomChat() ? 1 : media ? (immersiveRoomQuestion ? 5 : 4) : 2;
        // For example, 156 dp across 5 slots gives 31.2 dp per slot and a 16 dp icon with a 7.6 dp
        // inset. The icon is never smaller than 1 px.
        float slot = actionWidth / actionCount;
        float centerY = top + headerHeight / 2f;
        float iconSize = Math.min(dp(16f), Math.max(1f, slot - dp(8f)));
        float extraIconInset = (slot - iconSize) / 2f;
        float iconTop = centerY - iconSize / 2f;
        float iconBottom = centerY + iconSize / 2f;
        RectF voiceIcon = new RectF(actionLeft + extraIconInset, iconTop,
                actionLeft + (slot + iconSize) / 2f, iconBottom);
        UiIcons.draw(canvas, "volume", voiceIcon,
                text.isEmpty() ? 0xFFC9C9C9 : 0xFF777777, 0f);
        // Hit areas reach 8 dp above and below the header row, so they are taller than the icons.
        RectF voiceHitBounds = new RectF(actionLeft, top - dp(8f),
                actionLeft + slot, top + headerHeight + dp(8f));
        if (clipVisibleHit(canvas, voiceHitBounds, mirror)) {
            voiceHits.add(new VoiceHit(group, voiceHitBounds, text, language));
        }
        if (roomChat()) return;
        if (media) {
            // Slot 1 holds the photo action, slot 2 the marker action.
            for (int action = 0; action < 2; action++) {
                float left = actionLeft + (action + 1) * slot;
                // This defaults to the first member. It picks the first member found in the
                // action's set, so the action shows as marked if any member is in that set.
                long entryId = group.members.get(0).id;
                Set<Long> markedActionIds = action == 0 ? photoEntries : markedEntries;
                for (Entry member : group.members) {
                    if (markedActionIds.contains(member.id)) {
                        entryId = member.id;
                        break;
                    }
                }
                boolean marked = markedActionIds.contains(entryId);
                RectF markerIcon = new RectF(left + extraIconInset, iconTop,
                        left + (iconSize + slot) / 2f, iconBottom);
                // Only the photo action can show a thumbnail in place of its icon.
                EntryPhotoIcon photoIcon = action != 0
                        ? null : photoThumbnails.get(entryId);
                if (photoIcon != null) {
                    photoIcon.setBounds(Math.round(markerIcon.left), Math.round(markerIcon.top),
                            Math.round(markerIcon.right), Math.round(markerIcon.bottom));
                    photoIcon.draw(canvas);
                } else {
                    UiIcons.draw(canvas, action == 0 ? "entry_camera"
                            : marked ? "entry_marker_marked" : "entry_marker", markerIcon, 0xFF777777, 0f);
                }
                RectF actionHitBounds = new RectF(left, top - dp(8f),
                        left + slot, top + headerHeight + dp(8f));
                if (clipVisibleHit(canvas, actionHitBounds, mirror)) {
                    mediaHits.add(new MediaHit(entryId, action, actionHitBounds, marked));
                }
            }
        }
        if (immersiveRoomQuestion) {
            float questionLeft = actionLeft + 3f * slot;
            RectF questionIcon = new RectF(questionLeft + extraIconInset, iconTop,
                    questionLeft + (iconSize + slot) / 2f, iconBottom);
            UiIcons.draw(canvas, "context_question", questionIcon, 0xFF777777, 0f);
            RectF questionHitBounds = new RectF(questionLeft, top - dp(8f),
                    questionLeft + slot, top + headerHeight + dp(8f));
            if (clipVisibleHit(canvas, questionHitBounds, mirror)) {
                // The question hit carries the group id and key rather than a member id.
                MediaHit question = new MediaHit(group.id, 2, questionHitBounds, false);
                question.groupKey = group.key;
                mediaHits.add(question);
            }
        }
        float copyLeft = actionLeft + (immersiveRoomQuestion ? 4 : media ? 3 : 1) * slot;
        RectF copyIcon = new RectF(copyLeft + extraIconInset, iconTop,
                copyLeft + (iconSize + slot) / 2f, iconBottom);
        // An empty text only greys the icon; the copy hit is still registered.
        UiIcons.draw(canvas, "entry_copy", copyIcon,
                text.isEmpty() ? 0xFFC9C9C9 : 0xFF777777, 0f);
        RectF copyHitBounds = new RectF(copyLeft, top - dp(8f),
                copyLeft + slot, top + headerHeight + dp(8f));
        if (clipVisibleHit(canvas, copyHitBounds, mirror)) {
            copyHits.add(new CopyHit(copyHitBounds, text));
        }
    }

    private float entryActionsWidth() {
        // 72 dp fits voice and copy. The wider widths fit the media actions, and the question slot
        // as well when messagesRequested is set.
        if (entryMediaListener == null) return dp(72f);
        return dp(messagesRequested == null ? 128f : 156f);
    }

    private float facingVoiceWidth() {
        // This leaves at least 64 dp for text, with a floor of 1 px.
        return Math.max(1f, Math.min(entryActionsWidth(), textWidth - dp(64f)));
    }

    /**
     * Clips the hit bounds to the canvas clip; when a mirror is given, the bounds are
     * reflected through its center to match a rotated drawing.
     */
    private boolean clipVisibleHit(Canvas canvas, RectF bounds, RectF mirror) {
        // The bounds are modified in place: first cut to the canvas clip, then mirrored. This
        // returns false when the clip is empty or the bounds lie fully outside it.
        if (!canvas.getClipBounds(hitClipBounds)
                || !bounds.intersect(hitClipBounds.left, hitClipBounds.top,
                hitClipBounds.right, hitClipBounds.bottom)) {
            return false;
        }
        if (mirror != null) {
            // This reflects through the mirror's center, which is a 180° turn. For example, with
            // the center x at 100, a span of 10 to 30 becomes 170 to 190.
            bounds.set(mirror.centerX() * 2f - bounds.right,
                    mirror.centerY() * 2f - bounds.bottom,
                    mirror.centerX() * 2f - bounds.left,
                    mirror.centerY() * 2f - bounds.top);
        }
        return !bounds.isEmpty();
    }

    private void drawFacingSwitch(Canvas canvas) {
        drawFooterIcon(canvas, facingSwitchBounds, "rotate", false);
    }

    private void layoutFooterControls() {
        roomSettingsBounds.setEmpty(); meetingButtonBounds.setEmpty();
        speakerFocusBounds.setEmpty();
        // The camera presentation clears every footer target and cancels any pending language
        // touch before the footer geometry is computed.
        if (cameraPresentation) {
            facingSwitchBounds.setEmpty();
            continuationSwitchBounds.setEmpty();
            returnLiveBounds.setEmpty();
            continuousCaptureBounds.setEmpty();
            holdCaptureBounds.setEmpty();
            manualTranslationBounds.setEmpty();
            cameraBounds.setEmpty();
            inviteRoomBounds.setEmpty();
            historyButtonBounds.setEmpty();
            trophyButtonBounds.setEmpty();
            assistantAvatarBounds.setEmpty();
            uiLanguageBounds.setEmpty();
            cancelUiLanguageTouch();
            return;
        }
        for (RectF bounds : immersiveBounds) bounds.setEmpty();
        FooterLayout.Result layout = footerGeometry();
        setFooterBounds(assistantAvatarBounds, layout.avatar);
        setFooterBounds(continuousCaptureBounds, layout.live);
        setFooterBounds(holdCaptureBounds, layout.hold);
        setFooterBounds(manualTranslationBounds, layout.keyboard);
        setFooterBounds(inviteRoomBounds, layout.invite);
        setFooterBounds(historyButtonBounds, layout.history);
        setFooterBounds(trophyButtonBounds, layout.trophy);
        continuationSwitchBounds.setEmpty();
        setFooterBounds(cameraBounds, layout.camera);
        setFooterBounds(facingSwitchBounds, layout.rotate);
        if (!roomChat()) {
            layoutAppHeader();
            // The immersive toolbar takes over: box 0 becomes the live capture target, and the
            // regular footer buttons are cleared.
            if (immersiveToolbar()) {
                LiveToolbarLayout.Result toolbar = liveToolbarGeometry();
                for (int i = 0; i < 4; i++) {
                    setFooterBounds(immersiveBounds[i], toolbar.boxes[i]);
                }
                continuousCaptureBounds.set(immersiveBounds[0]);
                holdCaptureBounds.setEmpty();
                manualTranslationBounds.setEmpty();
                historyButtonBounds.setEmpty();
                cameraBounds.setEmpty();
                facingSwitchBounds.setEmpty();
                trophyButtonBounds.setEmpty();
                pauseMarketPresentation();
            }
        }
        if (reportedBrowsingHistory) {
            float padding = dp(24f);
            // The pill is as wide as its label needs, up to the footer content width minus 24 dp,
            // and at least 1 px. It sits above the live row, past the status line plus a 4 dp gap.
            float pillWidth = footerContentWidth() - padding;
            pillWidth = Math.min(Math.max(1f, pillWidth), returnLivePillWidth(unreadLabel()));
            float centerX = footerInsetLeft + footerContentWidth() / 2f;
            float bottom = layout.live.top - footerStatusHeight - dp(4f);
            float top = bottom - footerRowHeight;
            returnLiveBounds.set(centerX - pillWidth / 2f, top,
                    centerX + pillWidth / 2f, top + footerRowHeight);
        } else {
            returnLiveBounds.setEmpty();
        }
    }

    /**
     * This copies the coordinates, so the target does not share state with the layout result.
     */
    private static void setFooterBounds(RectF target, FooterLayout.Box source) {
        target.set(source.left, source.top, source.right, source.bottom);
    }

    private boolean extendedFooter() {
        return !roomChat() && (historyRequestedListener != null
                || meetingModeListener != null);
    }

}

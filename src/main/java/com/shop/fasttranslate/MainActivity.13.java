/*
 * Part of the main activity: it runs the long-session guard dialog, places and animates the
 * assistant avatar, and links each input to a history group. Each LongSessionPolicy tick either
 * builds a new prompt dialog or refreshes its countdown. A pause request is remembered and
 * finished later by completeLongSessionPause, and scope strings make callbacks from an older
 * session do nothing. The avatar copies bounds reported by the subtitle view into the scene root.
 * Its state is picked from read-aloud, busy flags, a timed notice and capture status. Input ids
 * map to realtime or manual groups, so snapshots and translator context stay inside one group.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class MainActivity extends Activity {
    private volatile boolean foreground;

    private volatile boolean destroyed;

    private CaptionTranslator translator;

    private LocalSpeechController speech;

    private CloudSpeechController cloudSpeech;

    private SubtitleView subtitles;

    private FrameLayout sceneRoot;

    private AssistantAvatarView assistantAvatar;

    private NativeSocialMap socialMap;

    private RoomSessionClient.Room currentRoom;

    /**
     * True while a room is being created; updateAssistantState then shows THINKING.
     */
    private boolean roomCreating;

    private boolean inputDraining;

    /**
     * Only CONTINUOUS mode with continuousRequested reuses a single realtime history group; every
     * other input gets a fresh manual group.
     */
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;

    private final LongSessionPolicy longSessionPolicy = new LongSessionPolicy();

    /**
     * The prompt kind the open dialog was built for, or NONE when no dialog is open.
     */
    private LongSessionPolicy.Prompt longSessionDialogPrompt = LongSessionPolicy.Prompt.NONE;

    /**
     * The prompt kind a pending pause was requested for; completeLongSessionPause cancels the
     * pause if the policy's current pause prompt no longer matches it.
     */
    private LongSessionPolicy.Prompt longSessionPausePrompt = LongSessionPolicy.Prompt.NONE;

    private volatile boolean continuousRequested = false;

    /**
     * After a DURATION pause request, the pause waits at most this long for a final phrase before
     * going ahead anyway.
     */
    private static final long LONG_SESSION_PAUSE_GRACE_MS = 30_000L;

    private void showLongSessionPrompt(LongSessionPolicy.Tick tick) {
        // The dialog is rebuilt only when none is open or the prompt kind has changed; later ticks
        // with the same prompt only rewrite the countdown text.
        if (longSessionDialog == null || longSessionDialogPrompt != tick.prompt) {
            closeLongSessionDialog();
            LongSessionPolicy.Prompt prompt = tick.prompt;
            // The scope is captured when the dialog is built, so a click that arrives after the
            // policy's scope has changed is ignored.
            String scope = longSessionPolicy.scope();
            TextView text = new TextView(this);
            AlertDialog dialog = LongSessionPromptChrome.create(this,
                    prompt == LongSessionPolicy.Prompt.DURATION
                            ? ui("还要继续实时翻译吗？", "Продолжить перевод?")
                            : prompt == LongSessionPolicy.Prompt.NO_OUTPUT
                            ? ui("已1分钟没有新译文", "Нет нового перевода уже минуту")
                            : ui("暂未检测到说话", "Речь не обнаружена"),
                    text,
                    ui("继续翻译", "Продолжить"),
                    ui("暂停并保存", "Остановить и сохранить"),
                    () -> {
                        // Continuing also clears any pending pause, so a later
                        // completeLongSessionPause returns early instead of pausing.
                        if (destroyed || !scope.equals(longSessionPolicy.scope())) return;
                        longSessionPolicy.continueSession(prompt, SystemClock.elapsedRealtime());
                        longSessionPauseRequestedAt = -1L;
                        longSessionPausePrompt = LongSessionPolicy.Prompt.NONE;
                        longSessionPauseScope = "";
                        closeLongSessionDialog();
                        record("long_session_guard", 0L, "app", "reason", "user_continued");
                        tickLongSession();
                    },
                    () -> {
                        // The pause button acts only while continuous capture is still requested,
                        // so a stale dialog cannot toggle capture back on.
                        if (destroyed || !scope.equals(longSessionPolicy.scope()) || !continuousRequested) return;
                        pauseLongSessionNow();
                    }
            );
            longSessionDialog = dialog;
            longSessionDialogText = text;
            longSessionDialogPrompt = prompt;
            if (prompt == LongSessionPolicy.Prompt.NO_OUTPUT) {
                record("long_session_guard", 0L, "app", "reason", "no_output_warning",
                        "noOutputMs", longSessionPolicy.noOutputElapsed(SystemClock.elapsedRealtime()));
            }
            // The fields are cleared only if this dialog is still the current one, so dismissing a
            // replaced dialog cannot wipe the references of its successor.
            dialog.setOnDismissListener(d -> {
                if (longSessionDialog == dialog) {
                    longSessionDialog = null;
                    longSessionDialogText = null;
                    longSessionDialogPrompt = LongSessionPolicy.Prompt.NONE;
                }
                hideSystemBars();
            });
            dialog.show();
        }
        if (longSessionDialogText != null) {
            // While a pause is pending, the countdown is replaced by a wrap-up message.
            if (longSessionPauseRequestedAt >= 0L) longSessionDialogText.setText(ui(
                    "正在收齐最后一句，随后暂停并保存本次记录。",
                    "Завершаем последнюю фразу, затем остановим перевод и сохраним запись."));
            else {
                // Remaining time is rounded up to whole seconds with a minimum of 1: 1500 ms gives
                // (1500+999)/1000 = 2, and 0 ms gives 1.
                long seconds = Math.max(1L, (tick.remainingMs + 999L) / 1000L);
                longSessionDialogText.setText(tick.prompt == LongSessionPolicy.Prompt.DURATION
                        ? ui("本轮使用时段即将达到2小时。点击继续可再使用2小时；" + seconds
                        + "秒内未确认，将收尾后暂停。已保存记录与附件会保留。", "Текущий период работы приближается к двухчасовому лимиту. Можно продолжить ещё на 2 часа. Без подтверждения через "
                        + seconds + " с завершим фразу и остановим перевод. Сохранённые записи и вложения останутся.")
                        : tick.prompt == LongSessionPolicy.Prompt.NO_OUTPUT
                        ? ui("已1分钟没有新增译文。" + seconds + "秒后将暂停并保存；有新译文会取消提示。需要继续时，也可以点击继续翻译。", "Нового перевода нет уже минуту. Через " + seconds + " с остановим перевод и сохраним запись. Новый перевод отменит предупреждение. При необходимости нажмите «Продолжить».")
                        : ui("已连续5分钟确认未检测到说话。" + seconds + "秒后将收尾并暂停；检测到声音会取消此提示。也可以点击继续。", "В течение 5 минут речь не обнаружена. Через " + seconds + " с завершим фразу и остановим перевод. Звук отменит предупреждение. Также можно продолжить вручную."));
            }
        }
    }

    private void completeLongSessionPause(boolean finalAvailable) {
        // Nothing happens unless a pause is pending, visible input is active, and the policy scope
        // is still the one the pause was requested in.
        if (longSessionPauseRequestedAt < 0L || !longSessionVisibleInput() || !longSessionPauseScope.equals(longSessionPolicy.scope())) return;
        long now = SystemClock.elapsedRealtime();
        // If the policy no longer reports the same pause prompt, for example because speech
        // resumed, the pending pause is dropped.
        if (longSessionPolicy.tick(now).pause != longSessionPausePrompt) {
            longSessionPauseRequestedAt = -1L;
            longSessionPausePrompt = LongSessionPolicy.Prompt.NONE;
            longSessionPauseScope = "";
            return;
        }
        // QUIET and NO_OUTPUT pauses happen at once; a DURATION pause waits for a final result or
        // the grace period, e.g. requested at 100000 ms and now 130000 ms gives 30000 ≥ 30000, so
        // it pauses.
        if (finalAvailable || longSessionPausePrompt == LongSessionPolicy.Prompt.QUIET
                || longSessionPausePrompt == LongSessionPolicy.Prompt.NO_OUTPUT
                || now - longSessionPauseRequestedAt >= LONG_SESSION_PAUSE_GRACE_MS) pauseLongSessionNow();
    }

    private void pauseLongSessionNow() {
        // The guard makes the toggle run only while continuous capture is requested and the
        // activity is alive.
        if (!continuousRequested || destroyed) return;
        closeLongSessionDialog();
        toggleContinuousCapture();
        AppNotice.show(this, ui("已暂停，正在保存本次记录；"
                + "需要时可重新开始实时翻译", "Перевод остановлен, сохраняем запись. При необходимости начните новый сеанс."));
    }

    private AlertDialog longSessionDialog;

    private TextView longSessionDialogText;

    /**
     * -1 means no pause is pending; otherwise it holds the elapsedRealtime of the request.
     */
    private long longSessionPauseRequestedAt = -1L;

    /**
     * The policy scope at the time of the pause request; it is empty when no pause is pending.
     */
    private String longSessionPauseScope = "";

    private void layoutAssistantAvatar() {
        // A subtitle width of 0 means the view has not been laid out yet, so there are no bounds
        // to copy.
        if (assistantAvatar == null || subtitles == null || subtitles.getWidth() == 0) return;
        RectF sourceBounds = subtitles.getAssistantAvatarBounds();
        assistantAvatar.setHeaderCircle(currentRoom == null && subtitles.isFacingMode());
        // The avatar is hidden and deactivated when the subtitle view reports no bounds, the
        // social map is missing or hidden, or onboarding is showing.
        if (sourceBounds.isEmpty() || socialMap == null || !socialMap.isShown() || onboarding != null) {
            assistantAvatar.setVisibility(View.GONE);
            assistantAvatar.setHostActive(false);
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) assistantAvatar.getLayoutParams();
        // Width and height are clamped to at least 1 px so the exact measure specs below never get
        // zero.
        int size = Math.max(1, Math.round(sourceBounds.width()));
        int sceneHeight = Math.max(1, Math.round(sourceBounds.height()));
        // Bounds are in subtitle-view coordinates; adding the view's left and top makes them
        // parent coordinates. E.g. left 0, centerX 100, size 40 gives 80.
        int left = subtitles.getLeft() + Math.round(sourceBounds.centerX() - size / 2f);
        int top = subtitles.getTop() + Math.round(sourceBounds.centerY() - sceneHeight / 2f);
        // Margins are measured inside the scene root's padding, so the padding is subtracted: with
        // left 80 and padding 16, leftMargin becomes 64.
        int localLeft = left - sceneRoot.getPaddingLeft();
        int localTop = top - sceneRoot.getPaddingTop();
        // Layout params are reassigned only when a value changed, which avoids a layout request on
        // every call.
        if (params.width != size || params.height != sceneHeight
                || params.leftMargin != localLeft || params.topMargin != localTop) {
            params.width = size;
            params.height = sceneHeight;
            params.leftMargin = localLeft;
            params.topMargin = localTop;
            assistantAvatar.setLayoutParams(params);
        }

        assistantAvatar.setVisibility(View.VISIBLE);
        // Measuring and laying out directly places the avatar at once, not only after the pending
        // layout pass.
        if (assistantAvatar.getMeasuredWidth() != size || assistantAvatar.getMeasuredHeight() != sceneHeight) {
            assistantAvatar.measure(
                    View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(sceneHeight, View.MeasureSpec.EXACTLY));
        }
        if (assistantAvatar.getLeft() != left || assistantAvatar.getTop() != top
                || assistantAvatar.getWidth() != size
                || assistantAvatar.getHeight() != sceneHeight) {
            assistantAvatar.layout(left, top, left + size, top + sceneHeight);
        }
        // The avatar's host is active only while the activity is in the foreground, the camera is
        // off, and the activity is not destroyed.
        assistantAvatar.setHostActive(foreground && !cameraActive && !destroyed);
    }

    private AssistantAvatarView.State assistantNotice = AssistantAvatarView.State.IDLE;

    private long assistantNoticeUntil;

    /**
     * One Runnable instance is kept so removeCallbacks can cancel the exact callback that was
     * posted.
     */
    private final Runnable restoreAssistantState = this::updateAssistantState;

    private void showAssistantNotice(AssistantAvatarView.State state, long milliseconds) {
        if (assistantAvatar == null || destroyed || !foreground) {
            return;
        }
        assistantNotice = state;
        // uptimeMillis is the same clock postDelayed uses, so the restore runs when the notice
        // expires.
        assistantNoticeUntil = SystemClock.uptimeMillis() + milliseconds;
        // Cancelling the earlier restore stops it from ending a newer notice early.
        assistantAvatar.removeCallbacks(restoreAssistantState);
        assistantAvatar.postDelayed(restoreAssistantState, milliseconds);
        updateAssistantState();
    }

    private void updateAssistantState() {
        if (assistantAvatar == null || destroyed) {
            return;
        }
        // Host activity is updated before the early return, so going to the background or opening
        // the camera still deactivates the avatar.
        assistantAvatar.setHostActive(foreground && !cameraActive);
        if (!foreground || cameraActive) {
            return;
        }
        AssistantAvatarView.State resolved;
        // Priority order: speaking, then thinking, then a live notice, then listening, then idle,
        // so a notice never hides busy or playback states.
        if ("playing".equals(readAloudState)) {
            resolved = AssistantAvatarView.State.SPEAKING;
        } else if ("loading".equals(readAloudState) || assistantTranslationBusy
                || manualInputBusy || inputDraining || roomCreating) {
            resolved = AssistantAvatarView.State.THINKING;
        } else if (SystemClock.uptimeMillis() < assistantNoticeUntil) {
            resolved = assistantNotice;
        } else if (captureRequested() && "listening".equals(
                currentRoom == null ? captureState : roomAudioState)) {
            resolved = AssistantAvatarView.State.LISTENING;
        } else {
            resolved = AssistantAvatarView.State.IDLE;
        }
        assistantAvatar.setState(resolved);
    }

    private boolean cameraActive;

    private OnboardingFlow onboarding;

    private volatile boolean manualInputBusy;

    private String readAloudState = "idle";

    private String roomAudioState = "idle";

    private volatile String captureState = "idle";

    private boolean assistantTranslationBusy;

    private HistoryMeetingController historyMeetings;
    private String realtimeHistoryGroup = "";
    private String currentHistoryGroup = "";
    /**
     * The map keeps insertion order, so the first key is always the oldest input recorded.
     */
    private final LinkedHashMap<Long, String> inputHistoryGroups = new LinkedHashMap<>();
    private String enhancedTranslationGroup = "";

    private void rememberHistoryGroup(long id, String group) {
        // The first group recorded for an id wins; later calls for the same id change nothing.
        if (!inputHistoryGroups.containsKey(id)) inputHistoryGroups.put(id, group);
        // Drop the oldest entries once more than 512 inputs are tracked.
        while (inputHistoryGroups.size() > 512) {
            inputHistoryGroups.remove(inputHistoryGroups.keySet().iterator().next());
        }
    }

    private List<ConversationContextEntry> currentHistorySnapshot(boolean manual) {
        List<ConversationContextEntry> source = subtitles.conversationSnapshot(manual);
        // Manual snapshots, and snapshots taken with no current group, are returned unfiltered.
        if (manual || currentHistoryGroup.isEmpty()) return source;
        // Keep only entries whose "c_<id>" input belongs to the current history group.
        ArrayList<ConversationContextEntry> scoped = new ArrayList<>();
        for (ConversationContextEntry entry : source) {
            try {
                // An id such as "c_42" looks up input 42; ids without the prefix are dropped, and
                // a non-numeric suffix throws and the entry is skipped.
                if (entry.id.startsWith("c_") && currentHistoryGroup.equals(
                        inputHistoryGroups.get(Long.parseLong(entry.id.substring(2))))) {
                    scoped.add(entry);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return scoped;
    }

    private String prepareInputHistoryGroup() {
        return prepareInputHistoryGroup(System.currentTimeMillis());
    }

    private String prepareInputHistoryGroup(long timestampMs) {
        // Rooms and a missing history controller get the empty group, which also leaves
        // currentHistoryGroup unchanged.
        if (historyMeetings == null || currentRoom != null) return "";
        // A non-positive timestamp is replaced with the current wall-clock time.
        long now = timestampMs > 0L ? timestampMs : System.currentTimeMillis();
        if (captureMode == SubtitleView.CaptureMode.CONTINUOUS && continuousRequested) {
            if (realtimeHistoryGroup.isEmpty()) {
                realtimeHistoryGroup = historyMeetings.prepareRealtimeGroup(now);
            }
            currentHistoryGroup = realtimeHistoryGroup;
            return realtimeHistoryGroup;
        }
        currentHistoryGroup = historyMeetings.prepareManualGroup(now);
        return currentHistoryGroup;
    }

    private void setInputHistoryOwner() {
        // The same group goes to the translator and to both speech controllers, so every result of
        // this input carries one owner.
        String group = prepareInputHistoryGroup();
        prepareEnhancedInput(group);
        if (cloudSpeech != null) cloudSpeech.setHistoryGroup(group);
        if (speech != null) speech.setHistoryGroup(group);
    }

    private void prepareEnhancedInput(String group) {
        if (!isQwenEnhancedTrial() || translator == null) return;
        // Translator context is reset only when the group changes, so consecutive inputs in one
        // realtime group share context.
        if (!enhancedTranslationGroup.equals(group)) {
            translator.resetContext();
            enhancedTranslationGroup = group;
        }
        translator.beginInput();
    }

    private void bindEnhancedHistoryOwner(long segmentId) {
        if (destroyed || !isQwenEnhancedTrial() || translator == null) return;
        // The segment is bound as owned only if its recorded group is non-empty and equals the
        // group the translator context currently belongs to.
        String owner = inputHistoryGroups.get(segmentId);
        translator.bindHistoryOwner(segmentId,
                owner != null && !owner.isEmpty() && owner.equals(enhancedTranslationGroup));
    }

    private void sealStoppedHistoryGroup() {
        if (realtimeHistoryGroup.isEmpty() || historyMeetings == null) return;
        // The realtime group is sealed once continuous capture stops, the mode changes, or the
        // activity leaves the foreground; while capture keeps running the group stays open.
        if (!continuousRequested || captureMode != SubtitleView.CaptureMode.CONTINUOUS || !foreground) {
            historyMeetings.sealRealtimeGroup(System.currentTimeMillis());
            realtimeHistoryGroup = "";
        }
    }

}

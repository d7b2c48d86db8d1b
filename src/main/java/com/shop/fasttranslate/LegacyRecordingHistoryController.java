/*
 * Links saved offline refinement jobs to the conversation history, and shows the dialogs for
 * browsing, playing back, deleting and paying to process saved recordings. Stored jobs and hide
 * records are read on one background thread. Back on the main thread, hides are applied to the
 * history, and each visible job is cached in a map keyed by entry id while its text is written
 * into the matching history entry. Later coordinator callbacks go through the same caching path
 * and rebuild an open history dialog. close sets a flag that every callback checks, dismisses all
 * dialogs and queues the store's close on the background thread.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

final class LegacyRecordingHistoryController implements AutoCloseable {
  /**
   * Callbacks the owning screen supplies; visibilityChanged falls back to historyChanged unless
   * the host overrides it.
   */
  interface Host {
    String language();
    boolean foreground();
    boolean allowPaid();
    boolean captureReleased();
    void pauseCaptureForPlayback();
    void playback(boolean playing);
    void historyChanged();
    default void visibilityChanged() { historyChanged(); }
  }

  private final Activity activity;
  private final Host host;
  private final boolean restoreMetadata;
  private final OfflineRefinementStore store;
  private final ConversationHistoryStore history;
  private final OfflineRefinementCoordinator refinement;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One daemon worker thread runs store reads, PCM playback and the final store close in
   * submission order, so a reload queued during playback waits until that playback task ends.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor(job -> {
    Thread thread = new Thread(job, "legacy-recording-history");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Cache of jobs keyed by entry id, filled by cacheProject; visibleJobs re-sorts it, so insertion
   * order does not decide display order.
   */
  private final LinkedHashMap<String, OfflineRefinementStore.Job> jobs = new LinkedHashMap<>();
  /**
   * Keys prefixed "entry:" or "group:" so each id is sent to the history store at most once per
   * controller, even when loads and updates repeat it.
   */
  private final Set<String> reconciledHides = new HashSet<>();
  /**
   * Identity set of open child dialogs, so backgrounding or close can dismiss every one of them;
   * own() removes a dialog when it is dismissed.
   */
  private final Set<Dialog> children = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());
  private Dialog historyDialog;
  private String viewingGroup;
  private boolean playing;
  /**
   * Volatile because the worker thread writes these and the main thread reads them, and the other
   * way round.
   */
  private volatile AudioTrack player;
  private volatile boolean playbackCancelled;
  private volatile boolean closed;

  /**
   * Restores metadata by default, both now and each time the screen returns to the foreground.
   */
  LegacyRecordingHistoryController(Activity activity, AccountLocalScope scope,
                                   CloudEndpointConfig cloudConfig, Host host) {
    this(activity, scope, cloudConfig, host, true);
  }

  LegacyRecordingHistoryController(Activity activity, AccountLocalScope scope,
                                   CloudEndpointConfig cloudConfig, Host host,
                                   boolean restoreMetadata) {
    this.activity = activity;
    this.host = host;
    this.restoreMetadata = restoreMetadata;
    // Runs before the store is opened, on the application context.
    RetiredOfflineModelCleanup.run(activity.getApplicationContext());
    store = new OfflineRefinementStore(activity, scope);
    history = ConversationHistoryStore.get(activity, scope);
    refinement = new OfflineRefinementCoordinator(cloudConfig, store,
        new OfflineRefinementCoordinator.Listener() {
          @Override public void changed(OfflineRefinementStore.Job job) {
            // Each listener callback is dropped once close has run, so no views or notices are
            // touched afterwards.
            if (closed) return;
            cacheProject(job);
            refresh();
          }

          @Override public void finished(String groupId, int processedCount, String errorCode) {
            if (closed) return;
            // A finished group reloads every job from the store rather than patching the cache,
            // then rebuilds the dialog if it is showing.
            loadLocal(); refresh();
            if (processedCount > 0) {
              notice(tr("已处理 ", "Обработано: ") + processedCount
                  + tr(" 条录音，原记录仍保留", ". Исходные записи сохранены"));
            }
            // An empty code means no error; the restore-waiting code is expected while audio is
            // restored, so it gets no notice.
            if (!errorCode.isEmpty() && !errorCode.equals("OFFLINE_RESTORE_WAITING")) {
              issue(errorCode);
            }
          }

          @Override public void issue(String code) {
            if (!closed && !code.equals("OFFLINE_RESTORE_WAITING")) {
              LegacyRecordingHistoryController.this.issue(code);
            }
          }
        });
    // Cached jobs are loaded before restore so the list fills from local data even before the
    // coordinator reports anything.
    loadLocal();
    if (restoreMetadata) {
      refinement.restore();
    }
  }

  /**
   * Returns the Russian text when the host language is "ru"; any other language gets the Chinese
   * text.
   */
  private String tr(String zh, String ru) {
    return "ru".equals(host.language()) ? ru : zh;
  }

  /**
   * Reads all jobs and hides off the main thread, then applies them on the main thread. A read
   * failure becomes OFFLINE_STORAGE_UNAVAILABLE, which issue() maps to the storage message because
   * the code contains "STORAGE". After close has shut the executor down, the rejected task is
   * ignored.
   */
  private void loadLocal() {
    if (closed) return;
    try {
      io.execute(() -> {
        try {
          List<OfflineRefinementStore.Job> storedJobs = store.all();
          List<JSONObject> hides = store.allHides();
          main.post(() -> {
            if (closed) return;
            // Hides are applied first, so hidden history rows are reconciled even for jobs the
            // store no longer returns.
            reconcileHides(hides);
            for (OfflineRefinementStore.Job job : storedJobs) cacheProject(job);
            host.historyChanged();
          });
        } catch (Exception e) {
          main.post(() -> { if (!closed) issue("OFFLINE_STORAGE_UNAVAILABLE"); });
        }
      });
    } catch (RejectedExecutionException ignored) {
    }
  }

  /**
   * A job counts as visible only if it is non-null, not hidden or cancelled, and its entry or
   * group is not tombstoned. A runtime failure in the tombstone check counts as hidden.
   */
  private boolean visible(OfflineRefinementStore.Job job) {
    try {
      return job != null && !job.status.equals("hidden") &&
          !job.status.equals("cancelled") && !store.tombstoned(job.entryId, job.groupId);
    } catch (RuntimeException e) {
      return false;
    }
  }

  private void reconcileEntry(String entryId) {
    // Set.add returns false for a key already present, so a repeated entry id never reaches the
    // history store twice.
    if (!reconciledHides.add("entry:" + entryId)) return;
    history.hideEntry(entryId, new ConversationHistoryStore.Callback<Boolean>() {
      @Override public void onResult(Boolean result) {
        if (!closed) host.visibilityChanged();
      }
    });
  }

  private void reconcileHides(List<JSONObject> hides) {
    for (JSONObject hide : hides) {
      String kind = hide.optString("kind");
      String id = hide.optString("id");
      if ("entry".equals(kind)) {
        reconcileEntry(id);
      } else if ("group".equals(kind) && reconciledHides.add("group:" + id)) {
        history.hideHistory("group:" + id, new ConversationHistoryStore.Callback<Boolean>() {
          @Override public void onResult(Boolean result) {
            if (!closed) host.visibilityChanged();
          }
        });
      }
    }
  }

  /**
   * Adds, replaces or drops one job in the cache and mirrors it into history. A job that is no
   * longer visible is removed and its history entry hidden. Example: the cache holds a refined job
   * for entry e1 and an update for e1 arrives without a refinement; the cached refined job is kept
   * and saved again.
   */
  private void cacheProject(OfflineRefinementStore.Job job) {
    if (closed) return;
    if (!visible(job)) {
      jobs.remove(job.entryId);
      reconcileEntry(job.entryId);
      return;
    }
    OfflineRefinementStore.Job existing = jobs.get(job.entryId);
    if (existing != null && existing.hasRefinement() && !job.hasRefinement()) {
      // Keep an already refined job instead of an update without a refinement.
      job = existing;
    }
    jobs.put(job.entryId, job);

    // Save the original or the refinement into the conversation history entry.
    if (!job.localOriginal.isEmpty() || job.hasRefinement()) {
      history.saveOfflineRevision(job, job.hasRefinement(),
          new ConversationHistoryStore.Callback<ConversationHistoryStore.Entry>() {
            @Override public void onResult(ConversationHistoryStore.Entry result) {
              if (!closed) host.historyChanged();
            }
            @Override public void onError(String errorCode) {
              if (!closed) issue("OFFLINE_SAVE_FAILED");
            }
          });
    }
    // The host is told at once about the cache change, and again when the asynchronous history
    // save finishes.
    host.historyChanged();
  }

  /**
   * Going to the background stops playback and closes every dialog; coming back restores metadata
   * only when restoreMetadata was set.
   */
  void foreground(boolean visible) {
    if (closed) return;
    if (!visible) {
      stopPlayback();
      if (historyDialog != null) historyDialog.dismiss();
      // Iterates a copy because each dismiss listener set by own() removes its dialog from
      // children.
      for (Dialog dialog : new ArrayList<>(children)) dialog.dismiss();
    } else if (restoreMetadata) {
      refinement.restore();
    }
  }

  void hideEntry(String entryId) {
    if (closed) return;
    // Marks the entry hidden in the coordinator, drops it from the cache and hides its history
    // row, in that order.
    refinement.hideEntry(entryId); jobs.remove(entryId);
    reconcileEntry(entryId); host.historyChanged();
  }

  void hideGroup(String groupId) {
    if (closed) return;
    refinement.hideGroup(groupId);
    // removeIf on the values view removes the matching map entries themselves.
    jobs.values().removeIf(job -> job.groupId.equals(groupId));
    host.historyChanged();
  }

  void appendListAction(LinearLayout root) {
    int visible = visibleJobs().size();
    // The button appears only when at least one job is visible, and shows that count.
    if (visible > 0) root.addView(button(tr("待处理录音 · ", "Сохранённые записи · ") + visible,
        () -> showHistory(null)), space());
  }

  void appendGroupAction(LinearLayout root, String groupId,
                         List<ConversationHistoryStore.Entry> entries) {
    // Collects the stored group ids behind a history group. Example: history id "group:abc" yields
    // "abc", because substring(6) drops the six-character prefix, and each entry's cached job adds
    // its own group id. The linked set removes duplicates and keeps the order they were found in.
    LinkedHashSet<String> legacyGroups = new LinkedHashSet<>();
    if (groupId.startsWith("group:")) legacyGroups.add(groupId.substring(6));
    for (ConversationHistoryStore.Entry entry : entries) {
      OfflineRefinementStore.Job job = jobs.get(entry.id);
      if (job != null) legacyGroups.add(job.groupId);
    }
    for (String legacyGroup : legacyGroups) {
      int count = 0;
      for (OfflineRefinementStore.Job job : visibleJobs()) {
        if (job.groupId.equals(legacyGroup)) count++;
      }
      // Groups with no visible jobs get no button.
      if (count > 0) {
        root.addView(button(tr("待处理录音 · ", "Сохранённые записи · ") + count,
            () -> showHistory(legacyGroup)), space());
      }
    }
  }

  void appendEntryAction(LinearLayout root, String entryId) {
    OfflineRefinementStore.Job job = jobs.get(entryId);
    // Hidden, cancelled, tombstoned or uncached entries get no button.
    if (!visible(job)) return;
    Button button = button(tr("原声与保存版本", "Аудио и сохранённые версии"),
        () -> showVersion(job));
    button.setTextSize(11);
    root.addView(button, space());
  }

  private List<OfflineRefinementStore.Job> visibleJobs() {
    ArrayList<OfflineRefinementStore.Job> result = new ArrayList<>();
    for (OfflineRefinementStore.Job job : jobs.values()) if (visible(job)) result.add(job);
    // Newest first: comparing b to a sorts by descending timestamp.
    result.sort((a, b) -> Long.compare(b.at, a.at));
    return result;
  }

  /**
   * A null groupId lists every visible job; otherwise only that group's jobs. viewingGroup is kept
   * so refresh() can rebuild the same view.
   */
  private void showHistory(String groupId) {
    if (closed || !host.foreground()) return;
    viewingGroup = groupId;
    if (historyDialog != null) historyDialog.dismiss();
    LinearLayout content = column();
    historyDialog = PreviewDialogStyle.createTall(activity, content);
    Dialog dialog = historyDialog;
    content.addView(PreviewDialogStyle.header(activity,
        tr("待处理录音", "Сохранённые записи"), dialog::dismiss));
    content.addView(text(tr("之前保存的录音和文字仍在。可回听原声，或确认后联网处理；按实际用量扣额度，额度不足会暂停。",
        "Прежние аудио и тексты сохранены. Их можно прослушать или обработать онлайн после подтверждения. Расходуются единицы по фактическому использованию; при нехватке обработка приостановится."), 12));
    ScrollView scroller = new ScrollView(activity);
    LinearLayout body = column(); body.setPadding(0, 0, 0, 0);
    scroller.addView(body);
    content.addView(scroller, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // Distinct groups that still have pending jobs; the bulk processing button is added only when
    // exactly one such group is present.
    LinkedHashSet<String> pending = new LinkedHashSet<>();
    int visible = 0;
    for (OfflineRefinementStore.Job job : visibleJobs()) {
      if (groupId != null && !groupId.equals(job.groupId)) continue;
      visible++;
      if (job.pending()) pending.add(job.groupId);
      LinearLayout row = column(); row.setPadding(0, dp(8), 0, dp(10));
      // Locale.ROOT keeps the digits and pattern the same whatever the device locale.
      row.addView(text(new SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(
          new Date(job.at)) + " · " + status(job), 12));
      // The refined original is shown when there is one, otherwise the local original; if both are
      // empty, a placeholder is shown.
      String primary = job.hasRefinement() ? job.refinedOriginal : job.localOriginal;
      if (primary.isEmpty()) primary = tr("原声已保存，等待处理", "Аудио сохранено, ожидает обработки");
      row.addView(text(primary, 15));
      row.addView(button(tr("查看原声与版本", "Аудио и версии"), () -> showVersion(job)), space());
      body.addView(row);
    }
    if (visible == 0) body.addView(text(tr("暂无待处理录音", "Сохранённых записей пока нет"), 14));
    if (pending.size() == 1) {
      String target = pending.iterator().next();
      content.addView(button(tr("联网处理（使用额度）", "Обработать онлайн (за единицы)"),
          () -> confirmRefinement(target)), space());
    }
    // The old dialog's dismiss listener can run after historyDialog already points at a newer
    // dialog, so the field is cleared only while it still refers to this one.
    dialog.setOnDismissListener(ignored -> { if (historyDialog == dialog) historyDialog = null; });
    PreviewDialogStyle.showTall(dialog);
    PreviewDialogStyle.tallBody(dialog, content);
  }

  private String status(OfflineRefinementStore.Job job) {
    // Priority: refined first, then awaiting_quota, then processing; any other status reads as
    // original kept.
    return tr(
        job.hasRefinement() ? "已联网处理" : job.status.equals("awaiting_quota") ? "额度不足，等待处理"
            : job.status.equals("processing") ? "正在处理" : "原记录已保留",
        job.hasRefinement() ? "Обработано онлайн" : job.status.equals("awaiting_quota") ? "Недостаточно единиц"
            : job.status.equals("processing") ? "Обработка" : "Исходная запись сохранена");
  }

  /**
   * Rebuilds only a dialog that is currently showing, so updates never open the list on their own.
   */
  private void refresh() { if (historyDialog != null && historyDialog.isShowing()) showHistory(viewingGroup); }

  private void showVersion(OfflineRefinementStore.Job requested) {
    // Looks the job up again by entry id, because the button captured an older copy and the cache
    // may since hold a refined or hidden version.
    OfflineRefinementStore.Job job = jobs.get(requested.entryId);
    if (closed || !visible(job) || !host.foreground()) return;
    LinearLayout content = column();
    Dialog dialog = PreviewDialogStyle.createTall(activity, content);
    own(dialog);
    content.addView(PreviewDialogStyle.header(activity,
        tr("原声与翻译版本", "Аудио и версии перевода"), dialog::dismiss));
    ScrollView scroller = new ScrollView(activity); LinearLayout body = column();
    scroller.addView(body); content.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    body.addView(text(tr("之前保存的原文", "Ранее сохранённый текст"), 12));
    body.addView(text(job.localOriginal.isEmpty()
        ? tr("尚未识别，原声已保留", "Распознавание не завершено, аудио сохранено") : job.localOriginal, 16));
    body.addView(text(tr("之前保存的译文", "Ранее сохранённый перевод"), 12), space());
    body.addView(text(job.localTranslation, 16));
    if (job.hasRefinement()) {
      body.addView(text(tr("联网处理原文", "Распознано онлайн"), 12), space());
      body.addView(text(job.refinedOriginal, 16));
      body.addView(text(tr("联网处理译文", "Перевод онлайн"), 12), space());
      body.addView(text(job.refinedTranslation, 16));
    }
    // Jobs of kind "text" have no audio to play.
    if (!"text".equals(job.kind)) content.addView(button(tr("播放原声", "Послушать запись"),
        () -> play(job)), space());
    if (job.pending()) {
      content.addView(button(tr("处理这段录音（使用额度）", "Обработать разговор (за единицы)"),
          () -> confirmRefinement(job.groupId)), space());
    }
    content.addView(button(tr("删除这条记录", "Удалить запись"),
        () -> confirmHide(job, dialog)), space());
    PreviewDialogStyle.showTall(dialog);
    PreviewDialogStyle.tallBody(dialog, content);
  }

  private void confirmHide(OfflineRefinementStore.Job job, Dialog versionDialog) {
    if (closed || !host.foreground()) return;
    LinearLayout content = column();
    // Tracked through own() so backgrounding or close dismisses it too.
    Dialog dialog = PreviewDialogStyle.create(activity, content); own(dialog);
    content.addView(PreviewDialogStyle.header(activity, tr("删除这条记录？", "Удалить запись?"),
        dialog::dismiss));
    content.addView(button(tr("取消", "Отмена"), dialog::dismiss), space());
    content.addView(button(tr("删除", "Удалить"), () -> {
      // Playback stops before the entry is hidden. Then both dialogs close, and the history list
      // is rebuilt without the row.
      if (closed) return; stopPlayback(); hideEntry(job.entryId); dialog.dismiss();
      versionDialog.dismiss(); refresh();
    }), space());
    PreviewDialogStyle.show(dialog);
  }

  private boolean connected() {
    // True only for an active network that reports internet capability; a missing service or
    // network, or any runtime failure, counts as offline.
    try {
      ConnectivityManager manager = (ConnectivityManager)
          activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network network = manager == null ? null : manager.getActiveNetwork();
      NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
      return capabilities != null &&
          capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private void confirmRefinement(String groupId) {
    if (closed || !host.foreground()) return;
    if (!connected()) {
      notice(tr("请联网后处理录音，原记录仍保留",
          "Подключитесь к сети. Исходная запись сохранена"));
      return;
    }
    // With paid use not allowed it returns with no dialog or notice of its own.
    if (!host.allowPaid()) return;
    LinearLayout content = column();
    Dialog dialog = PreviewDialogStyle.create(activity, content); own(dialog);
    content.addView(PreviewDialogStyle.header(activity,
        tr("联网处理录音？", "Обработать запись онлайн?"), dialog::dismiss));
    content.addView(text(tr("将重新核对原声或文字并翻译，按实际用量扣翻译额度。原记录、照片和标记保留；额度不足会暂停，充值后可继续，不重复扣已完成的步骤。",
        "Запись или текст будут проверены и переведены онлайн за единицы по фактическому использованию. Исходные данные, фото и отметки сохранятся. При нехватке баланса обработка приостановится; завершённые этапы повторно не оплачиваются."), 14));
    content.addView(button(tr("确认处理", "Подтвердить"), () -> {
      // The confirm dialog closes before processing starts; progress comes back through the
      // coordinator listener.
      if (closed) return; dialog.dismiss(); refinement.processGroup(groupId);
    }), space());
    content.addView(button(tr("取消", "Отмена"), dialog::dismiss), space());
    PreviewDialogStyle.show(dialog);
  }

  private void play(OfflineRefinementStore.Job original) {
    // The playing flag allows only one playback at a time; it is set here on the main thread and
    // cleared by a main-thread post in finally.
    if (closed || playing || !visible(original) || !host.foreground()) return;
    playing = true; playbackCancelled = false; host.playback(true); host.pauseCaptureForPlayback();
    io.execute(() -> {
      byte[] pcm = null; AudioTrack track = null;
      try {
        // Polls every 30 ms for up to 4 seconds for the host to release capture; if capture is
        // still held, playback fails with the generic message.
        long gate = SystemClock.elapsedRealtime() + 4_000;
        while (!closed && !playbackCancelled && !host.captureReleased() &&
            SystemClock.elapsedRealtime() < gate) Thread.sleep(30);
        if (closed || playbackCancelled) return;
        if (!host.captureReleased()) throw new IOException("Capture busy");
        pcm = store.readPcm(original);
        if (closed || playbackCancelled) return;
        // At least 32,000 bytes, which is one second of 16 kHz mono 16-bit audio (16,000 samples ×
        // 2 bytes), or the platform minimum if that is larger.
        int size = Math.max(32_000, AudioTrack.getMinBufferSize(16_000,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 16_000, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        player = track; track.play();
        // Writes in chunks of at most 8,192 bytes; a write that returns zero or less aborts
        // playback as an error.
        for (int offset = 0; !closed && !playbackCancelled && offset < pcm.length;) {
          int written = track.write(pcm, offset, Math.min(8_192, pcm.length - offset));
          if (written <= 0) throw new IOException();
          offset += written;
        }
        // Waits until the play head reaches pcm.length / 2 frames (2 bytes per frame) or until the
        // recorded duration plus 2 seconds has passed, whichever comes first.
        long done = SystemClock.elapsedRealtime() + original.durationMs + 2_000;
        while (!closed && !playbackCancelled && track.getPlaybackHeadPosition() < pcm.length / 2 &&
            SystemClock.elapsedRealtime() < done) Thread.sleep(30);
      } catch (FileNotFoundException e) {
        // Missing audio asks the coordinator to restore it for this job instead of showing a plain
        // failure.
        main.post(() -> { if (!closed && !playbackCancelled) { refinement.restoreAudio(original.jobId);
          notice(tr("正在恢复原声，请稍后重试", "Восстанавливаем аудио. Повторите чуть позже")); } });
      } catch (Exception e) {
        main.post(() -> { if (!closed && !playbackCancelled) notice(tr("原声暂时无法播放，请稍后重试",
            "Не удалось воспроизвести запись. Повторите позже")); });
      } finally {
        // The PCM copy is zeroed once playback ends, whatever the outcome.
        if (pcm != null) Arrays.fill(pcm, (byte) 0);
        // Takes the track and clears the field in one place, so a later stopPlayback finds no
        // track to stop.
        AudioTrack current = player; player = null;
        if (current != null) { try { current.stop(); } catch (RuntimeException ignored) {} current.release(); }
        main.post(() -> { playing = false; if (!closed) host.playback(false); });
      }
    });
  }

  private void stopPlayback() {
    // Sets the cancel flag that the playback loops check, and stops any running track at once.
    playbackCancelled = true; AudioTrack current = player;
    if (current != null) try { current.stop(); } catch (RuntimeException ignored) {}
  }

  private void issue(String code) {
    String message;
    // Checked in order: quota or balance codes first, then save or storage codes;
    // OFFLINE_SAVE_FAILED therefore gets the storage message, and any other code the generic one.
    if (code.contains("QUOTA") || code.contains("BALANCE")) {
      message = tr("额度不足，原记录仍保留。充值后可继续处理。",
          "Недостаточно единиц. Запись сохранена; пополните баланс и продолжите.");
    } else if (code.contains("SAVE") || code.contains("STORAGE")) {
      message = tr("记录暂时无法保存，请检查手机空间后重试。",
          "Не удалось сохранить запись. Проверьте свободное место.");
    } else {
      message = tr("暂未完成，原记录仍保留，可稍后继续。",
          "Обработка не завершена. Запись сохранена, можно продолжить позже.");
    }
    notice(message);
  }

  /**
   * Notices are shown only while the controller is open and the host is in the foreground.
   */
  private void notice(String message) { if (!closed && host.foreground()) AppNotice.show(activity, message); }
  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(18), dp(14), dp(18), dp(16)); return layout;
  }
  private TextView text(String value, int size) {
    TextView view = new TextView(activity); view.setText(value); view.setTextSize(size);
    view.setTextColor(0xff171717); view.setPadding(0, dp(5), 0, dp(5));
    view.setTextIsSelectable(true); return view;
  }
  private Button button(String value, Runnable action) {
    Button button = new Button(activity); button.setAllCaps(false); button.setText(value);
    button.setTextSize(14); button.setTextColor(0xff171717);
    button.setBackground(PreviewDialogStyle.round(activity, 0xfff5f5f5, 16));
    button.setMinHeight(dp(42)); button.setMinimumHeight(dp(42));
    button.setPadding(dp(12), dp(8), dp(12), dp(8));
    button.setOnClickListener(view -> action.run()); return button;
  }
  private LinearLayout.LayoutParams space() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(8); return params;
  }
  private int dp(float value) { return PreviewDialogStyle.dp(activity, value); }
  private void own(Dialog dialog) {
    // The dismiss listener keeps children limited to dialogs that are still open.
    children.add(dialog); dialog.setOnDismissListener(ignored -> children.remove(dialog));
  }

  @Override public void close() {
    if (closed) return;
    // closed is set first so callbacks already in flight stop at their checks; then the
    // coordinator closes and playback is cancelled.
    closed = true; refinement.close(); stopPlayback();
    if (historyDialog != null) historyDialog.dismiss();
    for (Dialog dialog : new ArrayList<>(children)) dialog.dismiss(); children.clear();
    // The store's close is queued behind any pending background work, and shutdown still lets
    // those queued tasks run.
    io.execute(store::close); io.shutdown();
  }
}

/*
 * Shows a tall dialog that loads a conversation's recorded audio and attached photos through
 * TranslationMediaClient, plays the audio clips back to back as one timeline, and lists the photos
 * as cards with their original text. Every asynchronous reply is checked with owns against the
 * current dialog and an epoch counter, which each open, closeDialog and dismissal of the current
 * dialog increments, so late replies for an earlier dialog are dropped. One MediaPlayer exists at
 * a time: playClip releases the old one, prepareClip builds the next, and its completion listener
 * chains to the following clip. When audio is restricted to a time window, GroupMediaAudio first
 * cuts each clip into a local file. Photos are decoded on one background thread and posted back to
 * the main looper, and close() stops everything for good.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns one fetched-media overlay so request tokens and players never outlive the panel. */
final class TranslationMediaPanel implements AutoCloseable {
    /**
     * Called through notifyPlayback, and only when the overall playing state actually changes.
     */
    interface PlaybackListener { void onPlayback(TranslationMediaPanel panel, boolean playing); }

    private final Activity activity;
    private final TranslationMediaClient client;
    private final PlaybackListener playback;
    /**
     * Chooses which of the two strings tr returns for every label in the panel.
     */
    private final boolean russian;
    /**
     * Main-looper handler used to post decoded bitmaps back to the UI and to run the progress
     * tick.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single background thread, so photo decodes run one at a time off the main thread; close()
     * shuts it down.
     */
    private final ExecutorService photos = Executors.newSingleThreadExecutor();
    /**
     * Generation counter. Each open, closeDialog and dismissal of the current dialog raises it,
     * and callbacks compare the value they captured against it to detect that they are stale.
     */
    private long epoch;
    /**
     * Set only by close() and never cleared, so both open methods return immediately afterwards.
     */
    private boolean closed;
    /**
     * Last state reported to the listener, used to suppress repeated notifications.
     */
    private boolean playbackActive;
    private Dialog dialog;
    private Dialog zoomDialog;
    private MediaPlayer player;
    private Button play;
    private Button sentencePlay;
    private SeekBar seek;
    private TextView status;
    private AudioTimeline timeline;
    /**
     * Audio items in playback order. Positions here match the timeline's clip indexes and
     * clipWindows.
     */
    private List<JSONObject> clips = Collections.emptyList();
    /**
     * Index into clips of the clip the current player, or the pending scoped preparation, belongs
     * to.
     */
    private int clipIndex;
    /**
     * Records which button started playback: true for the sentence button, false for the
     * whole-conversation button. It decides which button shows pause or continue.
     */
    private boolean sentencePlayback;
    /**
     * When true, playClip must first cut the clip through GroupMediaAudio instead of streaming it
     * directly.
     */
    private boolean partialAudio;
    /**
     * True only between the current player's onPrepared callback and its release; start, pause and
     * seek on the player depend on it.
     */
    private boolean prepared;
    /**
     * Desired playing state. If the player is not prepared yet, onPrepared applies it when
     * preparation finishes.
     */
    private boolean playWhenReady;
    /**
     * While the user drags the seek bar, renderProgress leaves the bar and status alone so the
     * thumb does not jump.
     */
    private boolean dragging;

    /**
     * Builds a panel that reports playback to no listener.
     */
    TranslationMediaPanel(Activity activity, TranslationMediaClient client, boolean russian) {
        this(activity, client, russian, null);
    }

    TranslationMediaPanel(Activity activity, TranslationMediaClient client, boolean russian,
                          PlaybackListener playback) {
        this.activity = activity;
        this.client = client;
        this.russian = russian;
        this.playback = playback;
    }

    /**
     * Converts density-independent pixels to pixels through PreviewDialogStyle.
     */
    private int dp(float v) { return PreviewDialogStyle.dp(activity, v); }
    /**
     * Returns the Russian string when russian is set, otherwise the Chinese one.
     */
    private String tr(String zh, String ru) { return russian ? ru : zh; }

    /**
     * Opens the panel for a single session without a scope. An empty entryId lists every photo;
     * otherwise only photos whose entryId equals it are listed, and entryAt positions the sentence
     * button.
     */
    void open(String session, String entryId, long entryAt) {
        if (closed || activity.isFinishing()) return;
        closeDialog();
        // Unscoped audio is always streamed whole from client.privateUrl, never trimmed.
        partialAudio = false;
        clipWindows = Collections.emptyList();
        // Identifies this dialog's generation; every reply below passes it to owns before it
        // touches the views.
        final long owner = ++epoch;
        LinearLayout root = column();
        root.setPadding(dp(18), dp(14), dp(18), dp(16));
        final Dialog panel = PreviewDialogStyle.createTall(activity, root);
        dialog = panel;
        root.addView(PreviewDialogStyle.header(activity,
                tr("原声与照片", "Оригинальная запись и фото"), panel::dismiss));
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = column();
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll area take all the space left below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        final TextView loading = text(tr("正在读取…", "Загрузка…"), 14);
        content.addView(loading);
        // After closeDialog replaces the dialog, dialog no longer equals panel and this does
        // nothing. On a user dismissal it clears the dialog, raises the epoch so pending replies
        // are ignored, and frees the audio.
        panel.setOnDismissListener(d -> {
            if (dialog == panel) { dialog = null; epoch++; releasePlayer(); closeGroupAudio(); }
        });
        PreviewDialogStyle.showTall(panel);
        PreviewDialogStyle.tallBody(panel, root);

        client.load(session, new TranslationMediaClient.Reply() {
            @Override public void ready(JSONObject data) {
                if (!owns(panel, owner)) return;
                // Removes the loading text; the reply's content replaces it.
                content.removeAllViews();
                final JSONArray audio = data.optJSONArray("audio");
                final JSONArray photos = data.optJSONArray("photos");
                ArrayList<JSONObject> playable = new ArrayList<>();
                if (audio != null) for (int i = 0; i < audio.length(); i++) {
                    JSONObject item = audio.optJSONObject(i);
                    // A missing durationMs reads as 0 through optLong, so the item is skipped
                    // together with non-positive durations.
                    if (item != null && item.optLong("durationMs") > 0) playable.add(item);
                }
                // Unscoped clips are ordered by capturedAt.
                playable.sort((a,b) -> Long.compare(a.optLong("capturedAt"), b.optLong("capturedAt")));
                clips = playable;
                // The player controls appear only when at least one clip qualified. Otherwise one
                // message explains why, depending on remoteUnavailable.
                if (!playable.isEmpty()) audio(content, entryId, entryAt);
                else content.addView(text(data.optBoolean("remoteUnavailable")
                        ? tr("云端暂时无法读取，以下是本机待同步照片",
                             "Облако пока недоступно. Ниже — фото на этом устройстве, ожидающие синхронизации.")
                        : tr("这段对话暂无可回放的原声",
                             "В этом разговоре пока нет аудиозаписи"), 14));
                ArrayList<JSONObject> local = new ArrayList<>();
                if (photos != null) for (int i = 0; i < photos.length(); i++) {
                    JSONObject photo = photos.optJSONObject(i);
                    if (photo != null && (entryId.isEmpty()
                            || entryId.equals(photo.optString("entryId")))) local.add(photo);
                }
                // Originals are fetched first because gallery shows only photos whose entryId is a
                // key in the returned map.
                if (!local.isEmpty()) client.loadOriginals(session, new
                        ConversationHistoryStore.Callback<Map<String, String>>() {
                    @Override public void onResult(Map<String, String> originals) {
                        if (owns(panel, owner)) gallery(content, local, panel, owner, originals);
                    }
                    // On this error no photos appear; only the message is added.
                    @Override public void onError(String ignored) {
                        if (owns(panel, owner)) content.addView(text(tr(
                                "照片暂未显示，原文可见状态读取失败，请稍后重试",
                                "Фото пока скрыты: не удалось проверить доступные реплики. Повторите позже."), 13));
                    }
                });
                // This hint appears only when a specific entry was requested and none of the
                // photos matched it.
                if (local.isEmpty() && !entryId.isEmpty())
                    content.addView(text(tr("这句还没有附加照片", "К этой реплике пока нет фото"), 13));
            }
            // Keeps the loading view but replaces its text with a retry message.
            @Override public void failed(int status) {
                if (owns(panel, owner)) loading.setText(tr("暂时无法读取，请稍后重试",
                        "Не удалось загрузить. Повторите позже."));
            }
        });
    }

    /**
     * Opens the panel for a scope that maps session ids to the entry ids each one may show. The
     * scope is validated first, then every session's media is loaded in sequence by ScopedLoad.
     */
    void open(ConversationHistoryStore.MediaScope scope, String entryId, long entryAt) {
        if (closed || activity.isFinishing() || scope == null) return;
        closeDialog();
        // With restrictAudio set, every clip is trimmed to the scope's audio window before it is
        // played.
        partialAudio = scope.restrictAudio;
        clipWindows = Collections.emptyList();
        final long owner = ++epoch;
        LinearLayout root = column();
        root.setPadding(dp(18), dp(14), dp(18), dp(16));
        final Dialog panel = PreviewDialogStyle.createTall(activity, root);
        dialog = panel;
        root.addView(PreviewDialogStyle.header(activity,
                tr("原声与照片", "Оригинальная запись и фото"), panel::dismiss));
        final ScrollView scroll = new ScrollView(activity);
        final LinearLayout content = column();
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        final TextView loading = text(tr("正在读取…", "Загрузка…"), 14);
        content.addView(loading);
        panel.setOnDismissListener(d -> {
            if (dialog == panel) { dialog = null; epoch++; releasePlayer(); closeGroupAudio(); }
        });
        PreviewDialogStyle.showTall(panel);
        PreviewDialogStyle.tallBody(panel, root);

        // When no entry is requested the check passes at once; otherwise the entry must belong to
        // at least one session's set.
        boolean found = entryId == null || entryId.isEmpty();
        for (Map.Entry<String, Set<String>> raw : scope.entriesBySession.entrySet()) {
            // If any session key is not 1 to 128 letters, digits, underscores or hyphens, or its
            // set is null, the whole load stops with a message.
            if (!raw.getKey().matches("[A-Za-z0-9_-]{1,128}") || raw.getValue() == null) {
                loading.setText(tr("对话范围暂时无法读取", "Не удалось определить границы разговора"));
                return;
            }
            if (raw.getValue().contains(entryId)) found = true;
        }
        // A scope with more than 128 sessions is rejected like an entry outside the scope; for
        // example, 129 keys fail even when the entry was found.
        if (!found || scope.entriesBySession.size() > 128) {
            loading.setText(tr("这条原话不在当前对话范围内",
                    "Реплика не относится к этому разговору"));
            return;
        }
        // A null entryId is normalised to the empty string, and the chain starts at the first
        // session.
        new ScopedLoad(scope, entryId == null ? "" : entryId, entryAt, panel, owner, content, loading).load(0);
    }

    /** Loads the media of every session in the scope one after another, then renders them together. */
    private final class ScopedLoad {
        final ConversationHistoryStore.MediaScope scope;
        final String entry;
        final long entryAt;
        final Dialog panel;
        final long owner;
        final LinearLayout content;
        final TextView loading;
        /**
         * Accepted audio items, as copies that may have been trimmed to the scope window.
         */
        final ArrayList<JSONObject> audio = new ArrayList<>();
        /**
         * Photos accepted from all sessions, later filtered again by gallery against originals.
         */
        final ArrayList<JSONObject> attached = new ArrayList<>();
        /**
         * Original texts merged from every queried session, keyed by entry id.
         */
        final Map<String, String> originals = new HashMap<>();
        /**
         * Keyed by the copy object itself (reference identity), so each accepted copy finds the
         * window it was trimmed with.
         */
        final Map<JSONObject, GroupMediaAudio.Window> windows = new IdentityHashMap<>();
        final List<String> raws;
        /**
         * Set when any session reports remoteUnavailable, fails to load, or has an audio item that
         * throws. It suppresses all audio in renderAudio.
         */
        boolean failed;

        ScopedLoad(ConversationHistoryStore.MediaScope scope, String entry, long entryAt,
                   Dialog panel, long owner, LinearLayout content, TextView loading) {
            this.scope = scope;
            this.entry = entry;
            this.entryAt = entryAt;
            this.panel = panel;
            this.owner = owner;
            this.content = content;
            this.loading = loading;
            // Fixes the session order once, so both chains visit the same index sequence.
            raws = new ArrayList<>(scope.entriesBySession.keySet());
        }

        /**
         * Each step re-checks owns, so dismissing the dialog stops the chain at the next reply.
         */
        void load(final int index) {
            if (!owns(panel, owner)) return;
            // Audio is rendered before the originals chain starts, which places the player above
            // the photo cards.
            if (index >= raws.size()) { renderAudio(); loadOriginals(0); return; }
            final String raw = raws.get(index);
            client.load(raw, new TranslationMediaClient.Reply() {
                @Override public void ready(JSONObject bundle) {
                    if (!owns(panel, owner)) return;
                    if (bundle.optBoolean("remoteUnavailable")) failed = true;
                    JSONArray audioArray = bundle.optJSONArray("audio");
                    JSONArray photoArray = bundle.optJSONArray("photos");
                    Set<String> allowed = scope.entriesBySession.get(raw);
                    if (audioArray != null) for (int i = 0; i < audioArray.length(); i++) {
                        // Any exception while reading an item marks the whole load as failed
                        // instead of quietly skipping that item.
                        try {
                            JSONObject item = audioArray.getJSONObject(i);
                            String path = item.optString("contentPath"), id = item.optString("id");
                            // An item is accepted only when its id matches the pattern, its
                            // contentPath is exactly the path built from this session and id, and
                            // its duration is positive. For session "abc" and id "x1" the path
                            // must be /v1/translation-media/sessions/abc/audio/x1.
                            if (!id.matches("[A-Za-z0-9_-]{1,100}")
                                    || !path.equals("/v1/translation-media/sessions/" + raw + "/audio/" + id)
                                    || item.optLong("durationMs") <= 0) continue;
                            // The round trip through toString makes an independent object, so the
                            // put calls below leave the bundle's item unchanged.
                            JSONObject copy = new JSONObject(item.toString());
                            if (scope.restrictAudio) {
                                // Overlaps the clip's span with the scope's audio window; a null
                                // result means there is no overlap and the clip is skipped.
                                GroupMediaAudio.Window window = GroupMediaAudio.intersection(
                                        item.optLong("capturedAt"), item.optLong("durationMs"),
                                        scope.audioStartAt, scope.audioEndAt);
                                if (window == null) continue;
                                // Shifts the start and shortens the duration to the overlap. For
                                // example, capturedAt 10000 with fromMs 2000 becomes 12000, so
                                // sorting and the timeline use only the trimmed part.
                                copy.put("capturedAt", item.optLong("capturedAt") + window.fromMs)
                                        .put("durationMs", window.durationMs());
                                windows.put(copy, window);
                            }
                            audio.add(copy);
                        } catch (Exception ignored) { failed = true; }
                    }
                    // A photo must match its session's path layout, belong to an entry allowed for
                    // that session, and match the requested entry if there is one.
                    if (photoArray != null) for (int i = 0; i < photoArray.length(); i++) {
                        JSONObject item = photoArray.optJSONObject(i);
                        if (item != null && belongsToRawPhoto(raw, item)
                                && allowed.contains(item.optString("entryId"))
                                && (entry.isEmpty() ||
                                entry.equals(item.optString("entryId")))) attached.add(item);
                    }
                    // The next session is requested only after this reply is processed, so
                    // requests never overlap.
                    load(index + 1);
                }
                @Override public void failed(int status) {
                    // A failed session is recorded, but the chain still moves on so the photos
                    // from other sessions can appear.
                    if (owns(panel, owner)) { failed = true; load(index + 1); }
                }
            });
        }

        void renderAudio() {
            content.removeAllViews();
            // Ties on capturedAt are broken by contentPath, so clips from different sessions with
            // equal start times always play in the same order.
            audio.sort((a,b) -> {
                int c = Long.compare(a.optLong("capturedAt"), b.optLong("capturedAt"));
                return c != 0 ? c : a.optString("contentPath").compareTo(b.optString("contentPath"));
            });
            // A single failure hides all audio, even clips from sessions that did load. With
            // restrictAudio and an audioEndAt of 0, the user is asked to finish the conversation
            // first.
            if (!failed && !audio.isEmpty()) {
                clips = audio;
                // Built in the same order as clips. Without restrictAudio the map is empty and
                // each entry is null, but partialAudio is then false and the list is never read.
                ArrayList<GroupMediaAudio.Window> trusted = new ArrayList<>();
                for (JSONObject clip : audio) trusted.add(windows.get(clip));
                clipWindows = trusted;
                audio(content, entry, entryAt);
                // Shown below the controls whenever the audio was trimmed to the scope window.
                if (scope.restrictAudio) content.addView(text(tr("仅播放本段原声，边界处可能略短。",
                        "Только этот разговор. Запись у границ может быть немного короче."), 12));
            } else if (failed) content.addView(text(tr("这段对话的原声暂未完整读取，请稍后重试",
                    "Не удалось полностью загрузить запись этого разговора. Повторите позже."), 14));
            else if (scope.restrictAudio && scope.audioEndAt == 0)
                content.addView(text(tr("请先结束本段对话，再播放这段原声",
                        "Сначала завершите этот разговор, затем включите его запись."), 14));
            else content.addView(text(tr("这段对话暂无可单独回放的原声",
                    "Для этого разговора пока нет отдельной аудиозаписи"), 14));
        }

        /**
         * Walks the sessions again, asking for originals only where some attached photo belongs to
         * that session, and shows the gallery once every session has been handled.
         */
        void loadOriginals(final int index) {
            if (!owns(panel, owner)) return;
            if (index >= raws.size()) {
                // The gallery receives the merged map; photos whose entry has no key in it stay
                // hidden.
                if (!attached.isEmpty()) gallery(content, attached, panel, owner, originals);
                else if (!entry.isEmpty()) content.addView(text(tr("这句还没有附加照片",
                        "К этой реплике пока нет фото"), 13));
                return;
            }
            boolean query = false;
            String raw = raws.get(index);
            for (JSONObject photo : attached)
                if (scope.entriesBySession.get(raw).contains(photo.optString("entryId")))
                { query = true; break; }
            // Sessions without attached photos are skipped without a request.
            if (!query) { loadOriginals(index + 1); return; }
            client.loadOriginals(raw, new ConversationHistoryStore.Callback<Map<String, String>>() {
                @Override public void onResult(Map<String, String> result) {
                    if (!owns(panel, owner)) return;
                    // Only entries allowed for this session are copied, so one session's reply
                    // cannot supply text for another session's entries.
                    for (Map.Entry<String, String> item : result.entrySet())
                        if (scope.entriesBySession.get(raw).contains(item.getKey()))
                            originals.put(item.getKey(), item.getValue());
                    loadOriginals(index + 1);
                }
                // The warning is added and the chain continues; photos of this session then stay
                // hidden because their keys are missing.
                @Override public void onError(String ignored) {
                    if (owns(panel, owner)) {
                        content.addView(text(tr("部分照片暂未显示：原文可见状态读取失败",
                                "Некоторые фото скрыты: не удалось проверить доступные реплики."), 13));
                        loadOriginals(index + 1);
                    }
                }
            });
        }
    }

    /**
     * Checks that a photo's id and entryId match their patterns and that its contentPath matches
     * the expected layout, with each colon in the entry id written as %3A. Session "s", entry
     * "a:1" and id "p" must give /v1/translation-media/sessions/s/entries/a%3A1/photos/p.
     */
    private static boolean belongsToRawPhoto(String raw, JSONObject photo) {
        String id = photo.optString("id"), entry = photo.optString("entryId"),
                path = photo.optString("contentPath");
        return id.matches("[A-Za-z0-9_-]{1,100}") && entry.matches("[A-Za-z0-9_:-]{1,240}")
                && path.equals("/v1/translation-media/sessions/" + raw
                + "/entries/" + entry.replace(":", "%3A") + "/photos/" + id);
    }

    /**
     * Keeps photos whose entryId is a key in the map, even when the value is empty; a null map
     * hides them all.
     */
    private static List<JSONObject> visiblePhotos(List<JSONObject> photos,
                                                   Map<String, String> availableOriginals) {
        ArrayList<JSONObject> result = new ArrayList<>();
        if (availableOriginals == null) return result;
        for (JSONObject photo : photos)
            if (availableOriginals.containsKey(photo.optString("entryId"))) result.add(photo);
        return result;
    }

    /**
     * Adds a heading and one card per visible photo. Each card starts with a loading hint and
     * fills its image asynchronously through client.image and the decode thread.
     */
    private void gallery(LinearLayout parent, List<JSONObject> allPhotos, Dialog panel,
                         long owner, Map<String, String> originals) {
        final List<JSONObject> photos = visiblePhotos(allPhotos, originals);
        // Nothing is added at all, not even the heading, when no photo is visible.
        if (photos.isEmpty()) return;
        final TextView title = text(tr("照片", "Фото") + " · " + photos.size(), 16);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(20);
        titleParams.bottomMargin = dp(6);
        parent.addView(title, titleParams);
        for (int i = 0; i < photos.size(); i++) {
            final JSONObject photo = photos.get(i);
            final LinearLayout card = column();
            card.setPadding(dp(10), dp(10), dp(10), dp(8));
            card.setBackground(PreviewDialogStyle.round(activity, 0xfff7f7f7, 16));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = dp(20);
            parent.addView(card, cardParams);
            TextView number = text(tr("照片 ", "Фото ") + (i + 1) + " / " + photos.size(), 12);
            number.setPadding(0, 0, 0, dp(10));
            card.addView(number);
            final SquareImageView image = new SquareImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackgroundColor(0xffffffff);
            image.setContentDescription(tr("查看完整照片", "Посмотреть полное фото"));
            card.addView(image, new LinearLayout.LayoutParams(-1, -2));
            // A missing or blank original is shown as unavailable rather than as an empty line.
            String original = originals.get(photo.optString("entryId"));
            TextView originalView = text(tr("原文", "Оригинал") + "\n" + (original == null || original.trim().isEmpty()
                    ? tr("这条原文暂不可用", "Исходная реплика пока недоступна") : original), 14);
            originalView.setTextColor(0xff171717);
            originalView.setTextIsSelectable(true);
            originalView.setPadding(0, dp(12), 0, dp(4));
            card.addView(originalView);
            final TextView hint = text(tr("照片读取中…", "Загрузка фото…"), 12);
            hint.setPadding(0, dp(10), 0, dp(2));
            card.addView(hint);
            // Photos still on the device get a status line, worded by uploadBlocked, and a retry
            // button.
            if (photo.optBoolean("pendingUpload")) {
                TextView pending = text(photo.optBoolean("uploadBlocked")
                        ? tr("照片仍保存在本机，同步受阻，可重试",
                             "Фото остаётся на устройстве. Синхронизация приостановлена — повторите попытку.")
                        : tr("照片已保存在本机，等待自动同步",
                             "Фото сохранено на устройстве и ожидает автоматической синхронизации"), 12);
                pending.setTextColor(0xff555555);
                card.addView(pending);
                final Button retry = button(tr("重试同步", "Повторить синхронизацию"));
                LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-2, dp(36));
                retryParams.topMargin = dp(6);
                card.addView(retry, retryParams);
                retry.setOnClickListener(v -> {
                    // The button stays disabled until the retry answers, so repeated taps do not
                    // start parallel retries.
                    retry.setEnabled(false);
                    client.retryPendingPhoto(photo, new TranslationMediaClient.Reply() {
                        @Override public void ready(JSONObject ignored) {
                            pending.setText(tr("照片已保存在本机，等待自动同步",
                                    "Фото сохранено на устройстве и ожидает автоматической синхронизации"));
                            retry.setEnabled(true);
                        }
                        @Override public void failed(int ignored) {
                            retry.setEnabled(true);
                            pending.setText(tr("照片状态已更新，请重新打开查看",
                                    "Состояние фото изменилось. Откройте окно снова."));
                        }
                    });
                });
            }
            // The photo file is decoded to at most 960 pixels on the decode thread. owns is
            // checked on arrival and again on the main thread, because the dialog may change while
            // decoding.
            client.image(photo, new TranslationMediaClient.FileReply() {
                @Override public void ready(final File file) {
                    if (!owns(panel, owner)) return;
                    TranslationMediaPanel.this.photos.execute(() -> {
                        final Bitmap bitmap = decodePhoto(file, 960);
                        main.post(() -> {
                            // A bitmap decoded for a dialog that is gone is recycled instead of
                            // displayed.
                            if (!owns(panel, owner)) { if (bitmap != null) bitmap.recycle(); return; }
                            if (bitmap == null) {
                                hint.setText(tr("照片暂时无法读取", "Не удалось загрузить фото"));
                                return;
                            }
                            image.setImageBitmap(bitmap);
                            hint.setText(tr("点照片查看大图", "Нажмите, чтобы увеличить"));
                            // The zoom view decodes the same file again at a larger size instead
                            // of reusing this bitmap.
                            image.setOnClickListener(v -> zoom(file));
                        });
                    });
                }
                @Override public void failed() {
                    if (owns(panel, owner)) {
                        hint.setText(tr("照片暂时无法读取", "Не удалось загрузить фото"));
                    }
                }
            });
        }
    }

    /**
     * ImageView whose height always equals its measured width; the height spec is ignored.
     */
    private static final class SquareImageView extends ImageView {
        SquareImageView(Context context) { super(context); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // With no width from the parent, the suggested minimum width keeps the view from
            // collapsing to zero.
            if (width <= 0) width = getSuggestedMinimumWidth();
            setMeasuredDimension(width, width);
        }
    }

    /**
     * Any decode exception becomes null, which callers show as a photo that could not be loaded.
     */
    private static Bitmap decodePhoto(File file, int maximum) {
        try { return TranslationPhotoCapture.decodeUpright(file, maximum); }
        catch (Exception e) { return null; }
    }

    /**
     * True only while the panel is open, the given dialog is still the current one, and no open,
     * close or dismissal has happened since the owner value was taken.
     */
    private boolean owns(Dialog panel, long owner) {
        return !closed && dialog == panel && owner == epoch;
    }

    /**
     * Reports a change only once per transition, so callers can call it freely.
     */
    private void notifyPlayback(boolean active) {
        if (playbackActive == active) return;
        playbackActive = active;
        if (playback != null) playback.onPlayback(this, active);
    }

    /**
     * Builds a timeline from the clips' durations and adds the whole-conversation button, seek bar
     * and status line, plus a sentence button when entryId is set.
     */
    private void audio(LinearLayout parent, String entryId, long entryAt) {
        long[] durations = new long[clips.size()];
        for (int i = 0; i < clips.size(); i++) durations[i] = clips.get(i).optLong("durationMs");
        timeline = new AudioTimeline(durations);
        sentencePlayback = false;
        parent.addView(text(tr("对话原声", "Аудиозапись разговора"), 15));
        play = button(tr("播放整段", "Весь разговор"));
        parent.addView(play, new LinearLayout.LayoutParams(-1, dp(40)));
        play.setOnClickListener(v -> {
            // && binds tighter than ||: with no player and no scoped preparation, or while
            // sentence playback is active, playback restarts from the first clip; otherwise the
            // current playback is toggled.
            if (player == null && !preparingScopedClip || sentencePlayback) {
                sentencePlayback = false; playClip(0, 0);
            } else {
                togglePlayback();
            }
        });

        seek = new SeekBar(activity);
        seek.setProgressTintList(ColorStateList.valueOf(0xff333333));
        seek.setThumbTintList(ColorStateList.valueOf(0xff555555));
        parent.addView(seek, new LinearLayout.LayoutParams(-1, dp(40)));
        // The seek range comes from the timeline and is refreshed again once real durations are
        // known.
        seek.setMax(timeline.seekMaximum());
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Dragging only updates the status text; the actual seek waits until the finger is
                // lifted.
                if (user && status != null) status.setText(clock(timeline.elapsedAtProgress(p)) +
                        " / " + clock(timeline.totalMs()));
            }
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                // Converts the final bar position to elapsed milliseconds over all clips and seeks
                // there.
                seekTo(timeline.elapsedAtProgress(s.getProgress()));
            }
        });

        status = text(tr("点击播放收听原声", "Нажмите, чтобы послушать оригинал") + " · "
                + clock(timeline.totalMs()), 12);
        parent.addView(status);

        sentencePlay = null;
        if (!entryId.isEmpty()) {
            sentencePlay = button(tr("从这句附近播放", "С этой реплики (примерно)"));
            parent.addView(sentencePlay, new LinearLayout.LayoutParams(-1, dp(40)));
            sentencePlay.setOnClickListener(v -> {
                // Mirror of the whole-conversation button: it starts a new sentence playback
                // unless sentence playback is already running or preparing.
                if (player == null && !preparingScopedClip || !sentencePlayback) {
                    int index = 0; long offset = 0;
                    // A clip with the same entryId wins at offset 0, and so does the first clip
                    // containing entryAt. Otherwise the last clip starting at or before entryAt is
                    // used, with the offset clamped to its end. Clips at 0 and 10000, each lasting
                    // 5000, with entryAt 7000 give clip 0 at offset 4999. An entryAt before every
                    // clip gives clip 0 at 0.
                    for (int i = 0; i < clips.size(); i++) {
                        JSONObject clip = clips.get(i);
                        long start = clip.optLong("capturedAt");
                        long duration = clip.optLong("durationMs");
                        if (entryId.equals(clip.optString("entryId"))) { index = i; offset = 0; break; }
                        if (entryAt >= start && entryAt < start + duration) {
                            index = i; offset = Math.max(0, entryAt - start); break;
                        }
                        if (entryAt >= start) {
                            index = i;
                            offset = Math.max(0, Math.min(duration - 1, entryAt - start));
                        }
                    }
                    sentencePlayback = true;
                    playClip(index, offset);
                } else {
                    togglePlayback();
                }
            });
        }
    }

    /**
     * Flips the desired state. If the player is not prepared yet, only the flag and button labels
     * change, and onPrepared applies the flag later.
     */
    private void togglePlayback() {
        try {
            playWhenReady = !playWhenReady;
            if (!playWhenReady) notifyPlayback(false);
            if (prepared && player != null) {
                if (playWhenReady) {
                    notifyPlayback(true);
                    player.start();
                    // Removing before posting keeps just one tick loop running.
                    main.removeCallbacks(tick);
                    main.post(tick);
                } else {
                    player.pause();
                    notifyPlayback(false);
                }
            }
            updatePlaybackButtons();
        } catch (Exception ignored) {
            // A failing start or pause is handled like any playback error: the player is released
            // and a retry is offered.
            issue();
        }
    }

    /**
     * The button that started the current playback shows pause or continue; the other keeps its
     * start label.
     */
    private void updatePlaybackButtons() {
        String toggle = tr(playWhenReady ? "暂停" : "继续播放",
                playWhenReady ? "Пауза" : "Продолжить");
        if (play != null) play.setText(player == null && !preparingScopedClip || sentencePlayback
                ? tr("播放整段", "Весь разговор") : toggle);
        if (sentencePlay != null) sentencePlay.setText(player == null && !preparingScopedClip
                || !sentencePlayback ? tr("从这句附近播放", "С этой реплики (примерно)") : toggle);
    }

    /**
     * Maps elapsed time on the whole timeline to a clip and offset. If that clip is not the
     * prepared one, it is prepared again, keeping the current play intent; otherwise the player
     * seeks within it.
     */
    private void seekTo(long elapsed) {
        try {
            AudioTimeline.Position position = timeline.locate(elapsed);
            boolean shouldPlay = (player != null || preparingScopedClip) && playWhenReady;
            if (player == null || !prepared || position.clipIndex != clipIndex) {
                playClip(position.clipIndex, position.offsetMs, shouldPlay);
            } else {
                player.seekTo((int) position.offsetMs);
                renderProgress(elapsed);
            }
        } catch (Exception ignored) {
            issue();
        }
    }

    /**
     * Refreshes the progress every 300 ms and stops rescheduling itself once the player is gone,
     * unprepared or the panel is closed.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player == null || !prepared || closed) return;
            try { renderProgress(timeline.elapsedMs(clipIndex, player.getCurrentPosition())); }
            catch (Exception ignored) {}
            main.postDelayed(this, 300);
        }
    };

    /**
     * Also resets the seek maximum, because prepared clips can change the timeline's total length.
     */
    private void renderProgress(long elapsed) {
        if (dragging) return;
        seek.setMax(timeline.seekMaximum());
        seek.setProgress(timeline.seekProgress(elapsed));
        status.setText(clock(elapsed) + " / " + clock(timeline.totalMs()));
    }

    /**
     * Trim windows in the same order as clips; read only when partialAudio is set.
     */
    private List<GroupMediaAudio.Window> clipWindows = Collections.emptyList();
    /**
     * Raised for each scoped request and for each release, so a materialize reply issued before
     * the latest change is discarded.
     */
    private long audioRequest;
    private GroupMediaAudio groupAudio;
    /**
     * Local trimmed file in use by the player, handed back to groupAudio when the player is
     * released.
     */
    private File playingScopedFile;
    /**
     * True while a trimmed clip is being produced; buttons and click handlers treat this like
     * having a player.
     */
    private boolean preparingScopedClip;

    private void playClip(int index, long offset) { playClip(index, offset, true); }

    /**
     * An index outside clips ends playback. Otherwise the old player is released without telling
     * the listener, so moving between clips does not report a stop.
     */
    private void playClip(int index, long offset, boolean autoplay) {
        if (index < 0 || index >= clips.size()) {
            releasePlayer();
            updatePlaybackButtons();
            return;
        }
        releasePlayer(true);
        clipIndex = index;
        playWhenReady = autoplay;
        final JSONObject clip = clips.get(index);
        // Captured so a reply that arrives after a dialog change is ignored.
        final long sourceEpoch = epoch;
        if (partialAudio) {
            // A missing window for a scoped clip cannot be trimmed, so it is reported as a
            // playback failure.
            if (index >= clipWindows.size() || clipWindows.get(index) == null) { issue(); return; }
            if (groupAudio == null) groupAudio = new GroupMediaAudio(activity, client);
            final GroupMediaAudio source = groupAudio;
            final long request = ++audioRequest;
            preparingScopedClip = true;
            updatePlaybackButtons();
            status.setText(tr("正在准备本段原声…", "Подготовка записи этого разговора…"));
            source.materialize(clip, clipWindows.get(index), new GroupMediaAudio.Reply() {
                @Override public void ready(File file) {
                    // A stale reply returns its file to the source instead of playing it, so the
                    // file is not left unowned.
                    if (closed || sourceEpoch != epoch || request != audioRequest || dialog == null)
                    { source.release(file); return; }
                    preparingScopedClip = false; playingScopedFile = file;
                    prepareClip(index, offset, file);
                }
                @Override public void failed() {
                    // Failures are shown only when this request is still the current one.
                    if (!closed && sourceEpoch == epoch && request == audioRequest) {
                        preparingScopedClip = false; issue();
                    }
                }
            });
            return;
        }
        prepareClip(index, offset, null);
    }

    /**
     * Creates the player for one clip: it streams from client.privateUrl with
     * client.privateHeaders when no local file is given, otherwise it plays the trimmed local
     * file, and it prepares asynchronously.
     */
    private void prepareClip(final int index, final long offset, File localFile) {
        final JSONObject clip = clips.get(index);
        final long sourceEpoch = epoch;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            if (localFile == null) player.setDataSource(activity,
                    Uri.parse(client.privateUrl(clip.getString("contentPath"))), client.privateHeaders());
            else player.setDataSource(localFile.getAbsolutePath());
            player.setOnPreparedListener(mp -> {
                // Preparation that finishes for a replaced player or a changed epoch releases that
                // player and does nothing else.
                if (closed || sourceEpoch != epoch || mp != player) { mp.release(); return; }
                try {
                    prepared = true;
                    // The real duration replaces the reported one, so later clips' positions on
                    // the timeline are corrected.
                    timeline.setDuration(index, mp.getDuration());
                    seek.setMax(timeline.seekMaximum());
                    // The offset is clamped to the last millisecond; for example, offset 7000 on a
                    // clip of 5000 seeks to 4999.
                    if (offset > 0) mp.seekTo((int) Math.min(offset, Math.max(0, mp.getDuration() - 1)));
                    renderProgress(timeline.elapsedMs(index, offset));
                    if (playWhenReady) {
                        notifyPlayback(true);
                        mp.start();
                    } else {
                        notifyPlayback(false);
                    }
                    updatePlaybackButtons();
                    main.removeCallbacks(tick);
                    main.post(tick);
                } catch (Exception ignored) { issue(); }
            });
            // Completion moves on to the next clip with the current play intent; after the last
            // clip the bar is filled and the status says playback has finished.
            player.setOnCompletionListener(mp -> {
                if (mp == player) {
                    if (clipIndex + 1 < clips.size()) playClip(clipIndex + 1, 0, playWhenReady);
                    else { releasePlayer(); updatePlaybackButtons(); seek.setProgress(timeline.seekMaximum());
                        status.setText(tr("播放完毕", "Воспроизведение завершено") + " · "
                            + clock(timeline.totalMs())); }
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> {
                if (mp == player) { issue(); }
                return true;
            });
            updatePlaybackButtons();
            status.setText(tr("原声准备中…", "Подготовка аудио…") + " · "
                    + clock(timeline.totalMs()));
            player.prepareAsync();
        } catch (Exception ignored) { issue(); }
    }

    /**
     * After this the player is null, so the next tap on the whole-conversation button starts again
     * from the first clip.
     */
    private void issue() {
        releasePlayer();
        updatePlaybackButtons();
        if (status != null) status.setText(tr("原声暂时无法播放", "Не удалось воспроизвести аудио"));
        if (play != null) play.setText(tr("重试播放", "Повторить"));
    }

    /**
     * Keeps at most one zoom dialog. A small 80 dp spinner window shows while the file is decoded
     * at up to 2048 pixels, and the window is then resized to fit the image on screen.
     */
    private void zoom(File file) {
        if (zoomDialog != null) zoomDialog.dismiss();
        final Dialog view = new Dialog(activity);
        zoomDialog = view;
        view.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER));
        view.setContentView(root);
        view.setOnDismissListener(d -> { if (zoomDialog == view) zoomDialog = null; });
        view.show();
        if (view.getWindow() != null) {
            view.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            view.getWindow().setLayout(dp(80), dp(80));
            view.getWindow().setGravity(Gravity.CENTER);
            view.getWindow().setDimAmount(0.70f);
        }
        photos.execute(() -> {
            final Bitmap bitmap = decodePhoto(file, 2048);
            main.post(() -> {
                // The bitmap is recycled if the panel closed or this zoom view was replaced or
                // dismissed during decoding.
                if (closed || zoomDialog != view || !view.isShowing()) {
                    if (bitmap != null) bitmap.recycle(); return;
                }
                if (bitmap == null) {
                    view.dismiss();
                    AppNotice.show(activity, tr("照片暂时无法读取", "Не удалось загрузить фото"));
                    return;
                }
                // Available area: screen width minus 24 dp, and the configured screen height minus
                // 32 dp, each at least 1 pixel.
                int maxWidth = Math.max(1, activity.getResources().getDisplayMetrics().widthPixels - dp(24));
                int maxHeight = Math.max(1, dp(activity.getResources().getConfiguration().screenHeightDp) - dp(32));
                // The smaller ratio fits both sides; a 2000 by 1000 bitmap in a 1000 by 1500 area
                // gets 0.5 and a 1000 by 500 window. Ratios above 1 enlarge small bitmaps.
                float ratio = Math.min((float) maxWidth / bitmap.getWidth(),
                        (float) maxHeight / bitmap.getHeight());
                int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
                int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
                root.removeAllViews();
                final ImageView image = new ImageView(activity);
                image.setBackgroundColor(Color.TRANSPARENT);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setImageBitmap(bitmap);
                image.setOnClickListener(v -> view.dismiss());
                root.addView(image, new FrameLayout.LayoutParams(-1, -1));
                TextView close = new TextView(activity);
                close.setText("×"); close.setTextSize(25); close.setGravity(Gravity.CENTER);
                close.setTextColor(Color.WHITE); close.setBackground(PreviewDialogStyle.round(activity, 0x99000000, 20));
                close.setContentDescription(tr("关闭照片", "Закрыть фото"));
                FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.TOP | Gravity.RIGHT);
                closeParams.setMargins(dp(8), dp(8), dp(8), dp(8));
                root.addView(close, closeParams); close.setOnClickListener(v -> view.dismiss());
                if (view.getWindow() != null) view.getWindow().setLayout(width, height);
            });
        });
    }

    private void releasePlayer() { releasePlayer(false); }

    /**
     * Invalidates pending scoped requests, stops the tick, clears the prepared and play flags,
     * frees the player and hands back the trimmed file. With retainPlaybackState set, the listener
     * is not told that playback stopped.
     */
    private void releasePlayer(boolean retainPlaybackState) {
        ++audioRequest; preparingScopedClip = false;
        if (groupAudio != null) groupAudio.cancelPending();
        // playWhenReady is cleared here, which is why playClip sets it again only after releasing.
        main.removeCallbacks(tick); prepared = false; playWhenReady = false;
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            player.release(); player = null;
        }
        if (playingScopedFile != null) {
            if (groupAudio != null) groupAudio.release(playingScopedFile);
            playingScopedFile = null;
        }
        if (!retainPlaybackState) notifyPlayback(false);
    }

    /**
     * Closes the shared trimming source; playClip creates a new one when it is needed again.
     */
    private void closeGroupAudio() {
        if (groupAudio != null) { groupAudio.close(); groupAudio = null; }
    }

    /**
     * dialog is cleared before dismiss, so the dismiss listener sees a different dialog and skips
     * its own cleanup.
     */
    private void closeDialog() {
        ++epoch;
        releasePlayer();
        closeGroupAudio();
        if (zoomDialog != null) { zoomDialog.dismiss(); zoomDialog = null; }
        if (dialog != null) { Dialog old = dialog; dialog = null; old.dismiss(); }
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(size);
        view.setTextColor(0xff555555); view.setTypeface(PreviewDialogStyle.regular());
        view.setPadding(0, dp(10), 0, dp(10)); return view;
    }
    private Button button(String value) {
        Button view = PreviewDialogStyle.action(activity, value, false);
        view.setElevation(0); view.setStateListAnimator(null); return view;
    }
    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity); view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }
    /**
     * Formats minutes and seconds without wrapping at hours: 125000 gives "2:05", 3725000 gives
     * "62:05", and negative values give "0:00".
     */
    private static String clock(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * shutdownNow interrupts the running decode and drops queued ones, so their results are never
     * posted.
     */
    @Override public void close() {
        closed = true; closeDialog(); photos.shutdownNow();
    }
}

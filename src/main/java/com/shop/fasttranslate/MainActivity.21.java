/*
 * Keeps one set of conversation media helpers in this activity, tied to one cloud endpoint config
 * and one account owner. The helpers are the media client, audio archive, four history sync
 * objects, photo capture and timing trace. configureConversationMedia reuses the current set when
 * the config and owner are unchanged; otherwise it calls closeConversationMedia and builds a new
 * set. Each close bumps an epoch counter. Every callback captures the epoch and owner it was built
 * with and does nothing once either no longer matches, so late events from a closed set are
 * dropped. Original-audio playback from panels, legacy recordings and read-aloud is combined into
 * one flag that is pushed to cloudSpeech.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private TranslationTimingTrace translationTimingTrace;
    private HoldTranslationTiming lastHoldTiming;
    /**
     * Fixed when the activity is constructed, so every rebuilt audio archive and photo capture
     * gets the same conversation start time.
     */
    private final long conversationStartedAt = System.currentTimeMillis();
    private String uiLanguage = "zh";
    /**
     * Only the value "playing" matters here: it counts as active playback in
     * originalPlaybackGateActive.
     */
    private String readAloudState = "idle";
    /**
     * Random for each activity instance and used as the prefix of media ids, in the form
     * runId:entryId; media ids without this prefix do not update subtitles.
     */
    private final String diagnosticRunId = UUID.randomUUID().toString();
    private TranslationMediaClient conversationMedia;
    private TranslationMediaPanel conversationMediaPanel;
    private CloudEndpointConfig conversationMediaConfig;
    /**
     * Empty while no media set exists; otherwise it holds the owner the current set was built for,
     * and configureConversationMedia compares it against the live owner to detect an account
     * switch.
     */
    private String conversationMediaOwner = "";
    /**
     * Incremented on every close; callbacks compare their captured copy against it to tell whether
     * their generation is still current.
     */
    private long conversationMediaEpoch;
    /**
     * Identity-based, so each panel instance counts separately even if panels compare equal; an
     * empty set means no panel is playing original audio.
     */
    private final Set<TranslationMediaPanel> originalAudioPlaybacks =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private SessionAudioArchive historyAudioArchive;
    private HistoryVisibilitySync historyVisibilitySync;
    private PhotoHistoryArchiveSync photoHistoryArchiveSync;
    private PhotoHistoryRestoreSync photoHistoryRestoreSync;
    private ConversationHistoryArchiveSync conversationHistoryArchiveSync;
    private ConversationHistoryRestoreSync conversationHistoryRestoreSync;
    private TranslationPhotoCapture conversationPhoto;
    private HistoryMeetingController historyMeetings;
    private LegacyRecordingHistoryController legacyRecordings;
    private boolean legacyRecordingPlayback;
    /**
     * Incremented each time legacy recordings are closed.
     */
    private long legacyRecordingOwnerGeneration;
    private AccountLocalScope localScope;
    private SocialAccountState socialAccount;
    private CloudSpeechController cloudSpeech;
    private CloudReadAloud readAloud;
    private boolean readAloudBusy;
    private SubtitleView subtitles;
    /**
     * Volatile, so callbacks on other threads see the latest destroyed and foreground values
     * without locking.
     */
    private volatile boolean destroyed;
    private volatile boolean foreground;

    /**
     * Does nothing while no capture exists, which is the case whenever media is unconfigured. For
     * run id "abc" and entry 42, the capture opens with media id "abc:42". The caption is
     * preserved before the capture opens.
     */
    private void requestConversationPhoto(long entryId) {
        if (conversationPhoto == null) return;
        preservePhotoCaption(entryId);
        conversationPhoto.open(diagnosticRunId + ":" + entryId);
    }

    /**
     * True if any one source is playing: for example, one open panel with read-aloud "idle" and no
     * legacy playback still gives true.
     */
    private boolean originalPlaybackGateActive() {
        return legacyRecordingPlayback
                || !originalAudioPlaybacks.isEmpty()
                || "playing".equals(readAloudState);
    }

    /**
     * A start is ignored while destroyed or in the background, so the panel is never added to the
     * set. A stop always removes the panel. The flag is recomputed in both cases, so removing the
     * last panel while read-aloud is "playing" leaves cloudSpeech told that playback is active.
     */
    private void onOriginalPlayback(TranslationMediaPanel panel, boolean active) {
        if (active) {
            if (destroyed || !foreground) return;
            originalAudioPlaybacks.add(panel);
            // Cancels read-aloud only while it is busy, so original audio and read-aloud never
            // overlap through this path.
            if (readAloud != null && readAloudBusy) readAloud.cancel();
        } else {
            originalAudioPlaybacks.remove(panel);
        }
        if (cloudSpeech != null) cloudSpeech.setPlaybackActive(originalPlaybackGateActive());
    }

    /**
     * Tears down the whole set and is safe to call repeatedly, since each helper is checked for
     * null and nulled after closing. Read-aloud, history review and legacy recordings stop first.
     * Then the sync objects close, and the photo and conversation sync indicators on
     * historyMeetings are reset to false, false.
     */
    private void closeConversationMedia() {
        stopHoldReadAloud();
        cancelRealtimeHistoryReview();
        closeLegacyRecordings();
        if (historyVisibilitySync != null) {
            historyVisibilitySync.close();
            historyVisibilitySync = null;
        }
        if (photoHistoryArchiveSync != null) {
            photoHistoryArchiveSync.close();
            photoHistoryArchiveSync = null;
        }
        if (photoHistoryRestoreSync != null) {
            photoHistoryRestoreSync.close();
            photoHistoryRestoreSync = null;
        }
        if (conversationHistoryArchiveSync != null) {
            conversationHistoryArchiveSync.close();
            conversationHistoryArchiveSync = null;
        }
        if (conversationHistoryRestoreSync != null) {
            conversationHistoryRestoreSync.close();
            conversationHistoryRestoreSync = null;
        }
        if (historyMeetings != null) {
            historyMeetings.setPhotoHistorySyncState(false, false);
            historyMeetings.setConversationHistorySyncState(false, false);
        }
        // Bumped before the media client closes, so any callback that runs during or after
        // teardown fails its epoch check.
        conversationMediaEpoch++;
        lastHoldTiming = null;
        if (translationTimingTrace != null) {
            translationTimingTrace.close();
            translationTimingTrace = null;
        }
        // Detached from cloudSpeech before the archive closes, so speech never holds a closed
        // archive.
        if (cloudSpeech != null) cloudSpeech.setHistoryAudioArchive(null);
        if (historyAudioArchive != null) {
            historyAudioArchive.close();
            historyAudioArchive = null;
        }
        if (conversationMediaPanel != null) {
            conversationMediaPanel.close();
            conversationMediaPanel = null;
        }
        if (conversationPhoto != null) {
            conversationPhoto.close();
            conversationPhoto = null;
        }
        // Closed after the panel and photo capture, both of which were built on this client.
        if (conversationMedia != null) {
            conversationMedia.close();
            conversationMedia = null;
        }
        if (historyMeetings != null) {
            historyMeetings.setMediaClient(null);
            historyMeetings.setMediaPlaybackListener(null);
        }
        // Panels closed above may not have reported a stop, so the set is cleared outright and the
        // flag recomputed from the remaining sources.
        originalAudioPlaybacks.clear();
        if (cloudSpeech != null) cloudSpeech.setPlaybackActive(originalPlaybackGateActive());
        if (subtitles != null) subtitles.setEntryMediaListener(null);
        // Clearing config and owner means the next configure call can never take the reuse path,
        // even with an identical config.
        conversationMediaConfig = null;
        conversationMediaOwner = "";
    }

    /**
     * Uses the account id when available; if accountId throws, it falls back to "local:" plus the
     * account namespace. localScope must already be set, because the fallback calls it again.
     */
    private String currentConversationMediaOwner() {
        try {
            return localScope.accountId();
        } catch (Exception ignored) {
            return "local:" + localScope.namespace("account");
        }
    }

    /**
     * The generation is bumped and the field nulled before close runs, so anything reading
     * legacyRecordings during close sees null. closeConversationMedia recomputes the playback flag
     * afterwards, after this clears legacyRecordingPlayback.
     */
    private void closeLegacyRecordings() {
        legacyRecordingOwnerGeneration++;
        LegacyRecordingHistoryController stale = legacyRecordings;
        legacyRecordings = null;
        if (stale != null) stale.close();
        if (historyMeetings != null) historyMeetings.setLegacyRecordings(null);
        legacyRecordingPlayback = false;
    }

    /**
     * Reuse needs a non-null config, an existing set, the same owner, and an equal baseUrl and
     * token; reuse only reattaches the client and playback listener to historyMeetings. Any
     * mismatch, such as the same baseUrl with a new token, closes everything, bumps the epoch and
     * rebuilds. A null config, or a destroyed activity, leaves everything closed.
     */
    private void configureConversationMedia(CloudEndpointConfig config) {
        if (config != null
                && conversationMediaConfig != null
                && conversationMediaOwner.equals(currentConversationMediaOwner())
                && config.baseUrl.equals(conversationMediaConfig.baseUrl)
                && config.token.equals(conversationMediaConfig.token)) {
            if (historyMeetings != null) {
                historyMeetings.setMediaClient(conversationMedia);
                historyMeetings.setMediaPlaybackListener(this::onOriginalPlayback);
            }
            return;
        }
        closeConversationMedia();
        if (config == null || destroyed) return;
        conversationMediaConfig = config;
        conversationMediaOwner = currentConversationMediaOwner();
        // Captured after the close, so these match the new generation; every listener below
        // compares against them.
        final long mediaEpoch = conversationMediaEpoch;
        final String audioOwner = conversationMediaOwner;
        translationTimingTrace = new TranslationTimingTrace(this, config, localScope, diagnosticRunId);
        // The archive is built only when socialAccount exists; otherwise historyAudioArchive stays
        // null and cloudSpeech is given null.
        if (socialAccount != null) {
            historyAudioArchive = new SessionAudioArchive(this, config, localScope, diagnosticRunId,
                    conversationStartedAt, new SessionAudioArchive.Listener() {
                        @Override
                        public void onSaved(String entryId) {
                        }

                        @Override
                        public void onIssue(String issue) {
                            // Recorded immediately, but the notice is posted to the UI thread. It
                            // is shown only if the activity is still alive and in the foreground
                            // and the same generation and owner are current.
                            record("history_audio_issue", 0L, "app", "reason", issue);
                            runOnUiThread(() -> {
                                if (!destroyed && foreground && !isFinishing()
                                        && mediaEpoch == conversationMediaEpoch
                                        && audioOwner.equals(currentConversationMediaOwner())) {
                                    String notice;
                                    // Recognized issue prefixes map to fixed Russian notices, and
                                    // any other issue gets the generic retry-after-network notice.
                                    // A Russian UI shows the mapped notice; every other UI
                                    // language shows the raw issue text.
                                    if (issue.startsWith("原声云端空间不足")) {
                                        notice = "Облако для аудио заполнено. Запись сохранена на устройстве; перевод продолжается.";
                                    } else if (issue.startsWith("原声暂存已满")) {
                                        notice = "Буфер аудио заполнен. Этот фрагмент не сохранён; перевод продолжается.";
                                    } else if (issue.startsWith("本段原声保存失败")) {
                                        notice = "Не удалось сохранить этот фрагмент аудио. Перевод продолжается.";
                                    } else {
                                        notice = "Аудио пока не загружено. Повторим после восстановления сети.";
                                    }
                                    AppNotice.show(MainActivity.this, "ru".equals(uiLanguage) ? notice : issue);
                                }
                            });
                        }
                    });
        }
        if (cloudSpeech != null) cloudSpeech.setHistoryAudioArchive(historyAudioArchive);
        // historyMeetings hears about every media id. Subtitles update only for ids with this
        // run's prefix: "abc:42" gives entry 42. A non-numeric suffix, or any failure in the
        // subtitle calls, is swallowed.
        conversationMedia = new TranslationMediaClient(this, config, localScope, mediaId -> {
            if (destroyed || conversationMedia == null || mediaEpoch != conversationMediaEpoch
                    || !audioOwner.equals(currentConversationMediaOwner())) return;
            if (historyMeetings != null) historyMeetings.onMediaChanged(mediaId);
            String prefix = diagnosticRunId + ":";
            if (!mediaId.startsWith(prefix)) return;
            try {
                long entryId = Long.parseLong(mediaId.substring(prefix.length()));
                subtitles.setEntryMedia(entryId, conversationMedia.marked(mediaId),
                        conversationMedia.hasPhoto(mediaId));
                subtitles.setEntryPhotoThumbnail(entryId, conversationMedia.thumbnail(mediaId));
                // The cached thumbnail is set first; a load is requested only when the media has a
                // photo.
                if (conversationMedia.hasPhoto(mediaId)) conversationMedia.loadThumbnail(mediaId);
            } catch (Exception ignored) {
            }
        });
        // One history store is shared by all four sync objects, so they read and write the same
        // local history.
        final ConversationHistoryStore historyStore = ConversationHistoryStore.get(this, localScope);
        // Remote visibility changes first retry pending photo uploads, then refresh the meeting
        // history view.
        historyVisibilitySync = new HistoryVisibilitySync(this, config, localScope, historyStore, () -> {
            if (destroyed || mediaEpoch != conversationMediaEpoch
                    || !audioOwner.equals(currentConversationMediaOwner())
                    || historyMeetings == null) return;
            if (conversationMedia != null) conversationMedia.kickPhotoUploads();
            historyMeetings.onRemoteVisibilityChanged();
        });
        photoHistoryArchiveSync = new PhotoHistoryArchiveSync(this, config, localScope, historyStore,
                conversationMedia, new PhotoHistoryArchiveSync.Listener() {
                    @Override
                    public void changed() {
                        if (destroyed || mediaEpoch != conversationMediaEpoch
                                || !audioOwner.equals(currentConversationMediaOwner())) return;
                        // A change in the photo archive prompts the restore side to run again.
                        if (photoHistoryRestoreSync != null) photoHistoryRestoreSync.kick();
                    }
                });
        photoHistoryRestoreSync = new PhotoHistoryRestoreSync(config, historyStore, conversationMedia,
                new PhotoHistoryRestoreSync.Listener() {
                    // Same check as the other listeners: the activity is alive, the generation and
                    // owner are current, and historyMeetings exists to receive the update.
                    private boolean valid() {
                        return !destroyed && mediaEpoch == conversationMediaEpoch
                                && audioOwner.equals(currentConversationMediaOwner())
                                && historyMeetings != null;
                    }

                    @Override
                    public void changed() {
                        if (valid()) historyMeetings.onRemotePhotosChanged();
                    }

                    @Override
                    public void visibilityChanged() {
                        if (valid()) {
                            conversationMedia.kickPhotoUploads();
                            historyMeetings.onRemoteVisibilityChanged();
                        }
                    }

                    @Override
                    public void state(boolean restoring, boolean archiving) {
                        if (valid()) historyMeetings.setPhotoHistorySyncState(restoring, archiving);
                    }
                });
        conversationHistoryArchiveSync = new ConversationHistoryArchiveSync(config, historyStore,
                new ConversationHistoryArchiveSync.Listener() {
                    private boolean valid() {
                        return !destroyed && mediaEpoch == conversationMediaEpoch
                                && audioOwner.equals(currentConversationMediaOwner())
                                && historyMeetings != null;
                    }

                    // Archive state is ignored; the conversation sync indicator is driven only by
                    // the restore sync's state callback.
                    @Override
                    public void state(boolean archiving, boolean changed) {
                    }

                    @Override
                    public void changed() {
                        if (valid()) historyMeetings.onRemoteConversationsChanged();
                    }

                    @Override
                    public void restoreRequired() {
                        if (valid() && conversationHistoryRestoreSync != null) {
                            conversationHistoryRestoreSync.rescan();
                        }
                    }

                    @Override
                    public void diagnostic(JSONObject payload) {
                        // Missing payload keys fall back to org.json's opt defaults: an empty
                        // string, 0 or false.
                        if (!valid() || payload == null) return;
                        record("conversation_group_sync", 0L, "app",
                                "phase", payload.optString("phase"),
                                "reason", payload.optString("code"),
                                "httpStatus", payload.optInt("httpStatus"),
                                "groupHash", payload.optString("groupHash"),
                                "entryHash", payload.optString("entryHash"),
                                "ready", payload.optBoolean("ready"),
                                "running", payload.optBoolean("running"),
                                "waiting", payload.optBoolean("waiting"),
                                "groups", payload.optInt("groups"),
                                "dirtyGroups", payload.optInt("dirtyGroups"),
                                "unconfirmedGroups", payload.optInt("unconfirmedGroups"),
                                "members", payload.optInt("members"),
                                "unconfirmedMembers", payload.optInt("unconfirmedMembers"));
                    }
                });
        conversationHistoryRestoreSync = new ConversationHistoryRestoreSync(config, historyStore,
                new ConversationHistoryRestoreSync.Listener() {
                    private boolean valid() {
                        return !destroyed && mediaEpoch == conversationMediaEpoch
                                && audioOwner.equals(currentConversationMediaOwner())
                                && historyMeetings != null;
                    }

                    @Override
                    public void changed() {
                        if (valid()) historyMeetings.onRemoteConversationsChanged();
                    }

                    @Override
                    public void visibilityChanged() {
                        if (valid()) {
                            conversationMedia.kickPhotoUploads();
                            historyMeetings.onRemoteVisibilityChanged();
                        }
                    }

                    @Override
                    public void state(boolean restoring, boolean archiving) {
                        if (valid()) {
                            historyMeetings.setConversationHistorySyncState(restoring, archiving);
                        }
                    }

                    @Override
                    public void completed() {
                        // The archive sync is marked ready only after a restore completes while
                        // this generation is still current.
                        if (valid()) {
                            historyMeetings.onConversationHistoryRestored();
                            if (conversationHistoryArchiveSync != null) {
                                conversationHistoryArchiveSync.setReady();
                            }
                        }
                    }
                });
        // Kicks start only after all four objects are assigned, because their listeners reach each
        // other through these fields, for example archive changes kicking photo restore.
        historyVisibilitySync.kick(true);
        photoHistoryArchiveSync.kick();
        photoHistoryRestoreSync.kick();
        conversationHistoryRestoreSync.kick();
        // The language choice is fixed when the capture is created; a later uiLanguage change
        // takes effect only after a rebuild.
        conversationPhoto = new TranslationPhotoCapture(this, conversationMedia,
                diagnosticRunId, conversationStartedAt, "ru".equals(uiLanguage));
        if (historyMeetings != null) {
            historyMeetings.setMediaClient(conversationMedia);
            historyMeetings.setMediaPlaybackListener(this::onOriginalPlayback);
        }
        // A photo tap shows the options menu when the entry already has a photo, and opens the
        // camera otherwise.
        subtitles.setEntryMediaListener(new SubtitleView.EntryMediaListener() {
            @Override
            public void onPhoto(long entryId, boolean exists) {
                if (exists) showConversationPhotoOptions(entryId);
                else requestConversationPhoto(entryId);
            }

            @Override
            public void onMarker(long entryId, boolean marked) {
                // Sends the opposite of the current mark, so a marked entry is unmarked. Success
                // needs no action because the change arrives through the media-changed callback; a
                // failure shows a notice in the UI language.
                if (conversationMedia == null) return;
                conversationMedia.mark(diagnosticRunId, diagnosticRunId + ":" + entryId,
                        !marked, new TranslationMediaClient.Reply() {
                            @Override
                            public void ready(JSONObject response) {
                            }

                            @Override
                            public void failed(int code) {
                                AppNotice.show(MainActivity.this, "ru".equals(uiLanguage)
                                        ? "Не удалось сохранить отметку" : "标记暂未保存，请重试");
                            }
                        });
            }
        });
    }

    /**
     * Builds a modal menu for an entry that already has a photo: a header with a dismiss action,
     * then a view button and a retake button. Each button is full width, 48dp tall, with a 12dp
     * top margin, and has its elevation and state animator removed.
     */
    private void showConversationPhotoOptions(long entryId) {
        final String mediaId = diagnosticRunId + ":" + entryId;
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        int pad0 = PreviewDialogStyle.dp(this, 18f);
        menu.setPadding(pad0, pad0, pad0, pad0);
        final Dialog popup = PreviewDialogStyle.create(this, menu);
        menu.addView(PreviewDialogStyle.header(this, "ru".equals(uiLanguage)
                ? "Фото к реплике" : "这句的照片", popup::dismiss));
        Button view = PreviewDialogStyle.action(this, "ru".equals(uiLanguage)
                ? "Посмотреть фото" : "查看照片", false);
        Button replace = PreviewDialogStyle.action(this, "ru".equals(uiLanguage)
                ? "Добавить фото" : "再拍一张", false);
        for (Button button : new Button[]{view, replace}) {
            button.setElevation(0f);
            button.setStateListAnimator(null);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(-1, PreviewDialogStyle.dp(this, 48f));
            params.topMargin = PreviewDialogStyle.dp(this, 12f);
            menu.addView(button, params);
        }
        view.setOnClickListener(tap -> {
            popup.dismiss();
            // Only one viewer panel is kept. The previous one is closed before the new panel
            // replaces it, and the new panel reports original-audio playback through
            // onOriginalPlayback.
            if (conversationMediaPanel != null) conversationMediaPanel.close();
            conversationMediaPanel = new TranslationMediaPanel(this, conversationMedia,
                    "ru".equals(uiLanguage), this::onOriginalPlayback);
            conversationMediaPanel.open(diagnosticRunId, mediaId, 0L);
        });
        replace.setOnClickListener(tap -> {
            popup.dismiss();
            // Dismisses first, then goes through the same path as an entry with no photo, so the
            // caption is preserved before capture.
            requestConversationPhoto(entryId);
        });
        PreviewDialogStyle.show(popup);
    }

}

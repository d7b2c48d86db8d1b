package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.shop.fasttranslate.ConversationHistoryStore.SessionSummary;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public final class HistoryMeetingController implements AutoCloseable {
    private static final int SUCCESS_PAGE = 60;

    private static final int METADATA_PREFETCH_LANGUAGES = 2;

    private final Activity host;

    private final ConversationHistoryStore store;
    private Dialog dialog;
    private LinearLayout content;

    private ScrollView readingScroll;

    private TextView heading;

    private AssistantChatClient titleClient;
    private TranslationMediaClient media;

    private MeetingSummaryClient client;
    private SummarySyncClient summarySync;


    private String uiLanguage = Locale.getDefault().getLanguage().equals("ru") ? "ru" : "zh";

    private boolean closed;

    private boolean metadataRefreshQueued;
    private int metadataActive;
    private long metadataGeneration;
    private boolean listScopesReady;
    private long pageGeneration;

    private final LinkedHashMap<String, TextView> listMetadataViews = new LinkedHashMap<>();
    private final LinkedHashMap<String, SessionSummary> listRows = new LinkedHashMap<>();
    private final LinkedHashMap<String, ConversationHistoryStore.MediaScope> listMediaScopes = new LinkedHashMap<>();
    private final LinkedHashMap<String, Bitmap> photoListThumbnails = new LinkedHashMap<>();
    private final ArrayDeque<String> metadataQueue = new ArrayDeque<>();
    private final HashSet<String> metadataRequested = new HashSet<>();
    private final LinkedHashSet<String> metadataDirty = new LinkedHashSet<>();

    private String visibleSummaryLabel = "";
    private Button visibleSummaryButton;

    private int titleBudget;
    private final ArrayDeque<SessionSummary> titleQueue = new ArrayDeque<>();
    private final HashSet<String> titleAttempts = new HashSet<>();
    private final LinkedHashMap<String, Long> titleRetryAt = new LinkedHashMap<>();

    private final LinkedHashMap<String, TextView> titleViews = new LinkedHashMap<>();

    private String visibleId = "";
    private int visibleOffset;
    private int historyOffset;
    private int historyScroll;
    private int historyTotalCount = -1;
    private boolean conversationCloudRestored;

    private boolean listRefreshQueued;
    private boolean openingSyncPending;

    private boolean conversationHistorySyncing;
    private boolean conversationHistoryWaiting;
    private boolean photoHistorySyncing;
    private boolean photoHistoryWaiting;
    private Runnable photoHistorySyncRequested;

    private static final ArrayList<WeakReference<HistoryMeetingController>> avatarWaiters = new ArrayList<>();
    private static boolean avatarLoading;

    private void appendHistoryPage(ConversationHistoryStore.HistoryPage page, int offset,
            int restoreScroll, long generation, int start) {
        // Each chunk, including those posted to later frames, rechecks page(generation) before
        // touching content, so a chunk queued for an earlier list build adds nothing.
        if (!page(generation)) return;
        List<SessionSummary> rows = page.rows;
        // Without a scroll position to restore, rows are added in chunks of 12 per animation frame.
        int end = restoreScroll <= 0 ? Math.min(rows.size(), start + 12) : rows.size();
        historyRows(rows.subList(start, end), offset);

        // Only the first chunk restores the scroll position.
        if (start == 0) restoreScroll(generation, restoreScroll);
        if (end < rows.size()) {
            Runnable next = () -> appendHistoryPage(page, offset, restoreScroll, generation, end);
            // After the first chunk the next one waits two animation frames, with a generation
            // check between them.
            if (start == 0) {
                content.postOnAnimation(() -> {
                    if (page(generation)) content.postOnAnimation(next);
                });
            } else content.postOnAnimation(next);
            return;
        }
        // Media scopes and titles start only after the last chunk, so every row's metadata view is
        // already registered.
        if (!rows.isEmpty()) {
            loadListScopes(rows);
            runNextTitle();
        }
        LinearLayout actions = actions();
        // Clamped at zero, so an offset of 30 goes back to 0 rather than to -30.
        if (offset > 0) addAction(actions, button(
                ui("较新的记录", "Более новые записи"),
                () -> showList(Math.max(0, offset - SUCCESS_PAGE))));
        if (page.hasMore) addAction(actions, button(
                ui("更早的记录", "Более ранние записи"),
                () -> showList(offset + SUCCESS_PAGE)));
        if (actions.getChildCount() > 0) content.addView(actions, spacing(-1, 0, 18, 0));
        if (!store.getLastError().isEmpty()) content.addView(text(
                storageError(store.getLastError()), 12, 0xff9a4c3b, false));
        // Runs after the final chunk only, never while rows are still being appended.
        startOpeningSync();
    }

    private void setHistoryHeading() {
        // A negative total means the count is unknown and is left out; the Russian suffix is
        // empty.
        if (heading != null) heading.setText((ui("历史记录", "История"))
                + (historyTotalCount >= 0 ? " · " + historyTotalCount + ui("条", "") : ""));
    }

    private String listState(int offset) {
        // Any change in offset, total, language, sync flags or the store's last error gives a
        // different string.
        return offset + ":" + historyTotalCount + ":" + uiLanguage + ":"
                + conversationCloudRestored + ":" + conversationHistorySyncing + ":"
                + conversationHistoryWaiting + ":"
                + photoHistorySyncing + ":" + photoHistoryWaiting + ":"
                + store.getLastError();
    }

    /**
     * Order matters: rows are compared position by position against listRows' insertion order.
     * String fields are compared with equals, so they must be non-null.
     */
    private boolean sameListRows(List<SessionSummary> rows) {
        if (rows.size() != listRows.size()) return false;
        Iterator<SessionSummary> current = listRows.values().iterator();
        for (SessionSummary next : rows) {
            SessionSummary old = current.next();
            if (!next.id.equals(old.id)
                    || !next.kind.equals(old.kind)
                    || !next.title.equals(old.title)
                    || !next.status.equals(old.status)
                    || !next.language.equals(old.language)
                    || !next.meetingId.equals(old.meetingId)
                    || next.entryCount != old.entryCount
                    || next.sourceRevision != old.sourceRevision
                    || next.startedAt != old.startedAt
                    || next.endedAt != old.endedAt
                    || !next.titleZh.equals(old.titleZh)
                    || !next.titleRu.equals(old.titleRu)
                    || !next.previewZh.equals(old.previewZh)
                    || !next.previewRu.equals(old.previewRu)) return false;
        }
        return true;
    }

    private void queueListRefresh() {
        // At most one refresh is pending, and only while the list is showing rather than a detail.
        if (closed || dialog == null || content == null || !dialog.isShowing()
                || !visibleId.isEmpty() || listRefreshQueued) return;
        listRefreshQueued = true;
        Dialog map = dialog;
        content.postDelayed(() -> {
            // A callback posted for an earlier dialog does nothing.
            if (dialog != map) return;
            listRefreshQueued = false;
            if (!closed && dialog.isShowing() && visibleId.isEmpty()) {
                // The current scroll position is carried into the rebuilt list.
                showList(visibleOffset, readingScroll != null ? readingScroll.getScrollY() : 0);
            }
        }, 32);
    }

    private void startOpeningSync() {
        if (!openingSyncPending || closed || dialog == null || content == null) return;
        // Cleared before posting, so each pending request starts the syncs at most once.
        openingSyncPending = false;
        Dialog activeDialog = dialog;
        content.post(() -> {
            if (closed || dialog != activeDialog || !dialog.isShowing()) return;
            if (summarySync != null) summarySync.kick(true);
            if (photoHistorySyncRequested != null) photoHistorySyncRequested.run();
        });
    }

    private void historyRows(List<SessionSummary> sessions, int offset) {
        for (SessionSummary row : sessions) {
            LinearLayout item = column();
            int v = dp(15);
            item.setPadding(dp(1), v, dp(1), v);
            item.setMinimumHeight(dp(72));
            item.setFocusable(true);
            item.setBackground(touch(0xffffffff, 0, 0));

            TextView title = text(historyTitle(row), 16, 0xff171717, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(title);
            // Maps are keyed by row id; a duplicate id replaces the earlier row's views.
            titleViews.put(row.id, title);

            TextView meta = text("", 12, 0xff626262, false);
            meta.setLineSpacing(dp(4), 1);
            LinearLayout bottom = actions(); bottom.setGravity(Gravity.BOTTOM);
            bottom.addView(meta, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bottom.addView(deleteButton(ui("删除这条历史", "Удалить запись"),
                    () -> confirmHistoryDeletion(row)),
                    new LinearLayout.LayoutParams(dp(28), dp(28)));
            item.addView(bottom, spacing(-1, 0, 4, 0));
            listRows.put(row.id, row);
            listMetadataViews.put(row.id, meta);
            renderListMetadata(row.id);

            item.setOnClickListener(v2 -> {
                historyOffset = offset;
                // Offset and scroll are saved so the list can be returned to where it was.
                historyScroll = readingScroll.getScrollY();
                showDetail(row.id, 0);
            });
            content.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rule(content, 0);
            if (row.isPhoto()) {
                // The generation is captured so a thumbnail arriving after the list was cleared is
                // recycled instead of stored.
                long owner = metadataGeneration;
                store.loadPhotoTranslation(row.id, new ConversationHistoryStore.Callback<ConversationHistoryStore.PhotoTranslation>() {
                    @Override public void onResult(ConversationHistoryStore.PhotoTranslation photo) {
                        if (photo == null || closed || owner != metadataGeneration) return;
                        PhotoHistoryViewer.listThumbnail(photo.jpegFile, bitmap -> {
                            if (closed || owner != metadataGeneration) {
                                if (bitmap != null) bitmap.recycle();
                                return;
                            }
                            if (bitmap != null) {
                                photoListThumbnails.put(row.id, bitmap);
                                renderListMetadata(row.id);
                            }
                        });
                    }
                });
            }
            // Queue an automatic title for untitled rows that are not archived, not waiting on a
            // cloud restore and not within a retry delay.
            String titleKey = row.id + ":" + row.sourceRevision;
            Long retryAt = titleRetryAt.get(titleKey);
            if (!"archive".equals(row.kind)
                    && (!"restored".equals(row.status)
                        || (conversationCloudRestored && !conversationHistorySyncing
                            && !conversationHistoryWaiting))
                    && !row.isPhoto() && titleBudget > 0 && titleClient != null
                    && !row.hasGeneratedTitle()
                    && !row.hasSavedTitle(uiLanguage) && !titleAttempts.contains(titleKey)
                    && (retryAt == null || retryAt <= System.currentTimeMillis())) {
                titleAttempts.add(titleKey);
                titleQueue.add(row);
            }
        }
    }

    private void loadListScopes(List<SessionSummary> sessions) {
        long owner = metadataGeneration;
        long loadPage = pageGeneration;
        ArrayList<String> meetingIds = new ArrayList<>();
        // Photo rows are not passed to loadMediaScopes.
        for (SessionSummary session : sessions) if (!session.isPhoto()) meetingIds.add(session.id);
        store.loadMediaScopes(meetingIds, new ConversationHistoryStore.Callback<Map<String, ConversationHistoryStore.MediaScope>>() {
            @Override public void onResult(Map<String, ConversationHistoryStore.MediaScope> scopes) {
                // Results are dropped if the list was cleared, the page changed or a detail is
                // open.
                if (closed || owner != metadataGeneration || !page(loadPage) || !visibleId.isEmpty()) return;
                listMediaScopes.putAll(scopes);
                listScopesReady = true;
                refreshListMetadata();
                if (media == null) return;
                for (ConversationHistoryStore.MediaScope scope : scopes.values())
                    for (String sessionId : scope.entriesBySession.keySet())
                        if (metadataRequested.add(sessionId)) {
                            TranslationMediaClient expected = media;
                            expected.loadCachedMetadata(sessionId, () -> {
                                if (closed || owner != metadataGeneration || media != expected) return;
                                refreshListMetadata(sessionId);
                            });
                            metadataQueue.add(sessionId);
                        }
                loadNextMetadata(owner);
            }
        });
    }

    private void clearListMetadata() {
        // Bumping the generation makes every pending callback that captured the old value return
        // early. metadataActive is not reset; in-flight loads still decrement it when they finish.
        metadataGeneration++;
        metadataQueue.clear();
        metadataRequested.clear();
        metadataDirty.clear();
        metadataRefreshQueued = false;
        listScopesReady = false;
        listMetadataViews.clear();
        listRows.clear();
        listMediaScopes.clear();
        photoListThumbnails.clear();
    }

    private void loadNextMetadata(long owner) {
        if (closed || owner != metadataGeneration || media == null || !visibleId.isEmpty()) return;
        // At most METADATA_PREFETCH_LANGUAGES (2) loads run at once; each finished load starts the
        // next.
        while (metadataActive < METADATA_PREFETCH_LANGUAGES && !metadataQueue.isEmpty()) {
            String sessionId = metadataQueue.removeFirst();
            metadataActive++;
            TranslationMediaClient expected = media;
            expected.load(sessionId, new TranslationMediaClient.Reply() {
                private void finished() {
                    if (media != expected) return;
                    // Clamped so the counter never goes below zero.
                    metadataActive = Math.max(0, metadataActive - 1);
                    if (closed) return;
                    if (owner == metadataGeneration) refreshListMetadata(sessionId);
                    // Continues with the current generation, so a load from a cleared list still
                    // frees its slot for the newer queue.
                    loadNextMetadata(metadataGeneration);
                }

                @Override public void ready(JSONObject metadata) {
                    finished();
                }

                @Override public void failed(int status) {
                    finished();
                }
            });
        }
    }

    private void refreshListMetadata() {
        // Marks every visible row; the actual rendering is batched in flushListMetadataSoon.
        metadataDirty.addAll(listMetadataViews.keySet());
        flushListMetadataSoon();
    }

    private void refreshListMetadata(String sessionId) {
        // listMediaScopes is keyed by row id; each row whose scope covers the session is marked.
        for (Map.Entry<String, ConversationHistoryStore.MediaScope> scope : listMediaScopes.entrySet()) {
            if (scope.getValue().entriesBySession.containsKey(sessionId)) metadataDirty.add(scope.getKey());
        }
        flushListMetadataSoon();
    }

    private void refreshEntryListMetadata(String entryId) {
        for (Map.Entry<String, ConversationHistoryStore.MediaScope> scope : listMediaScopes.entrySet()) {
            for (Set<String> entries : scope.getValue().entriesBySession.values()) {
                if (entries.contains(entryId)) {
                    metadataDirty.add(scope.getKey());
                    break;
                }
            }
        }
        flushListMetadataSoon();
    }

    private void flushListMetadataSoon() {
        // Coalesces redraws: one post every 16 ms at most, and nothing while a detail is open.
        if (closed || content == null || !visibleId.isEmpty() || metadataRefreshQueued
                || metadataDirty.isEmpty()) return;
        metadataRefreshQueued = true;
        long owner = metadataGeneration;
        content.postDelayed(() -> {
            // A post from an earlier generation returns; clearListMetadata has already reset the
            // flag.
            if (owner != metadataGeneration) return;
            metadataRefreshQueued = false;
            // If a detail is open, the dirty set is kept for a later flush.
            if (closed || content == null || !visibleId.isEmpty()) return;
            // Copied before clearing, because rendering may mark more ids.
            ArrayList<String> ids = new ArrayList<>(metadataDirty);
            metadataDirty.clear();
            for (String id : ids) renderListMetadata(id);
        }, 16);
    }

    private void renderListMetadata(String sessionId) {
        TextView meta = listMetadataViews.get(sessionId);
        SessionSummary row = listRows.get(sessionId);
        // A row needs both its view and its summary; otherwise nothing is rendered.
        if (meta == null || row == null) return;
        StringBuilder stats = new StringBuilder()
                .append(date(row.startedAt)).append("  ·  ").append(row.entryCount)
                .append(ui(row.isPhoto() ? " 段" : " 句",
                        row.isPhoto() ? " фрагм." : " репл."));
        SpannableStringBuilder line = new SpannableStringBuilder(stats.toString());
        if (row.isPhoto()) {
            line.append("  ");
            Bitmap thumbnail = photoListThumbnails.get(sessionId);
            appendIcon(line, thumbnail == null
                    ? UiIcons.drawable("photo_library", 0xff626262)
                    : new EntryPhotoIcon(thumbnail), 12);
            // The non-breaking space keeps the icon and the count of 1 on one line.
            line.append("\u00a01");
        }
        ConversationHistoryStore.MediaScope scope = listMediaScopes.get(sessionId);
        if (media != null && scope != null) {
            TranslationMediaClient.Summary mediaSummary = media.summarize(scope);
            // Photo and marker counts appear only once the media summary is complete.
            if (mediaSummary.complete) {
                if (mediaSummary.photoCount > 0) {
                    line.append("  ");
                    Bitmap thumbnail = mediaSummary.thumbnailEntry.isEmpty()
                            ? null : media.thumbnail(mediaSummary.thumbnailEntry);
                    appendIcon(line, thumbnail == null
                            ? round(0xffeeeeee, 0xffdddddd, 8)
                            : new EntryPhotoIcon(thumbnail), 12);
                    line.append("\u00a0").append(String.valueOf(mediaSummary.photoCount));
                }
                if (mediaSummary.markedCount > 0) {
                    line.append("  ");
                    appendIcon(line, UiIcons.drawable("entry_marker_marked", 0xff777777), 12);
                    line.append("\u00a0").append(String.valueOf(mediaSummary.markedCount));
                }
                // Requests the thumbnail so a later render can show it instead of the placeholder.
                if (!mediaSummary.thumbnailEntry.isEmpty()) media.loadThumbnail(mediaSummary.thumbnailEntry);
            }
        }
        if (scope != null && scope.hasSummary) {
            Drawable avatar = summaryAvatarDrawable();
            if (avatar != null) {
                line.append("  ");
                appendIcon(line, avatar, 12);
            }
        }
        meta.setText(line);
    }

    private void appendIcon(SpannableStringBuilder target, Drawable source, int sizeSp) {
        // Converts sp to pixels, at least 1; for example 12 sp at a scaled density of 2.0 gives 24
        // px.
        appendIconPixels(target, source,
                Math.max(1, Math.round(sizeSp * host.getResources().getDisplayMetrics().scaledDensity)));
    }

    private void appendIconPixels(SpannableStringBuilder target, Drawable source, int size) {
        if (source == null) return;
        source.setBounds(0, 0, size, size);
        int start = target.length();
        // U+FFFC is the object replacement character that carries the icon span.
        target.append('\uFFFC');
        target.setSpan(new CenteredIconSpan(source), start, start + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Shared by all controllers; written on the loader thread and read on UI threads, hence
     * volatile.
     */
    private static volatile Bitmap summaryAvatar;

    private Drawable summaryAvatarDrawable() {
        Bitmap avatar = summaryAvatar;
        return avatar == null ? null : new EntryPhotoIcon(avatar);
    }

    private CharSequence summaryButtonLabel(String label) {
        Drawable avatar = summaryAvatarDrawable();
        if (avatar == null) return label;
        SpannableStringBuilder content = new SpannableStringBuilder();
        // Before the button exists the icon is 18 sp; after that it is 1.1 times the button's text
        // size.
        float textSize = visibleSummaryButton == null
                ? host.getResources().getDisplayMetrics().scaledDensity * 18
                : visibleSummaryButton.getTextSize() * 1.1f;
        appendIconPixels(content, avatar, Math.max(1, Math.round(textSize)));
        content.append("  ").append(label);
        return content;
    }

    private void prepareSummaryAvatar() {
        synchronized (avatarWaiters) {
            // Once loaded, no waiter is registered and no thread starts; while a load runs, only
            // the waiter is added.
            if (summaryAvatar != null) return;
            avatarWaiters.add(new WeakReference<>(this));
            if (avatarLoading) return;
            avatarLoading = true;
        }
        Context appContext = host.getApplicationContext();
        Thread thread = new Thread(() -> {
            Bitmap loaded = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The first pass reads only the dimensions.
                try (InputStream input = appContext.getAssets().open("assistant/front.png")) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Halves until the larger side fits in 128 px using integer division; for example
                // 1000 px gives 1000, 500, 250, then 125 at inSampleSize 8.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 128) {
                    options.inSampleSize *= 2;
                }
                try (InputStream input = appContext.getAssets().open("assistant/front.png")) {
                    loaded = BitmapFactory.decodeStream(input, null, options);
                }
            } catch (Exception ignored) { }
            ArrayList<WeakReference<HistoryMeetingController>> waiters;
            synchronized (avatarWaiters) {
                summaryAvatar = loaded;
                avatarLoading = false;
                waiters = new ArrayList<>(avatarWaiters);
                // Waiters are copied and cleared under the lock; the callbacks then run outside
                // it.
                avatarWaiters.clear();
            }
            // Weak references let closed or discarded controllers be collected while waiting. Each
            // live controller is refreshed on its own host's UI thread.
            for (WeakReference<HistoryMeetingController> reference : waiters) {
                HistoryMeetingController controller = reference.get();
                if (controller == null) continue;
                controller.host.runOnUiThread(() -> {
                    if (controller.closed) return;
                    controller.refreshListMetadata();
                    if (controller.visibleSummaryButton != null) {
                        controller.visibleSummaryButton.setText(
                                controller.summaryButtonLabel(controller.visibleSummaryLabel));
                    }
                });
            }
        }, "history-summary-avatar");
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}

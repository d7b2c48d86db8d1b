/*
 * Manages file attachments for an assistant chat on Android: it opens the system document picker,
 * validates the chosen file off the main thread, and runs one upload-and-process job at a time
 * through an AssistantAttachmentClient. Each picked file or follow-up request becomes an Entry,
 * kept in a reference-keyed set capped at 96 by insertion order; at most one Entry is pending an
 * action and at most one Job is active. Background reads run on a single daemon thread and post
 * back to the main looper, where each callback re-checks ownership so stale or cancelled work is
 * dropped. Started uploads are checkpointed to SharedPreferences so restoreUploads can offer them
 * again, and every visible change goes out through the Listener.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields other than Job.upload are read and written from main-looper callbacks without locking, so
 * the public methods are meant to be called on the main thread.
 */
final class AssistantAttachmentUi implements AutoCloseable {
    /**
     * Receives every outward effect of this class; the class never touches views directly.
     */
    interface Listener {
        /**
         * Invoked before choose, start, follow-ups and retry; each caller re-checks its
         * preconditions afterwards because this callback may cancel, stop or otherwise change
         * state.
         */
        void beforeUse();

        /**
         * Fired through update for each visible state change, including entries that were just
         * cancelled or replaced as the pending entry.
         */
        void onChanged(@NonNull Entry entry);

        default void onConfirm(@NonNull Entry entry, @NonNull String question, boolean webSearch) {
        }

        default void onNotice(@NonNull String message) {
        }

        /**
         * Fired once metadata validation accepts a pending entry, before any deferred instruction
         * runs and before the matching onChanged.
         */
        void onEntry(@NonNull Entry entry);

        /**
         * Delivered on a successful result after job is cleared and before the onChanged that
         * shows the entry as complete.
         */
        void onItem(@NonNull Entry entry, @NonNull Item item);

        /**
         * Requested instead of starting work whenever no authenticated client is set.
         */
        void connect();

        /**
         * Reached only through confirmOrdinary, after the question and web-search flag match the
         * stored confirmation.
         */
        default void ordinaryQuestion(@NonNull String question, boolean webSearch) {
        }
    }

    /**
     * One labelled result; the label is a localized image word for the image format, otherwise the
     * format upper-cased.
     */
    static final class Item {
        final String label;
        final AssistantAttachmentClient.Result result;

        Item(String label, AssistantAttachmentClient.Result result) {
            this.label = label;
            this.result = result;
        }
    }

    /**
     * One file plus one action run; follow-ups on the same file are separate Entry objects that
     * share the uri and conversationOwner.
     */
    static final class Entry {
        final Uri uri;
        @NonNull
        final Object conversationOwner;
        String name;
        String language;
        String mime = "";
        String format = "";
        String error = "";
        String action = "";
        String instruction = "";
        String wholeFormat = "";
        String uploadId = "";
        String localEventId = "";
        String archiveConversation = "";
        String archiveEvent = "";
        /**
         * -1 means the size is unknown; metadata, the upload or a checkpoint fills it in.
         */
        long bytes = -1L;
        boolean needsConnection;
        boolean cancelled;
        boolean processing;
        boolean complete;
        boolean wholeRejected;
        /**
         * Starts true and is cleared on failure, cancellation and detachConversation;
         * allowsFollowUp uses it to decide whether new text may still target this file.
         */
        boolean continuationEligible = true;
        /**
         * Holds text typed while metadata is still being validated; runDeferredInstruction replays
         * it with deferredLanguage and deferredWebSearch.
         */
        String deferredInstruction = "";
        String deferredLanguage;
        boolean deferredWebSearch;
        JSONArray conversation;
        boolean webSearch;
        boolean translationDone;
        boolean summaryDone;
        boolean plainResult;
        boolean metadataReady;
        int total;
        int uploadPercent;
        /**
         * Null whenever no upload is in flight; set to SENDING at start and updated by progress
         * callbacks.
         */
        AssistantAttachmentClient.UploadPhase uploadPhase;
        AssistantOriginalUpload.Status originalStatus;
        final ArrayList<Item> items = new ArrayList<>();

        private Entry(Uri uri, String language, @NonNull Object conversationOwner) {
            this.uri = uri;
            this.language = language;
            this.conversationOwner = conversationOwner;
            // The localized default name stays if the provider reports no usable display name.
            name = text(language, "上传的文件", "Загруженный файл");
        }

        Entry(Uri uri, String language) {
            this(uri, language, new Object());
        }

        /**
         * Only translate and summarize are tracked, so for example "keypoints" or "custom" always
         * yields false and never blocks a repeat.
         */
        boolean completedAction(String action) {
            return "translate".equals(action) ? translationDone
                    : "summarize".equals(action) && summaryDone;
        }
    }

    /**
     * One processing attempt for an entry; begin creates a new Job each time, so callbacks compare
     * against the current job by reference.
     */
    private static final class Job {
        final Entry entry;
        final AssistantAttachmentReader.Cancellation cancellation =
                new AssistantAttachmentReader.Cancellation();
        AssistantAttachmentClient.Handle request;
        /**
         * Volatile because the reader thread stores the opened upload while the main thread may
         * close it through closeUpload.
         */
        volatile AssistantAttachmentReader.Upload upload;

        Job(Entry entry) {
            this.entry = entry;
        }
    }

    /**
     * Request code passed to startActivityForResult and matched first in handleResult.
     */
    static final int PICK_FILE = 4408;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; readCheckpoints deletes checkpoints older than this.
     */
    private static final long PENDING_UPLOAD_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * saveCheckpoint evicts the oldest stored checkpoints so at most this many remain per save.
     */
    private static final int MAX_PENDING_UPLOADS = 8;

    private final Activity host;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps metadata reads and upload preparation in submission order; the daemon
     * flag keeps it from holding the process open, and close shuts it down.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "assistant-file-reader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Membership is by reference; owns(Entry) checks it, so an entry evicted or cleared from here
     * silently stops receiving updates.
     */
    private final Set<Entry> entries =
            Collections.newSetFromMap(new IdentityHashMap<Entry, Boolean>());
    /**
     * Insertion order used by remember to evict the oldest entries once more than 96 are tracked.
     */
    private final ArrayDeque<Entry> entryOrder = new ArrayDeque<>();
    /**
     * Keys are upload ids and values are JSON checkpoint strings written by saveCheckpoint.
     */
    private final SharedPreferences persistedUploads;
    private AssistantAttachmentClient client;
    /**
     * The only active job; cancelJob and completion set it to null so late callbacks from the old
     * job fail owns(Job).
     */
    private Job job;
    /**
     * The entry waiting for the user to pick an action; cleared when an action starts, on cancel
     * and on detach.
     */
    private Entry pendingEntry;
    private Entry confirmationEntry;
    private String confirmationQuestion = "";
    private boolean confirmationWebSearch;
    private boolean picking;
    private boolean closed;
    /**
     * Set false by stop and true again only through setHostActive(true); part of available().
     */
    private boolean hostActive = true;
    private String persistenceOwner = "";
    /**
     * Any language passed to choose other than "ru" becomes "zh"; handleResult gives it to the new
     * entry.
     */
    private String pickerLanguage = "zh";
    /**
     * Identifies the current metadata read; the posted result is ignored unless this field still
     * holds the same signal.
     */
    private CancellationSignal metadataSignal;

    AssistantAttachmentUi(Activity host, PreviewVoice unused, Listener listener) {
        // Uses the legacy account scope for the checkpoint preferences.
        this(host, unused, listener, AccountLocalScope.legacy());
    }

    AssistantAttachmentUi(Activity host, PreviewVoice unused, Listener listener,
                          @NonNull AccountLocalScope scope) {
        this.host = host;
        this.listener = listener;
        // The preferences file name comes from the scope's namespace, so each scope gets its own
        // checkpoint store.
        persistedUploads = host.getSharedPreferences(
                scope.namespace("assistant-pending-oss-v1"), Context.MODE_PRIVATE);
    }

    void setPersistenceOwner(String userId) {
        // Null becomes empty, which disables both saveCheckpoint and canRestoreUploads.
        persistenceOwner = userId == null ? "" : userId;
    }

    boolean canRestoreUploads() {
        // Restoring needs an owner id to filter checkpoints by and an authenticated client to
        // resume with.
        return !persistenceOwner.isEmpty() && client != null && client.isAuthenticated();
    }

    void setClient(AssistantAttachmentClient client) {
        // Setting the same instance again is a no-op, so the active job is not cancelled
        // needlessly.
        if (this.client == client) return;
        // Any running job belongs to the previous client's request, so it is cancelled before
        // switching.
        cancelJob();
        this.client = client;
        if (client != null && client.isAuthenticated()) {
            // Entries blocked only by a missing connection become retryable, but none is restarted
            // here.
            for (Entry entry : entries) entry.needsConnection = false;
        }
    }

    void setHostActive(boolean active) {
        if (closed) return;
        if (!active) {
            // Going inactive runs stop, which cancels the picker, metadata read and job.
            stop();
        } else {
            // Reactivation only re-enables the class; cancelled work is not resumed.
            hostActive = true;
        }
    }

    boolean awaitingPicker() {
        return picking;
    }

    boolean hasPending() {
        return isPending(pendingEntry);
    }

    boolean isProcessing() {
        // Requires the job's entry to still be processing; after fail the job field may remain
        // while processing is false.
        return available() && job != null && job.entry.processing;
    }

    boolean owns(@Nullable Entry entry) {
        // Returns false once the host is finishing, destroyed, stopped or closed, which turns
        // every gated callback into a no-op.
        return available() && entry != null && entries.contains(entry);
    }

    boolean allowsFollowUp(@Nullable Entry entry, @Nullable String text) {
        // Passes to routesToFile, as its second argument, whether the file can still continue:
        // eligible, not cancelled and without an error.
        return owns(entry)
                && !awaitingValidation(entry)
                && AssistantAttachmentIntent.routesToFile(text, entry.continuationEligible
                && !entry.cancelled && entry.error.isEmpty());
    }

    boolean isPending(@Nullable Entry entry) {
        // Pending means no picker is open, the entry is owned and is the pending one, has no
        // action yet, and is not cancelled.
        return !picking && owns(entry) && pendingEntry == entry && entry.action.isEmpty()
                && !entry.cancelled;
    }

    boolean awaitingValidation(@Nullable Entry entry) {
        // True while a pending entry's name, size and content checks have not yet completed.
        return isPending(entry) && !entry.metadataReady;
    }

    private boolean available() {
        return !closed && hostActive && !host.isFinishing() && !host.isDestroyed();
    }

    boolean adoptPending(@Nullable Entry entry) {
        // Entries that already have an action cannot become pending again; they continue through
        // followUp.
        if (!owns(entry) || picking || !entry.action.isEmpty()) return false;
        if (pendingEntry != entry) {
            Entry oldEntry = pendingEntry;
            // Switching to another entry stops the old entry's metadata read and confirmation, and
            // update lets the old entry redraw as no longer pending.
            cancelMetadata();
            clearConfirmation();
            pendingEntry = entry;
            if (oldEntry != null) update(oldEntry);
        }
        // Clears a previous cancel so isPending can accept the entry again.
        entry.cancelled = false;
        // A read is started only if none is running; after a switch cancelMetadata has cleared the
        // signal, so the new entry always gets one.
        if (!entry.metadataReady && metadataSignal == null) readMetadata(entry);
        return true;
    }

    void choose(String language) {
        // Checked twice because beforeUse may stop or close this object.
        if (!available()) return;
        listener.beforeUse();
        if (!available()) return;
        if (client == null || !client.isAuthenticated()) {
            listener.connect();
            return;
        }
        // Choosing a new file ends the running job, the pending entry's metadata read and any
        // confirmation.
        cancelJob();
        cancelMetadata();
        clearConfirmation();
        pickerLanguage = "ru".equals(language) ? "ru" : "zh";
        // Set before launching so handleResult accepts the reply, and so isPending reports false
        // while the picker is open.
        picking = true;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, AssistantFilePolicy.PICKER_MIMES);
        // Asks for a persistable read grant so the file can be reopened later, for example when a
        // restored upload is retried.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            host.startActivityForResult(intent, PICK_FILE);
        } catch (RuntimeException e) {
            picking = false;
            restorePendingMetadata();
            listener.onNotice(text(pickerLanguage, "无法打开文件选择器，请重试。",
                    "Не удалось открыть выбор файла. Повторите."));
        }
    }

    boolean handleResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any result with this request code is reported as handled, even if it is then ignored.
        if (requestCode != PICK_FILE) return false;
        // A result arriving when no pick is in progress, or after the host went inactive, is
        // swallowed.
        if (!picking || !available()) return true;
        picking = false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            // Cancelled or empty picks return to the previous pending entry and restart its
            // validation if needed.
            restorePendingMetadata();
            return true;
        }

        Entry oldEntry = pendingEntry;
        Entry entry = new Entry(data.getData(), pickerLanguage);
        // The permission is persisted only when the picker granted read access; failure is ignored
        // because reading still works for the current session.
        if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                host.getContentResolver().takePersistableUriPermission(entry.uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException | IllegalArgumentException ignored) {
                // A missing persistable grant must not prevent selection.
            }
        }
        remember(entry);
        pendingEntry = entry;
        clearConfirmation();
        // Lets the replaced pending entry redraw as no longer pending.
        if (oldEntry != null && oldEntry != entry) update(oldEntry);
        // isPending guards against the host having become unavailable during the callbacks above.
        if (isPending(entry)) readMetadata(entry);
        return true;
    }

    private void restorePendingMetadata() {
        // Only a pending entry whose metadata is not yet ready needs its read restarted.
        if (isPending(pendingEntry) && !pendingEntry.metadataReady) {
            readMetadata(pendingEntry);
        }
    }

    private void cancelMetadata() {
        CancellationSignal signal = metadataSignal;
        // The field is cleared before cancelling so the posted result sees metadataSignal !=
        // signal and is dropped.
        metadataSignal = null;
        if (signal != null) signal.cancel();
    }

    /**
     * Gathers MIME type, display name and size on the reader thread, runs checkFile there, then
     * applies the outcome on the main thread only if the entry is still pending and this read is
     * still current.
     */
    private void readMetadata(@NonNull Entry entry) {
        cancelMetadata();
        CancellationSignal signal = new CancellationSignal();
        metadataSignal = signal;
        reader.execute(() -> {
            String mime;
            try {
                mime = host.getContentResolver().getType(entry.uri);
                // A missing type or one longer than 128 characters is treated as empty.
                if (mime == null || mime.length() > 128) mime = "";
            } catch (RuntimeException e) {
                mime = "";
            }
            String displayName = null;
            long bytes = -1L;
            try (Cursor cursor = host.getContentResolver().query(entry.uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                    null, null, null, signal)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIndex >= 0) displayName = cursor.getString(nameIndex);
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        bytes = cursor.getLong(sizeIndex);
                    }
                }
            } catch (RuntimeException ignored) {
                // Name and size are optional; checkFile still validates the content.
            }
            // Control and format characters become spaces so the name cannot carry invisible or
            // layout-changing characters, then the result is trimmed.
            String safeName = displayName == null ? "" : displayName
                    .replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
            // The format is derived from the full cleaned name before truncation, so a long name
            // keeps its extension.
            String wholeFormat = AssistantFilePolicy.format(safeName, mime);
            String visibleName = safeName;
            // Truncates by code points so surrogate pairs stay intact; a 130-code-point name keeps
            // its first 120 code points.
            if (visibleName.codePointCount(0, visibleName.length()) > 120) {
                visibleName = visibleName.substring(0,
                        visibleName.offsetByCodePoints(0, 120));
            }
            // Copies into effectively final locals, as the lambda requires; mime itself is
            // reassigned above.
            String boundedName = visibleName;
            String boundedMime = mime;
            long boundedBytes = bytes;
            // Runs on the reader thread too, since it opens and inspects the file content.
            String rejection = checkFile(entry, wholeFormat, boundedBytes, signal);
            main.post(() -> {
                // Dropped if the entry stopped being pending, the signal was cancelled, or a newer
                // read replaced this one.
                if (!isPending(entry) || signal.isCanceled() || metadataSignal != signal) return;
                metadataSignal = null;
                if (!rejection.isEmpty()) {
                    // A rejected file is forgotten entirely, so owns(entry) becomes false and only
                    // the notice is shown.
                    pendingEntry = null;
                    entries.remove(entry);
                    entryOrder.remove(entry);
                    listener.onNotice(rejection);
                    return;
                }
                // An empty name keeps the localized default.
                if (!boundedName.isEmpty()) entry.name = boundedName;
                entry.mime = boundedMime;
                entry.format = wholeFormat;
                entry.wholeFormat = wholeFormat;
                entry.bytes = boundedBytes;
                entry.metadataReady = true;
                listener.onEntry(entry);
                // A deferred instruction runs before the final update so it uses the validated
                // format and size.
                runDeferredInstruction(entry);
                update(entry);
            });
        });
    }

    /**
     * Returns an empty string when the file is accepted, otherwise a localized reason, checking in
     * order: supported format, reported size, openability, descriptor length, then content
     * inspection.
     */
    private String checkFile(@NonNull Entry entry, @NonNull String format, long bytes,
                             @NonNull CancellationSignal signal) {
        if (format.isEmpty()) {
            return text(entry.language,
                    "请选择 PDF、Word、PPT，或 JPG、PNG、WebP 静态图片。",
                    "Выберите PDF, Word, PPT или обычное изображение JPG, PNG, WebP.");
        }
        long wholeLimit = AssistantAttachmentReader.uploadLimit(format);
        // Unknown size (-1) never exceeds the limit, so such files rely on the later length and
        // content checks.
        if (bytes > wholeLimit) {
            return AssistantAttachmentReader.uploadTooLarge(format, entry.language);
        }
        try (AssetFileDescriptor descriptor =
                     host.getContentResolver().openAssetFileDescriptor(entry.uri, "r", signal)) {
            if (descriptor == null) {
                return text(entry.language, "无法读取文件，请下载到本机后重新选择。",
                        "Файл не удалось прочитать. Скачайте его на устройство и выберите снова.");
            }
            // AssetFileDescriptor reports -1 for unknown length, which also passes and leaves the
            // decision to inspection.
            if (descriptor.getLength() > wholeLimit) {
                return AssistantAttachmentReader.uploadTooLarge(format, entry.language);
            }
            try (InputStream verifier = descriptor.createInputStream()) {
                // Cancelling the signal closes the stream so a blocked inspect fails quickly
                // instead of reading the whole file.
                signal.setOnCancelListener(() -> {
                    try {
                        verifier.close();
                    } catch (IOException ignored) {
                    }
                });
                AssistantFilePolicy.Inspection inspection;
                try {
                    inspection = AssistantFilePolicy.inspect(verifier, format);
                } finally {
                    // The listener is removed before the stream is closed by try-with-resources,
                    // so cancellation cannot close it twice.
                    signal.setOnCancelListener(null);
                }
                if (inspection == AssistantFilePolicy.Inspection.ACCEPTED) return "";
                // MOTION gets its own message; any other non-accepted result is reported as
                // content not matching the format.
                return inspection == AssistantFilePolicy.Inspection.MOTION
                        ? text(entry.language,
                        "实况或动图无法分析。请在相册里保存为静态图片再选。",
                        "Живые фото и анимация не поддерживаются. Сохраните статичную копию.")
                        : text(entry.language, "文件内容与格式不符，请另存后再选。",
                        "Содержимое не соответствует формату. Сохраните файл заново и выберите его.");
            }
        } catch (IOException | RuntimeException ignored) {
            return text(entry.language, "无法读取文件，请下载到本机后重新选择。",
                    "Файл не удалось прочитать. Скачайте его на устройство и выберите снова.");
        }
    }

    private void runDeferredInstruction(@NonNull Entry entry) {
        // Runs only once validation has succeeded and text was actually deferred.
        if (!isPending(entry) || awaitingValidation(entry) || entry.deferredInstruction.isEmpty()) return;
        String deferredInstruction = entry.deferredInstruction;
        // Cleared before replaying so the instruction cannot run twice.
        entry.deferredInstruction = "";
        handleInstruction(deferredInstruction, entry.deferredWebSearch, entry.deferredLanguage);
    }

    boolean handleInstruction(@Nullable String text, boolean webSearch) {
        Entry entry = pendingEntry;
        // Without a pending entry the language defaults to "zh"; the other overload then returns
        // false anyway.
        return handleInstruction(text, webSearch, entry == null ? "zh" : entry.language);
    }

    /**
     * Returns true when the text was consumed, either deferred until validation finishes or
     * started as an action, and false when nothing is pending or the text does not route to the
     * file.
     */
    boolean handleInstruction(@Nullable String text, boolean webSearch,
                              @Nullable String interfaceLanguage) {
        Entry entry = pendingEntry;
        if (!isPending(entry)
                || !AssistantAttachmentIntent.routesToFile(text, true)) return false;
        // While validation runs the text is stored and reported as handled, so it is not sent as
        // an ordinary chat message.
        if (awaitingValidation(entry)) {
            entry.deferredInstruction = text;
            entry.deferredLanguage = interfaceLanguage;
            entry.deferredWebSearch = webSearch;
            return true;
        }
        // The interface language overrides the language chosen in the picker.
        entry.language = "ru".equals(interfaceLanguage) ? "ru" : "zh";
        // Short recognized phrases map to translate or summarize; all other text becomes a custom
        // instruction.
        String simple = simpleAction(text);
        if (!simple.isEmpty()) {
            start(entry, simple, "", entry.language, webSearch);
        } else {
            start(entry, "custom", text, entry.language, webSearch);
        }
        return true;
    }

    @Nullable
    Entry followUp(@Nullable Entry previous, @Nullable String text, @Nullable String language) {
        // Defaults to a custom task without web search or conversation context.
        return followUp(previous, "custom", text, language);
    }

    @Nullable
    Entry followUp(@Nullable Entry previous, @Nullable String task, @Nullable String text,
                   @Nullable String language) {
        return followUp(previous, task, text, language, false);
    }

    @Nullable
    Entry followUp(@Nullable Entry previous, @Nullable String task, @Nullable String text,
                   @Nullable String language, boolean webSearch) {
        // No conversation is attached on this path.
        return followUpInternal(previous, task, text, language, null, webSearch);
    }

    @Nullable
    Entry followUp(@Nullable Entry previous, @Nullable String text, @Nullable String language,
                   @Nullable JSONArray conversation) {
        return followUp(previous, text, language, conversation, false);
    }

    @Nullable
    Entry followUp(@Nullable Entry previous, @Nullable String text, @Nullable String language,
                   @Nullable JSONArray conversation, boolean webSearch) {
        // Only this path attaches conversation context, as a bounded snapshot.
        return followUpInternal(previous, "custom", text, language,
                snapshotConversation(conversation), webSearch);
    }

    /**
     * Creates a new entry for another action on an already processed or pending file, copying its
     * metadata, and starts it at once; returns null when any precondition fails.
     */
    @Nullable
    private Entry followUpInternal(@Nullable Entry previous, @Nullable String task,
                                   @Nullable String text, @Nullable String language,
                                   @Nullable JSONArray conversation, boolean webSearch) {
        String instruction = text == null ? "" : text.trim();
        // The previous entry must be owned, validated and have a uri, the task must be one of the
        // four allowed actions, and custom tasks need non-blank text.
        if (!owns(previous) || picking || previous.uri == null || awaitingValidation(previous)
                || !allowedAction(task)
                || "custom".equals(task) && instruction.isEmpty()) {
            return null;
        }
        boolean singleSlot = plainResultAction(task);
        // Translate and summarize are single-slot: refused while any job runs, or when the
        // previous entry already completed the same action, e.g. summaryDone true with task
        // "summarize".
        if (singleSlot && (isProcessing() || previous.completedAction(task))) return null;
        listener.beforeUse();
        // Re-checked because beforeUse may have changed state.
        if (!owns(previous) || picking || awaitingValidation(previous)
                || singleSlot && (isProcessing() || previous.completedAction(task))) {
            return null;
        }
        Entry entry = new Entry(previous.uri, "ru".equals(language) ? "ru" : "zh",
                previous.conversationOwner);
        entry.name = previous.name;
        entry.mime = previous.mime;
        entry.format = previous.format;
        // Metadata is copied from the validated previous entry, so no new metadata read is
        // started.
        entry.metadataReady = true;
        entry.wholeFormat = previous.wholeFormat;
        entry.bytes = previous.bytes;
        // Archive ids and completion flags carry over only when the previous entry never had an
        // action or the new task is single-slot; other follow-ups start with empty ids.
        if (previous.action.isEmpty() || singleSlot) {
            entry.localEventId = previous.localEventId;
            entry.archiveConversation = previous.archiveConversation;
            entry.archiveEvent = previous.archiveEvent;
            entry.translationDone = previous.translationDone;
            entry.summaryDone = previous.summaryDone;
            entry.originalStatus = previous.originalStatus;
        }
        entry.action = task;
        entry.instruction = "custom".equals(task) ? instruction : "";
        entry.conversation = conversation;
        entry.webSearch = webSearch;
        entry.plainResult = singleSlot;
        remember(entry);
        cancelMetadata();
        clearConfirmation();
        // The follow-up is not pending; begin below also cancels any other job, so a
        // non-single-slot follow-up replaces running work.
        pendingEntry = null;
        begin(entry);
        return entry;
    }

    @NonNull
    private static JSONArray snapshotConversation(@Nullable JSONArray source) {
        JSONArray copy = new JSONArray();
        if (source == null) return copy;
        for (int index = Math.max(0, source.length() - 6); index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            String role = item.optString("role", "");
            if (!"user".equals(role) && !"assistant".equals(role)) continue;
            String text = item.optString("text", "");
            // User text is cut to 280 code points and assistant text to 450.
            int limit = "user".equals(role) ? 280 : 450;
            if (text.codePointCount(0, text.length()) > limit) {
                text = text.substring(0, text.offsetByCodePoints(0, limit));
            }
            if (!text.trim().isEmpty()) {
                try {
                    copy.put(new JSONObject().put("role", role).put("text", text));
                } catch (Exception ignored) {
                    // Reject this chat entry only; never expose a partially-built value.
                }
            }
        }
        return copy;
    }

    private void remember(@NonNull Entry entry) {
        // When more than 96 entries are tracked, the oldest are evicted from both collections, so
        // their later callbacks become no-ops.
        entries.add(entry);
        entryOrder.addLast(entry);
        while (entryOrder.size() > 96) {
            Entry removed = entryOrder.removeFirst();
            entries.remove(removed);
        }
    }

    private static boolean plainResultAction(@Nullable String action) {
        // These actions have a single result per file, tracked by translationDone and summaryDone.
        return "translate".equals(action) || "summarize".equals(action);
    }

    private static boolean allowedAction(@Nullable String action) {
        return "translate".equals(action) || "summarize".equals(action)
                || "keypoints".equals(action) || "custom".equals(action);
    }

    boolean canConfirm(@Nullable Entry entry, @NonNull String question, boolean webSearch) {
        // The question and web-search flag must match exactly what was stored for this pending
        // entry.
        return isPending(entry) && confirmationEntry == entry
                && confirmationQuestion.equals(question)
                && confirmationWebSearch == webSearch;
    }

    boolean confirmOrdinary(@Nullable Entry entry, @NonNull String question, boolean webSearch) {
        if (!canConfirm(entry, question, webSearch)) return false;
        // Cleared before notifying so the same confirmation cannot be used twice.
        clearConfirmation();
        listener.ordinaryQuestion(question, webSearch);
        return true;
    }

    private void clearConfirmation() {
        confirmationEntry = null;
        confirmationQuestion = "";
        confirmationWebSearch = false;
    }

    /**
     * Returns "translate", "summarize" or an empty string; only short fixed phrases in Chinese,
     * Russian or English count.
     */
    @NonNull
    private static String simpleAction(@Nullable String text) {
        // Text with quotes, colons or line breaks is never simple, so quoted or structured
        // requests stay custom.
        if (text == null
                || text.matches("(?s).*[\"'“”‘’«»：:\\r\\n].*")) return "";
        // Lower-cases and removes whitespace and punctuation, so "Translate!" becomes "translate"
        // and matches, while "translate this into English" becomes "translatethisintoenglish" and
        // does not.
        String key = text.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s\\p{Punct}。！？]+", "");
        if (key.matches("(?:请|帮我)?(?:翻译|翻译一下|翻译文件|翻译这个文件|翻译一下(?:这个)?文件)"
                + "|переведи(?:этот)?(?:файл)?|перевести(?:файл)?|translate")) {
            return "translate";
        }
        if (key.matches("(?:请|帮我)?(?:总结|总结一下|总结文件|总结这个文件)"
                + "|кратко|(?:сделай)?краткийпересказ|перескажи(?:кратко)?|summarize")) {
            return "summarize";
        }
        return "";
    }

    boolean start(@Nullable Entry entry, @Nullable String action, @Nullable String instruction,
                  @Nullable String buttonLanguage) {
        // Defaults to no web search.
        return start(entry, action, instruction, buttonLanguage, false);
    }

    /**
     * Starts an action on the pending entry; returns false when the entry is not pending, still
     * validating, the action is not allowed, a single-slot action would overlap a running job, or
     * custom text is blank.
     */
    boolean start(@Nullable Entry entry, @Nullable String action, @Nullable String instruction,
                  @Nullable String buttonLanguage, boolean webSearch) {
        if (!isPending(entry) || awaitingValidation(entry)
                || !allowedAction(action)
                || plainResultAction(action) && isProcessing()) return false;
        String text = instruction == null ? "" : instruction.trim();
        if ("custom".equals(action) && text.isEmpty()) return false;
        listener.beforeUse();
        // Re-checked because beforeUse may have changed state.
        if (!isPending(entry) || awaitingValidation(entry)
                || plainResultAction(action) && isProcessing()) {
            return false;
        }
        cancelMetadata();
        clearConfirmation();
        // Any other running job is cancelled before this entry starts.
        cancelJob();
        entry.deferredInstruction = "";
        entry.action = action;
        entry.instruction = "custom".equals(action) ? text : "";
        entry.language = "ru".equals(buttonLanguage) ? "ru" : "zh";
        entry.webSearch = webSearch;
        entry.plainResult = plainResultAction(action);
        // Clearing pendingEntry, together with the non-empty action, means isPending now reports
        // false for this entry.
        pendingEntry = null;
        // Earlier results of this entry are discarded before a new run.
        entry.items.clear();
        entry.total = 0;
        entry.complete = false;
        begin(entry);
        return true;
    }

    /**
     * Starts processing on the reader thread: without an authenticated client the entry is marked
     * as needing a connection; otherwise the file is opened and startUpload is posted to the main
     * thread.
     */
    private void begin(@NonNull Entry entry) {
        if (!owns(entry)) return;
        if (client == null || !client.isAuthenticated()) {
            entry.needsConnection = true;
            // Retry later sees needsConnection and calls connect instead of restarting.
            entry.error = text(entry.language, "请先连接服务。", "Сначала подключите сервис.");
            entry.processing = false;
            update(entry);
            listener.connect();
            return;
        }
        // Only one job runs at a time; the previous one is cancelled and its entry notified.
        cancelJob();
        Job owner = new Job(entry);
        job = owner;
        entry.processing = true;
        entry.needsConnection = false;
        entry.cancelled = false;
        entry.continuationEligible = true;
        entry.error = "";
        update(entry);
        // A synchronous cancellation from a status update must not start reading.
        if (!owns(owner)) return;
        reader.execute(() -> {
            AssistantAttachmentReader.AttachmentException error;
            try {
                AssistantAttachmentReader.Upload prepared;
                try {
                    // If the source is no longer readable but an earlier upload id exists,
                    // continue without a local stream.
                    prepared = AssistantAttachmentReader.openUpload(
                            host.getApplicationContext(),
                            entry.uri, entry.wholeFormat, entry.bytes, owner.cancellation);
                } catch (AssistantAttachmentReader.AttachmentException e) {
                    // The fallback applies only when an earlier upload id exists, the size is
                    // known and positive, and the failure code is "access"; anything else is
                    // reported.
                    if (entry.uploadId.isEmpty() || entry.bytes <= 0L
                            || !"access".equals(e.code)) {
                        throw e;
                    }
                    prepared = null;
                }
                // Stored before checking cancellation so cancelJob can close it, and closed here
                // if the job was cancelled meanwhile.
                owner.upload = prepared;
                if (owner.cancellation.isCancelled()) {
                    closeUpload(owner);
                    return;
                }
                AssistantAttachmentReader.Upload upload = prepared;
                main.post(() -> startUpload(owner, upload));
                return;
            } catch (AssistantAttachmentReader.AttachmentException e) {
                error = e;
            } catch (OutOfMemoryError e) {
                main.post(() -> fail(owner, text(entry.language,
                        "文件较大，当前内存不足，请选择较小文件。",
                        "Недостаточно памяти. Выберите файл поменьше.")));
                return;
            } catch (RuntimeException e) {
                main.post(() -> fail(owner, text(entry.language,
                        "文件读取失败，请重试。", "Не удалось прочитать файл. Повторите.")));
                return;
            }
            AssistantAttachmentReader.AttachmentException reported = error;
            // AttachmentExceptions go through readerFailure, which ignores cancelled reads.
            main.post(() -> readerFailure(owner, reported));
        });
    }

    /**
     * Runs on the main thread with the opened upload, or null when resuming by id only, and hands
     * everything to the client with callbacks that each re-check ownership.
     */
    private void startUpload(@NonNull Job owner,
                             @Nullable AssistantAttachmentReader.Upload upload) {
        // A job replaced while the reader ran still owns its upload, so it is closed here.
        if (!owns(owner)) {
            closeUpload(owner);
            return;
        }
        Entry entry = owner.entry;
        entry.total = 1;
        entry.format = entry.wholeFormat;
        if (upload != null) entry.bytes = upload.bytes;
        entry.uploadPhase = AssistantAttachmentClient.UploadPhase.SENDING;
        entry.uploadPercent = 0;
        // The id survives retries, so a retried or restored upload sends the same id; a new one is
        // made only when empty, at first start or after a rejection.
        if (entry.uploadId.isEmpty()) entry.uploadId = UUID.randomUUID().toString();
        // The checkpoint is written before the request so a started upload can be restored.
        saveCheckpoint(entry);
        update(entry);
        // The update may have cancelled the job synchronously, so no request is made in that case.
        if (!owns(owner)) return;
        owner.request = client.upload(entry.uploadId, upload, entry.bytes, entry.language,
                entry.name, entry.wholeFormat, entry.action,
                entry.instruction.isEmpty() ? null : entry.instruction, entry.conversation,
                entry.webSearch, entry.archiveConversation, entry.archiveEvent,
                entry.plainResult, new AssistantAttachmentClient.UploadListener() {
                    @Override
                    public void onProgress(AssistantAttachmentClient.UploadPhase phase,
                                           int percent) {
                        if (!owns(owner)) return;
                        entry.uploadPhase = phase;
                        entry.uploadPercent = percent;
                        update(entry);
                    }

                    @Override
                    public void onOriginalStatus(@Nullable AssistantOriginalUpload.Status status) {
                        // Gated on the entry rather than the job, so the status still applies
                        // after the job ended while the entry is tracked.
                        if (owns(entry)) {
                            entry.originalStatus = status;
                            update(entry);
                        }
                    }

                    @Override
                    public void onUploadRejection() {
                        if (owns(owner)) {
                            // The rejected id is forgotten so the next attempt generates a fresh
                            // one.
                            removeCheckpoint(entry);
                            entry.uploadId = "";
                        }
                    }

                    @Override
                    public void onResult(@Nullable AssistantAttachmentClient.Result result) {
                        if (!owns(owner)) return;
                        owner.request = null;
                        closeUpload(owner);
                        String label = "image".equals(entry.format)
                                ? text(entry.language, "图片", "Изображение")
                                : entry.format.toUpperCase(Locale.ROOT);
                        Item item = new Item(label, result);
                        entry.items.add(item);
                        if ("translate".equals(entry.action)) entry.translationDone = true;
                        if ("summarize".equals(entry.action)) entry.summaryDone = true;
                        entry.processing = false;
                        entry.complete = true;
                        entry.uploadPhase = null;
                        // job is cleared before onItem so the listener sees isProcessing as false.
                        job = null;
                        listener.onItem(entry, item);
                        update(entry);
                        // Removed last, after the result has been delivered.
                        removeCheckpoint(entry);
                    }

                    @Override
                    public void onFailure(int status, @Nullable String code,
                                          @Nullable String message) {
                        if (!owns(owner)) return;
                        owner.request = null;
                        closeUpload(owner);
                        entry.uploadPhase = null;
                        // 401 and 403 mark the entry as needing a connection, so retry calls
                        // connect.
                        entry.needsConnection = status == 401 || status == 403;
                        String display = message;
                        // Size rejections set wholeRejected, which makes retry refuse this entry.
                        if (status == 413 || "ATTACHMENT_FILE_TOO_LARGE".equals(code)
                                || "PART_TOO_LONG".equals(code)) {
                            entry.wholeRejected = true;
                            display = AssistantAttachmentReader.uploadTooLarge(
                                    entry.wholeFormat, entry.language);
                        } else if ("ATTACHMENT_FILE_UNREADABLE".equals(code)) {
                            entry.wholeRejected = true;
                            display = text(entry.language,
                                    "模型无法读取这份文件，请另存为支持的格式后重试。",
                                    "Модель не смогла прочитать файл. Сохраните его в поддерживаемом формате.");
                        }
                        // Checked separately from the branch above, so for example a 413 with
                        // "OSS_SOURCE_MISSING" keeps wholeRejected but shows the source-missing
                        // message.
                        if ("OSS_SOURCE_MISSING".equals(code)) {
                            display = text(entry.language,
                                    "本机已无法读取原件，请重新选择文件。",
                                    "Оригинал недоступен. Выберите файл ещё раз.");
                        } else if (status == 0 || "NETWORK_ERROR".equals(code)) {
                            entry.cancelled = true;
                            display = text(entry.language,
                                    "网络暂不可用，已传部分保留，联网后可继续。",
                                    "Нет связи. Загруженная часть сохранена, можно продолжить после подключения.");
                        }
                        fail(owner, display);
                    }
                });
    }

    private void readerFailure(@NonNull Job owner,
                               @NonNull AssistantAttachmentReader.AttachmentException error) {
        // Cancelled reads are silent; cancelJob already updated the entry.
        if (!owns(owner) || error.isCancelled()) return;
        Entry entry = owner.entry;
        // The stream turned out larger than allowed, so the entry is blocked from retry.
        if ("stream_size".equals(error.code)) {
            entry.wholeRejected = true;
            fail(owner, AssistantAttachmentReader.uploadTooLarge(
                    entry.wholeFormat, entry.language));
            return;
        }
        fail(owner, error.message(entry.language));
    }

    /**
     * Marks the entry failed without clearing job; a blank or null message falls back to a generic
     * localized one.
     */
    private void fail(@NonNull Job owner, @Nullable String message) {
        if (!owns(owner)) return;
        owner.entry.processing = false;
        owner.entry.continuationEligible = false;
        owner.entry.error = message == null || message.trim().isEmpty()
                ? text(owner.entry.language, "处理失败，请重试。", "Не удалось обработать. Повторите.")
                : message;
        update(owner.entry);
    }

    void retry(@Nullable Entry entry) {
        // Retry needs an owned, incomplete entry with an action that was not rejected for size or
        // readability, and no running job.
        if (!owns(entry) || isProcessing() || entry.complete || entry.action.isEmpty()
                || entry.wholeRejected) return;
        listener.beforeUse();
        if (!owns(entry) || isProcessing()) return;
        // A connection-blocked entry asks for a connection instead of retrying.
        if (entry.needsConnection) {
            listener.connect();
            return;
        }
        begin(entry);
    }

    /**
     * Cancels the entry's running job, or abandons it if it is the pending entry; otherwise does
     * nothing.
     */
    void cancel(@Nullable Entry entry) {
        if (!owns(entry)) return;
        if (job != null && job.entry == entry) {
            cancelJob();
        } else if (pendingEntry == entry) {
            pendingEntry = null;
            clearConfirmation();
            cancelMetadata();
            entry.cancelled = true;
            entry.continuationEligible = false;
            update(entry);
        }
    }

    private boolean owns(@Nullable Job owner) {
        // A job is owned only while it is the current job, not cancelled and the host is
        // available.
        return available() && job == owner && !owner.cancellation.isCancelled();
    }

    private void cancelJob() {
        Job old = job;
        // job is cleared first so callbacks of the old job fail owns(Job) immediately.
        job = null;
        if (old == null) return;
        old.cancellation.cancel();
        if (old.request != null) old.request.cancel();
        old.request = null;
        closeUpload(old);
        old.entry.processing = false;
        old.entry.cancelled = true;
        old.entry.continuationEligible = false;
        // Cancellation is not an error, so any message is cleared.
        old.entry.error = "";
        old.entry.uploadPhase = null;
        update(old.entry);
    }

    private static void closeUpload(@NonNull Job owner) {
        AssistantAttachmentReader.Upload upload = owner.upload;
        // Swapped to null before closing so the upload is closed at most once.
        owner.upload = null;
        if (upload != null) upload.close();
    }

    private void saveCheckpoint(@NonNull Entry entry) {
        // Nothing is saved without an owner id or an upload id.
        if (persistenceOwner.isEmpty() || entry.uploadId.isEmpty()) return;
        // The event id defaults to the upload id and is kept afterwards.
        if (entry.localEventId.isEmpty()) entry.localEventId = entry.uploadId;
        try {
            JSONObject value = new JSONObject()
                    .put("owner", persistenceOwner)
                    .put("time", System.currentTimeMillis())
                    .put("id", entry.uploadId)
                    .put("event", entry.localEventId)
                    .put("uri", entry.uri.toString())
                    .put("name", entry.name)
                    .put("bytes", entry.bytes)
                    .put("format", entry.wholeFormat)
                    .put("language", entry.language)
                    .put("action", entry.action)
                    .put("instruction", entry.instruction)
                    .put("webSearch", entry.webSearch)
                    .put("archiveConversation", entry.archiveConversation)
                    .put("archiveEvent", entry.archiveEvent)
                    .put("plainResult", entry.plainResult)
                    .put("mime", entry.mime)
                    .put("translationDone", entry.translationDone)
                    .put("summaryDone", entry.summaryDone);
            if (entry.conversation != null) value.put("conversation", entry.conversation);
            SharedPreferences.Editor editor = persistedUploads.edit()
                    .putString(entry.uploadId, value.toString());
            // The same editor also deletes stale or invalid checkpoints found while reading.
            ArrayList<JSONObject> stored = readCheckpoints(editor);
            // Evicts oldest first until fewer than 8 are listed; with 8 stored and a new id, one
            // is removed, leaving 8 after this save. The current id is never deleted even if it is
            // the oldest.
            while (stored.size() >= MAX_PENDING_UPLOADS) {
                JSONObject oldest = stored.remove(0);
                if (!entry.uploadId.equals(oldest.optString("id"))) {
                    editor.remove(oldest.optString("id"));
                }
            }
            editor.apply();
        } catch (Exception ignored) {
            // A failed checkpoint write does not stop the upload.
        }
    }

    /**
     * Returns this owner's valid checkpoints sorted oldest first, and queues removal of entries
     * that are not strings, cannot be parsed, have a key different from their id, a time of zero
     * or less, or are older than 24 hours; other owners' valid checkpoints are kept but not
     * returned. The caller must apply the editor.
     */
    @NonNull
    private ArrayList<JSONObject> readCheckpoints(@NonNull SharedPreferences.Editor editor) {
        ArrayList<JSONObject> values = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> stored : persistedUploads.getAll().entrySet()) {
            if (!(stored.getValue() instanceof String)) {
                editor.remove(stored.getKey());
                continue;
            }
            try {
                JSONObject value = new JSONObject((String) stored.getValue());
                long time = value.optLong("time");
                if (!stored.getKey().equals(value.optString("id")) || time <= 0L
                        || now - time > PENDING_UPLOAD_AGE_MS) {
                    editor.remove(stored.getKey());
                } else if (persistenceOwner.equals(value.optString("owner"))) {
                    values.add(value);
                }
            } catch (Exception ignored) {
                editor.remove(stored.getKey());
            }
        }
        Collections.sort(values, (left, right) -> Long.compare(left.optLong("time"),
                right.optLong("time")));
        return values;
    }

    /**
     * Rebuilds entries from this owner's checkpoints so they can be retried; invalid checkpoints
     * are deleted, and ids already used by a tracked entry are skipped.
     */
    @NonNull
    ArrayList<Entry> restoreUploads() {
        ArrayList<Entry> restored = new ArrayList<>();
        if (!canRestoreUploads()) return restored;
        SharedPreferences.Editor editor = persistedUploads.edit();
        for (JSONObject value : readCheckpoints(editor)) {
            try {
                String id = value.getString("id");
                String format = value.getString("format");
                String task = value.getString("action");
                long bytes = value.getLong("bytes");
                Uri uri = Uri.parse(value.getString("uri"));
                // The id must have the lowercase UUID shape, the uri must be a content uri, the
                // action allowed, and the size positive and within the format's upload limit.
                if (!id.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")
                        || !"content".equals(uri.getScheme())
                        || !allowedAction(task)
                        || bytes <= 0L
                        || bytes > AssistantAttachmentReader.uploadLimit(format)) {
                    editor.remove(id);
                    continue;
                }
                boolean active = false;
                for (Entry entry : entries) {
                    if (id.equals(entry.uploadId)) {
                        active = true;
                        break;
                    }
                }
                if (active) continue;
                Entry entry = new Entry(uri, "ru".equals(value.optString("language"))
                        ? "ru" : "zh");
                entry.name = value.getString("name");
                entry.format = format;
                entry.wholeFormat = format;
                entry.bytes = bytes;
                entry.uploadId = id;
                entry.localEventId = value.optString("event", id);
                entry.archiveConversation = value.optString("archiveConversation");
                entry.archiveEvent = value.optString("archiveEvent");
                entry.action = task;
                entry.instruction = value.optString("instruction");
                entry.conversation = value.optJSONArray("conversation");
                entry.webSearch = value.optBoolean("webSearch");
                // plainResult is honoured only for translate and summarize.
                entry.plainResult = value.optBoolean("plainResult")
                        && plainResultAction(task);
                entry.mime = value.optString("mime");
                entry.translationDone = value.optBoolean("translationDone");
                entry.summaryDone = value.optBoolean("summaryDone");
                entry.metadataReady = true;
                // Restored entries start cancelled and not continuable, but with an action and
                // incomplete, so retry accepts them and begin resumes with the stored upload id.
                entry.cancelled = true;
                entry.continuationEligible = false;
                entry.total = 1;
                remember(entry);
                restored.add(entry);
            } catch (Exception ignored) {
                // Any missing required field deletes the checkpoint.
                editor.remove(value.optString("id"));
            }
        }
        editor.apply();
        return restored;
    }

    private void removeCheckpoint(@NonNull Entry entry) {
        if (!entry.uploadId.isEmpty()) persistedUploads.edit().remove(entry.uploadId).apply();
    }

    private void update(@NonNull Entry entry) {
        listener.onChanged(entry);
    }

    /**
     * Ends everything tied to the current conversation: pending entry, confirmation, metadata read
     * and job, and no tracked entry can be continued afterwards.
     */
    void detachConversation() {
        Entry pending = pendingEntry;
        pendingEntry = null;
        clearConfirmation();
        cancelMetadata();
        cancelJob();
        for (Entry entry : entries) entry.continuationEligible = false;
        if (pending != null) {
            pending.cancelled = true;
            update(pending);
        }
    }

    void forgetOwners() {
        // Also forgets every entry, so owns returns false for all existing Entry objects.
        detachConversation();
        picking = false;
        entries.clear();
        entryOrder.clear();
    }

    void stop() {
        // Set first so available() is false and no callbacks act during the teardown below.
        hostActive = false;
        picking = false;
        detachConversation();
    }

    @Override
    public void close() {
        stop();
        // Set after stop so setHostActive cannot reactivate the object.
        closed = true;
        entries.clear();
        entryOrder.clear();
        pendingEntry = null;
        // Interrupts the reader thread; tasks already posted to the main looper find closed set
        // and do nothing.
        reader.shutdownNow();
    }

    @NonNull
    static String actionTitle(String language, String action) {
        if ("summarize".equals(action)) return text(language, "总结文件", "Краткий пересказ");
        if ("keypoints".equals(action)) return text(language, "提取重点", "Главное");
        if ("custom".equals(action)) return text(language, "按要求处理", "Задача для файла");
        // Translate, and any unknown action, get the translation title.
        return text(language, "翻译文件", "Перевод файла");
    }

    private static String text(String language, String zh, String ru) {
        // Any language other than "ru", including null, gets the Chinese string.
        return "ru".equals(language) ? ru : zh;
    }
}

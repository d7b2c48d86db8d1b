/*
 * Renders an invitation poster carrying the referral code, encodes it to PNG in memory on a single
 * worker thread, then stores it. On API 29+ the worker writes it through MediaStore; below that it
 * posts to the main thread, which adds a headless SavePicker fragment that opens the
 * create-document screen and hands the chosen URI back to the worker for writing. The current
 * field, which is non-null while a save runs, and the closed flag tie the steps together. Every
 * end path goes through finish, which ends the busy state on the main thread only if that
 * operation is still current. setReferralCode must be called with a valid code before save does
 * anything.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Saves a full-size invitation poster with the referral QR code as PNG, following
 * AssistantMerchantMedia: MediaStore on API 29+, the system document picker before that. One
 * save at a time; partial output is deleted.
 */
final class InvitePosterSave {
    /**
     * busy(true) comes from save on the main thread; busy(false) is posted to the main thread by
     * finish.
     */
    interface BusyListener { void busy(boolean active); }

    /**
     * Lets pick detect a picker fragment that is already attached and refuse to add a second one.
     */
    private static final String PICKER_TAG = "wan.invite.poster.save";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so composing, encoding and document writes never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "invite-poster-save");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Held weakly so a pending save does not keep a closed activity in memory; background work
     * uses the application context instead.
     */
    private final WeakReference<Activity> owner;
    private final Context application;
    private final boolean russian;
    private final BusyListener listener;
    private final AtomicBoolean closed = new AtomicBoolean();
    private String code;
    /**
     * Non-null while a save is in progress; save returns early while it is set, so only one save
     * runs at a time.
     */
    private Operation current;

    InvitePosterSave(Activity activity, boolean russian, BusyListener listener) {
        owner = new WeakReference<>(activity);
        application = activity.getApplicationContext();
        this.russian = russian;
        this.listener = listener;
    }

    void setReferralCode(String code) {
        this.code = code;
    }

    /** Must be called on the main thread; busy(true) now, busy(false) when the save ends. */
    void save(int posterIndex, String collection) {
        // Rejected requests return without any busy callback.
        if (closed.get() || current != null || !alive(owner.get())
                || !InvitePosterCatalog.validCode(code)) return;
        Operation operation = new Operation(this,
                InvitePosterCatalog.asset(posterIndex, collection), code,
                InvitePosterCatalog.fileName(posterIndex, collection, System.currentTimeMillis()));
        current = operation;
        listener.busy(true);
        execute(() -> {
            try {
                Bitmap poster = InvitePosterComposer.compose(
                        application, operation.asset, operation.code, 0);
                try {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // A false return from compress becomes an IOException, so the catch below
                    // reports a failure instead of saving an empty file.
                    if (!poster.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                        throw new IOException("Encode failed");
                    }
                    operation.png = png.toByteArray();
                } finally {
                    // Only the PNG bytes are kept; the bitmap is recycled even when encoding
                    // throws.
                    poster.recycle();
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    saveGallery(application.getContentResolver(), operation);
                    finish(operation, text("已保存到相册", "Сохранено в галерею"));
                } else {
                    // The picker needs the activity's fragment manager, so this hop to the main
                    // thread keeps the busy state on until the picker result or its failure.
                    main.post(() -> pick(operation));
                }
            } catch (Exception | OutOfMemoryError failure) {
                finish(operation, operation.cancelled.get() ? null
                        : text("保存失败，请重试", "Не удалось сохранить. Повторите."));
            }
        });
        // A rejected task (closed meanwhile) leaves nothing to report.
    }

    void close() {
        // compareAndSet makes close run only once. Marking the operation cancelled lets write
        // abort and delete its output, and finish ignores every later report.
        if (!closed.compareAndSet(false, true)) return;
        if (current != null) current.cancelled.set(true);
        current = null;
        io.shutdownNow();
    }

    private void pick(Operation operation) {
        Activity activity = owner.get();
        // A stale post, after close or after another operation took over, does nothing.
        if (current != operation || closed.get()) return;
        try {
            // && binds tighter than ||, so the picker is refused when the activity is gone, when
            // on API 26+ its state is already saved (a commit would then throw), or when a picker
            // is already attached.
            if (!alive(activity) || Build.VERSION.SDK_INT >= 26
                    && activity.getFragmentManager().isStateSaved()
                    || activity.getFragmentManager().findFragmentByTag(PICKER_TAG) != null) {
                throw new IOException("Picker unavailable");
            }
            SavePicker picker = new SavePicker();
            picker.operation = operation;
            activity.getFragmentManager().beginTransaction().add(picker, PICKER_TAG).commit();
            // Runs the add at once, so errors from attaching surface inside this try and end the
            // save.
            activity.getFragmentManager().executePendingTransactions();
        } catch (RuntimeException | IOException ignored) {
            finish(operation, text("系统保存暂不可用", "Сохранение недоступно"));
        }
    }

    private void saveGallery(ContentResolver resolver, Operation operation) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, operation.fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/WanTranslate");
        // The pending flag keeps the entry hidden from other apps until write clears it after the
        // bytes are in.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) throw new IOException("Gallery unavailable");
        write(resolver, target, operation, true);
    }

    /** Any failure or cancellation deletes the destination and rethrows. */
    private void write(ContentResolver resolver, Uri target, Operation operation,
                       boolean publishGallery) throws IOException {
        try {
            // Checked both before and after writing, so a close during the write still leads to
            // the delete below.
            if (operation.cancelled.get() || closed.get()) throw new IOException("Cancelled");
            try (OutputStream output = resolver.openOutputStream(target, "w")) {
                if (output == null) throw new IOException("Destination unavailable");
                output.write(operation.png);
                output.flush();
            }
            if (operation.cancelled.get() || closed.get()) throw new IOException("Cancelled");
            if (publishGallery) {
                ContentValues publish = new ContentValues();
                publish.put(MediaStore.Images.Media.IS_PENDING, 0);
                // The publish must change exactly one row; anything else counts as a failure and
                // removes the entry.
                if (resolver.update(target, publish, null, null) != 1) {
                    throw new IOException("Publish failed");
                }
            }
        } catch (IOException | RuntimeException error) {
            try {
                // The delete is best effort: its own error is swallowed so that the original error
                // is the one rethrown.
                resolver.delete(target, null, null);
            } catch (RuntimeException ignored) {
            }
            throw error;
        }
    }

    /** Only the current operation ends the busy state; after close nothing is reported. */
    private void finish(Operation operation, String notice) {
        // Posted because callers run on the worker thread or in the fragment; the current check
        // drops reports about an operation that is no longer current.
        main.post(() -> {
            if (current != operation || closed.get()) return;
            current = null;
            listener.busy(false);
            Activity activity = owner.get();
            if (notice != null && alive(activity)) AppNotice.show(activity, notice);
        });
    }

    private void execute(Runnable task) {
        try {
            io.execute(task);
        } catch (RuntimeException ignored) {
        }
    }

    private String text(String zh, String ru) {
        return russian ? ru : zh;
    }

    private static boolean alive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Holds its owner weakly, because the retained picker fragment keeps this object and must not
     * keep the whole helper alive.
     */
    private static final class Operation {
        final WeakReference<InvitePosterSave> owner;
        final String asset;
        final String code;
        final String fileName;
        final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Written on the worker thread and read again in a later worker task after a main-thread
         * hop.
         */
        volatile byte[] png;

        Operation(InvitePosterSave owner, String asset, String code, String fileName) {
            this.owner = new WeakReference<>(owner);
            this.asset = asset;
            this.code = code;
            this.fileName = fileName;
        }
    }

    /** Headless fragment hosting ACTION_CREATE_DOCUMENT below API 29. */
    public static final class SavePicker extends Fragment {
        /**
         * Request code matched in onActivityResult; results for any other code are ignored.
         */
        private static final int SAVE_POSTER = 7633;
        Operation operation;
        /**
         * Set once the picker is started, so later resumes of the fragment, for example after the
         * picker returns, do not start it again.
         */
        boolean launched;
        /**
         * Ensures the result is handled once, and tells onDestroy whether the save already ended.
         */
        boolean resultReceived;

        @Override public void onCreate(Bundle state) {
            super.onCreate(state);
            // Retained across configuration changes so the same instance, still holding the
            // operation, receives the result.
            setRetainInstance(true);
        }

        @Override public void onResume() {
            super.onResume();
            if (launched) return;
            InvitePosterSave owner = operation == null ? null : operation.owner.get();
            // With the owner collected or closed there is nothing to report, so the fragment only
            // removes itself.
            if (owner == null || owner.closed.get()) {
                remove();
                return;
            }
            launched = true;
            try {
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/png")
                        .putExtra(Intent.EXTRA_TITLE, operation.fileName), SAVE_POSTER);
            } catch (RuntimeException ignored) {
                // If no activity can handle the intent, the save ends with the same unavailable
                // notice that pick uses.
                owner.finish(operation, owner.text("系统保存暂不可用", "Сохранение недоступно"));
                remove();
            }
        }

        @Override public void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            if (request != SAVE_POSTER || resultReceived) return;
            resultReceived = true;
            Operation current = operation;
            InvitePosterSave owner = current == null ? null : current.owner.get();
            Uri target = data == null ? null : data.getData();
            // The fragment is removed before the result is handled; with no owner left the result
            // is dropped.
            remove();
            if (owner == null) return;
            if (result != Activity.RESULT_OK) {
                owner.finish(current, owner.text("已取消保存", "Сохранение отменено"));
                return;
            }
            // Only content URIs are written, because the write goes through the ContentResolver.
            if (target == null || !"content".equals(target.getScheme())) {
                owner.finish(current, owner.text("保存失败，请重试", "Не удалось сохранить"));
                return;
            }
            ContentResolver resolver = owner.application.getContentResolver();
            owner.execute(() -> {
                try {
                    // publishGallery is false because a document-picker URI has no pending flag to
                    // clear.
                    owner.write(resolver, target, current, false);
                    owner.finish(current, owner.text("图片已保存到所选文件夹",
                            "Изображение сохранено в выбранную папку"));
                } catch (Exception ignored) {
                    owner.finish(current, current.cancelled.get() ? null
                            : owner.text("保存失败，请重试", "Не удалось сохранить"));
                }
            });
        }

        @Override public void onDestroy() {
            // Leaving without a result ends the save silently so later saves are not blocked.
            if (!resultReceived && operation != null) {
                InvitePosterSave owner = operation.owner.get();
                if (owner != null) owner.finish(operation, null);
            }
            // Cleared so a later onDestroy or a stale callback cannot finish the same operation
            // again.
            operation = null;
            super.onDestroy();
        }

        private void remove() {
            // The manager is null once the fragment is detached; state loss is allowed because
            // removal may come after the activity saved its state.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}

/*
 * Lets the user pick up to three images through the system document picker and turns each into a
 * JPEG of at most 2 MiB on a background thread, then hands the list to a Result. Picker and
 * permission results arrive through a headless Bridge fragment, which forwards them to result() or
 * to a stored continuation. The busy, pending and closed fields tie one select() call to one
 * delivery. close() unlinks the fragment, stops the worker and drops queued deliveries. The same
 * fragment also requests the microphone permission for other callers.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image picker with bounded decoding. Closing it invalidates any delayed
 * picker callback before decode work can publish.
 */
final class MarketPhoto implements AutoCloseable {
    /**
     * At most one of these is called for each accepted select(); a picker that returns without
     * RESULT_OK yields ready with an empty list rather than failed.
     */
    interface Result {
        void ready(List<byte[]> photos);
        void failed();
    }
    private static final String TAG = "wan.market.picker";
    private final Activity host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker decodes one batch at a time, and the daemon flag keeps it from holding the
     * JVM open.
     */
    private final ExecutorService io =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "market-photo");
                thread.setDaemon(true);
                return thread;
            });
    private Bridge bridge;
    /**
     * True from a picker launch until its outcome is delivered or the launch fails; select()
     * ignores calls while it is set.
     */
    private boolean busy;
    private boolean closed;
    /**
     * Callback for the outstanding picker; result() takes and clears it, so one picker return is
     * delivered at most once.
     */
    private Result pending;

    MarketPhoto(Activity host) { this.host = host; }
    boolean busy() { return busy; }

    private Bridge bridge() {
        // A cached fragment is reused only while attached; otherwise the tag lookup finds one
        // already added under TAG, for example one the FragmentManager restored.
        if (bridge != null && bridge.isAdded()) return bridge;
        Fragment found = host.getFragmentManager().findFragmentByTag(TAG);
        if (found instanceof Bridge) {
            bridge = (Bridge) found;
        } else {
            bridge = new Bridge();
            host.getFragmentManager().beginTransaction()
                    .add(bridge, TAG)
                    .commitAllowingStateLoss();
            // Runs the add at once so the fragment is attached before startActivityForResult or
            // requestPermissions is called on it.
            host.getFragmentManager().executePendingTransactions();
        }
        // Relinks on every lookup so a found fragment forwards its results to this instance.
        bridge.owner = this;
        return bridge;
    }

    void select(Result result) {
        // A second call while a picker is open, or any call after close, is dropped without
        // calling the Result.
        if (closed || busy || host.isFinishing()) return;
        pending = result;
        busy = true;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            // This request code must match the one Bridge.onActivityResult checks.
            bridge().startActivityForResult(
                    intent, 7311);
        } catch (RuntimeException failure) {
            // A launch failure, such as no app handling the intent, resets the state and reports
            // failure synchronously.
            busy = false;
            pending = null;
            result.failed();
        }
    }

    /**
     * Returns true only if the permission is already granted; otherwise it asks through the
     * fragment and returns false, and the continuation runs once when any answer arrives, granted
     * or not.
     */
    boolean ensureMicrophone(Runnable continuation) {
        if (closed) return false;
        if (host.checkSelfPermission(
                android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) return true;
        Bridge current = bridge();
        current.permissionChanged = continuation;
        current.requestPermissions(new String[]{
                android.Manifest.permission.RECORD_AUDIO,
        }, 7312);
        return false;
    }

    private void result(int result, Intent data) {
        Result current = pending;
        pending = null;
        // pending is cleared before any check, so a late or repeated result finds nothing and only
        // resets busy.
        if (current == null || closed) { busy = false; return; }
        if (result != Activity.RESULT_OK) {
            busy = false;
            // Any result other than RESULT_OK, such as the user backing out, counts as selecting
            // nothing.
            current.ready(new ArrayList<>());
            return;
        }
        List<Uri> sources = new ArrayList<>();
        // A multi-selection arrives as ClipData and a single pick as getData(); with neither, the
        // batch is empty and ready receives an empty list.
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                // At most three photos are taken from a multi-selection.
                for (int i = 0; i < clip.getItemCount()
                        && i < 3; i++) {
                    sources.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                sources.add(data.getData());
            }
        }
        // An exception on any photo fails the whole batch, so a partial list is never delivered.
        io.execute(() -> {
            List<byte[]> photos = new ArrayList<>();
            boolean failed = true;
            try {
                for (Uri source : sources) {
                    // Returning here after close posts nothing, so no callback reaches the closed
                    // caller.
                    if (closed) return;
                    photos.add(decode(source));
                }
                failed = false;
            } catch (Exception ignored) {
            }
            // Copied into an effectively final local so the posted lambda can read it.
            boolean didFail = failed;
            main.post(() -> {
                // busy is cleared before the closed check, so the flag is reset even when delivery
                // is skipped.
                busy = false;
                if (closed) return;
                if (didFail) current.failed();
                else current.ready(photos);
            });
        });
    }

    /**
     * Copies a content URI into a uniquely named cache file, decodes it with
     * TranslationPhotoCapture.decodeUpright and re-encodes it as JPEG; every failure surfaces as
     * an exception, and the file and bitmap are released in finally.
     */
    private byte[] decode(Uri source) throws Exception {
        // Only content URIs are accepted; any other scheme is rejected before anything is opened.
        if (source == null || !"content".equals(source.getScheme())) {
            throw new IllegalArgumentException();
        }
        File raw = new File(host.getCacheDir(), "market-selected-"
                + UUID.randomUUID() + ".image");
        Bitmap bitmap = null;
        try {
            try (InputStream input = host.getContentResolver()
                    .openInputStream(source);
                 FileOutputStream output = new FileOutputStream(raw)) {
                if (input == null) throw new IllegalArgumentException();
                byte[] bytes = new byte[8192];
                int read;
                int total = 0;
                // The running total is checked before each write, so a chunk that crosses the
                // limit is never written, and the closed check lets close() abort a copy in
                // progress.
                while ((read = input.read(bytes)) != -1) {
                    total += read;
                    // Source images above 16 MiB are rejected.
                    if (closed || total > 16777216) {
                        throw new IllegalArgumentException();
                    }
                    output.write(bytes, 0, read);
                }
            }
            bitmap = TranslationPhotoCapture.decodeUpright(
                    raw, 1600);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            int[] qualities = {85, 70, 55};
            // Tries falling qualities and returns the first encoding within the limit; if 85 gives
            // 2.5 MiB and 70 gives 1.8 MiB, the quality 70 bytes are returned, and if even 55 is
            // too large the photo fails.
            for (int quality : qualities) {
                // reset() discards the previous attempt so that sizes do not accumulate.
                encoded.reset();
                if (!bitmap.compress(
                        Bitmap.CompressFormat.JPEG, quality, encoded)) {
                    throw new IllegalArgumentException();
                }
                // The encoded photo must fit in 2 MiB.
                if (encoded.size() <= 2097152) {
                    return encoded.toByteArray();
                }
            }
            throw new IllegalArgumentException();
        } finally {
            if (bitmap != null) bitmap.recycle();
            // Deleting the cache copy here covers success, size rejection and decode failure
            // alike.
            raw.delete();
        }
    }

    @Override
    public void close() {
        // closed is set first so that decode loops and posted callbacks which check it stop
        // publishing; removing main-thread callbacks drops deliveries already queued, and
        // shutdownNow interrupts the worker.
        closed = true;
        pending = null;
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        Bridge current = bridge;
        bridge = null;
        if (current != null) {
            // Once unlinked, a picker or permission result that arrives during removal finds no
            // owner and is ignored.
            current.owner = null;
            current.permissionChanged = null;
            if (current.isAdded()) {
                host.getFragmentManager().beginTransaction()
                        .remove(current)
                        .commitAllowingStateLoss();
            }
        }
    }

    /** Headless fragment that receives picker and permission results. */
    public static final class Bridge extends Fragment {
        MarketPhoto owner;
        Runnable permissionChanged;

        @Override public void onCreate(Bundle state) {
            super.onCreate(state);
        }

        @Override public void onActivityResult(
                int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            // Only the picker request code is forwarded, and only while an owner is linked.
            if (request == 7311 && owner != null) {
                owner.result(result, data);
            }
        }

        @Override public void onRequestPermissionsResult(
                int request, String[] permissions, int[] grants) {
            super.onRequestPermissionsResult(request, permissions, grants);
            if (request == 7312) {
                // Clearing the continuation before running it means it runs at most once per
                // request.
                Runnable current = permissionChanged;
                permissionChanged = null;
                if (owner != null && !owner.closed && current != null) {
                    current.run();
                }
            }
        }

        @Override public void onDestroy() {
            // Unlinks so that no callback reaches the owner after destruction; bridge() relinks
            // whatever fragment it finds or adds next.
            owner = null;
            permissionChanged = null;
            super.onDestroy();
        }
    }
}

/*
 * Produces a verified APK file for a parsed release, reusing a valid cached copy, otherwise trying
 * a binary patch against the installed APK, and falling back to a full resumable download. All
 * work files live in a single canonical cache directory under names derived from the first 32 hex
 * digits of the target digest. Cancellation is polled throughout and surfaces as an IOException,
 * and Progress receives stage names with byte counts. completed removes the work files of one
 * finished target.
 */
package com.shop.fasttranslate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

final class AppUpdatePreparation {
    /**
     * Stages reported by this class are verifying, checking-base, fallback, delta-download,
     * preparing and full-download; total is 0 while the base APK is being hashed.
     */
    interface Progress { void stage(String stage, long downloaded, long total); }
    interface Cancellation {
        boolean cancelled();
        void active(okhttp3.Call call);
    }

    private AppUpdatePreparation() {}

    /**
     * Only runs on a lower-case 64-digit digest and when the directory's canonical form is named
     * app-updates inside a directory named cache. Only regular files whose names match this
     * target's work-file pattern are deleted.
     */
    static void completed(File cache, String targetSha) {
        if (targetSha == null || !targetSha.matches("[a-f0-9]{64}")) return;
        try {
            File base = cache.getCanonicalFile();
            if (!"app-updates".equals(base.getName()) || base.getParentFile() == null
                    || !"cache".equals(base.getParentFile().getName())) return;
            File[] files = base.listFiles();
            if (files == null) return;
            String prefix = targetSha.substring(0, 32);
            String pattern = prefix + "(?:\\.build|\\.apk(?:\\.part|\\.journal(?:\\.tmp|\\.lock)?)?|-[a-f0-9]{32}(?:\\.full-only|\\.wdelta(?:\\.part|\\.journal(?:\\.tmp|\\.lock)?)?))";
            for (File file : files) {
                if (!file.getName().matches(pattern)) continue;
                File child = child(base, file.getName());
                if (child.isFile()) child.delete();
            }
        } catch (IOException ignored) {
            // Cleanup is best-effort.
        }
    }

    /**
     * Checks run in this order: the cached APK, then one delta attempt, then the full download. A
     * failed delta attempt writes a .full-only marker for this target and base, so later calls
     * skip straight to the full download.
     */
    static File prepare(AppUpdatePolicy release, File base, long baseVersion,
                        boolean forceFull, File cache, okhttp3.Call.Factory client,
                        Cancellation cancellation, Progress progress) throws Exception {
        File root = cache.getCanonicalFile();
        if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("Update storage unavailable");
        String prefix = release.sha256.substring(0, 32);
        File cachedApk = child(root, prefix + ".apk");
        check(cancellation);
        // A cached APK is returned only if its length and digest both match. A mismatching file is
        // deleted, and failing to delete it aborts the whole call.
        if (cachedApk.isFile()) {
            progress.stage("verifying", 0, release.sizeBytes);
            if (cachedApk.length() == release.sizeBytes
                    && AppUpdatePreparation.hash(cachedApk, cancellation).equals(release.sha256)) {
                return cachedApk;
            }
            if (!cachedApk.delete()) throw new IOException("Cannot replace invalid cached update");
        }
        AppUpdatePolicy.Delta selectedDelta = null;
        // A patch is considered only for a non-empty base APK within the size cap. It must also be
        // smaller than 90% of the full APK, for example under 45,000,000 bytes for a
        // 50,000,000-byte release.
        if (!forceFull && base != null && base.isFile() && base.length() > 0
                && base.length() <= AppUpdatePolicy.MAX_APK_BYTES) {
            boolean hasCandidate = false;
            for (AppUpdatePolicy.Delta delta : release.deltas) {
                if (delta.baseVersionCode == baseVersion && delta.patchSizeBytes
                        < release.sizeBytes * 9 / 10) {
                    hasCandidate = true;
                }
            }
            // The base APK is only hashed when some patch for this version could pass the size
            // test, which avoids reading the base needlessly.
            if (hasCandidate) {
                progress.stage("checking-base", 0, 0);
                try {
                    selectedDelta = release.findDelta(baseVersion,
                            AppUpdatePreparation.hash(base, cancellation));
                } catch (Exception ignored) {
                    // A cancellation rethrows here; any other hashing failure just drops the delta
                    // path.
                    check(cancellation);
                    progress.stage("fallback", 0, release.sizeBytes);
                }
                if (selectedDelta != null && selectedDelta.patchSizeBytes
                        >= release.sizeBytes * 9 / 10) {
                    selectedDelta = null;
                }
            }
        }
        if (selectedDelta != null) {
            String baseHash = selectedDelta.baseSha256.substring(0, 32);
            String markerName = prefix + "-" + baseHash + ".full-only";
            File marker = child(root, markerName);
            if (!marker.exists()) {
                try {
                    // The patch path needs room for both the patch and the rebuilt APK.
                    AppUpdatePreparation.space(root, release.sizeBytes + selectedDelta.patchSizeBytes);
                    File delta = AppUpdatePreparation.transfer(client, selectedDelta.patchUrl,
                            selectedDelta.patchSizeBytes, selectedDelta.patchSha256, root,
                            prefix + "-" + baseHash, ".wdelta", cancellation, progress,
                            "delta-download");
                    check(cancellation);
                    progress.stage("preparing", 0, release.sizeBytes);
                    File build = child(root, prefix + ".build");
                    // A leftover build file from an interrupted run is removed first. If it cannot
                    // be removed, the code falls back like any other delta failure.
                    if (build.exists() && !build.delete())
                        throw new IOException("Cannot reset interrupted preparation");
                    File prepared = AppUpdateDelta.apply(base, delta, build, cachedApk,
                            selectedDelta.baseSha256, release.sizeBytes, release.sha256,
                            () -> cancellation.cancelled() || Thread.currentThread().isInterrupted(),
                            (done, total) -> progress.stage("preparing", done, total));
                    check(cancellation);
                    return prepared;
                } catch (Exception ignored) {
                    // Checking first lets a cancellation propagate instead of being recorded as a
                    // failed patch in the marker.
                    check(cancellation);
                    try (FileOutputStream output = new FileOutputStream(marker)) {
                        output.write(1);
                        output.getFD().sync();
                    } catch (IOException ignoredAfter) {
                        // Without the marker the delta path is simply tried again next time.
                    }
                    progress.stage("fallback", 0, release.sizeBytes);
                }
            }
        }
        check(cancellation);
        AppUpdatePreparation.space(root, release.sizeBytes);
        return AppUpdatePreparation.transfer(client, release.downloadUrl, release.sizeBytes,
                release.sha256, root, prefix, ".apk", cancellation, progress, "full-download");
    }

    /**
     * Work files are named idPrefix plus suffix, with .part and .journal variants, for example
     * <prefix>.apk.part during a full download. The finished file has no extra ending.
     */
    private static File transfer(okhttp3.Call.Factory client, String address, long size,
                                 String sha, File root, String idPrefix, String suffix,
                                 Cancellation cancellation, Progress progress,
                                 String stageName) throws Exception {
        check(cancellation);
        progress.stage(stageName, 0, size);
        return AppUpdateDownload.receiveResumable(client, address, size, sha,
                child(root, idPrefix + suffix + ".part"),
                child(root, idPrefix + suffix + ".journal"), child(root, idPrefix + suffix),
                (done, total) -> progress.stage(stageName, done, total),
                new AppUpdateDownload.Cancellation() {
                    @Override public boolean cancelled() {
                        return cancellation.cancelled() || Thread.currentThread().isInterrupted();
                    }
                    @Override public void active(okhttp3.Call call) { cancellation.active(call); }
                });
    }

    /**
     * Returns 64 lower-case hex digits. Cancellation is checked for each 64 KiB chunk, so a large
     * file can be abandoned mid-read.
     */
    static String hash(File file, Cancellation cancellation) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                check(cancellation);
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Rejects any name whose canonical form leaves the parent directory or differs from the plain
     * path, such as names with separators or symbolic links.
     */
    private static File child(File parent, String name) throws IOException {
        File child = new File(parent, name);
        File canonical = child.getCanonicalFile();
        if (!parent.equals(canonical.getParentFile())
                || !child.getAbsolutePath().equals(canonical.getAbsolutePath())) {
            throw new IOException("Unsafe update workspace");
        }
        return canonical;
    }

    private static void space(File root, long required) throws IOException {
        long available = root.getUsableSpace();
        // Keeps a 16 MiB reserve, so a 100 MiB APK plus a 10 MiB patch needs 126 MiB free. A
        // reported free space of 0 is not treated as a shortage.
        if (available > 0 && available < required + 16L * 1024L * 1024L)
            throw new IOException("Insufficient update storage");
    }

    /**
     * Both the caller's flag and thread interruption end the work with the same "Update paused"
     * IOException.
     */
    private static void check(Cancellation cancellation) throws IOException {
        if (cancellation.cancelled() || Thread.currentThread().isInterrupted())
            throw new IOException("Update paused");
    }
}

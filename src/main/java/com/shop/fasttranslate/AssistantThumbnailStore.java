/*
 * Keeps a bounded disk cache of JPEG thumbnails in one flat directory, naming each entry by the
 * SHA-256 hex of an intent URL. Each entry lives as id.jpg; a save writes id.tmp, moves any old
 * id.jpg to id.bak, and renames the temporary file into place, while recover restores or discards
 * a leftover .bak. Every public method holds one static lock, and every file operation first
 * checks that the root still resolves to the canonical path captured at construction and that the
 * file name matches the id pattern. Successful loads and saves give the file the newest
 * modification time, and trim then deletes the oldest files until the item and byte limits hold.
 * Errors are swallowed: load returns null and the other methods give up.
 */
package com.shop.fasttranslate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class AssistantThumbnailStore {
    /**
     * Per-file cap, checked on save, before and during reading in load, and in trim.
     */
    static final int MAX_ITEM_BYTES = 512 * 1024;
    /**
     * Budget for the sum of all .jpg file lengths, 12 MiB.
     */
    static final long MAX_TOTAL_BYTES = 12L * 1024L * 1024L;
    static final int MAX_ITEMS = 96;
    /**
     * 32 SHA-256 bytes written as two hex digits each.
     */
    private static final int JPEG_ID_LENGTH = 64;
    /**
     * Static, so the lock is shared by every instance in the process, even instances over
     * different roots.
     */
    private static final Object FILE_LOCK = new Object();

    private final File root;
    /**
     * When null, ready and owned return false, so the whole store stays inert.
     */
    private final File canonicalRoot;

    AssistantThumbnailStore(File root) {
        this.root = root == null ? null : root.getAbsoluteFile();
        File canonical = null;
        if (this.root != null) {
            try {
                canonical = this.root.getCanonicalFile();
            } catch (IOException | SecurityException ignored) {
                canonical = null;
            }
        }
        canonicalRoot = canonical;
    }

    byte[] load(String intentUrl) {
        synchronized (FILE_LOCK) {
            try {
                String id = key(intentUrl);
                if (id == null || !ready()) return null;
                File file = child(id, ".jpg");
                File backup = child(id, ".bak");
                // Restores a .bak left by an interrupted save before the .jpg is looked at.
                recover(file, backup);
                if (!owned(file) || !file.isFile()
                        || file.length() < 4 || file.length() > MAX_ITEM_BYTES) return null;
                // The cast is safe because the length was just checked to be at most 512 KiB.
                ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length());
                try (FileInputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Guards against the file growing between the length check and the read.
                        if (output.size() + count > MAX_ITEM_BYTES) return null;
                        output.write(buffer, 0, count);
                    }
                }
                byte[] bytes = output.toByteArray();
                if (!jpeg(bytes)) return null;
                // Marks the entry as most recently used, so trim evicts it last.
                touch(file);
                return bytes;
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }
    }

    void save(String intentUrl, byte[] bytes) {
        // Validation runs before the lock is taken; the clone keeps later changes by the caller
        // from altering the bytes that were checked.
        if (bytes == null || bytes.length > MAX_ITEM_BYTES || bytes.length < 4) return;
        byte[] content = bytes.clone();
        if (!jpeg(content)) return;
        synchronized (FILE_LOCK) {
            File target = null;
            File temporary = null;
            File backup = null;
            try {
                String id = key(intentUrl);
                if (id == null || !ready()) return;
                // Deletes stray .tmp files of any id and settles every .bak before this entry is
                // written.
                repairStagingFiles();
                target = child(id, ".jpg");
                temporary = child(id, ".tmp");
                backup = child(id, ".bak");
                if (!owned(target) || !owned(temporary) || !owned(backup)) return;
                recover(target, backup);
                if (temporary.exists() && !temporary.delete()) return;
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(content);
                    // Data is synced before the rename, so a published .jpg is never partially
                    // written.
                    output.getFD().sync();
                }

                File published = target;
                File retired = backup;
                boolean replacingExisting = published.exists();
                if (replacingExisting) {
                    // Gives up rather than overwrite a .bak that recover could not clear.
                    if (!published.isFile() || retired.exists() || !published.renameTo(retired)) return;
                }
                if (temporary.renameTo(published)) {
                    if (owned(retired) && retired.isFile()) retired.delete();
                    touch(published);
                    trim();
                } else {
                    // The rename failed, so the moved-aside old file is put back as the .jpg.
                    recover(published, retired);
                }
            } catch (IOException | RuntimeException ignored) {
                // Put a moved-aside thumbnail back if publishing failed part way.
                if (target != null && backup != null) {
                    try {
                        recover(target, backup);
                    } catch (IOException | RuntimeException recoverError) {
                    }
                }
            } finally {
                try {
                    // Runs on every path, including the early returns, so no .tmp outlives the
                    // call.
                    if (temporary != null && owned(temporary) && temporary.isFile()) temporary.delete();
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
    }

    void remove(String intentUrl) {
        synchronized (FILE_LOCK) {
            try {
                String id = key(intentUrl);
                if (id == null || !ready()) return;
                String[] suffixes = {".jpg", ".tmp", ".bak"};
                for (String suffix : suffixes) {
                    File file = child(id, suffix);
                    if (owned(file) && file.isFile()) file.delete();
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Deletes only thumbnail files whose canonical parent is the store's root directory.
     * Nothing is removed recursively.
     */
    boolean clear() {
        synchronized (FILE_LOCK) {
            try {
                // A missing root counts as already cleared.
                if (root == null || !root.exists()) return true;
                if (!ready()) return false;
                File[] files = root.listFiles();
                if (files == null) return false;
                boolean cleared = true;
                for (File candidate : files) {
                    // owned limits deletion to names of the id pattern, so other files in the
                    // directory stay.
                    if (owned(candidate) && candidate.isFile()) {
                        if (!candidate.delete()) cleared = false;
                    }
                }
                return cleared;
            } catch (IOException | RuntimeException ignored) {
                return false;
            }
        }
    }

    private boolean ready() throws IOException {
        if (root == null || canonicalRoot == null) return false;
        // mkdirs can fail when the directory already exists, so isDirectory is checked again.
        if (!root.exists() && !root.mkdirs() && !root.isDirectory()) return false;
        return root.isDirectory() && root.getCanonicalFile().equals(canonicalRoot);
    }

    private File child(String id, String suffix) {
        return new File(root, id + suffix);
    }

    private boolean owned(File file) throws IOException {
        if (file == null || canonicalRoot == null || !root.getCanonicalFile().equals(canonicalRoot)) {
            return false;
        }
        String name = file.getName();
        // For example, 64 lowercase hex digits followed by ".jpg"; uppercase hex, other suffixes
        // and subpaths are refused.
        if (!name.matches("[0-9a-f]{" + JPEG_ID_LENGTH + "}\\.(jpg|tmp|bak)")) return false;
        File canonical = file.getCanonicalFile();
        // Resolving the path rejects a name that is a link leading outside the root.
        return canonical.getParentFile().equals(canonicalRoot)
                && canonical.equals(new File(canonicalRoot, file.getName()));
    }

    /**
     * Target missing and backup present restores the backup; both present means the save finished,
     * so the backup is stale and deleted; any other state is left alone.
     */
    private void recover(File target, File backup) throws IOException {
        if (!owned(target) || !owned(backup)) return;
        if (!target.exists() && backup.isFile()) {
            backup.renameTo(target);
        } else if (target.isFile() && backup.isFile()) {
            backup.delete();
        }
    }

    /**
     * Only .jpg files count for touch ordering and trim budgets.
     */
    private List<File> files() throws IOException {
        List<File> result = new ArrayList<>();
        File[] children = root.listFiles();
        if (children == null) return result;
        for (File child : children) {
            if (child.getName().endsWith(".jpg") && owned(child) && child.isFile()) {
                result.add(child);
            }
        }
        return result;
    }

    private void repairStagingFiles() throws IOException {
        File[] children = root.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (!owned(child) || !child.isFile()) continue;
            if (child.getName().endsWith(".tmp")) {
                child.delete();
            } else if (child.getName().endsWith(".bak")) {
                // Safe because owned guarantees the name begins with a 64-character id.
                String id = child.getName().substring(0, JPEG_ID_LENGTH);
                recover(child(id, ".jpg"), child);
            }
        }
    }

    private void touch(File file) throws IOException {
        // Sets a time strictly after every cached file's time, so eviction order stays strict even
        // with a coarse clock: if now is 1000 and another file has 1000, this one gets 1001.
        long latest = System.currentTimeMillis();
        for (File candidate : files()) {
            long modified = candidate.lastModified();
            if (modified >= latest && modified < Long.MAX_VALUE) latest = modified + 1L;
        }
        file.setLastModified(latest);
    }

    private void trim() throws IOException {
        List<File> files = files();
        // Oldest first, with ties broken by name for a stable order.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                long leftTime = left.lastModified();
                long rightTime = right.lastModified();
                if (leftTime < rightTime) return -1;
                if (leftTime > rightTime) return 1;
                return left.getName().compareTo(right.getName());
            }
        });
        long totalBytes = 0;
        for (File file : files) totalBytes += file.length();
        int totalItems = files.size();
        // Walks from the oldest file, deleting while more than 96 items or 12 MiB remain; for
        // example, with 97 small files only the oldest goes. Files of invalid length are deleted
        // regardless of budget.
        for (File file : files) {
            boolean overBudget = totalItems > MAX_ITEMS || totalBytes > MAX_TOTAL_BYTES;
            boolean invalidLength = file.length() < 4 || file.length() > MAX_ITEM_BYTES;
            if (!overBudget && !invalidLength) continue;
            long length = file.length();
            // Totals drop only when a delete succeeds, so an undeletable file keeps newer files
            // eligible for eviction.
            if (owned(file) && file.delete()) {
                totalItems--;
                totalBytes -= length;
            }
        }
    }

    private static String key(String intentUrl) {
        // Null and empty URLs and URLs longer than 4096 characters get no id, so every public
        // operation on them does nothing.
        if (intentUrl == null || intentUrl.isEmpty()
                || intentUrl.length() > 4096) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(intentUrl.getBytes("UTF-8"));
            StringBuilder value = new StringBuilder(JPEG_ID_LENGTH);
            for (byte item : bytes) {
                // High nibble first, in lowercase, which matches the pattern in owned.
                value.append(Character.forDigit((item >>> 4) & 0x0F, 16));
                value.append(Character.forDigit(item & 0x0F, 16));
            }
            return value.toString();
        } catch (Exception error) {
            return null;
        }
    }

    private static boolean jpeg(byte[] bytes) {
        // Checks only the JPEG start marker FF D8 and end marker FF D9; the data in between is not
        // parsed.
        return bytes != null && bytes.length >= 4
                && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8
                && (bytes[bytes.length - 2] & 0xFF) == 0xFF
                && (bytes[bytes.length - 1] & 0xFF) == 0xD9;
    }
}

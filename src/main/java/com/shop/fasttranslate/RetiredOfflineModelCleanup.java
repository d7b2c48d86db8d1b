/*
 * Deletes leftover files from two fixed subfolders of the app's private files directory, but only
 * when a whole subfolder matches a fixed allow-list. run starts clean once per process on a
 * background daemon thread. clean checks each subfolder with inspect, which walks the tree,
 * rejects symlinked or escaping paths and asks allowedDirectory, allowedFile and packName whether
 * each relative path is known. A subfolder is deleted only if every entry in it passed; otherwise
 * it is left untouched.
 */
package com.shop.fasttranslate;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

final class RetiredOfflineModelCleanup {
    /**
     * Set by the first run call so later calls in the same process return at once; it is never
     * reset, so a failed attempt is not repeated in that process.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * Paths, relative to a pack directory, of the only files accepted inside a pack.
     */
    private static final Set<String> MODEL_FILES = new HashSet<>(Arrays.asList(
        "manifest.json", "LICENSE-MPL-2.0.txt",
        "models/en-ru/lex.50.50.enru.s2t.bin",
        "models/en-ru/model.enru.intgemm.alphas.bin",
        "models/en-ru/vocab.enru.spm",
        "models/en-zh-Hans/lex.50.50.enzh.s2t.bin",
        "models/en-zh-Hans/model.enzh.intgemm.alphas.bin",
        "models/en-zh-Hans/srcvocab.enzh.spm",
        "models/en-zh-Hans/trgvocab.enzh.spm",
        "models/ru-en/lex.50.50.ruen.s2t.bin",
        "models/ru-en/model.ruen.intgemm.alphas.bin",
        "models/ru-en/vocab.ruen.spm",
        "models/zh-Hans-en/lex.50.50.zhen.s2t.bin",
        "models/zh-Hans-en/model.zhen.intgemm.alphas.bin",
        "models/zh-Hans-en/vocab.zhen.spm"
    ));

    static void run(Context context) {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        // The files directory is resolved on the calling thread; only the tree walk and deletions
        // run in the background.
        File root = context.getApplicationContext().getFilesDir();
        Thread thread = new Thread(() -> {
            try {
                clean(root);
            } catch (IOException | RuntimeException ignored) {
                // Best effort: failures are ignored.
            }
        }, "retired-model-cleanup");
        // A daemon thread does not keep the JVM alive; any IOException or RuntimeException ends
        // the attempt without a report.
        thread.setDaemon(true);
        thread.start();
    }

    static long clean(File filesRoot) throws IOException {
        File root = filesRoot.getCanonicalFile();
        long freed = 0;
        String[] domains = new String[]{"offline-models", "offline-speech-models"};
        for (String domain : domains) {
            File location = new File(root, domain);
            // A subfolder that is missing, reached through a symlink or other alias (canonical
            // path differs from absolute path), or not a directory is skipped.
            if (!location.exists()
                    || !location.getCanonicalFile().equals(location.getAbsoluteFile())
                    || !location.isDirectory()) {
                continue;
            }
            List<File> members = new ArrayList<>();
            int[] visited = new int[] { 0 };
            // inspect returns false on the first unknown entry, so one stray file keeps the whole
            // subfolder; the one-element array shares the visit count across the recursion.
            if (inspect(location, location, domain.equals("offline-models"), members, visited, 0)) {
                // Members are listed children first, so each directory is already empty when its
                // delete is attempted, and the subfolder itself comes last.
                for (File member : members) {
                    // Size is read before deletion and counted only if delete succeeds;
                    // directories add 0.
                    long bytes = member.isFile() ? member.length() : 0;
                    if (member.delete()) {
                        freed += bytes;
                    }
                }
            }
        }
        return freed;
    }

    // Collects the tree for deletion only if every entry is a known retired file or directory.
    private static boolean inspect(File rootPath, File entry, boolean models,
            List<File> members, int[] visited, int depth)
            throws IOException {
        // Caps the walk at nesting depth 8 and 256 entries per subfolder; reaching either rejects
        // the subfolder instead of deleting part of it.
        if (depth > 8 || ++visited[0] > 256) return false;
        File actual = entry.getCanonicalFile();
        String rootName = rootPath.getPath();
        String actualName = actual.getPath();
        // Rejects symlinks and any entry whose canonical path is neither the root nor below the
        // root plus a separator.
        if (!actual.equals(entry.getAbsoluteFile())
                || (!actual.equals(rootPath) && !actualName.startsWith(rootName + File.separator))) {
            return false;
        }
        // Relative path with '/' separators, e.g. root/<pack>/models becomes <pack>/models; the
        // root itself maps to an empty string and is always accepted as a directory.
        String relative = entry.equals(rootPath)
            ? ""
            : entry.getPath().substring(rootName.length() + 1).replace(File.separatorChar, '/');
        if (entry.isDirectory()) {
            if (!relative.isEmpty() && !allowedDirectory(relative, models)) return false;
            File[] children = entry.listFiles();
            // listFiles returns null on an I/O error, which counts as unknown content.
            if (children == null) return false;
            for (File child : children) {
                if (!inspect(rootPath, child, models, members, visited, depth + 1)) return false;
            }
        } else if (!entry.isFile() || !allowedFile(relative, models)) {
            return false;
        }
        members.add(entry);
        return true;
    }

    private static boolean packName(String name) {
        // Accepts pack-v, 1 to 7 digits, a dash and 20 lowercase hex digits with an optional -r
        // plus 12 hex suffix, or staging- followed by 36 hex digits or dashes.
        return name.matches("pack-v[0-9]{1,7}-[a-f0-9]{20}(?:-r[a-f0-9]{12})?|staging-[a-f0-9-]{36}");
    }

    private static boolean allowedDirectory(String relative, boolean models) {
        // The offline-speech-models subfolder may contain no subdirectories at all.
        if (!models) return false;
        int separator = relative.indexOf('/');
        String pack = separator < 0 ? relative : relative.substring(0, separator);
        if (!packName(pack)) return false;
        // A pack directory is accepted at the top level; below it only models and the four listed
        // folders directly under models pass, e.g. <pack>/models/en-ru passes while
        // <pack>/models/en-ru/x does not.
        if (separator < 0) return true;
        String child = relative.substring(separator + 1);
        return child.equals("models") || Arrays.asList(
            "models/en-ru", "models/en-zh-Hans", "models/ru-en", "models/zh-Hans-en"
        ).contains(child);
    }

    private static boolean allowedFile(String relative, boolean models) {
        // Only top-level files qualify here: one exact name, or base- plus letters, digits,
        // underscores or dashes and .part; that character class excludes '/', so nested paths
        // fail.
        if (!models) {
            return relative.equals("base-q5_1-422f1ae452ad.bin")
                || relative.matches("base-[A-Za-z0-9_-]+\\.part");
        }
        // Top-level files: active.json with an optional .bak or .new suffix, or bundle- plus 36
        // hex digits or dashes and .zip.
        if (relative.matches("active\\.json(?:\\.bak|\\.new)?|bundle-[a-f0-9-]{36}\\.zip")) {
            return true;
        }
        int separator = relative.indexOf('/');
        // Any other file must sit inside a pack directory under a MODEL_FILES path, e.g.
        // <pack>/models/ru-en/vocab.ruen.spm.
        return separator > 0 && packName(relative.substring(0, separator))
            && MODEL_FILES.contains(relative.substring(separator + 1));
    }
}

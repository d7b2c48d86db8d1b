/*
 * Rebuilds an APK from the installed APK and a delta file made of copy and literal operations, and
 * moves it to a target path only after every length and SHA-256 check passes. apply validates the
 * caller's hashes, lengths and paths and reads the fixed header. It then hashes the whole
 * installed file and streams each operation into a newly created output file, hashing what it
 * writes. That file is synced and renamed to the target, or deleted if it was created but never
 * committed. Cancellation is polled through check between blocks, and Progress receives written
 * and expected byte counts.
 */
package com.shop.fasttranslate;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

final class AppUpdateDelta {
    static final String ALGORITHM = "wan-zip-ranges-v1";
    static final long MAX_APK_BYTES = 256L * 1024L * 1024L;
    static final int MAX_OPERATIONS = 4096;
    private static final int BLOCK_BYTES = 64 * 1024;
    private static final byte[] MAGIC =
            new byte[] {'W', 'A', 'N', 'Z', 'I', 'P', 'D', 'E', 'L', 'T', 'A', '1', '\n'};
    /**
     * Header layout: magic, installed and output lengths as two longs (16 bytes), two 32-byte
     * SHA-256 hashes, then an int operation count.
     */
    private static final long HEADER_BYTES =
            MAGIC.length + 16 + 32 + 32 + Integer.BYTES;

    /**
     * Both hashes must be 64 lowercase hex characters, and outputApk and target must not exist
     * yet. Returns target; invalid input raises IOException and cancellation raises
     * InterruptedIOException.
     */
    static File apply(
            File installedApk,
            File delta,
            File outputApk,
            File target,
            String installedSha256Hex,
            long expectedApkLength,
            String expectedApkSha256Hex,
            Cancellation cancellation,
            Progress progress
    ) throws IOException {
        byte[] installedHash = hex(installedSha256Hex);
        byte[] expectedHash = hex(expectedApkSha256Hex);
        if (expectedApkLength < 1L || expectedApkLength > MAX_APK_BYTES) {
            throw invalid();
        }
        installedApk = input(installedApk);
        delta = input(delta);
        outputApk = output(outputApk);
        target = output(target);
        // With a shared parent the final rename stays inside one directory, and the distinctness
        // checks stop any step from reading a file it is also writing.
        if (!outputApk.getParentFile().equals(target.getParentFile())
                || outputApk.equals(target)
                || installedApk.equals(delta)
                || installedApk.equals(outputApk)
                || installedApk.equals(target)
                || delta.equals(outputApk)
                || delta.equals(target)) {
            throw invalid();
        }
        long deltaLength = delta.length();
        if (deltaLength < HEADER_BYTES || deltaLength > MAX_APK_BYTES + 69_729L) {
            throw invalid();
        }
        check(cancellation);
        boolean created = false;
        boolean committed = false;
        try (final RandomAccessFile installed = new RandomAccessFile(installedApk, "r");
             final DataInputStream input =
                     new DataInputStream(new BufferedInputStream(new FileInputStream(delta), BLOCK_BYTES))) {
            byte[] magic = new byte[MAGIC.length];
            input.readFully(magic);
            if (!Arrays.equals(MAGIC, magic)) {
                throw invalid();
            }
            long installedLength = input.readLong();
            long outputLength = input.readLong();
            byte[] fileHash = new byte[32];
            byte[] outputHash = new byte[32];
            input.readFully(fileHash);
            input.readFully(outputHash);
            final int operationCount = input.readInt();
            // The header must agree with the caller's expected output, the installed hash and the
            // real installed size, so a delta built for another base or target fails before
            // anything is written.
            if (installedLength < 1L || installedLength > MAX_APK_BYTES
                    || installedLength != installed.length()
                    || outputLength != expectedApkLength
                    || operationCount < 1 || operationCount > MAX_OPERATIONS
                    || !MessageDigest.isEqual(fileHash, installedHash)
                    || !MessageDigest.isEqual(outputHash, expectedHash)) {
                throw invalid();
            }
            byte[] scratch = new byte[BLOCK_BYTES];
            // The header only claims which base it was built for; hashing every installed byte
            // confirms the file on disk is that base. The length is then checked again against the
            // header.
            MessageDigest installedDigest = digest();
            while (true) {
                int read = installed.read(scratch);
                if (read == -1) {
                    break;
                }
                check(cancellation);
                installedDigest.update(scratch, 0, read);
            }
            if (installed.length() != installedLength
                    || !MessageDigest.isEqual(installedDigest.digest(), installedHash)) {
                throw new IOException("Delta base integrity failed");
            }
            check(cancellation);
            // createNewFile fails if the output appeared after output() checked it, so an existing
            // file is never overwritten; created is set only afterwards, so the finally block
            // deletes only a file this call made.
            if (!outputApk.createNewFile()) {
                throw new IOException("Delta output exists");
            }
            created = true;
            MessageDigest writtenDigest = digest();
            try (final FileOutputStream written = new FileOutputStream(outputApk)) {
                long writtenLength = 0L;
                if (progress != null) {
                    progress.prepared(0L, outputLength);
                }
                for (int operation = 0; operation < operationCount; operation++) {
                    check(cancellation);
                    // Type 0 copies a range of the installed APK, type 1 carries literal bytes.
                    int type = input.readUnsignedByte();
                    final long baseOffset;
                    final long payloadLength;
                    if (type == 0) {
                        baseOffset = input.readLong();
                        payloadLength = input.readLong();
                    } else if (type == 1) {
                        baseOffset = 0L;
                        payloadLength = input.readLong();
                    } else {
                        throw invalid();
                    }
                    // Each operation writes at least one byte and no more than is still expected,
                    // so writtenLength never passes outputLength: with outputLength 100 and
                    // writtenLength 90, at most 10 bytes are allowed.
                    if (payloadLength < 1L || payloadLength > outputLength - writtenLength) {
                        throw invalid();
                    }
                    if (type == 0) {
                        // The bound is written as a subtraction so that baseOffset + payloadLength
                        // cannot overflow; with installedLength 1000 and baseOffset 900, at most
                        // 100 bytes may be copied.
                        if (baseOffset < 0L || baseOffset > installedLength
                                || payloadLength > installedLength - baseOffset) {
                            throw invalid();
                        }
                        installed.seek(baseOffset);
                    }
                    long remaining = payloadLength;
                    while (remaining > 0L) {
                        check(cancellation);
                        // chunk is at most BLOCK_BYTES (64 KiB), so the cast to int cannot
                        // truncate.
                        int chunk = (int) Math.min(scratch.length, remaining);
                        if (type == 0) {
                            installed.readFully(scratch, 0, chunk);
                        } else {
                            input.readFully(scratch, 0, chunk);
                        }
                        written.write(scratch, 0, chunk);
                        writtenDigest.update(scratch, 0, chunk);
                        writtenLength += chunk;
                        remaining -= chunk;
                        if (progress != null) {
                            progress.prepared(writtenLength, outputLength);
                        }
                    }
                }
                // input.read() != -1 rejects trailing bytes after the last operation, and the
                // digest ties the entire written stream to the expected hash.
                if (writtenLength != outputLength
                        || input.read() != -1
                        || !MessageDigest.isEqual(writtenDigest.digest(), expectedHash)) {
                    throw new IOException("Delta target integrity failed");
                }
                check(cancellation);
                // Syncing before the rename means the committed target refers to bytes already
                // forced to storage.
                written.getFD().sync();
            }
            check(cancellation);
            // The exists check stops renameTo from replacing a target that appeared meanwhile;
            // committed is set only after the rename succeeds.
            if (target.exists() || !outputApk.renameTo(target)) {
                throw new IOException("Cannot commit delta output");
            }
            committed = true;
            return target;
        } catch (EOFException error) {
            throw new IOException("Truncated delta", error);
        } finally {
            if (created && !committed) {
                outputApk.delete();
            }
        }
    }

    /**
     * The final path component must resolve to itself: canonicalising only the parent and
     * appending the supplied name must give the canonical file. A last component that resolves
     * elsewhere is rejected, while links in parent directories are accepted, and the file must be
     * a regular file.
     */
    private static File input(File file) throws IOException {
        if (file == null) {
            throw invalid();
        }
        File supplied = file.getAbsoluteFile();
        File canonical = file.getCanonicalFile();
        if (!supplied.getName().equals(canonical.getName()) || !canonical.isFile()) {
            throw invalid();
        }
        File parent = supplied.getParentFile();
        if (parent == null || !new File(parent.getCanonicalFile(), supplied.getName()).equals(canonical)) {
            throw invalid();
        }
        return canonical;
    }

    /**
     * Same final-component rule as input, but the parent must be an existing directory and the
     * file itself must not exist.
     */
    private static File output(File file) throws IOException {
        if (file == null) {
            throw invalid();
        }
        File supplied = file.getAbsoluteFile();
        File parentPath = supplied.getParentFile();
        if (parentPath == null) {
            throw invalid();
        }
        File parent = parentPath.getCanonicalFile();
        File canonical = file.getCanonicalFile();
        if (!parent.isDirectory()
                || !new File(parent, supplied.getName()).equals(canonical)
                || canonical.exists()) {
            throw invalid();
        }
        return canonical;
    }

    /**
     * The pattern accepts only lowercase hex, so uppercase digests are rejected; each pair is
     * parsed base 16 and narrowed, so "ff" becomes the byte -1.
     */
    private static byte[] hex(String value) throws IOException {
        if (value == null || !value.matches("[a-f0-9]{64}")) {
            throw invalid();
        }
        byte[] out = new byte[32];
        for (int index = 0; index < out.length; index++) {
            out[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        }
        return out;
    }

    private static MessageDigest digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 unavailable", error);
        }
    }

    /**
     * isInterrupted reads the interrupt flag without clearing it; a null cancellation means only
     * interruption stops the work.
     */
    private static void check(Cancellation cancellation) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()
                || cancellation != null && cancellation.isCancelled()) {
            throw new InterruptedIOException("Delta cancelled");
        }
    }

    private static IOException invalid() {
        return new IOException("Invalid delta input");
    }

    interface Cancellation {
        boolean isCancelled();
    }

    interface Progress {
        void prepared(long outputBytes, long expectedOutputBytes);
    }

    private AppUpdateDelta() {
    }
}

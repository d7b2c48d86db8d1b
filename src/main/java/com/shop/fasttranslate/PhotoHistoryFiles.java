/*
 * Stores photos as JPEG files in one directory and hands them back by name. Each file is named by
 * the SHA-256 hex of a conversation id. save first checks the bytes against a size cap, the JPEG
 * start marker and the caller's width and height, which it measures by decoding only the image
 * bounds. It then writes the file through AtomicFile, or returns an existing file only when that
 * file holds the same bytes. read accepts only names in the form save produces that resolve inside
 * the directory, readBytes loads such a file under the same size cap, and dimensions measures
 * incoming bytes before a save.
 */
package com.shop.fasttranslate;

import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class PhotoHistoryFiles {
    private final File directory;
    PhotoHistoryFiles(File directory) { this.directory = directory; }
    /**
     * The same conversation id always maps to the same file, so a second save with different bytes
     * throws instead of overwriting.
     */
    File save(String conversationId, byte[] bytes, int width, int height) throws Exception {
        // Accept only bounded JPEG data (SOI marker 0xFFD8) with sane dimensions.
        if (bytes == null || bytes.length < 4 || bytes.length > 1572864
                || width < 1 || height < 1
                || width > 1600 || height > 1600
                || bytes[0] != (byte) 0xFF || bytes[1] != (byte) 0xD8)
            throw new IllegalArgumentException("图片内容异常，未能保存");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated, so the declared size is checked against the real one cheaply.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth != width || options.outHeight != height)
            throw new IllegalArgumentException("图片尺寸异常，未能保存");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Photo directory unavailable");
        // Hashing the id yields 64 lowercase hex digits plus ".jpg" whatever the id contains, so
        // the id's characters never reach the path.
        File file = new File(directory, digest(conversationId.getBytes(StandardCharsets.UTF_8)) + ".jpg");
        // Resolving both sides canonically rejects a file whose real location, for example through
        // a symbolic link, is outside the directory.
        if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
            throw new IOException("Invalid photo path");
        // An existing file is only reused when its content is identical.
        if (file.exists()) {
            // The size is checked after every chunk, so an oversized stored file throws once it
            // passes the cap instead of being loaded whole.
            ByteArrayOutputStream bounded = new ByteArrayOutputStream();
            try (java.io.FileInputStream input = new java.io.FileInputStream(file)) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    bounded.write(chunk, 0, read);
                    if (bounded.size() > 1572864)
                        throw new IOException("Stored photo exceeds budget");
                }
            }
            // The stored content must match exactly, byte for byte and in length, before the
            // existing file is returned as the saved one.
            if (!java.security.MessageDigest.isEqual(bounded.toByteArray(), bytes))
                throw new IllegalArgumentException("这张照片已有保存版本，请重新拍照");
            return file; }
        // finishWrite commits the whole content at once; on any exception failWrite discards the
        // partial write and the original exception is rethrown.
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(bytes);
            atomic.finishWrite(output);
            return file;
        } catch (Exception exception) {
            if (output != null) atomic.failWrite(output);
            throw exception;
        }
    }
    /**
     * Only names of the form save produces pass, and the canonical check keeps the result inside
     * the directory; an absent file throws rather than returning null.
     */
    File read(String name) throws Exception {
        if (name == null || !name.matches("[a-f0-9]{64}\\.jpg"))
            throw new IllegalArgumentException("图片记录异常");
        File file = new File(directory, name);
        if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()) || !file.isFile())
            throw new IllegalArgumentException("照片暂时无法读取");
        return file;
    }
    byte[] readBytes(String name) throws Exception {
        File file = read(name);
        // The loop below checks the cap again because the file can grow between this length check
        // and the read.
        if (file.length() < 4 || file.length() > 1572864L) throw new IOException("Stored photo exceeds budget");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (java.io.FileInputStream input = new java.io.FileInputStream(file)) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                output.write(chunk, 0, read);
                if (output.size() > 1572864) throw new IOException("Stored photo exceeds budget");
            }
        }
        return output.toByteArray();
    }
    /**
     * Returns {width, height} taken from the decoded bounds, each side between 1 and 1600, so the
     * pair can be passed straight to save.
     */
    static int[] dimensions(byte[] bytes) {
        if (bytes == null || bytes.length < 4 || bytes.length > 1572864
                || bytes[0] != (byte) 0xFF || bytes[1] != (byte) 0xD8)
            throw new IllegalArgumentException("图片内容异常，未能保存");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth < 1 || options.outHeight < 1
                || options.outWidth > 1600 || options.outHeight > 1600)
            throw new IllegalArgumentException("图片尺寸异常，未能保存");
        return new int[] { options.outWidth, options.outHeight };
    }
    private static String digest(byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder builder = new StringBuilder(64);
        // Each byte becomes two lowercase hex digits, high nibble first, so 0x3A gives "3a" and
        // the 32-byte hash gives the 64 characters that read expects.
        for (byte value : hash) builder.append(Character.forDigit((value & 0xFF) >>> 4, 16))
                .append(Character.forDigit(value & 0x0F, 16));
        return builder.toString();
    }
}

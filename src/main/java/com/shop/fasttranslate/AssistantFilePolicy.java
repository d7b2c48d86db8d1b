/*
 * Decides whether a picked file is something the assistant takes. format maps a display name and
 * mime to a key (pdf, doc, docx, ppt, pptx or image), trusting a known extension first. inspect
 * then reads the content's first bytes and confirms they fit that key, returning MOTION for
 * animated PNG or WebP and for JPEG Motion Photos, and MISMATCH otherwise. The PNG, WebP, JPEG and
 * zip helpers keep reading the same stream after the 12-byte head, so inspect must be given the
 * stream from its start.
 */
package com.shop.fasttranslate;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Which files the assistant accepts: PDF, Word, PPT and still JPG/PNG/WebP images, as the picker
 * rejection text says. Format keys are a subset of AssistantAttachmentClient.FORMATS.
 */
final class AssistantFilePolicy {
    private AssistantFilePolicy() {}

    enum Inspection { ACCEPTED, MOTION, MISMATCH }

    /**
     * This is the picker's mime filter: the five document types plus JPEG, PNG and WebP; format
     * additionally accepts image/jpg.
     */
    static final String[] PICKER_MIMES = {
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "image/jpeg", "image/png", "image/webp"};

    /** JPEG headers up to this size are searched for a Motion Photo declaration. */
    private static final int JPEG_HEAD_BYTES = 512 * 1024;

    /**
     * The format key, or "" when unsupported. A known extension of the full name wins; otherwise
     * the mime decides. Pure, so a stored name and mime give the same answer again.
     */
    static String format(String displayName, String mime) {
        String name = displayName == null ? "" : displayName.trim().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts. "scan.backup.pdf" gives pdf, while
        // "archive.pdf.zip" yields no known extension and falls back to the mime.
        String byName = dot < 0 ? "" : extension(name.substring(dot + 1));
        if (!byName.isEmpty()) return byName;
        switch (mime == null ? "" : mime.toLowerCase(Locale.ROOT)) {
            case "application/pdf": return "pdf";
            case "application/msword": return "doc";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return "docx";
            case "application/vnd.ms-powerpoint": return "ppt";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return "pptx";
            case "image/jpeg": case "image/jpg": case "image/png": case "image/webp": return "image";
            default: return "";
        }
    }

    private static String extension(String value) {
        switch (value) {
            case "pdf": case "doc": case "docx": case "ppt": case "pptx": return value;
            case "jpg": case "jpeg": case "png": case "webp": return "image";
            default: return "";
        }
    }

    /**
     * Checks the content's magic bytes against the format. Animated WebP/PNG and JPEG Motion
     * Photos give MOTION. Stream errors (including a close on cancel) are thrown.
     */
    static Inspection inspect(InputStream input, String format) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] head = new byte[12];
        int count = 0;
        // The loop fills up to 12 bytes across short reads. count ends lower only when the stream
        // ends first, and the magic checks then fail.
        for (int read; count < head.length && (read = in.read(head, count, head.length - count)) > 0; ) {
            count += read;
        }
        switch (format) {
            case "pdf":
                return starts(head, count, "%PDF-".getBytes(StandardCharsets.US_ASCII))
                        ? Inspection.ACCEPTED : Inspection.MISMATCH;
            case "doc": case "ppt":
                return starts(head, count, new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0,
                        (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1})
                        ? Inspection.ACCEPTED : Inspection.MISMATCH;
            case "docx": case "pptx":
                // A zip signature alone would accept any archive, so the entries are listed to
                // find the Word or PowerPoint part folder.
                if (!starts(head, count, new byte[] {'P', 'K', 3, 4})) return Inspection.MISMATCH;
                return officeZip(head, count, in, "docx".equals(format) ? "word/" : "ppt/");
            case "image":
                if (starts(head, count, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF})) {
                    return jpeg(head, count, in);
                }
                // count must be 12 because png reads the first chunk length from head[8..11], and
                // webp expects the 12-byte RIFF header to be fully consumed.
                if (count == 12 && starts(head, count,
                        new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'})) {
                    return png(head, in);
                }
                // Passing 4 limits the match to the first four bytes; bytes 4 to 7 hold the RIFF
                // size, which is not checked.
                if (count == 12 && starts(head, 4, "RIFF".getBytes(StandardCharsets.US_ASCII))
                        && new String(head, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) {
                    return webp(in);
                }
                return Inspection.MISMATCH;
            default:
                return Inspection.MISMATCH;
        }
    }

    private static boolean starts(byte[] head, int count, byte[] magic) {
        if (count < magic.length) return false;
        for (int i = 0; i < magic.length; i++) if (head[i] != magic[i]) return false;
        return true;
    }

    private static Inspection officeZip(byte[] head, int count, InputStream rest, String folder)
            throws IOException {
        // The head bytes were already consumed, so they are put back in front of the rest, giving
        // ZipInputStream the stream from offset 0.
        InputStream whole = new java.io.SequenceInputStream(
                new java.io.ByteArrayInputStream(head, 0, count), rest);
        try {
            ZipInputStream zip = new ZipInputStream(whole);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // The first entry under the folder decides; an archive with no such entry is a
                // mismatch.
                if (entry.getName().startsWith(folder)) return Inspection.ACCEPTED;
            }
            return Inspection.MISMATCH;
        } catch (ZipException | IllegalArgumentException malformed) {
            // A malformed archive counts as a mismatch, while other I/O errors still propagate to
            // the caller.
            return Inspection.MISMATCH;
        }
    }

    /** Scans PNG chunks up to the first IDAT; an acTL chunk before it marks an APNG. */
    private static Inspection png(byte[] head, DataInputStream in) throws IOException {
        // head holds the 8-byte signature and the first chunk's length.
        long length = ((head[8] & 0xFFL) << 24) | ((head[9] & 0xFF) << 16)
                | ((head[10] & 0xFF) << 8) | (head[11] & 0xFF);
        try {
            while (true) {
                byte[] type = new byte[4];
                in.readFully(type);
                String name = new String(type, StandardCharsets.US_ASCII);
                if ("acTL".equals(name)) return Inspection.MOTION;
                if ("IDAT".equals(name) || "IEND".equals(name)) return Inspection.ACCEPTED;
                // This skips the chunk data plus its 4-byte CRC, then reads the next big-endian
                // length; a length of 256, for example, skips 260 bytes.
                skip(in, length + 4);
                length = in.readInt() & 0xFFFFFFFFL;
            }
        } catch (EOFException truncated) {
            // Running out of data before IDAT or IEND means the PNG is incomplete.
            return Inspection.MISMATCH;
        }
    }

    /** Walks RIFF chunks; a VP8X animation flag or an ANIM/ANMF chunk marks an animated WebP. */
    private static Inspection webp(DataInputStream in) throws IOException {
        boolean image = false;
        try {
            while (true) {
                byte[] header = new byte[8];
                in.readFully(header);
                String name = new String(header, 0, 4, StandardCharsets.US_ASCII);
                // RIFF sizes are little-endian, and the top byte is masked with 0xFFL so a size of
                // 2 GiB or more stays positive.
                long size = (header[4] & 0xFFL) | ((header[5] & 0xFF) << 8)
                        | ((header[6] & 0xFF) << 16) | ((header[7] & 0xFFL) << 24);
                // Chunks are padded to an even length, so a size of 5 skips 6 bytes.
                long rest = size + (size & 1);
                if ("ANIM".equals(name) || "ANMF".equals(name)) return Inspection.MOTION;
                if ("VP8X".equals(name) && size >= 1) {
                    if ((in.readUnsignedByte() & 0x02) != 0) return Inspection.MOTION;
                    // The flags byte was already read, so one byte less is left to skip.
                    rest--;
                }
                // Unless a MOTION return comes first, the loop ends only at end of stream, so
                // every chunk is walked and the result depends on whether a still VP8 or VP8L
                // bitstream appeared.
                if ("VP8 ".equals(name) || "VP8L".equals(name)) image = true;
                skip(in, rest);
            }
        } catch (EOFException end) {
            return image ? Inspection.ACCEPTED : Inspection.MISMATCH;
        }
    }

    /**
     * Copies the JPEG head into a temporary file and asks TrialSocialPhoto.motionLength whether
     * its XMP declares a motion video (a length, or a flag of "1" with the length missing).
     */
    private static Inspection jpeg(byte[] head, int count, InputStream in) throws IOException {
        // At most 512 KiB, including the 12 head bytes, is read; a shorter file is copied whole.
        byte[] prefix = new byte[JPEG_HEAD_BYTES];
        System.arraycopy(head, 0, prefix, 0, count);
        int total = count;
        for (int read; total < prefix.length
                && (read = in.read(prefix, total, prefix.length - total)) > 0; ) {
            total += read;
        }
        // motionLength takes a File, so the prefix is written to a temp file that the finally
        // block deletes.
        File temporary = File.createTempFile("assistant-inspect", ".jpg");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(prefix, 0, total);
            }
            long motion = TrialSocialPhoto.motionLength(temporary, true);
            return motion > 0 || motion == TrialSocialPhoto.MOTION_LENGTH_MISSING
                    ? Inspection.MOTION : Inspection.ACCEPTED;
        } finally {
            temporary.delete();
        }
    }

    private static void skip(InputStream in, long bytes) throws IOException {
        while (bytes > 0) {
            long skipped = in.skip(bytes);
            // skip may return 0 before the end, so reading one byte tells a stall from true end of
            // stream; the end throws EOFException, which png and webp treat as truncation or
            // completion.
            if (skipped <= 0) {
                if (in.read() < 0) throw new EOFException();
                skipped = 1;
            }
            bytes -= skipped;
        }
    }
}

/*
 * Checks the two steps of AssistantFilePolicy. format turns a file name and a MIME type into a
 * format word. inspect reads a stream and returns ACCEPTED, MISMATCH or MOTION for that format.
 * The helpers build the smallest byte images that pass for each container: a PDF header, a
 * compound-file header, ZIP archives, PNG chunks, RIFF/WebP chunks and JPEGs with an optional XMP
 * APP1 segment. Each verdict can therefore be traced to one chunk, flag or entry. A stream that
 * fails partway must raise IOException rather than give a verdict.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.shop.fasttranslate.AssistantFilePolicy.Inspection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssistantFilePolicyTest {
    @Test
    public void formatFollowsAKnownExtensionElseTheMime() {
        // Surrounding spaces and upper case in the name still give pdf with no MIME at all.
        assertEquals("pdf", AssistantFilePolicy.format(" Report.PDF ", null));
        // A known extension wins even when the MIME names another format.
        assertEquals("docx", AssistantFilePolicy.format("notes.docx", "application/pdf"));
        assertEquals("image", AssistantFilePolicy.format("IMG_1.JPEG", "application/octet-stream"));
        assertEquals("pptx", AssistantFilePolicy.format("slides",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation"));
        // An unknown extension such as .bin falls through to the MIME.
        assertEquals("ppt", AssistantFilePolicy.format("slides.bin", "application/vnd.ms-powerpoint"));
        // GIF is known to neither table, so both a GIF name and no input at all give the empty
        // format.
        assertEquals("", AssistantFilePolicy.format("clip.gif", "image/gif"));
        assertEquals("", AssistantFilePolicy.format(null, null));
    }

    @Test
    public void contentMustMatchItsFormatAndMovingImagesAreTold() throws Exception {
        assertEquals(Inspection.ACCEPTED, inspect(ascii("%PDF-1.7\n%…"), "pdf"));
        // A header cut short after three bytes is a mismatch, not an exception.
        assertEquals(Inspection.MISMATCH, inspect(ascii("%PD"), "pdf"));
        assertEquals(Inspection.ACCEPTED, inspect(bytes(0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1, 0, 0), "doc"));
        // The entry names inside the ZIP are what tell docx from pptx, so the same archive fails
        // as pptx and also fails as pdf.
        byte[] docx = zip("[Content_Types].xml", "word/document.xml");
        assertEquals(Inspection.ACCEPTED, inspect(docx, "docx"));
        assertEquals(Inspection.MISMATCH, inspect(docx, "pptx"));
        assertEquals(Inspection.MISMATCH, inspect(docx, "pdf"));

        byte[] ihdr = chunk("IHDR", new byte[13]);
        // An IHDR followed by IDAT is a still image; an acTL chunk before IDAT makes it moving;
        // IHDR alone, with no image data, is a mismatch.
        assertEquals(Inspection.ACCEPTED, inspect(png(ihdr, chunk("IDAT", new byte[3])), "image"));
        assertEquals(Inspection.MOTION, inspect(png(ihdr, chunk("acTL", new byte[8]), chunk("IDAT", new byte[3])), "image"));
        assertEquals(Inspection.MISMATCH, inspect(png(ihdr), "image"));

        // Flags 0x12 differ from 0x10 only in bit 0x02 and come with an ANIM chunk; an ANMF frame
        // alone is enough for MOTION; an EXIF chunk with no image data is a mismatch.
        assertEquals(Inspection.ACCEPTED, inspect(webp(riff("VP8X", 0x10), riff("VP8 ", 1, 2, 3)), "image"));
        assertEquals(Inspection.MOTION, inspect(webp(riff("VP8X", 0x12), riff("ANIM", 0)), "image"));
        assertEquals(Inspection.MOTION, inspect(webp(riff("ANMF", 1, 2, 3)), "image"));
        assertEquals(Inspection.MISMATCH, inspect(webp(riff("EXIF", 1)), "image"));

        assertEquals(Inspection.ACCEPTED, inspect(jpeg(null), "image"));
        assertEquals(Inspection.MOTION, inspect(jpeg("<rdf:Description GCamera:MotionPhoto=\"1\">"
                + "<Container:Directory><rdf:Seq><rdf:li rdf:parseType=\"Resource\"><Container:Item"
                + " Item:Semantic=\"MotionPhoto\" Item:Mime=\"video/mp4\" Item:Length=\"4096\"/>"
                + "</rdf:li></rdf:Seq></Container:Directory></rdf:Description>"), "image"));
        // A motion flag without a length still marks a live photo.
        assertEquals(Inspection.MOTION, inspect(jpeg("<rdf:Description GCamera:MicroVideo=\"1\"/>"), "image"));
        // The motion flag set to "0" leaves an ordinary still JPEG.
        assertEquals(Inspection.ACCEPTED, inspect(jpeg("<rdf:Description GCamera:MotionPhoto=\"0\"/>"), "image"));
        // A well-formed GIF still fails as "image", in line with format giving it no format.
        assertEquals(Inspection.MISMATCH, inspect(ascii("GIF89a\1\0\1\0\0\0\0;"), "image"));

        // A stream that fails (as when the picker cancels and closes it) is an error, not a verdict.
        InputStream failing = new SequenceInputStream(new ByteArrayInputStream(docx, 0, 12), new InputStream() {
            @Override public int read() throws IOException { throw new IOException("closed"); }
        });
        // The first 12 bytes are the archive's real opening, so the exception only comes once
        // inspect has read past them.
        assertThrows(IOException.class, () -> AssistantFilePolicy.inspect(failing, "docx"));
    }

    private static Inspection inspect(byte[] content, String format) throws IOException {
        return AssistantFilePolicy.inspect(new ByteArrayInputStream(content), format);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        // The cast keeps the low 8 bits, which lets callers pass 0xD0 or shifted ints such as n
        // >>> 8 without masking.
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(ascii("<x/>"));
                zip.closeEntry();
            }
        }
        // The ZIP's central directory is only written when try-with-resources closes the stream,
        // so the bytes are taken after that.
        return out.toByteArray();
    }

    /** PNG chunk: big-endian length, type, data and a CRC (not checked by the policy). */
    private static byte[] chunk(String type, byte[] data) {
        int n = data.length;
        // The length is big-endian and counts only the data: IHDR with 13 bytes gives 00 00 00 0D,
        // and 25 bytes in all with the type and the 4 zero CRC bytes.
        return concat(bytes(n >>> 24, n >>> 16, n >>> 8, n), ascii(type), data, new byte[4]);
    }

    private static byte[] png(byte[]... chunks) {
        // Eight signature bytes, then the chunks as given; no IEND is added.
        return concat(bytes(0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'), concat(chunks));
    }

    /** RIFF chunk: type, little-endian size, data and a pad byte when the size is odd. */
    private static byte[] riff(String type, int... data) {
        int n = data.length;
        // riff("VP8 ", 1, 2, 3) gives the type, then 03 00 00 00, the three data bytes and one
        // zero pad, because n & 1 is 1: 12 bytes.
        return concat(ascii(type), bytes(n, n >>> 8, n >>> 16, n >>> 24), bytes(data), new byte[n & 1]);
    }

    private static byte[] webp(byte[]... chunks) {
        byte[] body = concat(chunks);
        // The RIFF size covers "WEBP" plus the body, hence the +4: webp(riff("EXIF", 1)) has a
        // 10-byte body and size 14.
        int n = body.length + 4;
        return concat(ascii("RIFF"), bytes(n, n >>> 8, n >>> 16, n >>> 24), ascii("WEBP"), body);
    }

    /** SOI, an optional APP1 XMP segment, then the start of scan. */
    private static byte[] jpeg(String description) {
        byte[] app1 = new byte[0];
        if (description != null) {
            byte[] xmp = concat(ascii("http://ns.adobe.com/xap/1.0/\0"), ("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                    + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                    + " xmlns:GCamera=\"http://ns.google.com/photos/1.0/camera/\""
                    + " xmlns:Container=\"http://ns.google.com/photos/1.0/container/\""
                    + " xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\">"
                    + description + "</rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8));
            // The APP1 length counts its own two length bytes but not the FF E1 marker.
            int n = xmp.length + 2;
            app1 = concat(bytes(0xFF, 0xE1, n >>> 8, n), xmp);
        }
        // SOI, an APP0 whose length 4 covers two zero bytes, the optional APP1, then SOS with
        // length 2, two scan bytes and EOI.
        return concat(bytes(0xFF, 0xD8, 0xFF, 0xE0, 0, 4, 0, 0), app1, bytes(0xFF, 0xDA, 0, 2, 1, 2, 0xFF, 0xD9));
    }
}

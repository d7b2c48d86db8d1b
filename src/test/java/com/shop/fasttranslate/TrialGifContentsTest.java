package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrialGifContentsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Header and a 1x1 screen with a two-colour global table (black, white). */
    private static final int[] SCREEN = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0,
            0, 0, 0, 255, 255, 255};
    /** Graphic control extension with a 10/100 s delay. */
    private static final int[] DELAY = {0x21, 0xF9, 4, 0, 10, 0, 0, 0};
    /** A 1x1 frame with a local two-colour table, then its LZW data (minimum code size 2). */
    private static final int[] FRAME = {0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0x80, 255, 0, 0, 0, 0, 255,
            2, 2, 0x44, 1, 0};

    @Test
    public void firstFrameEndsWhereAOneFrameCoverCanBeCut() throws Exception {
        byte[] animated = gif(SCREEN, DELAY, FRAME, DELAY, FRAME, new int[] {0x3B});
        int firstEnd = SCREEN.length + DELAY.length + FRAME.length;
        TrialGifContents contents = TrialGifContents.inspect(file(animated));
        assertEquals(firstEnd, contents.firstFrameEnd);
        assertTrue(contents.animated);
        assertTrue(contents.fitsClip);

        // TrialSocialPhoto keeps the bytes up to firstFrameEnd and appends the trailer.
        byte[] cover = Arrays.copyOf(animated, firstEnd + 1);
        cover[firstEnd] = 0x3B;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(cover));
        assertEquals(1, image.getWidth());
        assertEquals(0xFFFF0000, image.getRGB(0, 0));
        TrialGifContents still = TrialGifContents.inspect(file(cover));
        assertFalse(still.animated);
        assertEquals(firstEnd, still.firstFrameEnd);
        // A file cut off after its first frame still gives its cover.
        assertFalse(TrialGifContents.inspect(file(Arrays.copyOf(animated, firstEnd))).animated);

        assertNull(TrialGifContents.inspect(file("\u0089PNG\r\n\u001a\n....".getBytes("ISO-8859-1"))));
        byte[] huge = animated.clone();  // a 2001 x 2000 screen is just over 4,000,000 pixels
        huge[6] = (byte) 0xD1;
        huge[7] = 0x07;
        huge[8] = (byte) 0xD0;
        huge[9] = 0x07;
        assertThrows(TrialGifContents.TooLarge.class, () -> TrialGifContents.inspect(file(huge)));
    }

    private File file(byte[] content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] gif(int[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] part : parts) for (int value : part) out.write(value);
        return out.toByteArray();
    }
}

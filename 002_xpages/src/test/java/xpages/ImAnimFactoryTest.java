/*
 * Checks that ImAnimFactory picks the handler class from the file extension alone and that still
 * images rescale correctly. A PNG must keep its alpha and a JPEG must have none, and a truncated
 * JPEG must fail fast. Video handlers must read the frame size straight from minimal hand-built
 * MPEG, MP4, Ogg Theora and WebM headers, which carry no picture data.
 */
package xpages;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImAnimFactoryTest {

    @TempDir
    Path dossier;

    /**
     * Writes the bytes to a temporary file, lets the factory choose a handler by name, then opens
     * the file with it.
     */
    ImAnim ouvrir(String nom, byte[] contenu) throws IOException {
        File f = dossier.resolve(nom).toFile();
        Files.write(f.toPath(), contenu);
        ImAnim im = ImAnimFactory.create(f);
        im.open(f);
        return im;
    }

    /**
     * Only pixel (1, 1) is painted. The rest stays zero, which is fully transparent in an ARGB
     * image.
     */
    File image(String nom, String format, int type) throws IOException {
        BufferedImage im = new BufferedImage(8, 6, type);
        im.setRGB(1, 1, 0xFF336699);
        File f = dossier.resolve(nom).toFile();
        ImageIO.write(im, format, f);
        return f;
    }

    @Test
    void imagesFixesRedimensionnees() throws IOException {
        // The upper-case ".PNG" still maps to PNGImage.
        File png = image("a.PNG", "png", BufferedImage.TYPE_INT_ARGB);
        ImAnim im = ImAnimFactory.create(png);
        assertInstanceOf(PNGImage.class, im);
        im.open(png);
        assertEquals(8, im.getWidth());
        assertEquals(6, im.getHeight());
        assertEquals(1, im.getImageCount());
        assertNull(im.getImage(1));
        File sortie = dossier.resolve("b.png").toFile();
        im.rescale(sortie, 4, 3);
        BufferedImage lu = ImageIO.read(sortie);
        assertEquals(4, lu.getWidth());
        assertTrue(lu.getColorModel().hasAlpha());
        // Pixel (3, 2) is the far corner of the 4 × 3 output. The source was transparent there, so
        // an alpha of 0 shows that transparency survived the rescale.
        assertEquals(0, lu.getRGB(3, 2) >>> 24);

        File jpg = image("a.jpeg", "jpeg", BufferedImage.TYPE_INT_RGB);
        im = ImAnimFactory.create(jpg);
        assertInstanceOf(JPEGImage.class, im);
        im.open(jpg);
        sortie = dossier.resolve("b.jpg").toFile();
        im.rescale(sortie, 4, 3);
        lu = ImageIO.read(sortie);
        assertEquals(3, lu.getHeight());
        assertFalse(lu.getColorModel().hasAlpha());
        // un JPEG illisible donne une erreur au lieu d'une attente sans fin
        File abime = dossier.resolve("abime.jpg").toFile();
        // The bytes open like a JFIF header and then stop, so decoding cannot finish. The
        // preemptive timeout turns a hang into a test failure instead of blocking the build.
        Files.write(abime.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 2, 3 });
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> assertThrows(IOException.class, () -> new JPEGImage().open(abime)));

        // These names point to no real file; the choice depends on the extension only.
        assertInstanceOf(GIFAnim.class, ImAnimFactory.create(new File("x.gif")));
        assertNull(ImAnimFactory.create(new File("x.txt")));
    }

    @Test
    void tailleDesVideosLueDansLEnTete() throws IOException {
        // MPEG : en-tête de séquence, 352 x 288 sur 12 bits chacun
        ImAnim mpeg = ouvrir("v.mpg", new byte[] { 0, 0, 1, (byte) 0xBA, 0, 0, 1, (byte) 0xB3, 0x16, 0x01, 0x20, 0x13 });
        // Width and height are packed in the three bytes 0x16 0x01 0x20: the first 12 bits give
        // 0x160 = 352, the last 12 give 0x120 = 288.
        assertEquals(352, mpeg.getWidth());
        assertEquals(288, mpeg.getHeight());
        // Video handlers expose no frames, and they refuse to rescale with an IOException.
        assertEquals(0, mpeg.getImageCount());
        assertNull(mpeg.getImage(0));
        assertFalse(mpeg.rescaleImplemented());
        assertThrows(IOException.class, () -> mpeg.rescale(dossier.resolve("s").toFile(), 1, 1));

        // MP4 : ftyp, puis moov > trak > tkhd (version 0) de 640 x 360
        ByteBuffer mp4 = ByteBuffer.allocate(16 + 8 + 8 + 92);
        // Box size 16 is the 8-byte header, the 4-byte brand and a 4-byte minor version.
        mp4.putInt(16).put("ftypisom".getBytes()).putInt(0);
        // The sizes nest: moov 108 = 8 + trak 100, and trak 100 = 8 + tkhd 92.
        mp4.putInt(108).put("moov".getBytes()).putInt(100).put("trak".getBytes());
        // 8 header bytes + 76 zero bytes + 8 bytes of size = 92. Width and height are 16.16
        // fixed-point values, hence the shift by 16.
        mp4.putInt(92).put("tkhd".getBytes()).put(new byte[76]).putInt(640 << 16).putInt(360 << 16);
        ImAnim mp4Anim = ouvrir("v.mp4", mp4.array());
        assertEquals(640, mp4Anim.getWidth());
        assertEquals(360, mp4Anim.getHeight());

        // Ogg : en-tête d'identification Theora, image de 320 x 240
        byte[] ogg = new byte[60];
        System.arraycopy("OggS".getBytes(), 0, ogg, 0, 4);
        byte[] theora = { (byte) 0x80, 't', 'h', 'e', 'o', 'r', 'a', 3, 2, 1, 0, 20, 0, 15, 0, 1, 0x40, 0, 0, (byte) 0xF0 };
        // After version 3.2.1 come 20 × 15 macroblocks of 16 pixels (320 × 240). Then comes the
        // picture size in three bytes each: 0x000140 = 320 and 0x0000F0 = 240.
        System.arraycopy(theora, 0, ogg, 28, theora.length);
        ImAnim oggAnim = ouvrir("v.ogv", ogg);
        assertEquals(320, oggAnim.getWidth());
        assertEquals(240, oggAnim.getHeight());

        // WebM : en-tête EBML, Segment > Tracks > TrackEntry > Video > PixelWidth 1280, PixelHeight 720
        byte[] webm = { 0x1A, 0x45, (byte) 0xDF, (byte) 0xA3, (byte) 0x81, 0x42,
                        0x18, 0x53, (byte) 0x80, 0x67, (byte) 0x91,
                        0x16, 0x54, (byte) 0xAE, 0x6B, (byte) 0x8C,
                        (byte) 0xAE, (byte) 0x8A, (byte) 0xE0, (byte) 0x88,
                        (byte) 0xB0, (byte) 0x82, 0x05, 0x00, (byte) 0xBA, (byte) 0x82, 0x02, (byte) 0xD0 };
        // PixelWidth (0xB0) has size byte 0x82, meaning 2 data bytes, 0x0500 = 1280; PixelHeight
        // (0xBA) holds 0x02D0 = 720.
        ImAnim webmAnim = ouvrir("v.webm", webm);
        assertEquals(1280, webmAnim.getWidth());
        assertEquals(720, webmAnim.getHeight());
    }
}

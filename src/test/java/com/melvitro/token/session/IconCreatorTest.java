/*
 * Tests IconCreator on small DICOM resources, copied into temporary series folders or fed to it as
 * streams. File-based calls are expected to cache each icon as
 * "<maxWidth>.<maxHeight>/<name>.<frame-1>.jpg" in the series folder, or under the icon container
 * when one is set. centreGrey recognises the plain-grey placeholders, within ±8 to allow for JPEG
 * loss. The icon container is static and the scaling settings are JVM-wide system properties, so
 * the tests that change them reset them in finally blocks.
 */
package com.melvitro.token.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs IconCreator on the small DICOM files in src/test/resources: a 3-frame 40x30 native image
 * (frames 0, 1, 2), a 40x30 JPEG Baseline image, and instances without pixel data (sr, ko, pr,
 * unknown). The placeholders are plain grey: KO 40, SR 80, PR 120, error 160, unknown 200.
 */
public class IconCreatorTest {
    /**
     * JUnit creates fresh folders for each test and deletes them afterwards, so cached icons never
     * carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own creator.
     */
    private final IconCreator creator = new IconCreator();

    /**
     * Builds a series folder holding each named classpath resource under its own name, the layout
     * the file-based createIcon overloads read from.
     */
    private File series(String... names) throws IOException {
        File serDir = tmp.newFolder();
        for (String name : names)
            Files.copy(getClass().getResourceAsStream("/" + name), new File(serDir, name).toPath());
        return serDir;
    }

    /**
     * ImageIO.read gives null for bytes it cannot decode, so a bad icon shows up as a
     * NullPointerException in the caller's getWidth.
     */
    private static BufferedImage image(byte[] jpeg) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    /**
     * Band 0 of the centre pixel, e.g. (16,16) in a 32x32 icon; a plain placeholder has the same
     * grey there as anywhere else.
     */
    private static int centreGrey(File jpeg) throws IOException {
        BufferedImage bi = ImageIO.read(jpeg);
        return bi.getRaster().getSample(bi.getWidth() / 2, bi.getHeight() / 2, 0);
    }

    /**
     * Always passes 1 as the last argument; the JPEG bytes are collected in memory for decoding.
     */
    private byte[] streamIcon(InputStream in, int maxWidth, int maxHeight) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        creator.createIcon(in, out, maxWidth, maxHeight, 1);
        return out.toByteArray();
    }

    private byte[] streamIcon(String resource, int maxWidth, int maxHeight) throws Exception {
        return streamIcon(getClass().getResourceAsStream("/" + resource), maxWidth, maxHeight);
    }

    /**
     * Frame numbers count from 1: frame 3 is cached as .2.jpg, and both 0 and 1 map to .0.jpg.
     */
    @Test
    public void frameNumberNamesTheCachedIconFile() throws Exception {
        File serDir = series("multiframe.dcm");
        File third = creator.createIcon(serDir, 16, 16, "multiframe.dcm", 3, false);
        assertEquals(new File(serDir, "16.16/multiframe.dcm.2.jpg").getAbsolutePath(), third.getAbsolutePath());
        // 40x30 fitted into 16x16 scales by 16/40 = 0.4, giving 16x12.
        assertEquals(16, ImageIO.read(third).getWidth());
        assertEquals("multiframe.dcm.0.jpg", creator.createIcon(serDir, 16, 16, "multiframe.dcm", 0, false).getName());
        assertEquals("multiframe.dcm.0.jpg", creator.createIcon(serDir, 16, 16, "multiframe.dcm", 1, false).getName());
    }

    @Test
    public void cachedIconIsKeptUnlessOverwritten() throws Exception {
        File serDir = series("multiframe.dcm");
        File icon = new File(serDir, "16.16/multiframe.dcm.0.jpg");
        icon.getParentFile().mkdirs();
        // A one-byte file occupies the path of the cached first-frame icon, so its length shows
        // whether createIcon rewrote it.
        Files.write(icon.toPath(), new byte[] { 1 });
        creator.createIcon(serDir, 16, 16, "multiframe.dcm", 1, false);
        assertEquals(1, icon.length());
        creator.createIcon(serDir, 16, 16, "multiframe.dcm", 1, true);
        // With overwrite set, the file is replaced by a real icon, 30 × 0.4 = 12 pixels high.
        assertEquals(12, ImageIO.read(icon).getHeight());
        // a later frame that fails leaves the first frame's icon as it is
        creator.createIcon(serDir, 16, 16, "multiframe.dcm", 5, false);
        // Frame 5 would be cached as .4.jpg. The failureGetsTheErrorPlaceholder test shows that
        // such a failure puts the error placeholder at .0.jpg when that file is absent; here the
        // existing icon keeps its height of 12.
        assertEquals(12, ImageIO.read(icon).getHeight());
    }

    @Test
    public void negativeFrameAndUidOutsideTheSeriesAreRefused() throws Exception {
        File serDir = series("multiframe.dcm");
        // A negative frame only has to throw something. A uid leading out of the series folder
        // must give IOException in both overloads, before the 16.16 folder is created.
        assertThrows(Exception.class, () -> creator.createIcon(serDir, 16, 16, "multiframe.dcm", -1, false));
        assertThrows(IOException.class, () -> creator.createIcon(serDir, 16, 16, "../multiframe.dcm", 1, false));
        assertThrows(IOException.class, () -> creator.createIcon(serDir, 16, 16, "../multiframe.dcm", false));
        assertFalse(new File(serDir, "16.16").exists());
    }

    @Test
    public void everyFrameGetsAnIcon() throws Exception {
        File serDir = series("multiframe.dcm");
        creator.createIcon(serDir, 16, 16, "multiframe.dcm", false);
        // Indices 0 to 2 are the cached names of frames 1 to 3 of the three-frame resource.
        for (int frame = 0; frame < 3; frame++)
            assertTrue(new File(serDir, "16.16/multiframe.dcm." + frame + ".jpg").exists());
        // the Number of Frames inside the icon image sequence is not the instance's
        assertFalse(new File(serDir, "16.16/multiframe.dcm.3.jpg").exists());
    }

    @Test
    public void iconBytesComeFromTheSeriesOrAnExternalFile() throws Exception {
        File serDir = series("multiframe.dcm");
        // getIcon returns the bytes of the cached file: frame 2 is compared byte for byte with
        // .1.jpg.
        byte[] icon = creator.getIcon(serDir, 16, 16, "multiframe.dcm", 2, false);
        assertArrayEquals(Files.readAllBytes(new File(serDir, "16.16/multiframe.dcm.1.jpg").toPath()), icon);

        File otherDir = tmp.newFolder();
        // The trailing File supplies the pixel data from outside otherDir, while the icon is
        // cached under otherDir with the given name "external".
        icon = creator.getIcon(otherDir, 16, 16, "external", 1, false, new File(serDir, "multiframe.dcm"));
        assertEquals(16, image(icon).getWidth());
        assertTrue(new File(otherDir, "16.16/external.0.jpg").exists());
    }

    @Test
    public void streamIconIsSubsampledScaledOrKept() throws Exception {
        // native: subsampled by 3 while read; compressed: read whole and scaled by 0.375
        BufferedImage nativeIcon = image(streamIcon("multiframe.dcm", 15, 15));
        // Subsampling 40x30 by 3 yields 13x10, which already fits 15x15 and is not scaled further.
        assertEquals(13, nativeIcon.getWidth());
        assertEquals(10, nativeIcon.getHeight());
        BufferedImage jpegIcon = image(streamIcon("jpeg.dcm", 15, 15));
        assertEquals(15, jpegIcon.getWidth());
        // 40 × 0.375 = 15; 30 × 0.375 = 11.25, which comes out as 12.
        assertEquals(12, jpegIcon.getHeight());
        BufferedImage kept = image(streamIcon("jpeg.dcm", 64, 64));
        // An image that already fits, 40x30 inside 64x64, keeps its size and is not enlarged.
        assertEquals(40, kept.getWidth());
        assertEquals(30, kept.getHeight());
    }

    @Test
    public void instanceWithoutPixelDataGetsThePlaceholderOfItsSopClass() throws Exception {
        String[] names = { "ko.dcm", "sr.dcm", "pr.dcm", "unknown.dcm" };
        int[] greys = { 40, 80, 120, 200 };
        File serDir = series(names);
        for (int i = 0; i < names.length; i++) {
            // Each SOP class without pixel data gets its own grey: ko 40, sr 80, pr 120 and an
            // unknown class 200.
            File icon = creator.createIcon(serDir, 32, 32, names[i], 1, false);
            assertEquals(names[i], greys[i], centreGrey(icon), 8);
        }
        File streamed = tmp.newFile();
        // The stream path gives an SR instance the same grey 80 as the file path.
        Files.write(streamed.toPath(), streamIcon("sr.dcm", 32, 32));
        assertEquals(80, centreGrey(streamed), 8);
    }

    @Test
    public void failureGetsTheErrorPlaceholder() throws Exception {
        File serDir = series("multiframe.dcm");
        Files.write(new File(serDir, "text.dcm").toPath(), "not a DICOM file".getBytes("US-ASCII"));
        // A file without a DICOM header yields the error grey 160 at the first-frame name.
        creator.createIcon(serDir, 32, 32, "text.dcm", 1, false);
        assertEquals(160, centreGrey(new File(serDir, "32.32/text.dcm.0.jpg")), 8);

        // a frame beyond the last leaves only the placeholder
        File missing = creator.createIcon(serDir, 32, 32, "multiframe.dcm", 5, false);
        // The file returned for frame 5 would be .4.jpg and is never written; the placeholder
        // lands at .0.jpg instead.
        assertFalse(missing.exists());
        assertEquals(160, centreGrey(new File(serDir, "32.32/multiframe.dcm.0.jpg")), 8);

        File streamed = tmp.newFile();
        // A stream that is not DICOM still writes the error placeholder to the output stream, with
        // no exception.
        Files.write(streamed.toPath(), streamIcon(new ByteArrayInputStream("not a DICOM file".getBytes("US-ASCII")), 32, 32));
        assertEquals(160, centreGrey(streamed), 8);

        // pixel data cut short: the frame fails to decode, and the placeholder still reaches a file
        byte[] cut = Arrays.copyOf(Files.readAllBytes(new File(serDir, "multiframe.dcm").toPath()), 1000);
        File cutIcon = tmp.newFile();
        // Try-with-resources closes the file before centreGrey reads it back, so the JPEG is
        // complete on disk.
        try (OutputStream out = new FileOutputStream(cutIcon)) {
            creator.createIcon(new ByteArrayInputStream(cut), out, 32, 32, 1);
        }
        assertEquals(160, centreGrey(cutIcon), 8);
    }

    @Test
    public void iconContainerHoldsTheIcons() throws Exception {
        File serDir = series("multiframe.dcm");
        File container = tmp.newFolder();
        IconCreator.setIconContainer(container);
        try {
            File icon = creator.createIcon(serDir, 16, 16, "multiframe.dcm", 1, false);
            // The icon path is the container, then the series folder's absolute path, then the
            // usual size folder and name; nothing is written under the series folder itself.
            assertEquals(new File(container, serDir.getAbsolutePath() + "/16.16/multiframe.dcm.0.jpg").getAbsolutePath(), icon.getAbsolutePath());
            assertTrue(icon.exists());
            assertFalse(new File(serDir, "16.16").exists());
        } finally {
            // The container is static, so resetting it to null puts icons back into the series
            // folders for the tests that follow.
            IconCreator.setIconContainer(null);
        }
    }

    @Test
    public void mainMakesTheIconOfTheTestImage() throws Exception {
        // The path is relative to the working directory. The file is deleted first so the
        // assertion sees an icon written by this run of main, 512 wide in the 512.512 folder.
        File icon = new File("testImages/512.512/CT512.dcm.0.jpg");
        icon.delete();
        IconCreator.main(new String[0]);
        assertEquals(512, ImageIO.read(icon).getWidth());
    }

    @Test
    public void scalingSettingsChangeTheIcon() throws Exception {
        try {
            // No property set yet; this is the output the first comparison measures against.
            byte[] nearest = streamIcon("jpeg.dcm", 15, 15);
            System.setProperty("WadoScaleRenderer", "bilinear");
            byte[] bilinear = streamIcon("jpeg.dcm", 15, 15);
            System.setProperty("WadoScaleRenderer", "bicubic");
            byte[] bicubic = streamIcon("jpeg.dcm", 15, 15);
            assertFalse(Arrays.equals(nearest, bilinear));
            assertFalse(Arrays.equals(bilinear, bicubic));

            // Each property is read again on every call, so setting it between calls on the same
            // creator changes the next icon's bytes.
            System.setProperty("WadoDrawSize", "true");
            assertFalse(Arrays.equals(bicubic, streamIcon("jpeg.dcm", 15, 15)));

            System.setProperty("WadoScaleRenderer", "lanczos");
            // A renderer name outside nearest, bilinear and bicubic is expected to raise
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> streamIcon("jpeg.dcm", 15, 15));
        } finally {
            // System properties hold for the whole JVM, so both are cleared here or later tests
            // would scale differently.
            System.clearProperty("WadoScaleRenderer");
            System.clearProperty("WadoDrawSize");
        }
    }
}

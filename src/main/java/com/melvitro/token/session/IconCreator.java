/*
 * Builds JPEG thumbnail icons from DICOM files using the dcm4che image reader, either cached as
 * files named "<instUid>.<frameIndex>.jpg" in a per-size directory or written straight to a
 * caller's stream. The public file-based methods work out the icon directory and target file,
 * check with checkInside that neither path leaves its base directory, and hand off to the private
 * createIcon. That method reads the wanted frames, scales them with scaleImg and encodes them as
 * JPEG. Files with no frames, or that fail, get a placeholder picked by SOP class from classpath
 * images. The static iconContainer and the system properties WadoScaleRenderer and WadoDrawSize
 * shape every later call.
 */
package com.melvitro.token.session;

import com.melvitro.dto.base.DtoTsxHelper;
import com.melvitro.util.flreadwrite.FLReader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.log4j.Logger;
import org.dcm4che.imageio.plugins.DcmMetadata;
import org.dcm4cheri.imageio.plugins.DcmImageReader;
import org.dcm4cheri.imageio.plugins.DcmImageReaderSpi;

public class IconCreator {
    /**
     * One shared provider; every icon request creates its own fresh reader from it, so no reader
     * state is carried between calls.
     */
    private static final ImageReaderSpi readerSpi = new DcmImageReaderSpi();
    public static final int ICON_FULL_SIZE = 10000;
    private static Logger sysLog = Logger.getLogger("spirit.archive.IconCreator");
    /*if not null icon files will be created in this icon container, not relative to the series dirs*/
    private static File iconContainer = null;

    /**
     * create a icon jpeg file
     *
     * @param serDir       a series dir
     * @param iconMaxWidth max icon width
     * @param iconMaxHeight max icon height
     * @param instUid a know instance uid
     * @param frameNr  the frame number, starts with 1 (0 is also the first frame)
     * @param overwrite if true a existent file was overwritten
     * @return File,ressource file
     * @throws Exception if frameNr<0
     */
    public File createIcon(File serDir, int iconMaxWidth, int iconMaxHeight, String instUid, int frameNr, boolean overwrite) throws Exception {

        // Both 0 and 1 name the first frame, so only negative numbers are rejected.
        if (frameNr < 0)
            throw new Exception("IconCreator frameNr  frameNr<=0");

// change the nr to array pos
        if (frameNr > 0)
            frameNr--;

        // The directory name encodes the size box, so icons of different sizes for the same
        // instance never collide.
        File saveDir = null;

        // With a container set, the series dir's absolute path is nested under it. For example,
        // serDir /data/s1 at 128x128 gives /data/s1/128.128, or /icons/data/s1/128.128 with
        // container /icons.
        if (iconContainer != null)
            saveDir = new File(iconContainer, serDir.getAbsolutePath() + File.separatorChar + iconMaxWidth + "." + iconMaxHeight);
        else
            saveDir = new File(serDir.getAbsolutePath() + File.separatorChar + iconMaxWidth + "." + iconMaxHeight);

        // The file name uses the 0-based index, so frameNr 3 maps to "<instUid>.2.jpg".
        File f = new File(saveDir, instUid + "." + frameNr + ".jpg");
        // Rejects an instUid that would resolve outside serDir, for example one containing "../",
        // before any file is read or written.
        checkInside(serDir, new File(serDir, instUid));
        checkInside(saveDir, f);

        // A cached icon is reused unless overwrite is requested.
        if (f.exists() && !overwrite) {
            if (sysLog.isTraceEnabled())
                sysLog.trace("return from cache :" + f.getAbsolutePath());

            return f;
        }
        // The private createIcon never throws. f is returned even if it was not written, for
        // example when a later frame failed and only the "<instUid>.0.jpg" placeholder was
        // produced.
        createIcon(serDir, saveDir, iconMaxWidth, iconMaxHeight, instUid, frameNr, overwrite, null);

        return f;
    }

    /**
     * Creates icons for every frame of the instance by passing frameNr -1.
     */
    public void createIcon(File serDir, int iconMaxWidth, int iconMaxHeight, String instUid, boolean overwrite) throws Exception {
        File saveDir = null;

        if (iconContainer != null)
            saveDir = new File(iconContainer, serDir.getAbsolutePath() + File.separatorChar + iconMaxWidth + "." + iconMaxHeight);
        else
            saveDir = new File(serDir.getAbsolutePath() + File.separatorChar + iconMaxWidth + "." + iconMaxHeight);

        checkInside(serDir, new File(serDir, instUid));
        // Only the frame-0 name is checked; every frame file shares the same instUid prefix inside
        // the same saveDir.
        checkInside(saveDir, new File(saveDir, instUid + ".0.jpg"));

        createIcon(serDir, saveDir, iconMaxWidth, iconMaxHeight, instUid, -1, overwrite, null);
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. For example, base /a/b
     * and f /a/b/../c give /a/c, which fails and throws. A path equal to base itself is also
     * rejected.
     */
    private static void checkInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps a base of /data/ser from accepting /data/series2/x.
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        if (!f.getCanonicalPath().startsWith(basePath))
            throw new IOException("invalid instance uid, path outside of " + base.getAbsolutePath());
    }

    /**
     * create a icon jpeg file and return its bytes
     *
     * @param serDir       a series dir
     * @param iconMaxWidth max icon width
     * @param iconMaxHeight max icon height
     * @param instUid      a know instance uid
     * @param frameNr      for a multiframe one or more frames, starts with 1
     * @param overwrite    passed on if the icon file has to be created
     * @return the icon byte[], empty if the icon file could not be created
     * @throws java.lang.Exception if the icon file cannot be read
     */
    public byte[] getIcon(File serDir, int iconMaxWidth, int iconMaxHeight, String instUid, int frameNr, boolean overwrite) throws Exception {
        // Reads the instance from serDir/instUid, the usual source.
        return getIcon(serDir, iconMaxWidth, iconMaxHeight, instUid, frameNr, overwrite, null);
    }

    /**
     * Reads the icon bytes from the cache and creates the icon first if its file is missing.
     * extReadFile, when set, replaces serDir/instUid as the DICOM source, while instUid still
     * names the icon file.
     */
    public byte[] getIcon(File serDir, int iconMaxWidth, int iconMaxHeight, String instUid, int frameNr, boolean overwrite, File extReadFile) throws Exception {
        long start = System.currentTimeMillis();

//change the nr to array pos
        if (frameNr > 0)
            frameNr--;

        File saveDir = null;

        if (iconContainer != null)
            saveDir = new File(iconContainer, serDir.getAbsolutePath() + File.separatorChar + iconMaxWidth + "." + iconMaxHeight);
        else
            saveDir = new File(serDir.getAbsolutePath() + File.separatorChar + iconMaxWidth + "." + iconMaxHeight);

        File f = new File(saveDir, instUid + "." + frameNr + ".jpg");
        // With an external source file, instUid is not used to build the source path, so only the
        // icon path below needs checking.
        if (extReadFile == null)
            checkInside(serDir, new File(serDir, instUid));
        checkInside(saveDir, f);
        if (sysLog.isDebugEnabled())
            sysLog.debug("getIcon :" + f.getAbsolutePath());

        // An existing icon file is returned as is; overwrite only takes effect when creation runs.
        if (!f.exists())
            createIcon(serDir, saveDir, iconMaxWidth, iconMaxHeight, instUid, frameNr, overwrite, extReadFile);

        // Creation failures are only logged, and the placeholder always goes to "<instUid>.0.jpg",
        // so a missing later-frame file ends here with an empty array.
        if (!f.exists()) {
            sysLog.error("getIcon :" + f.getAbsolutePath() + ", file DO NOT exists after createIcon .... return new byte[0]");
            return new byte[0];
        }

        FileInputStream in = new FileInputStream(f);
        try {
            // The whole icon is held in memory; the file length is cast to int for the buffer
            // size.
            byte b[] = new byte[(int) f.length()];
            in.read(b);
            return b;
        } finally {
            // Logs elapsed milliseconds in the finally block, so the timing is logged even when
            // reading fails.
            sysLog.info("getIcon '" + f.getAbsolutePath() + "' in :" + (System.currentTimeMillis() - start));
            in.close();
        }
    }

    /**
     * Never throws. Any failure is logged and replaced by a placeholder icon written as
     * "<instUid>.0.jpg", unless that file exists and frame 0 was not requested. A frameNr of -1
     * writes every frame; a frameNr of 0 or more writes only that 0-based frame.
     */
    private void createIcon(File serDir, File saveDir,
                            int iconMaxWidth, int iconMaxHeight,
                            String instUid, int frameNr, boolean overwrite, File extReadFile) {
        long start = System.currentTimeMillis();
        // Creates the size directory and any missing parents on first use.
        if (!saveDir.exists())
            saveDir.mkdirs();

        ImageInputStream iis = null;

        try {
            FLReader flReader = new FLReader();
            // The source is the external file when given, otherwise serDir/instUid.
            File ff = null;
            if (extReadFile != null)
                ff = extReadFile;
            else
                ff = new File(serDir, instUid);

            sysLog.info("createIcon from src :" + ff.getAbsolutePath());
            iis = flReader.openFileImageInput(ff, null);

            DcmImageReader reader = (DcmImageReader) readerSpi.createReaderInstance();
            // seekForwardOnly is false, so the reader may seek back in the stream when reading
            // frames by index.
            reader.setInput(iis, false);

            //this can be a slow method
            int numImages = reader.getNumImages(true);
            //no images, maybe a sr !

            if (numImages == 0) {
                // With no frames, only a placeholder is written, chosen by the stream's SOP class.
                handleNoImg(iconMaxWidth, iconMaxHeight, saveDir, instUid, reader);
                return;
            }

            int imageIndex = 0;
            //when frame number frameNr>= 0 for example 0 means the first frame
            if (frameNr >= 0) {
                // A specific frame narrows the loop to one pass. For example, frameNr 2 gives
                // imageIndex 2 and numImages 3. A frame past the end makes the reads below throw
                // and leads to the placeholder path.
                numImages = frameNr + 1;
                imageIndex = frameNr;
            }
            //get org width/height
            int imageWidth = reader.getWidth(imageIndex);
            int imageHeight = reader.getHeight(imageIndex);

            ImageReadParam param = reader.getDefaultReadParam();

            //if frameNr < 0 this means that we will create a icon for all frames

            try {
                // The transfer syntax is only logged; any failure to read it is printed and
                // otherwise ignored.
                String tsx = ((DcmMetadata) reader.getStreamMetadata()).getDataset().getFileMetaInfo().getTransferSyntaxUID();
                if (DtoTsxHelper.isNativeTsx(tsx)) {
                    sysLog.info("is native src img :" + tsx);
                    if (sysLog.isDebugEnabled())
                        sysLog.debug("is native src img :" + tsx);
                }
                else {
                    sysLog.info("is compressed src img :" + tsx);
                    if (sysLog.isDebugEnabled())
                        sysLog.debug("is compressed src img :" + tsx);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            sysLog.info("imageWidth > " + imageWidth + ", iconMaxWidth >" + iconMaxWidth + ", imageHeight >" + imageHeight + ",  iconMaxHeight >" + iconMaxHeight);

            // For all-frames mode this runs from 0 to numImages-1, writing one file per frame.
            while (imageIndex < numImages) {

                File f = new File(saveDir, instUid + "." + imageIndex + ".jpg");
                if (sysLog.isDebugEnabled())
                    sysLog.debug("saveNewJPEG to > " + f.getAbsolutePath());

                BufferedOutputStream out = null;
                BufferedImage bi;

                try {
                    // Existing frame files are kept unless overwrite is set, so a partial earlier
                    // run is filled in, not redone.
                    if (overwrite || !f.exists()) {

                        bi = reader.read(imageIndex, param);

                        //we read the complete image and scale it
                        bi = scaleImg(iconMaxWidth, iconMaxHeight, bi);

                        out = new BufferedOutputStream(new FileOutputStream(f));
                        // Redraws into a plain RGB image so the JPEG writer gets three channels
                        // whatever image type the reader returned.
                        BufferedImage iNew = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
                        iNew.getGraphics().drawImage(bi, 0, 0, bi.getWidth(), bi.getHeight(), null);
                        boolean done = ImageIO.write(iNew, "jpg", out);

                        // A false result means no JPEG writer was found; throwing sends control to
                        // the placeholder handling below.
                        if (!done)
                            throw new Exception("ImageIO.write returned false");
                    }
                }
                finally {
                    // progress counter
                    imageIndex++;
                    bi = null;
                    // The output file is closed on both success and failure; a failure still
                    // leaves the loop through the exception.
                    if (out != null)
                        out.close();
                }
            } //END while
        }
        catch (Throwable e) {

            // Any Throwable, including errors such as running out of memory on a large frame, is
            // caught so this method never throws.
            e.printStackTrace();
            sysLog.error("try to create error jpg err (" + e.getMessage() + ")", e);

            try {
                // A placeholder is written when frame 0 was requested, or when no first-frame icon
                // exists yet. For example, a failure on frame 3 with "<instUid>.0.jpg" already
                // present writes nothing, keeping the good icon.
                if (frameNr == 0 || !new File(saveDir, instUid + ".0.jpg").exists())
                    handleNoImg(iconMaxWidth, iconMaxHeight, saveDir, instUid, null);
            }
            catch (Throwable ee) {
                ee.printStackTrace();
            }

        } finally {
            try {
                // Closing the input stream is best-effort; a close failure is ignored.
                if (iis != null)
                    iis.close();
            }
            catch (IOException e) {
            }
        }
        sysLog.info("create token in :" + (System.currentTimeMillis() - start));
    }


    /**
     * Writes one icon straight to out, with no caching. Here frameNr is strictly 1-based: frame 1
     * is index 0. The caller's stream is closed on every path that writes an icon.
     */
    public void createIcon(InputStream in, OutputStream out,
                           int iconMaxWidth, int iconMaxHeight, int frameNr) throws Exception {
        long start = System.currentTimeMillis();
        if (frameNr < 0)
            throw new Exception("Cannot create ImageIcon because frameNr is " + frameNr + ". Need a frameNumber to know for which image an icon should be created!");
        ImageInputStream iis = null;
        try {
            // Buffers the consumed input in memory so the reader can seek back within a
            // non-seekable caller stream.
            iis = new MemoryCacheImageInputStream(in);

            DcmImageReader reader = (DcmImageReader) readerSpi.createReaderInstance();
            reader.setInput(iis, false);
            int numImages = reader.getNumImages(true);
            //no images, maybe a sr !

            if (numImages == 0) {
                // The placeholder is written to out, and out is closed there.
                handleNoImg(out, iconMaxWidth, iconMaxHeight, reader);
                return;
            }

            //change to array pos
            int imageIndex = frameNr - 1;

            //get org width/height
            int imageWidth = reader.getWidth(imageIndex);
            int imageHeight = reader.getHeight(imageIndex);

            ImageReadParam param = reader.getDefaultReadParam();
            // notCutted marks that the full image is read and then scaled, instead of being
            // subsampled during the read.
            boolean notCutted = false;
            boolean isNative = false;
            try {
                String tsx = ((DcmMetadata) reader.getStreamMetadata()).getDataset().getFileMetaInfo().getTransferSyntaxUID();
                if (DtoTsxHelper.isNativeTsx(tsx)) {
                    if (sysLog.isDebugEnabled())
                        sysLog.debug("is native src img :" + tsx);
                    isNative = true;
                }
                else {
                    if (sysLog.isDebugEnabled())
                        sysLog.debug("is compressed src img :" + tsx);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            sysLog.info("imageWidth > " + imageWidth + ", iconMaxWidth >" + iconMaxWidth + ", imageHeight >" + imageHeight + ",  iconMaxHeight >" + iconMaxHeight);
            //on compressed images we cannot create cutted regions, only scale the complete image
            if (imageWidth > iconMaxWidth || imageHeight > iconMaxHeight) {
                if (!isNative) {
                    notCutted = true;
                }
                else {
                    // Uses the smallest integer step that fits both limits, i.e. ceil(size/max).
                    // For example, 1024x512 into 100x100 gives 1 + max(10, 5) = 11, which yields a
                    // 93x47 result.
                    int subsampling = 1 + Math.max((imageWidth - 1) / iconMaxWidth, (imageHeight - 1) / iconMaxHeight);
                    if (sysLog.isDebugEnabled())
                        sysLog.debug("setSourceSubsampling ... subsampling > " + subsampling);
                    // Any image reaching here exceeds a limit, so subsampling is at least 2. The
                    // offsets of subsampling/2 take the middle pixel of each step; with 11 the
                    // offset is 5.
                    param.setSourceSubsampling(subsampling, subsampling, subsampling / 2, subsampling / 2);
                }
            }

            BufferedImage bi;
            try {
                bi = reader.read(imageIndex, param);
                // Subsampled native images skip scaleImg, so they can end up below the box, such
                // as 93x47 for a 100x100 request.
                if (notCutted)
                    bi = scaleImg(iconMaxWidth, iconMaxHeight, bi);

                // Closing this wrapper also closes the caller's stream; on failure the placeholder
                // below is written to it first.
                out = new BufferedOutputStream(out);
                BufferedImage iNew = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
                iNew.getGraphics().drawImage(bi, 0, 0, bi.getWidth(), bi.getHeight(), null);
                // A false result means no JPEG writer was found and is turned into an exception so
                // the placeholder is written.
                boolean done = ImageIO.write(iNew, "jpg", out);
                if (!done)
                    throw new Exception("ImageIO.write returned false");
                out.close();
            }
            finally {
                bi = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            sysLog.error(e);
            sysLog.error("try to create error jpg ...");
            try {
                // Passing a null reader makes handleNoImg use the error placeholder.
                handleNoImg(out, iconMaxWidth, iconMaxHeight, null);
            }
            catch (Exception ee) {
                ee.printStackTrace();
                // If even the placeholder cannot be written, the caller receives that exception.
                throw ee;
            }
        }
        finally {
            if (iis != null)
                try {
                    // Closing only the image input stream leaves the caller's input stream to its
                    // owner.
                    iis.close();
                }
                catch (IOException e) {
                }
        }
        sysLog.info("create token in :" + (System.currentTimeMillis() - start));
    }

    // writes a placeholder icon (KO, SR, PR, error or unknown) for instances without image data
    private void handleNoImg(int iconMaxWidth, int iconMaxHeight, File saveDir, String instUid, DcmImageReader reader) throws Exception {
        // The "error" sentinel stands for a missing reader, meaning a failed read, and selects
        // error.jpg.
        BufferedImage img = null;
        String sopUID = "error";
        if (reader != null)
            sopUID = ((DcmMetadata) reader.getStreamMetadata()).getDataset().getFileMetaInfo().getMediaStorageSOPClassUID();
        sysLog.info("handleNoImg ... no images found sop :" + sopUID);

        // The placeholder images are chosen from the SOP class UID, following the log labels: KO,
        // SR, PR, or unknown for any other class.
        if ("1.2.840.10008.5.1.4.1.1.88.59".equals(sopUID)) {
            if (sysLog.isDebugEnabled())
                sysLog.debug("no images found is a KeyObjectSelectionDocument !!!!");
            img = readKosOrSR("img/KO.jpg");
        }

        else if ("1.2.840.10008.5.1.4.1.1.88.11".equals(sopUID) ||
                "1.2.840.10008.5.1.4.1.1.88.22".equals(sopUID) ||
                "1.2.840.10008.5.1.4.1.1.88.33".equals(sopUID) ||
                "1.2.840.10008.5.1.4.1.1.88.67".equals(sopUID) ||
                "1.2.840.10008.5.1.4.1.1.88.65".equals(sopUID) ||
                "1.2.840.10008.5.1.4.1.1.88.50".equals(sopUID)) {
            if (sysLog.isDebugEnabled())
                sysLog.debug("no images found is a SR !!!!! ");
            img = readKosOrSR("img/SR.jpg");
        }

        else if ("1.2.840.10008.5.1.1.23".equals(sopUID) || "1.2.840.10008.5.1.4.1.1.11.1".equals(sopUID)) {
            if (sysLog.isDebugEnabled())
                sysLog.debug("no images found is a PR !!!!! ");
            img = readKosOrSR("img/PR.jpg");
        }

        else if ("error".equals(sopUID)) {
            if (sysLog.isDebugEnabled())
                sysLog.debug("no images found is a ERROR !!!!! ");
            img = readKosOrSR("img/error.jpg");
        }
        else {
            if (sysLog.isDebugEnabled())
                sysLog.debug("no images found is a unknown !!!!! ");
            img = readKosOrSR("img/unknown.jpg");
        }

        // Placeholders are scaled into the same size box as real icons, up or down.
        img = scaleImg(iconMaxWidth, iconMaxHeight, img);

        // Placeholders always go to the frame-0 name, whichever frame was requested.
        File f = new File(saveDir, instUid + ".0.jpg");
        sysLog.info("saveNewJPEG (no IMG jpg) to : " + f.getAbsolutePath());

        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(f));
            // The placeholder is written without an RGB redraw.
            ImageIO.write(img, "jpeg", out);
        }
        finally {
            img = null;
            if (out != null)
                out.close();
        }
    }

    /**
     * Works like the file variant but writes to out and closes the caller's stream afterwards.
     */
    private void handleNoImg(OutputStream out, int iconMaxWidth, int iconMaxHeight, DcmImageReader reader) throws Exception {
        BufferedImage img = null;
        String sopUID = "error";
        if (reader != null)
            sopUID = ((DcmMetadata) reader.getStreamMetadata()).getDataset().getFileMetaInfo().getMediaStorageSOPClassUID();
        sysLog.info("handleNoImg ... no images found sop :" + sopUID);

        if ("1.2.840.10008.5.1.4.1.1.88.59".equals(sopUID)) {
            if (sysLog.isDebugEnabled())
                sysLog.debug("no images found is a KeyObjectSelectionDocument !!!!");
            img = readKosOrSR("img/KO.jpg");
        }

        else if ("1.2.840.10008.5.1.4.1.1.88.11".equals(sopUID) ||
                "1.2.840.10008.5.1.4.1.1.88.22".equals(sopUID) ||
                "1.2.840.10008.5.1.4.1.1.88.33".equals(sopUID) ||
                "1.2.840.10008.5.1.4.1.1.88.67".equals(sopUID) ||
                "1.2.840.10008.5.1.4.1.1.88.65".equals(sopUID) ||
                "1.2.840.10008.5.1.4.1.1.88.50".equals(sopUID)) {
            if (sysLog.isDebugEnabled())
                sysLog.debug("no images found is a SR !!!!! ");
            img = readKosOrSR("img/SR.jpg");
        }

        else if ("1.2.840.10008.5.1.1.23".equals(sopUID) || "1.2.840.10008.5.1.4.1.1.11.1".equals(sopUID)) {
            if (sysLog.isDebugEnabled())
                sysLog.debug("no images found is a PR !!!!! ");
            img = readKosOrSR("img/PR.jpg");
        }

        else if ("error".equals(sopUID)) {
            if (sysLog.isDebugEnabled())
                sysLog.debug("no images found is a ERROR !!!!! ");
            img = readKosOrSR("img/error.jpg");
        }

        else {
            if (sysLog.isDebugEnabled())
                sysLog.debug("no images found is a unknown !!!!! ");
            img = readKosOrSR("img/unknown.jpg");
        }

        img = scaleImg(iconMaxWidth, iconMaxHeight, img);

        try {
            ImageIO.write(img, "jpeg", out);
        }
        finally {
            img = null;
            if (out != null)
                out.close();
        }
    }

    private BufferedImage readKosOrSR(String name) throws Exception {
        // A relative name such as "img/KO.jpg" is resolved against this class's package on the
        // classpath.
        InputStream in = getClass().getResourceAsStream(name);

        try {
            if (sysLog.isDebugEnabled())
                sysLog.debug("getInput :" + in + " for name >" + name);
            return ImageIO.read(in);
        }
        finally {
            in.close();
        }
    }

    /**
     * Used only to stamp size info when WadoDrawSize is "true".
     */
    private static final Font font = new Font("Arial", Font.BOLD, 10);

    /**
     * Uses the smaller of the two ratios so the result fits the box and keeps its aspect. For
     * example, 1024x512 into 100x100 gives sw 0.098 and sh 0.195, so the result is about 100x50. A
     * 64x64 source is enlarged to 100x100.
     */
    private final BufferedImage scaleImg(int w, int h, BufferedImage srcBuffer) {
        double sw = (w / (double) srcBuffer.getWidth());
        double sh = (h / (double) srcBuffer.getHeight());

        double sc = sh;
        if (sw < sh)
            sc = sw;

        // Only an exact ratio of 1 returns the source untouched and unflushed.
        if (sc == 1)return srcBuffer;

        AffineTransform affTForm = AffineTransform.getScaleInstance(sc, sc);

        // Read on every call, so changing the property takes effect on the next icon. Allowed
        // values are nearestneighbor, bilinear and bicubic.
        String render = System.getProperty("WadoScaleRenderer", "nearestneighbor");

        AffineTransformOp affineOp = null;

        // -DWadoScaleRenderer=bicubic
        if (render.equals("nearestneighbor")) {
            affineOp = new AffineTransformOp(affTForm, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        }
        else if (render.equals("bilinear")) {
            affineOp = new AffineTransformOp(affTForm, AffineTransformOp.TYPE_BILINEAR);
        }
        else if (render.equals("bicubic")) {
            affineOp = new AffineTransformOp(affTForm, AffineTransformOp.TYPE_BICUBIC);
        }
        else {
            // Any other value throws for every scale, including the scaling of placeholders.
            throw new IllegalArgumentException("unknown transformation type :" + render);
        }

        try {
            // The destination is sized from the transformed bounds of the source, so it matches
            // the scaled size.
            BufferedImage newImg = affineOp.createCompatibleDestImage(srcBuffer, srcBuffer.getColorModel());
            newImg = affineOp.filter(srcBuffer, newImg);
            //draw the size info into the image
            if (System.getProperty("WadoDrawSize", "false").equals("true")) {
                Graphics g = newImg.getGraphics();
                g.setFont(font);
                g.setColor(Color.YELLOW);

                // The baseline sits 2 px above the bottom edge and 2 px from the left.
                g.drawString(render + " [" + newImg.getWidth() + ".px * " + newImg.getHeight() + ".px (" + srcBuffer.getWidth() + ".px * " + srcBuffer.getHeight() + ".px)]", 2, newImg.getHeight() - 2);
            }
            if (sysLog.isDebugEnabled())
                sysLog.debug("scaleImg - requested :" + w + "*" + h + ", new :" + newImg.getWidth() + "*" + newImg.getHeight() + ", org :" + srcBuffer.getWidth() + "*" + srcBuffer.getHeight() + ", renderer :" + render + ", used scale :" + sc);

            return newImg;
        }
        finally {
            // The source is flushed after scaling to release its cached image resources.
            srcBuffer.flush();
            srcBuffer = null;
        }
    }

    public static File getIconContainer() {
        return iconContainer;
    }

    public static void setIconContainer(File iconContainer) {
        // Static, so the change applies to all instances and all later path calculations.
        IconCreator.iconContainer = iconContainer;
        sysLog.info("setIconContainer :" + (iconContainer == null ? null : iconContainer.getAbsolutePath()));
    }

    public static void main(String args[]) throws Exception {
        IconCreator ic = new IconCreator();
        // Sample run: writes icons for every frame of testImages/CT512.dcm into
        // testImages/512.512, replacing existing ones.
        ic.createIcon(new File("testImages"), 512, 512, "CT512.dcm", true);
    }

}

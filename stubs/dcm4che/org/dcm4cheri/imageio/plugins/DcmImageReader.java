// Stand-in for dcm4che 1.x's DICOM image reader (not served by Maven Central or Debian): reads the
// frames of a DICOM Part 10 file in Implicit VR Little Endian, Explicit VR Little Endian or JPEG
// Baseline. Grey frames become 8-bit grey, scaled from the frame's lowest to its highest value; 8-bit
// RGB frames stay RGB; JPEG Baseline frames are decoded by the JDK's JPEG reader.
package org.dcm4cheri.imageio.plugins;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.FileMetaInfo;
import org.dcm4che.imageio.plugins.DcmMetadata;

public class DcmImageReader extends ImageReader {
    private static final String IMPLICIT_LE = "1.2.840.10008.1.2";
    private static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
    private static final String JPEG_BASELINE = "1.2.840.10008.1.2.4.50";
    private static final int PIXEL_DATA = 0x7FE00010;
    private static final int ITEM = 0xFFFEE000;
    private static final int ITEM_DELIMITATION = 0xFFFEE00D;
    private static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;
    private static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;

    private ImageInputStream iis;
    private boolean explicitVR;
    /** the values of the top-level elements of groups 0002 and 0028 */
    private Map<Integer, byte[]> values;
    /** native: the offset of the first frame; encapsulated: the offset and length of each frame */
    private long pixelDataOffset = -1;
    private List<long[]> fragments;

    public DcmImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        iis = (ImageInputStream) input;
        values = null;
    }

    private void readHeader() throws IOException {
        if (values != null)
            return;
        if (iis == null)
            throw new IllegalStateException("no input set");
        Map<Integer, byte[]> header = new HashMap<Integer, byte[]>();
        pixelDataOffset = -1;
        fragments = null;
        iis.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        iis.seek(0);
        byte[] preamble = new byte[132];
        iis.readFully(preamble);
        if (!new String(preamble, 128, 4, "US-ASCII").equals("DICM"))
            throw new IIOException("not a DICOM Part 10 file: no DICM prefix");
        readDataset(header, true);
        String tsx = string(header.get(0x00020010));
        if (!IMPLICIT_LE.equals(tsx) && !EXPLICIT_LE.equals(tsx) && !JPEG_BASELINE.equals(tsx))
            throw new IIOException("unsupported transfer syntax: " + tsx);
        explicitVR = !IMPLICIT_LE.equals(tsx);
        readDataset(header, false);
        values = header;
    }

    /**
     * Reads elements up to the end of the file, the pixel data or an item delimitation; only the top
     * level (header not null) keeps values. With meta set it reads just the group 0002 elements.
     */
    private void readDataset(Map<Integer, byte[]> header, boolean meta) throws IOException {
        while (true) {
            long pos = iis.getStreamPosition();
            int tag;
            try {
                tag = readTag();
            } catch (EOFException e) {
                return;
            }
            if (meta && tag >>> 16 != 0x0002) {
                iis.seek(pos);
                return;
            }
            long length = readLength(tag, meta || explicitVR);
            if (tag == ITEM_DELIMITATION)
                return;
            if (tag == PIXEL_DATA && header != null) {
                if (length == UNDEFINED_LENGTH)
                    readFragments();
                else
                    pixelDataOffset = iis.getStreamPosition();
                return;
            }
            if (length == UNDEFINED_LENGTH) {
                skipSequence();
            } else if (header != null && (tag >>> 16 == 0x0002 || tag >>> 16 == 0x0028)) {
                byte[] value = new byte[(int) length];
                iis.readFully(value);
                header.put(tag, value);
            } else {
                iis.seek(iis.getStreamPosition() + length);
            }
        }
    }

    private int readTag() throws IOException {
        return iis.readUnsignedShort() << 16 | iis.readUnsignedShort();
    }

    private long readLength(int tag, boolean explicit) throws IOException {
        if (explicit && tag >>> 16 != 0xFFFE) {
            String vr = "" + (char) iis.readUnsignedByte() + (char) iis.readUnsignedByte();
            if (!"OB OD OF OL OV OW SQ SV UC UN UR UT UV".contains(vr))
                return iis.readUnsignedShort();
            iis.skipBytes(2);
        }
        return iis.readUnsignedInt();
    }

    /** steps over the items of a sequence of undefined length */
    private void skipSequence() throws IOException {
        while (true) {
            int tag = readTag();
            long length = iis.readUnsignedInt();
            if (tag == SEQUENCE_DELIMITATION)
                return;
            if (length == UNDEFINED_LENGTH)
                readDataset(null, false);
            else
                iis.seek(iis.getStreamPosition() + length);
        }
    }

    /** encapsulated pixel data: the offset table item, then one fragment a frame */
    private void readFragments() throws IOException {
        fragments = new ArrayList<long[]>();
        boolean offsetTable = true;
        while (true) {
            int tag = readTag();
            long length = iis.readUnsignedInt();
            if (tag != ITEM)
                return;
            long offset = iis.getStreamPosition();
            if (offsetTable)
                offsetTable = false;
            else
                fragments.add(new long[] { offset, length });
            iis.seek(offset + length);
        }
    }

    private static String string(byte[] value) throws IOException {
        if (value == null)
            return null;
        return new String(value, "US-ASCII").replaceAll("[ \\x00]+$", "");
    }

    private int us(int tag, int defaultValue) {
        byte[] value = values.get(tag);
        return value == null || value.length < 2 ? defaultValue : (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        readHeader();
        if (pixelDataOffset < 0 && fragments == null)
            return 0;
        String frames = string(values.get(0x00280008));
        return frames == null || frames.trim().isEmpty() ? 1 : Integer.parseInt(frames.trim());
    }

    private void checkIndex(int imageIndex) throws IOException {
        if (imageIndex < 0 || imageIndex >= getNumImages(true))
            throw new IndexOutOfBoundsException("no frame " + imageIndex);
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        return us(0x00280011, 0);
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        return us(0x00280010, 0);
    }

    private boolean isRGB() {
        return us(0x00280002, 1) == 3;
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        return Collections.singletonList(ImageTypeSpecifier.createFromBufferedImageType(
                isRGB() ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY)).iterator();
    }

    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        readHeader();
        return new DcmMetadata(new Dataset(new FileMetaInfo(string(values.get(0x00020002)), string(values.get(0x00020010)))));
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        return null;
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        checkIndex(imageIndex);
        if (fragments != null)
            return readJpeg(fragments.get(imageIndex), param);

        int width = getWidth(imageIndex);
        int height = getHeight(imageIndex);
        int samples = us(0x00280002, 1);
        int bytes = us(0x00280100, 16) / 8;
        if (bytes != 1 && bytes != 2 || samples != 1 && !(samples == 3 && bytes == 1))
            throw new IIOException("unsupported pixel format: " + samples + " samples of " + bytes * 8 + " bits");
        boolean signed = us(0x00280103, 0) == 1;

        byte[] frame = new byte[width * height * samples * bytes];
        iis.seek(pixelDataOffset + (long) imageIndex * frame.length);
        iis.readFully(frame);
        int[] pixels = new int[width * height * samples];
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < pixels.length; i++) {
            int v = bytes == 1 ? frame[i] & 0xFF : (frame[2 * i] & 0xFF) | (frame[2 * i + 1] & 0xFF) << 8;
            if (signed)
                v = bytes == 1 ? (byte) v : (short) v;
            pixels[i] = v;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        boolean inverted = "MONOCHROME1".equals(string(values.get(0x00280004)));

        Rectangle srcRegion = new Rectangle();
        Rectangle destRegion = new Rectangle();
        computeRegions(param, width, height, null, srcRegion, destRegion);
        int periodX = param == null ? 1 : param.getSourceXSubsampling();
        int periodY = param == null ? 1 : param.getSourceYSubsampling();
        // Only the source region and subsampling of the read param shape a native frame here: a
        // new image is always made, so a destination image, destination offset or band selection
        // set on the param is ignored, whereas ImageReadParam defines these as where and into
        // which bands a reader writes the decoded pixels.
        BufferedImage bi = new BufferedImage(destRegion.width, destRegion.height,
                samples == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < destRegion.height; y++) {
            for (int x = 0; x < destRegion.width; x++) {
                int i = (srcRegion.y + y * periodY) * width + srcRegion.x + x * periodX;
                if (samples == 3) {
                    bi.setRGB(x, y, pixels[3 * i] << 16 | pixels[3 * i + 1] << 8 | pixels[3 * i + 2]);
                } else {
                    int grey = max == min ? 0 : (int) ((pixels[i] - min) * 255L / (max - min));
                    bi.getRaster().setSample(x, y, 0, inverted ? 255 - grey : grey);
                }
            }
        }
        return bi;
    }

    private BufferedImage readJpeg(long[] fragment, ImageReadParam param) throws IOException {
        byte[] jpeg = new byte[(int) fragment[1]];
        iis.seek(fragment[0]);
        iis.readFully(jpeg);
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        try {
            reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(jpeg)));
            return reader.read(0, param);
        } finally {
            reader.dispose();
        }
    }
}

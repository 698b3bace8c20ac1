package com.melvitro.util.flreadwrite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

/**
 * Opens files for reading.
 */
public class FLReader {
    /**
     * Opens an image input stream on the file; closing the stream closes the file.
     *
     * @param byteOrder the stream's byte order, null keeps the stream's own
     */
    public ImageInputStream openFileImageInput(File f, ByteOrder byteOrder) throws IOException {
        ImageInputStream iis = new FileImageInputStream(f);
        if (byteOrder != null)
            iis.setByteOrder(byteOrder);
        return iis;
    }
}

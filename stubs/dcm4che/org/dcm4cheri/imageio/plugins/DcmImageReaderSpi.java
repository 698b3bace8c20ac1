// Stand-in for dcm4che 1.x's DICOM image reader (not served by Maven Central or Debian): the service
// provider that creates DcmImageReader instances.
package org.dcm4cheri.imageio.plugins;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class DcmImageReaderSpi extends ImageReaderSpi {

    public DcmImageReaderSpi() {
        pluginClassName = DcmImageReader.class.getName();
        inputTypes = new Class<?>[] { ImageInputStream.class };
    }

    /** true for a DICOM Part 10 stream: "DICM" after the 128-byte preamble */
    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        if (!(source instanceof ImageInputStream))
            return false;
        ImageInputStream iis = (ImageInputStream) source;
        byte[] b = new byte[132];
        iis.mark();
        try {
            return iis.read(b) == b.length && new String(b, 128, 4, "US-ASCII").equals("DICM");
        } finally {
            iis.reset();
        }
    }

    @Override
    public ImageReader createReaderInstance(Object extension) {
        return new DcmImageReader(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "DICOM image reader (stand-in)";
    }
}

// Stand-in for dcm4che 1.x's DICOM image reader (not served by Maven Central or Debian): the stream
// metadata of a DICOM file, giving its data set. It offers no metadata format and is read-only.
package org.dcm4che.imageio.plugins;

import javax.imageio.metadata.IIOMetadata;

import org.dcm4che.data.Dataset;
import org.w3c.dom.Node;

public class DcmMetadata extends IIOMetadata {
    private final Dataset dataset;

    public DcmMetadata(Dataset dataset) {
        this.dataset = dataset;
    }

    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Node getAsTree(String formatName) {
        throw new IllegalArgumentException("unsupported metadata format: " + formatName);
    }

    @Override
    public void mergeTree(String formatName, Node root) {
        throw new IllegalStateException("read-only metadata");
    }

    @Override
    public void reset() {
        throw new IllegalStateException("read-only metadata");
    }
}

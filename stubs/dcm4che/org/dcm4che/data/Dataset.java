// Stand-in for dcm4che 1.x's DICOM image reader (not served by Maven Central or Debian): a DICOM
// data set, as far as NorvoDex reads it.
package org.dcm4che.data;

public class Dataset {
    private final FileMetaInfo fileMetaInfo;

    public Dataset(FileMetaInfo fileMetaInfo) {
        this.fileMetaInfo = fileMetaInfo;
    }

    public FileMetaInfo getFileMetaInfo() {
        return fileMetaInfo;
    }
}

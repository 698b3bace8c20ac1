// Stand-in for dcm4che 1.x's DICOM image reader (not served by Maven Central or Debian): the File
// Meta Information of a DICOM file, as far as NorvoDex reads it.
package org.dcm4che.data;

public class FileMetaInfo {
    private final String mediaStorageSOPClassUID;
    private final String transferSyntaxUID;

    public FileMetaInfo(String mediaStorageSOPClassUID, String transferSyntaxUID) {
        this.mediaStorageSOPClassUID = mediaStorageSOPClassUID;
        this.transferSyntaxUID = transferSyntaxUID;
    }

    /** (0002,0002) */
    public String getMediaStorageSOPClassUID() {
        return mediaStorageSOPClassUID;
    }

    /** (0002,0010) */
    public String getTransferSyntaxUID() {
        return transferSyntaxUID;
    }
}

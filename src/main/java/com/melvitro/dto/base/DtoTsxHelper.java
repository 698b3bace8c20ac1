package com.melvitro.dto.base;

/**
 * Helpers for DICOM transfer syntax uids.
 */
public class DtoTsxHelper {
    /**
     * true for the uncompressed transfer syntaxes: Implicit VR Little Endian, Explicit VR Little
     * Endian and Explicit VR Big Endian; false for any other and for null.
     */
    public static boolean isNativeTsx(String tsx) {
        return "1.2.840.10008.1.2".equals(tsx) || "1.2.840.10008.1.2.1".equals(tsx) || "1.2.840.10008.1.2.2".equals(tsx);
    }
}

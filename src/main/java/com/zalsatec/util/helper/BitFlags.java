/*
 * Tests single bits of an int permission mask: the isBitN methods check whether the bit of value N
 * is set, and the can methods give names to some of them. Flags 5 (1 + 4), for example, allow
 * preview and download but not upload.
 */
package com.zalsatec.util.helper;

public class BitFlags {

    public static boolean isBit2(int flags) {
        // Masking keeps only the tested bit, so no other bit of flags changes the answer.
        return (flags & 2) == 2;
    }

    public static boolean isBit4(int flags) {
        return (flags & 4) == 4;
    }

    public static boolean isBit64(int flags) {
        return (flags & 64) == 64;
    }

    public static boolean isBit1(int flags) {
        return (flags & 1) == 1;
    }

    public static boolean isBit32(int flags) {
        return (flags & 32) == 32;
    }

    public static boolean isBit128(int flags) {
        return (flags & 128) == 128;
    }

    public static boolean isBit8(int flags) {
        return (flags & 8) == 8;
    }

    public static boolean isBit16(int flags) {
        return (flags & 16) == 16;
    }

    public static boolean isBit256(int flags) {
        return (flags & 256) == 256;
    }
    /**
     * Bits 128, 256 and 512 have no named right below and are read only through isBit128, isBit256
     * and isBit512.
     */
    public static boolean isBit512(int flags) {
        return (flags & 512) == 512;
    }

    // Named rights of the access mask (see PrivilegeText for the meaning of each bit).
    public static boolean canPreview(int flags) { return isBit1(flags); }
    public static boolean canUpload(int flags) { return isBit2(flags); }
    public static boolean canDownload(int flags) { return isBit4(flags); }
    /** The download-link right (bit 16); canManage is the upload-link right (bit 8). */
    public static boolean canShare(int flags) { return isBit16(flags); }
    public static boolean canManage(int flags) { return isBit8(flags); }
    public static boolean canCreateFolder(int flags) { return isBit32(flags); }
    public static boolean canDelete(int flags) { return isBit64(flags); }
}

/*
 * Stores the image fields as given and allocates the byte buffer once, in the constructor.
 */
package com.rensabex;

/**
 * A raster image of the drawing that the library fills (imgDrawBufer holds the encoded file bytes)
 * and JNIMethodCall.DrawImage places: the origin and the U and V vectors span its parallelogram.
 */
public class ImageInfo {
    public int m_width;
    public int m_height;
    public int m_dataSize;
    public int m_imageFormat;
    public GePnt3d m_imageOrig;
    public GeVector3d m_imageU;
    public GeVector3d m_imageV;
    public byte[] imgDrawBufer;
    public boolean bAllocMemoOk;

    public ImageInfo(int width, int height, int dataSize, int imageFormat, GePnt3d orig, GeVector3d u, GeVector3d v) {
        m_width = width;
        m_height = height;
        m_dataSize = dataSize;
        m_imageFormat = imageFormat;
        m_imageOrig = orig;
        m_imageU = u;
        m_imageV = v;
        // An allocation that runs out of memory is caught. bAllocMemoOk then turns false and
        // imgDrawBufer stays null, so callers must check the flag first. A negative dataSize is
        // not caught.
        try {
            imgDrawBufer = new byte[dataSize];
            bAllocMemoOk = true;
        } catch (OutOfMemoryError e) {
            bAllocMemoOk = false;
        }
    }
}

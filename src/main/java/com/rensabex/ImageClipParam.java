/*
 * Holds a texture buffer and clip polygons whose point lists grow only by appending.
 * m_PolyonPointCount mirrors the size of each list.
 */
package com.rensabex;

import java.util.ArrayList;
import java.util.List;

/**
 * A texture (ARGB pixels) drawn at m_imageDestPnt and clipped to polygons, whose points the library
 * adds one by one with setPolygonPnt.
 */
public class ImageClipParam {
    public int[] m_imgDrawBufer;
    public int m_srctWidth;
    public int m_srcHeight;
    public GePnt2d m_imageDestPnt;
    public int m_PointCount;
    public int m_PolygonCount;
    public int[] m_PolyonPointCount;
    private final List<List<GePnt2d>> polygons = new ArrayList<List<GePnt2d>>();

    public ImageClipParam(int imgByteSize, int textureW, int textureH, GePnt2d destPnt, int pointCount, int polygonCount) {
        // Sized for whichever is larger, the byte size counted in ints or one int per texel. For
        // example, 4000 bytes and a 20 by 30 texture give max(1000, 600) = 1000 ints.
        m_imgDrawBufer = new int[Math.max(imgByteSize / 4, textureW * textureH)];
        m_srctWidth = textureW;
        m_srcHeight = textureH;
        m_imageDestPnt = destPnt;
        m_PointCount = pointCount;
        m_PolygonCount = polygonCount;
        m_PolyonPointCount = new int[polygonCount];
        // Creates one empty list per polygon so setPolygonPnt can index any polygon below
        // polygonCount. A higher index throws.
        for (int i = 0; i < polygonCount; i++) polygons.add(new ArrayList<GePnt2d>());
    }

    /** Appends a point to polygon polygonIdx. */
    public void setPolygonPnt(int polygonIdx, float x, float y) {
        polygons.get(polygonIdx).add(new GePnt2d(x, y));
        m_PolyonPointCount[polygonIdx]++;
    }

    public GePnt2d getPolygonPnt(int polygonIdx, int pointIdx) {
        return polygons.get(polygonIdx).get(pointIdx);
    }
}

/*
 * Mutable dirty rectangle: immediatelyRedraw fills its corners from the engine's static
 * coordinates, and onDraw scales the engine bitmap into it.
 */
package com.rensabex;

public class RedrawRect{
	public boolean bRedraw;
	public MCPoint pntLeftTop = new MCPoint(0, 0);
	public MCPoint pntRightBottom = new MCPoint(0, 0);

	public RedrawRect(boolean redraw, int x1, int y1, int x2, int y2)
	{
		bRedraw = redraw;
		pntLeftTop.x = x1;
		pntLeftTop.y = y1;
		pntRightBottom.x = x2;
		pntRightBottom.y = y2;
	}
	/**
	 * Resets every field in place, so one instance can be reused.
	 */
	public void setProp(boolean redraw, int x1, int y1, int x2, int y2)
	{
		bRedraw = redraw;
		pntLeftTop.x = x1;
		pntLeftTop.y = y1;
		pntRightBottom.x = x2;
		pntRightBottom.y = y2;
	}
}

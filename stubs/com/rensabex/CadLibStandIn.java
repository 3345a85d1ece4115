// Stand-in for the native CAD library gstarcadmc (not buildable here): the engine starts, but it refuses every drawing, since the library's licence key cannot be checked without the vendor's library and none is made here.
package com.rensabex;

import android.content.Context;

import com.brivato.android.BrivatoCadJniLoopWrap;
import com.enumcmd.cn.OCS_CMD;
import com.enumcmd.cn.OCS_RESTULT;

import java.util.Arrays;

/**
 * Answers the calls that the Java side makes into the library, in place of JNIMethodCall's native
 * methods, and calls back through JNIMethodCall's own Java callbacks (CreateDeviceContext, the
 * layout and layer lists, NotifyViewNeedRedraw, writePrompt) the way the library does. It draws no
 * entities and opens no drawing: the sheet is the background colour, of the size the view asks for.
 * The library is one per process, so its state is static.
 */
public class CadLibStandIn extends JNIMethodCall {

    private static int[] sKey;
    private static int sBgColor;
    private static long sLastHandle;
    private static long sDocHandle;
    private static String sFileName;

    public CadLibStandIn(Context context, BrivatoCadJniLoopWrap jniLoop, int[] key) {
        super(context, jniLoop, key);
    }

    /** No command of the library runs here, so there is no current command name. */
    public static String curCommandName() {
        return "";
    }

    private static int result(boolean ok) {
        return (ok ? OCS_RESTULT.OCS_OK : OCS_RESTULT.OCS_FAIL).ordinal();
    }

    @Override
    public void InitAndoidApplication(Object context, int[] key) {
        sKey = key;
    }

    /**
     * The engine itself starts (JNIMethodCall ends the process when it does not); the licence is
     * checked when a drawing is loaded.
     */
    @Override
    public int InitS1_c() {
        return result(true);
    }

    /** 0 is black, 1 white, anything else an RGB colour. */
    @Override
    public void SetBgColor(int color) {
        sBgColor = color;
        repaint();
    }

    /** Fills the sheet with the background colour and asks the view to show all of it. */
    private void repaint() {
        int[] buffer = drawbuffer;
        if (buffer == null || width * height != buffer.length) {
            return;
        }
        Arrays.fill(buffer, sBgColor == 0 ? 0xff000000 : sBgColor == 1 ? 0xffffffff : 0xff000000 | sBgColor);
        x1 = 0;
        y1 = 0;
        x2 = width;
        y2 = height;
        bRedraw = true;
        NotifyViewNeedRedraw();
    }

    @Override
    public void FireViewSizeChanged(int flag, int w, int h) {
        if (w > 0 && h > 0 && CreateDeviceContext(w, h, 0)) {
            repaint();
        }
    }

    @Override
    public int IsDrawImmediately() {
        return drawbuffer != null ? 1 : 0;
    }

    @Override
    public boolean Draw2Device(Object canvas) {
        return BeginPaint(canvas) && EndPaint(canvas);
    }

    @Override
    public long WillLoadDocument(Object view, Object scale, Object file, Object addr, Object param) {
        return ++sLastHandle;
    }

    /** No drawing opens, whatever key was handed in: a licence key can't be verified without the vendor's library. */
    @Override
    public int LoadOcfFile(long handle, String path, int x, int y) {
        return result(false);
    }

    @Override
    public int CloseDocumented(long handle) {
        boolean open = handle != 0 && handle == sDocHandle;
        if (open) {
            sDocHandle = 0;
            sFileName = null;
        }
        return result(open);
    }

    @Override
    public String GetFileName() {
        return sFileName;
    }

    @Override
    public void ZoomExtend() {
        repaint();
    }

    @Override
    public void FullView() {
        repaint();
    }

    /** The sheet has the one layout "Model" (index 0). */
    @Override
    public int OnLayout(int id) {
        if (sDocHandle == 0 || id != 0) {
            return result(false);
        }
        repaint();
        return result(true);
    }

    /** The sheet has the one layer "0"; it holds no entities, so its state changes no pixel. */
    @Override
    public boolean onLayer(String name, int open, int locked, int active, int color) {
        return sDocHandle != 0 && "0".equals(name);
    }

    @Override
    public boolean is3DDwg() {
        return false;
    }

    /** Touches reach an open drawing; an empty sheet has nothing to pick, pan or zoom. */
    @Override
    public boolean OnTouchMessage(int type, int x, int y, int count) {
        return sDocHandle != 0;
    }

    @Override
    public boolean OnTouch2Message(int type, int x1, int y1, int x2, int y2) {
        return sDocHandle != 0;
    }

    /** Cancel ends the (empty) prompt; no other keyword or command exists without a running command. */
    @Override
    public boolean OnClickCommandKeyWord(int code) {
        if (code != OCS_CMD.CMD_CANCEL.toInt()) {
            return false;
        }
        writePrompt("");
        return true;
    }

    @Override
    public boolean OnClickCommand(int code) {
        return false;
    }

    @Override
    public boolean onText(String text) {
        return false;
    }
}

/*
 * Sets up and hands out one shared SDK object: the constructor creates the app's font and system
 * folders, loads the native CAD library, starts the loop wrapper that owns the JNI objects, and
 * reads the saved settings. Directory getters ensure each folder exists and return it through
 * getRealPath, so results end in "/" with doubled separators collapsed. Settings live as strings
 * in the "config" shared preferences and are parsed back to int on each read. Toasts are shown
 * through one static Toast and TextView, built on first use on the main looper and released by
 * cancelToastPublic.
 */
package com.brivato.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.debugTools.debugTool;
import com.rensabex.JNIMethodCall;
import com.stone.tools.GstarFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrivatoSDK {

    /**
     * Assigned only in initNativeFile, so the JNI accessors below work only once construction has
     * finished.
     */
    public BrivatoCadJniLoopWrap m_LoopWrap;
    private static Context mContext = null;
    private static final String TAG=BrivatoSDK.class.getSimpleName();

    private static BrivatoSDK mInstanceSDK = null;
    private String defaultFonts = "/Fonts/";
    private String defaultSystem = "/System/";
    private String[] arrayFileType_Dwg = new String[]{".dwg", ".dws", ".dwt", ".dxf", ".ocf"};
    private String[] arrayFileType_Font = new String[]{".ttf", ".ttc", ".shx", ".sht", ".fon"};
    public static final int RENCENT_FILE_COUNT = 15;  //最近打开的文件个数

    public List<String> m_RecentFileList = new ArrayList<String>();   //最近打开文件的列表


    /**
     * 调用SDK的第三方包名
     */
    public static String m_ThirdPackageName = "";
    public boolean mIsPurchased = false; //购买的状态 true：购买  false:未购买
    private int[] mKeyCode = null;
    static boolean noNativeLibrary; // gstarcadmc could not be loaded: the loop wrapper builds CadLibStandIn


    /**
     * The constructor publishes this as the singleton before any setup runs, and mContext must be
     * set before createAppFolder because the folder and preference helpers all read it; the loop
     * wrapper is started after the folders exist.
     */
    public BrivatoSDK(Context ctn, int[] keyCode) {
        super();
        mInstanceSDK = this;
        mKeyCode = keyCode;
        mContext = ctn;

        //app根目录的创建
        createAppFolder();

        //初始化加载so文件
        initNativeFile();

        //读取配置信息,配置信息请用sharepreferences保存到本地.
        getConfigInfo();
    }

    /**
     * Both JNI accessors delegate to the loop wrapper, which is built whether or not the native
     * library loaded.
     */
    public BrivatoCADJniWrap getJNIMethodCall() {
        return m_LoopWrap.getCADJniWrap();

    }

    public JNIMethodCall getJNIInstance() {
        return m_LoopWrap.getCADJniInstance();
    }

    /**
     * The native call yields an image path; the path is returned only if that file exists,
     * otherwise the empty string, so callers test for "" rather than null.
     */
    public String getJNIDWGFileIcon(String dwgPath) {
        String imgPath =
                getJNIMethodCall().PreReadThumbnailPic(dwgPath);
        if (GstarFileUtils.isFileExist(imgPath)) {
            return imgPath;
        } else
            return "";
    }

    /**
     * 初始化加载so文件
     */
    private void initNativeFile() {
        // System.loadLibrary reports a missing or bad library with UnsatisfiedLinkError, which is
        // an Error, so this catch of Exception does not reach exit() in that case: there the Java
        // stand-in of the library (CadLibStandIn, which the loop wrapper then creates) answers instead.
        try {
            System.loadLibrary("gstarcadmc");
        } catch (Exception e) {
            exit();
        } catch (UnsatisfiedLinkError e) {
            noNativeLibrary = true;
            debugTool.i(TAG, "no native gstarcadmc: " + e.getMessage());
        }
        // Reached whether or not loading succeeded; the key code given to the constructor is
        // passed on here.
        m_LoopWrap = new BrivatoCadJniLoopWrap(mContext, mKeyCode);  //启动消息循环线程
        m_LoopWrap.start();
    }

    /**
     * 获取单例化对象
     *
     * @param ctn
     * @return
     */
    public static synchronized BrivatoSDK getInstance(Context ctn) {
        if (mInstanceSDK == null) {
            // Uses the key from mcKey; once an instance exists, later calls return it unchanged
            // and any key passed to them is ignored.
            mInstanceSDK = new BrivatoSDK(ctn, mcKey.getMcKey());
        }
        return mInstanceSDK;
    }

    /**
     * 获取单例化对象keyCode
     *
     * @param ctn
     * @param keyCode
     * @return
     */
    public static synchronized BrivatoSDK getInstance(Context ctn, int[] keyCode) {
        // Cleared on every call to this overload, even when the instance already exists, so it
        // overwrites a package name set by the three-argument overload.
        m_ThirdPackageName = null;
        if (mInstanceSDK == null) {
            mInstanceSDK = new BrivatoSDK(ctn, keyCode);
        }
        return mInstanceSDK;
    }

    /**
     * 获取当前启动app调用sdk包名
     * 第三方使用接口
     * ThirdPackageName 第三方包名
     * keyCode 密钥
     *
     * @param ctn
     * @param ThirdPackageName
     * @param keyCode
     * @return
     */
    public static synchronized BrivatoSDK getInstance(Context ctn, String ThirdPackageName, int[] keyCode) {
        m_ThirdPackageName = ThirdPackageName;
        if (mInstanceSDK == null) {
            mInstanceSDK = new BrivatoSDK(ctn, keyCode);
        }
        return mInstanceSDK;
    }

    /**
     * 返回文件的真实路径
     */
    public String getRealPath(String uriPath) {
        // java.io.File normalises the path, dropping a trailing slash and collapsing repeated
        // ones, and one "/" is then appended; for example "/root//Fonts/" becomes "/root/Fonts/".
        File f = new File(uriPath);
        String path = f.getPath() + "/";
        return path;
    }

    /**
     * 得到应用程序的根目录
     */
    public String getAppRootPath() {
        String cPath = GstarFileUtils.getAvailableFilesPathAndroidData(mContext,true);
        if (!GstarFileUtils.isFileExist(cPath))
            GstarFileUtils.createDir(cPath);
        cPath = getRealPath(cPath);
        return cPath;
    }

    /**
     * 得到应用程序字体文件的存放路径
     */
    public String getAppFontsPath() {
        // A saved font path is used only while it is non-empty and exists on disk; otherwise the
        // default Fonts folder under the app root is created and returned.
        String cPath = getConfigSharedPreferences().getString("JNIFontPath", "");
        if (TextUtils.isEmpty(cPath) || !GstarFileUtils.isFileExist(cPath))
            cPath = getAppRootPath() + defaultFonts;

        if (!GstarFileUtils.isFileExist(cPath))
            GstarFileUtils.createDir(cPath);
        cPath = getRealPath(cPath);
        return cPath;
    }

    /**
     * 用户设置字体目录 必须设置jni的目录
     *
     * @param fontsPath
     */
    public void setAppFontsPath(String fontsPath) {
        // The path is committed before being pushed to the native side, so getAppFontsPath returns
        // it afterwards as long as the folder exists.
        getConfigSharedPreferences().edit().putString("JNIFontPath", fontsPath).commit();
        getJNIMethodCall().SetMcFontPath(fontsPath);
    }

    /**
     * 得到应用程序系统文件的存放路径
     */
    public String getAppSystemPath() {
        String cPath = getAppRootPath() + defaultSystem;
        if (!GstarFileUtils.isFileExist(cPath)) {
            GstarFileUtils.createDir(cPath);
        }
        cPath = getRealPath(cPath);
        return cPath;
    }

    /**
     * 创建字体和系统目录，并将assets下的系统文件拷贝到系统目录
     */
    public void createAppFolder() {
        // Only the Fonts folder is prepared here; the asset files are copied into the System
        // folder, whose path comes from getAppSystemPath.
        long itime = System.currentTimeMillis();




        //第三方加载目录
        getAppFontsPath();

        //公共加载目录
        String sysPath = getAppSystemPath();
        GstarFileUtils.copyAssetsFile2Dir(mContext, "AllInOneBig.shx", sysPath);
        GstarFileUtils.copyAssetsFile2Dir(mContext, "AllInOneUni.shx", sysPath);
        GstarFileUtils.copyAssetsFile2Dir(mContext, "bigfont.map", sysPath);
        GstarFileUtils.copyAssetsFile2Dir(mContext, "chinesekey.xml", sysPath);
        GstarFileUtils.copyAssetsFile2Dir(mContext, "codepage.dat", sysPath);
        GstarFileUtils.copyAssetsFile2Dir(mContext, "knot.png", sysPath);
        GstarFileUtils.copyAssetsFile2Dir(mContext, "language.xml", sysPath);
        GstarFileUtils.copyAssetsFile2Dir(mContext, "menuBar.xml", sysPath);
        GstarFileUtils.copyAssetsFile2Dir(mContext, "new.dwg", sysPath);
        long etime = System.currentTimeMillis();
        debugTool.i(TAG, "createAppFolder,耗时=" + (etime - itime));
    }

    /**
     * 退出SDK
     */
    public void exit() {
        try {
            // System.exit normally does not return, so killProcess runs only if it does.
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 单例化 toast 提示全局使用
     * 显示toast 展示时间
     */
    private static Toast toastPublic;
    /**
     * toast内容 参数
     */
    private static TextView textViewToast;

    /**
     * 底部显示toast
     *
     * @param msg
     */
    public void showToastPublicBottom(String msg) {
        showToastPublic(msg, 2000, Gravity.BOTTOM);
    }

    public void showToastPublic(String msg) {
        showToastPublic(msg, 2000, Gravity.CENTER);
    }

    public void showToastPublic(String msg, int time) {
        showToastPublic(msg, time, Gravity.CENTER);
    }

    /**
     * Nothing happens for a null or empty message. A new main-looper handler shows the text at
     * once (what 1) and cancels the toast after time milliseconds (what 2), while the duration
     * itself is always LENGTH_SHORT.
     */
    public void showToastPublic(String msg, int time, int gravity) {
        if (msg != null && !"".equals(msg)) {
            Handler toastHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            // The view and toast are built once and reused, so gravity is applied
                            // only at build time and only for CENTER; if the first toast came from
                            // showToastPublicBottom, later centred calls keep the default position
                            // until cancelToastPublic clears both.
                            if (null == toastPublic) {
                                textViewToast = new TextView(mContext);
                                textViewToast.setBackgroundResource(BrivatoMResource.getIdByName(mContext,"R.drawable.roundcorner_background"));
                                textViewToast.setPadding(30, 30, 30, 30);
                                textViewToast.layout(30, 30, 30, 30);
                                textViewToast.setGravity(Gravity.CENTER);
                                textViewToast.setTextSize(20);
                                textViewToast.setTextColor(Color.WHITE);
                                textViewToast.setLineSpacing(1.5f, 1.0f);

                                toastPublic = new Toast(mContext);
                                toastPublic.setView(textViewToast);

                                if (Gravity.CENTER == gravity) {
                                    toastPublic.setGravity(gravity, 0, 0);
                                }
                            }
                            String textmsg = (String) (msg.obj);
                            textViewToast.setText(textmsg);
                            toastPublic.setDuration(Toast.LENGTH_SHORT);
                            toastPublic.show();
                            break;
                        case 2:
                            if (toastPublic != null) {
                                toastPublic.cancel();
                            }
                            break;
                    }
                }
            };
            Message m = new Message();
            m.obj = msg;
            m.what = 1;
            toastHandler.sendMessage(m);
            Message m2 = new Message();
            m2.obj = msg;
            m2.what = 2;
            toastHandler.sendMessageDelayed(m2, time);
        }
    }

    private Handler mHandlerToast = new Handler() {

    };

    /**
     * 取消Toast显示
     */
    public static void cancelToastPublic() {
        // Nulling both statics makes the next showToastPublic rebuild the view and take its
        // gravity afresh.
        if (null != toastPublic) {
            toastPublic.cancel();
        }
        toastPublic = null;
        textViewToast = null;
    }

    /**
     * 判断文件格式是否支持
     *
     * @param fileName
     * @return
     */
    public boolean isSupportFileType_Dwg(String fileName) {
        // Null or empty names give false. Input is trimmed and lower-cased, and a bare extension
        // gets a leading dot: "DWG" becomes ".dwg" and matches, "Plan.Dxf" matches by suffix,
        // while "dwgx" becomes ".dwgx" and matches nothing.
        boolean bbl = false;
        if (!TextUtils.isEmpty(fileName)) {
            String extTmp = fileName.trim().toLowerCase();
            if (extTmp.indexOf(".") < 0)
                extTmp = "." + extTmp.trim().toLowerCase();
            for (int i = 0; i < arrayFileType_Dwg.length; i++)
                if (extTmp.equals(arrayFileType_Dwg[i]) || extTmp.endsWith(arrayFileType_Dwg[i])) {
                    return true;
                }
        }
        return bbl;
    }

    /**
     * Same matching rules as isSupportFileType_Dwg, against the font extensions; for example
     * "SIMPLEX.SHX" matches ".shx".
     */
    public boolean isSupportFileType_Font(String fileName) {
        boolean bbl = false;
        if (!TextUtils.isEmpty(fileName)) {
            String extTmp = fileName.trim().toLowerCase();
            if (extTmp.indexOf(".") < 0)
                extTmp = "." + extTmp.trim().toLowerCase();
            for (int i = 0; i < arrayFileType_Font.length; i++)
                if (extTmp.equals(arrayFileType_Font[i]) || extTmp.endsWith(arrayFileType_Font[i])) {
                    return true;
                }
        }
        return bbl;
    }

    /**
     * Each getter reads a string and runs Integer.parseInt on it, so a stored value that is not an
     * integer makes the getter throw NumberFormatException; the second argument of getString is
     * the default used when the key is absent.
     */
    public int getBackgroundColor() {
        SharedPreferences sp = getConfigSharedPreferences();
        int bc = Integer.parseInt(sp.getString("bgcolor", "0"));
        return bc;
    }

    /**
     * Each setter stores the int as its decimal string so the matching getter can parse it back.
     */
    public void setBackgroundColor(int color) {
        setConfigInfo("bgcolor", String.valueOf(color));
    }

    public int getMaxEntityNum() {
        SharedPreferences sp = getConfigSharedPreferences();
        int bc = Integer.parseInt(sp.getString("sscount", "2"));
        return bc;
    }

    public void setMaxEntityNum(int value) {
        setConfigInfo("sscount", String.valueOf(value));
    }

    public int getMagnifierPosition() {
        SharedPreferences sp = getConfigSharedPreferences();
        int bc = Integer.parseInt(sp.getString("magpos", "0"));
        return bc;
    }

    public void setMagnifierPosition(int value) {
        setConfigInfo("magpos", String.valueOf(value));
    }

    public int getMagnifierSize() {
        SharedPreferences sp = getConfigSharedPreferences();
        int bc = Integer.parseInt(sp.getString("magsize", "1"));
        return bc;
    }

    public void setMagnifierSize(int value) {
        setConfigInfo("magsize", String.valueOf(value));
    }

    public int getVersions() {
        SharedPreferences sp = getConfigSharedPreferences();
        int bc = Integer.parseInt(sp.getString("dwgver", "3"));
        return bc;
    }

    public void setVersions(int value) {
        setConfigInfo("dwgver", String.valueOf(value));
    }

    public int getSingleMove() {
        SharedPreferences sp = getConfigSharedPreferences();
        int bc = Integer.parseInt(sp.getString("singleMove", "1"));
        return bc;
    }

    public void setSingleMove(int value) {
        setConfigInfo("singleMove", String.valueOf(value));
    }

    public int getFontsShow() {
        SharedPreferences sp = getConfigSharedPreferences();
        int bc = Integer.parseInt(sp.getString("fontsShow", "0"));
        return bc;
    }

    public void setFontsShow(int value) {
        setConfigInfo("fontsShow", String.valueOf(value));
    }

    public int getKeepScreenOn() {
        SharedPreferences sp = getConfigSharedPreferences();
        int bc = Integer.parseInt(sp.getString("KeepScreenOn", "0"));
        return bc;
    }

    public void setKeepScreenOn(int value) {
        setConfigInfo("KeepScreenOn", String.valueOf(value));
    }


    /**
     * commit writes synchronously, so a following getter sees the new value.
     */
    public void setConfigInfo(String key, String value) {
        getConfigSharedPreferences().edit().putString(key, value).commit();
    }

    /**
     * Every setting shares this one preferences file, opened through mContext on each call.
     */
    public SharedPreferences getConfigSharedPreferences() {
        return mContext.getSharedPreferences("config", Context.MODE_APPEND);
    }

    /**
     * The results are discarded; the reads only parse each stored value once during construction,
     * so a malformed entry surfaces there as a NumberFormatException.
     */
    public void getConfigInfo() {
        getBackgroundColor();
        getMaxEntityNum();
        getMagnifierPosition();
        getMagnifierSize();
        getVersions();
        getSingleMove();
        getFontsShow();
        getKeepScreenOn();
    }


}

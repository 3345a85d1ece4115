/*
 * Static helpers for an Android client that moves files to and from a server. They build the app's
 * folder and file paths under external storage, read and rewrite a small properties config, and
 * measure and shorten text for views. They also pick file-type icons and show a file's transfer or
 * sync state in list-row views. Config values live in static fields that loadConfig fills the
 * first time isPrivate, getServerAddr, getDomainAddr or setServerAddr runs, guarded by
 * mLoadConfig; clearData resets them and the cached screen size so both are read again. All paths
 * derive from getSdPath, so the config file, the temporary APK and XML files and the per-account
 * folders share one root.
 */
package com.zalsatec.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Used only through static members; its cached fields for config, screen size and storage path
 * last for the whole process, and clearData resets only the config and screen size.
 */
public class Tools {

    /**
     * Codes returned by getNetStatus, which yields only WIFI, 3G or NONE; UNKNOWN is declared but
     * getNetStatus never returns it.
     */
    public static final int NET_STATUS_UNKNOWN = 0;
    public static final int NET_STATUS_WIFI = 1;
    public static final int NET_STATUS_3G = 2;
    public static final int NET_STATUS_NONE = 3;

    private static final String TAG = "Tools";

    private static final boolean mDebug = false;

    /**
     * True once loadConfig has run, even if the config file was missing or failed to parse, so the
     * file is read at most once until clearData sets this back to false.
     */
    private static boolean mLoadConfig = false;
    // Private storage
    private static boolean mIsPrivate = false;
    // Server address
    private static String mServerAddr = "https://www.fileserver.example";
    // Domain address
    private static String mDomainAddr = null;
    // Network protocol type for file transfer
    private static boolean mBlockProtocol = false;

    // screen physical size
    private static double mScreenSize = 0;

    /**
     * Fallback root, used by getSdPath only when the external storage path comes back null.
     */
    private static final String SDCARD_DEFAULT_PATH = "/sdcard/";

    /**
     * Cached external storage path; filled on the first getSdPath call and not cleared by
     * clearData.
     */
    private static String mSdPath = null;

    private static final String XML_FILE = "update.xml";

    private static final String MAIN_DIR_PATH = "zalsatec/";

    private static final String CONFIG_FILE = "config.txt";

    private static final String APK_FILE = "new.apk";

    public static boolean isExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Ensures a directory exists at dirstr with a single mkdir, so the parent must already exist
     * and missing nested levels are not created. If a regular file occupies the path, it is
     * deleted first and a directory is made in its place.
     */
    public static void checkDir(String dirstr) {
        File dir = new File(dirstr);
        if (!dir.exists()) {
            dir.mkdir();
        } else {
            if (!dir.isDirectory()) {
                dir.delete();
                dir.mkdir();
            }
        }
    }

    // remove dir
    public static void removeDir(String path) {
        // Works depth-first: each child directory is emptied by the recursive call before its own
        // delete, since File.delete removes only empty directories, and plain files are deleted
        // directly. A path that does not exist is ignored, and a plain file path is simply
        // deleted.
        File dir = new File(path);
        if (dir.exists()) {
            if (dir.isDirectory()) {
                if (dir.listFiles().length != 0) {
                    File[] delFile = dir.listFiles();
                    int delNum = dir.listFiles().length;
                    for (int j = 0; j < delNum; j++) {
                        if (delFile[j].isDirectory()) {
                            removeDir(delFile[j].getAbsolutePath());
                        }
                        // Runs for directories too, after the recursive call has emptied them.
                        delFile[j].delete();
                    }
                }
                dir.delete();
            } else {
                dir.delete();
            }
        }
    }

    // Reinterpret the string's UTF-8 bytes as ISO-8859-1
    public static String convert(String localstr) {
        // Returns null for null input and also when the conversion throws, since des8 keeps its
        // initial null. Example: "é" encodes to two UTF-8 bytes, so the result is two characters,
        // each one byte read as Latin-1.
        String des8 = null;
        if (localstr == null)
            des8 = null;
        else {
            try {
                des8 = new String(localstr.getBytes("UTF-8"), "8859_1");
            } catch (Exception e) {
            }
        }
        return des8;

    }

    // Show alert dialog
    public static void showDialog(Activity context, String title, String message) {
        // The caller must pass a non-null message, since indexOf is called on it before any check.
        // Known error markers are swapped for localized resource strings; any other message is
        // shown as given.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (message.indexOf("md5 error") != -1) {
            String msg = context.getString(R.string.error_md5);
            builder.setMessage(msg);

        } else if (message.indexOf("http returned code: ") != -1) {
            // Only the prefix is replaced, so the code after it survives: "http returned code:
            // 404" becomes the error_net string followed by "404".
            String msg = message.replace("http returned code: ", context.getString(R.string.error_net));
            builder.setMessage(msg);

        } else if (message.indexOf("http catch: ") != -1) {
            String msg = context.getString(R.string.error_catch);
            builder.setMessage(msg);
        } else {
            builder.setMessage(message);
        }

        // A null listener means the only button just dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    // Get the file's icon resource by file name, big or small
    public static int getRes(String name, boolean bigIcon) {
        // Returns a drawable id from the big icon_file_* set or the small file_* set, keyed by the
        // lowercased text after the last dot. The -1 start value is only a placeholder, since
        // every path assigns a real id.
        String ext;
        int id = -1;
        if (bigIcon) {
            if (name == null || name.indexOf(".") == -1)
                return R.drawable.icon_file_unknow;
        } else {
            if (name == null)
                return R.drawable.file_unknow;
            else if (name.indexOf(".") == -1)
                return R.drawable.file_unknow;
        }
        // Only the last extension counts and case is folded: "Backup.TAR.GZ" gives "gz", which
        // matches no entry and falls to the unknown icon. A name ending in a dot gives an empty
        // extension and the same result.
        ext = name.substring(name.lastIndexOf(".") + 1);
        ext = ext.toLowerCase();
        // Both branches test the same extensions in the same order, so a new type must be added to
        // both tables to get an icon at both sizes.
        if (bigIcon) {
            if (ext.equals("3gp"))
                id = R.drawable.icon_file_3gp;
            else if (ext.equals("ac3"))
                id = R.drawable.icon_file_ac3;
            else if (ext.equals("aiff"))
                id = R.drawable.icon_file_aiff;
            else if (ext.equals("ai"))
                id = R.drawable.icon_file_ai;
            else if (ext.equals("amr"))
                id = R.drawable.icon_file_amr;
            else if (ext.equals("ani"))
                id = R.drawable.icon_file_ani;
            else if (ext.equals("asf"))
                id = R.drawable.icon_file_asf;
            else if (ext.equals("au"))
                id = R.drawable.icon_file_au;
            else if (ext.equals("avi"))
                id = R.drawable.icon_file_avi;
            else if (ext.equals("bat"))
                id = R.drawable.icon_file_bat;
            else if (ext.equals("bin"))
                id = R.drawable.icon_file_bin;
            else if (ext.equals("bmp"))
                id = R.drawable.icon_file_bmp;
            else if (ext.equals("bup"))
                id = R.drawable.icon_file_bup;
            else if (ext.equals("cab"))
                id = R.drawable.icon_file_cab;
            else if (ext.equals("cal"))
                id = R.drawable.icon_file_cal;
            else if (ext.equals("cat"))
                id = R.drawable.icon_file_cat;
            else if (ext.equals("cur"))
                id = R.drawable.icon_file_cur;
            else if (ext.equals("dat"))
                id = R.drawable.icon_file_dat;
            else if (ext.equals("dcr"))
                id = R.drawable.icon_file_dcr;
            else if (ext.equals("der"))
                id = R.drawable.icon_file_der;
            else if (ext.equals("dic"))
                id = R.drawable.icon_file_dic;
            else if (ext.equals("dll"))
                id = R.drawable.icon_file_dll;
            else if (ext.equals("doc"))
                id = R.drawable.icon_file_doc;
            else if (ext.equals("docx"))
                id = R.drawable.icon_file_docx;
            else if (ext.equals("dvd"))
                id = R.drawable.icon_file_dvd;
            else if (ext.equals("dwg"))
                id = R.drawable.icon_file_dwg;
            else if (ext.equals("dwt"))
                id = R.drawable.icon_file_dwt;
            else if (ext.equals("exe"))
                id = R.drawable.icon_file_exe;
            else if (ext.equals("fon"))
                id = R.drawable.icon_file_fon;
            else if (ext.equals("gif"))
                id = R.drawable.icon_file_gif;
            else if (ext.equals("hlp"))
                id = R.drawable.icon_file_hlp;
            else if (ext.equals("hst"))
                id = R.drawable.icon_file_hst;
            else if (ext.equals("html") || ext.equals("htm"))
                id = R.drawable.icon_file_html;
            else if (ext.equals("icon"))
                id = R.drawable.icon_file_ico;
            else if (ext.equals("ifo"))
                id = R.drawable.icon_file_ifo;
            else if (ext.equals("inf"))
                id = R.drawable.icon_file_inf;
            else if (ext.equals("ini"))
                id = R.drawable.icon_file_ini;
            else if (ext.equals("java"))
                id = R.drawable.icon_file_java;
            else if (ext.equals("jif"))
                id = R.drawable.icon_file_jif;
            else if (ext.equals("jpg") || ext.equals("jpeg"))
                id = R.drawable.icon_file_jpg;
            else if (ext.equals("log"))
                id = R.drawable.icon_file_log;
            else if (ext.equals("m4a"))
                id = R.drawable.icon_file_m4a;
            else if (ext.equals("m4v"))
                id = R.drawable.icon_file_m4v;
            else if (ext.equals("mmf"))
                id = R.drawable.icon_file_mmf;
            else if (ext.equals("mmm"))
                id = R.drawable.icon_file_mmm;
            else if (ext.equals("mov"))
                id = R.drawable.icon_file_mov;
            else if (ext.equals("mp2"))
                id = R.drawable.icon_file_mp2;
            else if (ext.equals("mp2v"))
                id = R.drawable.icon_file_mp2v;
            else if (ext.equals("mp3"))
                id = R.drawable.icon_file_mp3;
            else if (ext.equals("mp4"))
                id = R.drawable.icon_file_mp4;
            else if (ext.equals("mpeg"))
                id = R.drawable.icon_file_mpeg;
            else if (ext.equals("mpg"))
                id = R.drawable.icon_file_mpg;
            else if (ext.equals("msp"))
                id = R.drawable.icon_file_msp;
            else if (ext.equals("pdf"))
                id = R.drawable.icon_file_pdf;
            else if (ext.equals("png"))
                id = R.drawable.icon_file_png;
            else if (ext.equals("ppt"))
                id = R.drawable.icon_file_ppt;
            else if (ext.equals("pptx"))
                id = R.drawable.icon_file_pptx;
            else if (ext.equals("psd"))
                id = R.drawable.icon_file_psd;
            else if (ext.equals("ra"))
                id = R.drawable.icon_file_ra;
            else if (ext.equals("rar"))
                id = R.drawable.icon_file_rar;
            else if (ext.equals("reg"))
                id = R.drawable.icon_file_reg;
            else if (ext.equals("rtf"))
                id = R.drawable.icon_file_rtf;
            else if (ext.equals("theme") || ext.equals("thm"))
                id = R.drawable.icon_file_theme;
            else if (ext.equals("tiff") || ext.equals("tif"))
                id = R.drawable.icon_file_tiff;
            else if (ext.equals("tlb"))
                id = R.drawable.icon_file_tlb;
            else if (ext.equals("ttf"))
                id = R.drawable.icon_file_ttf;
            else if (ext.equals("txt"))
                id = R.drawable.icon_file_txt;
            else if (ext.equals("vob"))
                id = R.drawable.icon_file_vob;
            else if (ext.equals("wav") || ext.equals("wave"))
                id = R.drawable.icon_file_wav;
            else if (ext.equals("wma"))
                id = R.drawable.icon_file_wma;
            else if (ext.equals("wmv"))
                id = R.drawable.icon_file_wmv;
            else if (ext.equals("wpl"))
                id = R.drawable.icon_file_wpl;
            else if (ext.equals("wri"))
                id = R.drawable.icon_file_wri;
            else if (ext.equals("xls"))
                id = R.drawable.icon_file_xls;
            else if (ext.equals("xlsx"))
                id = R.drawable.icon_file_xlsx;
            else if (ext.equals("xml"))
                id = R.drawable.icon_file_xml;
            else if (ext.equals("xsl"))
                id = R.drawable.icon_file_xsl;
            else if (ext.equals("zip"))
                id = R.drawable.icon_file_zip;
            else
                id = R.drawable.icon_file_unknow;
        } else {
            // Mirror of the big-icon table using the small file_* drawables.
            if (ext.equals("3gp"))
                id = R.drawable.file_3gp;
            else if (ext.equals("ac3"))
                id = R.drawable.file_ac3;
            else if (ext.equals("aiff"))
                id = R.drawable.file_aiff;
            else if (ext.equals("ai"))
                id = R.drawable.file_ai;
            else if (ext.equals("amr"))
                id = R.drawable.file_amr;
            else if (ext.equals("ani"))
                id = R.drawable.file_ani;
            else if (ext.equals("asf"))
                id = R.drawable.file_asf;
            else if (ext.equals("au"))
                id = R.drawable.file_au;
            else if (ext.equals("avi"))
                id = R.drawable.file_avi;
            else if (ext.equals("bat"))
                id = R.drawable.file_bat;
            else if (ext.equals("bin"))
                id = R.drawable.file_bin;
            else if (ext.equals("bmp"))
                id = R.drawable.file_bmp;
            else if (ext.equals("bup"))
                id = R.drawable.file_bup;
            else if (ext.equals("cab"))
                id = R.drawable.file_cab;
            else if (ext.equals("cal"))
                id = R.drawable.file_cal;
            else if (ext.equals("cat"))
                id = R.drawable.file_cat;
            else if (ext.equals("cur"))
                id = R.drawable.file_cur;
            else if (ext.equals("dat"))
                id = R.drawable.file_dat;
            else if (ext.equals("dcr"))
                id = R.drawable.file_dcr;
            else if (ext.equals("der"))
                id = R.drawable.file_der;
            else if (ext.equals("dic"))
                id = R.drawable.file_dic;
            else if (ext.equals("dll"))
                id = R.drawable.file_dll;
            else if (ext.equals("doc"))
                id = R.drawable.file_doc;
            else if (ext.equals("docx"))
                id = R.drawable.file_docx;
            else if (ext.equals("dvd"))
                id = R.drawable.file_dvd;
            else if (ext.equals("dwg"))
                id = R.drawable.file_dwg;
            else if (ext.equals("dwt"))
                id = R.drawable.file_dwt;
            else if (ext.equals("exe"))
                id = R.drawable.file_exe;
            else if (ext.equals("fon"))
                id = R.drawable.file_fon;
            else if (ext.equals("gif"))
                id = R.drawable.file_gif;
            else if (ext.equals("hlp"))
                id = R.drawable.file_hlp;
            else if (ext.equals("hst"))
                id = R.drawable.file_hst;
            else if (ext.equals("html") || ext.equals("htm"))
                id = R.drawable.file_html;
            else if (ext.equals("icon"))
                id = R.drawable.file_ico;
            else if (ext.equals("ifo"))
                id = R.drawable.file_ifo;
            else if (ext.equals("inf"))
                id = R.drawable.file_inf;
            else if (ext.equals("ini"))
                id = R.drawable.file_ini;
            else if (ext.equals("java"))
                id = R.drawable.file_java;
            else if (ext.equals("jif"))
                id = R.drawable.file_jif;
            else if (ext.equals("jpg") || ext.equals("jpeg"))
                id = R.drawable.file_jpg;
            else if (ext.equals("log"))
                id = R.drawable.file_log;
            else if (ext.equals("m4a"))
                id = R.drawable.file_m4a;
            else if (ext.equals("m4v"))
                id = R.drawable.file_m4v;
            else if (ext.equals("mmf"))
                id = R.drawable.file_mmf;
            else if (ext.equals("mmm"))
                id = R.drawable.file_mmm;
            else if (ext.equals("mov"))
                id = R.drawable.file_mov;
            else if (ext.equals("mp2"))
                id = R.drawable.file_mp2;
            else if (ext.equals("mp2v"))
                id = R.drawable.file_mp2v;
            else if (ext.equals("mp3"))
                id = R.drawable.file_mp3;
            else if (ext.equals("mp4"))
                id = R.drawable.file_mp4;
            else if (ext.equals("mpeg"))
                id = R.drawable.file_mpeg;
            else if (ext.equals("mpg"))
                id = R.drawable.file_mpg;
            else if (ext.equals("msp"))
                id = R.drawable.file_msp;
            else if (ext.equals("pdf"))
                id = R.drawable.file_pdf;
            else if (ext.equals("png"))
                id = R.drawable.file_png;
            else if (ext.equals("ppt"))
                id = R.drawable.file_ppt;
            else if (ext.equals("pptx"))
                id = R.drawable.file_pptx;
            else if (ext.equals("psd"))
                id = R.drawable.file_psd;
            else if (ext.equals("ra"))
                id = R.drawable.file_ra;
            else if (ext.equals("rar"))
                id = R.drawable.file_rar;
            else if (ext.equals("reg"))
                id = R.drawable.file_reg;
            else if (ext.equals("rtf"))
                id = R.drawable.file_rtf;
            else if (ext.equals("theme") || ext.equals("thm"))
                id = R.drawable.file_theme;
            else if (ext.equals("tiff") || ext.equals("tif"))
                id = R.drawable.file_tiff;
            else if (ext.equals("tlb"))
                id = R.drawable.file_tlb;
            else if (ext.equals("ttf"))
                id = R.drawable.file_ttf;
            else if (ext.equals("txt"))
                id = R.drawable.file_txt;
            else if (ext.equals("vob"))
                id = R.drawable.file_vob;
            else if (ext.equals("wav") || ext.equals("wave"))
                id = R.drawable.file_wav;
            else if (ext.equals("wma"))
                id = R.drawable.file_wma;
            else if (ext.equals("wmv"))
                id = R.drawable.file_wmv;
            else if (ext.equals("wpl"))
                id = R.drawable.file_wpl;
            else if (ext.equals("wri"))
                id = R.drawable.file_wri;
            else if (ext.equals("xls"))
                id = R.drawable.file_xls;
            else if (ext.equals("xlsx"))
                id = R.drawable.file_xlsx;
            else if (ext.equals("xml"))
                id = R.drawable.file_xml;
            else if (ext.equals("xsl"))
                id = R.drawable.file_xsl;
            else if (ext.equals("zip"))
                id = R.drawable.file_zip;
            else
                id = R.drawable.file_unknow;
        }
        return id;
    }

    /**
     * Formats a byte count with the largest unit it strictly exceeds, in steps of 1024. The
     * divisions before the last one are long divisions, so lower units are truncated before the
     * float step: 1,572,864 bytes gives 1536, then 1.5, shown as "1.50 MB". Exactly 1024 is not
     * greater than 1024, so it prints "1024 Bytes".
     */
    public static String getSpaceStr(long input) {
        String sizestr;

        if (input > 1024f * 1024 * 1024) {
            sizestr = String.format("%.2f GB", input / 1024 / 1024 / 1024f);
        } else if (input > 1024f * 1024) {
            sizestr = String.format("%.2f MB", input / 1024 / 1024f);
        } else if (input > 1024) {
            sizestr = String.format("%.2f KB", input / 1024f);
        } else if (input == 0) {
            sizestr = String.valueOf(input);
            sizestr += " Byte";
        } else {
            sizestr = String.valueOf(input);
            sizestr += " Bytes";
        }
        return sizestr;
    }

    /**
     * Per-account temp folder: the main directory, a slash, the account path from Params, then
     * "tmp/".
     */
    public static String getTmpDir(Params params) {
        return getMainDirPath() + "/" + params.getAccountPath() + "/tmp/";
    }

    /**
     * Parent of the folder getTmpDir returns; both use the same account path from Params.
     */
    public static String getUserDir(Params params) {
        return getMainDirPath() + "/" + params.getAccountPath() + "/";
    }

    /**
     * Deletes one file or empty directory if it exists; a non-empty directory stays in place
     * because File.delete does not recurse.
     */
    public static void removeFile(String path) {
        File file = new File(path);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Removes the whole parent directory of filepath through removeDir, including every sibling
     * file and subfolder, not just the named file. A bare name with no parent part leaves
     * everything untouched.
     */
    public static void removeFileWithDir(String filepath) {
        File file = new File(filepath);
        String dirpath = file.getParent();
        if (dirpath != null) {
            Tools.removeDir(dirpath);
        }
    }

    /**
     * Accepts ASCII digits only; other Unicode digits return false.
     */
    public static boolean isNumber(char ch) {
        if (ch >= '0' && ch <= '9')
            return true;
        return false;
    }

    /**
     * Accepts ASCII letters only; accented or non-Latin letters return false.
     */
    public static boolean isChar(char ch) {
        if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wi-Fi wins when both links are up. A CONNECTING or CONNECTED Wi-Fi state gives WIFI;
     * otherwise the same states on the mobile link give 3G, and anything else gives NONE. A link
     * that is still connecting counts as up.
     */
    public static int getNetStatus(Activity activity) {
        int status = NET_STATUS_NONE;
        try {
            ConnectivityManager conMan = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // The mobile entry is null-checked because devices without a mobile radio may report
            // none; a null state matches neither test below.
            NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
            NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi == NetworkInfo.State.CONNECTING || wifi == NetworkInfo.State.CONNECTED)
                status = NET_STATUS_WIFI;
            else if (mobile == NetworkInfo.State.CONNECTING || mobile == NetworkInfo.State.CONNECTED)
                status = NET_STATUS_3G;
        } catch (Exception e) {
            // Any exception from the lookups, including one from the Wi-Fi entry, is logged and
            // leaves the status at NONE.
            e.printStackTrace();
            Log.d(TAG, "get net status exception, now return status none");
        }
        return status;
    }

    /**
     * Treats the device as a tablet when the estimated diagonal exceeds 6 inches. The size is
     * computed once and cached; zero means not yet measured, which clearData restores.
     */
    public static boolean isPad(Activity activity) {
        if (mScreenSize == 0) {
            getScreenSize(activity);
        }
        if (mScreenSize > 6) {
            return true;
        }
        return false;
    }

    /**
     * Estimates the diagonal in inches as the pixel diagonal divided by density times 160, used as
     * dots per inch. Example: 1080 by 1920 at density 3.0 gives a 2202.9-pixel diagonal over 480,
     * about 4.6, so isPad is false. 1536 by 2048 at density 2.0 gives 2560 over 320, exactly 8.0,
     * so isPad is true.
     */
    private static void getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        double physicalx = dm.widthPixels;
        double physicaly = dm.heightPixels;
        double diagonal = Math.sqrt(Math.pow(physicalx, 2) + Math.pow(physicaly, 2));
        mScreenSize = diagonal / (dm.density * 160);
    }

    /**
     * Lazy getter: loads the config on first use, then returns the cached field, as the two
     * getters below also do.
     */
    public static boolean isPrivate() {
        if (!mLoadConfig)
            loadConfig();
        return mIsPrivate;
    }

    public static String getServerAddr() {
        if (!mLoadConfig)
            loadConfig();
        return mServerAddr;
    }

    /**
     * Stays null unless the config file has a domain key.
     */
    public static String getDomainAddr() {
        if (!mLoadConfig)
            loadConfig();
        return mDomainAddr;
    }

    /**
     * Reads key=value pairs from the config file with Properties and lays them over the defaults.
     * The flag is set before reading, so a missing or unreadable file is not retried on every
     * getter call.
     */
    private static void loadConfig() {
        mLoadConfig = true;
        Properties propertie = new Properties();

        File file = new File(getConfigFile());
        if (file.exists()) {
            FileInputStream inputFile;
            try {
                inputFile = new FileInputStream(file);
                propertie.load(inputFile);
                inputFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If loading throws, the keys are still checked against whatever was parsed, so
            // defaults remain for anything missing.
            if (propertie.containsKey("server")) {
                mServerAddr = propertie.getProperty("server");
            }

            if (propertie.containsKey("private")) {
                String str = propertie.getProperty("private");
                // Matched case-insensitively, so "TRUE" or "True" turn it on. Any other value
                // leaves the flag as it was rather than clearing it.
                if (str != null && str.toLowerCase().equals("true"))
                    mIsPrivate = true;
            }
            if (propertie.containsKey("transport")) {
                String protocol = propertie.getProperty("transport");
                Log.d(TAG, "contains key protocol " + protocol);
                // Case-sensitive: only exactly "block" turns block transport on. "stream", which
                // setServerAddr writes, or any other value leaves it off.
                if ("block".equals(protocol)) {
                    mBlockProtocol = true;
                }
            }
            if (propertie.containsKey("domain")) {
                String protocol = propertie.getProperty("domain");
                Log.d(TAG, "contains key protocol " + protocol);
                mDomainAddr = protocol;
            }
        }
    }

    /**
     * Unlike the other getters, this one does not trigger loadConfig. It reports false until
     * isPrivate, getServerAddr, getDomainAddr or setServerAddr has loaded the config.
     */
    public static boolean isBlockProtocol() {
        return mBlockProtocol;
    }

    /**
     * Restores every config field and the screen size to their initial values and clears the load
     * flag. The next getter then rereads the config file, and isPad measures the screen again; the
     * cached storage path is kept.
     */
    public static void clearData() {
        mScreenSize = 0;
        mLoadConfig = false;
        // Private storage
        mIsPrivate = false;
        // Server address
        mServerAddr = "https://www.fileserver.example";
        mDomainAddr = null;
        mBlockProtocol = false;
    }

    /**
     * Returns the lowercased text after the last dot, null when there is no dot and an empty
     * string when the name ends with one. name must be non-null, since lastIndexOf is called on it
     * directly.
     */
    public static String getExt(String name) {
        String ext = null;
        if (name.lastIndexOf(".") == -1)
            return ext;
        else {
            ext = name.substring(name.lastIndexOf(".") + 1);
            if (ext != null)
                ext = ext.toLowerCase();
            return ext;
        }
    }

    /**
     * Sums the per-character pixel widths Paint reports for the string, giving its drawn width at
     * the paint's current size and typeface. Null or empty input yields 0 without touching paint.
     */
    public static float getStrWidth(String str, Paint paint) {
        float length = 0f;
        if (str == null || str.length() == 0)
            return length;

        float[] widths = new float[str.length()];
        paint.getTextWidths(str, widths);

        for (int i = 0; i < str.length(); i++) {
            length += widths[i];
        }
        return length;
    }

    /**
     * Rough width estimate without a Paint: each UTF-16 unit from U+0391 to U+FFE5 counts a full
     * textSize, and any other unit counts half. Example at textSize 20: three ASCII letters give
     * 30, while three characters from that range give 60. str must be non-null.
     */
    public static float getStrLength(String str, float textSize) {
        float strLength = 0f;
        String str_chinese = "[\u0391-\uFFE5]";
        for (int i = 0; i < str.length(); i++) {
            String subString = str.substring(i, i + 1);
            if (subString.matches(str_chinese)) {
                strLength += textSize;
            } else {
                strLength += textSize / 2;
            }
        }
        return strLength;
    }

    /**
     * Uses the view's laid-out width when it has one; before layout getWidth() is 0, so the
     * caller's defaultwidth stands in. A null view or null text leaves the view unchanged.
     */
    public static void setText(TextView view, String srcstr, boolean isTwoRow,
            int defaultwidth) {
        if (view != null && srcstr != null) {
            if (view.getWidth() > 0) {
                realSetText(view, srcstr, isTwoRow, view.getWidth());
            } else {
                realSetText(view, srcstr, isTwoRow, defaultwidth);
            }
        }
    }

    /**
     * Passes the current view width as-is, which is 0 for a view that has not been laid out yet.
     */
    public static void setText(TextView view, String srcstr, boolean isTwoRow) {
        if (view != null && srcstr != null) {
            realSetText(view, srcstr, isTwoRow, view.getWidth());
        }
    }

    /**
     * Shortens srcstr with "..." until its getStrWidth fits containerwidth, then sets it; text
     * that already fits is set unchanged. A zero text size sets nothing.
     */
    private static void realSetText(TextView view, String srcstr,
            boolean isTwoRow, int containerwidth) {
        String dststr;
        float textsize = view.getTextSize();
        Paint paint = view.getPaint();
        if (textsize != 0) {
            float stringlength = getStrWidth(srcstr, paint);
            if (containerwidth < stringlength) {
                dststr = "";
                float difflength = stringlength - containerwidth;
                // First guess at how many characters to drop: the overflow in pixels divided by
                // the text size. Example: a 20-character string that is 30 pixels too wide at text
                // size 10 gives diffnum 3 and cycleindex 18.
                int diffnum = (int) (difflength / textsize);
                int strlength = srcstr.length();
                int cycleindex = strlength - diffnum + 1;

                if (isTwoRow) {
                    do {
                        // Each pass shrinks the budget by one and keeps a head and a tail around
                        // "...". In the example, the first pass has cycleindex 17 and leftnum 8,
                        // keeping the first 7 characters and the last 9. The loop stops once the
                        // result fits or leftnum drops below 1.
                        cycleindex--;
                        int leftnum = (cycleindex - 1) / 2;
                        if (leftnum < 1) {
                            break;
                        }
                        dststr = srcstr.substring(0, leftnum - 1);
                        dststr += "...";
                        dststr += srcstr.substring(srcstr.length() - leftnum - 1);

                    } while (getStrWidth(dststr, paint) > containerwidth);
                } else {
                    do {
                        // Keeps only a head plus "...". In the same example the first pass keeps
                        // 16 characters, then one fewer on each pass until the text fits or fewer
                        // than one would remain.
                        cycleindex--;
                        int cycleleft = cycleindex - 1;
                        if (cycleleft < 1)
                            break;
                        dststr = srcstr.substring(0, cycleleft);
                        dststr += "...";
                    } while (getStrWidth(dststr, paint) > containerwidth);
                }
                // If the loop broke on its first pass, dststr is still the empty string set above,
                // so the view is cleared.
                view.setText(dststr);
            } else {
                view.setText(srcstr);
            }
        }
    }

    /**
     * Fills a list row for one file with the type icon, a status icon and the info line. Transfer
     * status is checked before sync status, so a file in transfer shows progress even when its
     * sync status is also set.
     */
    public static void calcFileStatus(FileInfo file, ImageView image, ImageView statusIcon, TextView info,
            Activity activity) {
        if (file.isDir()) {
            image.setImageResource(R.drawable.img_folder);
        } else {
            image.setImageResource(Tools.getRes(file.getName(), true));
        }

        // Codes 2 and 5 share the prepare icon and text.
        if (file.getTransStatus() == 2 || file.getTransStatus() == 5) {
            statusIcon.setImageResource(R.drawable.status_prepare);
            info.setText(activity.getString(R.string.status_prepare));
            info.setVisibility(View.VISIBLE);
        } else if (file.getTransStatus() == 3 || file.getTransStatus() == 1) {
            statusIcon.setImageResource(R.drawable.status_running);
            if (file.isDir()) {
                info.setText(activity.getString(R.string.status_dir_running));
            } else {
                // With a zero size, the percentage is skipped to avoid dividing by zero, so info
                // keeps whatever text it held before. Example: pos 512 of size 2048 shows 25%, and
                // a pos past the size is clamped to 100.
                if (file.getSize() != 0) {
                    int percent = (int) (file.getPos() * 100 / file.getSize());
                    if (percent > 100) {
                        percent = 100;
                    }
                    // Type 1 labels the progress as upload; every other type is labelled as
                    // download.
                    if (file.getType() == 1) {
                        info.setText(activity.getString(R.string.status_file_upload) + percent + "%");
                    } else {
                        info.setText(activity.getString(R.string.status_file_download) + percent + "%");
                    }
                }
            }
            info.setVisibility(View.VISIBLE);
        } else if (file.getSyncStatus() == 2 || file.getSyncStatus() == 1) {
            // The old-version icon has a separate variant for when getNetStatus reports no
            // network, so connectivity is queried each time a row in this state is filled.
            if (getNetStatus(activity) != NET_STATUS_NONE) {
                statusIcon.setImageResource(R.drawable.status_old);
            } else {
                statusIcon.setImageResource(R.drawable.status_old_dis);
            }
            if (file.isDir()) {
                info.setText(activity.getString(R.string.status_dir_old));
            } else {
                info.setText(activity.getString(R.string.status_file_old));
            }
            info.setVisibility(View.VISIBLE);
        } else if (file.getSyncStatus() == 4) {
            statusIcon.setImageResource(R.drawable.status_deleted);
            info.setText(activity.getString(R.string.status_file_deleted));
            info.setVisibility(View.VISIBLE);
        } else if (file.getSyncStatus() == 3) {
            statusIcon.setImageResource(R.drawable.status_new);
            // Folders hide the info line in this state and in the default one below; files show
            // getDesc instead.
            if (file.isDir()) {
                info.setVisibility(View.GONE);
            } else {
                info.setText(file.getDesc(activity));
                info.setVisibility(View.VISIBLE);
            }
        } else {
            statusIcon.setImageResource(R.drawable.img_none);
            if (file.isDir()) {
                info.setVisibility(View.GONE);
            } else {
                info.setText(file.getDesc(activity));
                info.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Caches the external storage path on the first call, and a null result falls back to the
     * fixed default. Once set, the cached value is never refreshed.
     */
    public static String getSdPath() {
        if (mSdPath == null) {
            mSdPath = Environment.getExternalStorageDirectory().getPath();
        }
        return mSdPath == null ? SDCARD_DEFAULT_PATH : mSdPath;
    }

    /**
     * Root of the app's files: the storage path, a slash, then the app folder. Every other path
     * here is built under it.
     */
    public static String getMainDirPath() {
        return getSdPath() + "/" + MAIN_DIR_PATH;
    }

    /**
     * The file that loadConfig reads and setServerAddr overwrites.
     */
    public static String getConfigFile() {
        return getMainDirPath() + CONFIG_FILE;
    }

    public static String getTmpApkFile() {
        return getMainDirPath() + APK_FILE;
    }

    public static String getTmpXmlFile() {
        return getMainDirPath() + XML_FILE;
    }

    /**
     * Stores a new server address and rewrites the whole config file with it. The config is loaded
     * first, so the rewrite carries over the current private, transport and domain values instead
     * of dropping them. A null server does nothing.
     */
    public static void setServerAddr(String server) {
        if (server != null) {
            if (!mLoadConfig)
                loadConfig();
            mServerAddr = server;
            Properties prop = new Properties();
            prop.put("server", server);
            if (mIsPrivate)
                prop.put("private", "true");
            else
                prop.put("private", "false");
            if (mBlockProtocol)
                prop.put("transport", "block");
            else
                prop.put("transport", "stream");
            if (mDomainAddr != null)
                prop.put("domain", mDomainAddr);
            FileOutputStream s;
            try {
                // Opened with append false, so the file is replaced rather than extended.
                // Transport is written as "stream" when it is off, which loadConfig reads back as
                // off since only "block" counts.
                s = new FileOutputStream(getConfigFile(), false);
                prop.store(s, "");
            } catch (Exception e) {
                // A write failure is only logged; the in-memory address has already changed, so
                // getServerAddr returns the new value either way.
                e.printStackTrace();
            }
        }
    }
}

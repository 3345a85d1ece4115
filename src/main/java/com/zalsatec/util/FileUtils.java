/*
 * Static helpers for an Android app, built around two extension-to-drawable tables that the static
 * block at the end fills once when the class loads. getFileIconRes lowercases a file's extension
 * and passes it to getIconByExtension, which falls back to FileTypeUtils for 3D types;
 * getLargeIconByExtension reads only the large table. The other helpers convert between drawables,
 * bitmaps, PNG bytes and Base64, copy files, assets and streams in fixed-size chunks, and take
 * names or parents out of slash-separated paths. The copy and write helpers print IOExceptions and
 * return normally, so callers get no failure signal.
 */
package com.zalsatec.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;

import com.zalsatec.R;
import com.zalsatec.util.helper.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Holds only static methods and state, so nothing here depends on an instance or on the order of
 * calls, apart from the static initializer having run.
 */
public class FileUtils {

    /**
     * Lowercase extension (no dot) to small-icon drawable id, used by getIconByExtension; only the
     * static block adds entries.
     */
    private static final HashMap<String, Integer> iconMap;

    /**
     * Lowercase extension to large-icon drawable id, used by getLargeIconByExtension; its keys
     * nearly match iconMap's, but "f4v" appears only in iconMap.
     */
    private static final HashMap<String,Integer> largeIconMap;

    /**
     * Reads versionName from the PackageManager entry for this app's own package, so the lookup is
     * expected to succeed.
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            String name = manager.getPackageInfo(context.getPackageName(),
                    0).versionName;
            return name;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException gives an empty string rather than null, so callers can
            // concatenate the result without a null check.
            return "";
        }
    }

    public static int dpToPx(Context context, float dp) {
        float f = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results half up: 3dp at density 1.5 gives
        // 4.5 + 0.5 = 5.0, so 5 pixels.
        return (int)(dp * f + 0.5f);
    }

    /**
     * 获取文件图标
     *
     * @param fileName
     *            文件名称
     * @return 文件图标资源标识
     */
    public static int getFileIconRes(String fileName) {
        // A null name or one with no dot gets the unknown icon before StringUtils is called, so
        // that helper never sees null or an extensionless name.
        if (fileName == null) {
            return R.drawable.icon_file_unknow;
        }
        if (fileName.indexOf(".") == -1) {
            return R.drawable.icon_file_unknow;
        }
        // Lowercasing here lets "Photo.JPG" match the "jpg" key, because every key in iconMap is
        // lowercase; direct callers of getIconByExtension must lowercase themselves.
        String type = StringUtils.getFileExtension(fileName).toLowerCase();
        return getIconByExtension(type);
    }

    /**
     * On a table hit, returns the mapped id. On a miss, FileTypeUtils.isThreeDFile decides between
     * the 3D icon and the unknown icon, so 3D types absent from iconMap still get a 3D icon.
     */
    public static final int getIconByExtension(String str) {
        if (!iconMap.containsKey(str)) {
            if (FileTypeUtils.isThreeDFile(str)) {
                return R.drawable.icon_file_3d;
            }

            return R.drawable.icon_file_unknow;
        } else {
            return iconMap.get(str).intValue();
        }
    }

    /**
     * 判断当前sdk是否在17以上
     */
    public static boolean isSdkAboveJellyBean() {
        // Parses the string form Build.VERSION.SDK; the strict "> 17" makes this true only for API
        // level 18 and above.
        return Integer.parseInt(Build.VERSION.SDK) > 17;
    }

    /**
     * Turns text such as "1.5KB" into a byte count. Only the suffixes KB, MB and GB are matched,
     * case-sensitive, with 1024-based factors; "1.5KB" gives 1.5 * 1024 = 1536, and "2GB" gives 2
     * * 1073741824 = 2147483648.
     */
    public static long parseSizeToBytes(String sizeStr)
    {
        String sizeUnit = "bytes";
        long unitFactor = 1L;
        if(sizeStr.endsWith("KB"))
        {
            unitFactor = 1024;
            sizeUnit = "KB";
        }else
        if(sizeStr.endsWith("MB"))
        {
            unitFactor = 0x100000;
            sizeUnit = "MB";
        }else
        if(sizeStr.endsWith("GB"))
        {
            unitFactor = 0x40000000;
            sizeUnit = "GB";
        }

        // With no unit suffix, sizeUnit stays "bytes", so a plain number like "100" has no "bytes"
        // in it and returns 0; "12bytes" passes and parses "12".
        if (!sizeStr.contains(sizeUnit)) {
            return 0;
        }
        // Strips the unit by length, so the number must come right before it; a non-numeric prefix
        // makes Float.parseFloat throw NumberFormatException.
        int baseSize = sizeStr.length() - sizeUnit.length();
        float byteNum = Float.parseFloat(sizeStr.substring(0, baseSize));
        // The product is computed in float, so large values keep only about seven significant
        // digits before the cast to long.
        return (long)(byteNum * (float)unitFactor);
    }

    /**
     * Unlike getIconByExtension there is no 3D fallback: any extension missing from largeIconMap,
     * including "f4v", gets the large unknown icon.
     */
    public static final int getLargeIconByExtension(String str)
    {
        if (!largeIconMap.containsKey(str))
            return R.drawable.icon_file_unknow_large;
        else
            return ((Integer)largeIconMap.get(str)).intValue();
    }

    /**
     * 把图片转换成 base64 码
     */
    public static String bitmapToBase64(Bitmap bm) {
        // PNG is lossless, so the quality argument 100 has no effect; the whole bitmap is encoded
        // into memory first.
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, bao);
        byte[] bytes = bao.toByteArray();
        // NO_WRAP yields one line with no newline characters, suitable for embedding in JSON or a
        // data URL.
        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);

        return base64;
    }

    /**
     * 把图片转换成Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own backing bitmap, not a copy, so changes to the result
        // show in the drawable too.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // take intrinsic width + height of the drawable as bitmap sizes
        int width = drawable.getIntrinsicWidth();
        // Drawables with no intrinsic size report -1 (a ColorDrawable, for example); clamping to 1
        // keeps Bitmap.createBitmap from throwing on a zero or negative dimension.
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into its default empty bounds and
        // the bitmap stays transparent.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    // 根据图片资源ID返回bitmap对象
    public static Bitmap decodeBitmapResource(Context context, int resID) {
        Resources r = context.getResources();
        // Returns null if the resource cannot be decoded as a bitmap, for example a vector or XML
        // drawable.
        return BitmapFactory.decodeResource(r, resID);
    }

    /**
     * Same PNG encoding as bitmapToBase64 but returns the raw bytes.
     */
    public static byte[] bitmapToBytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 在指定路径下建立子目录
     *
     * @param path
     */
    public static void createParentDirs(String path) {
        // Keeps everything before the last slash, so "/sdcard/x/a.txt" gives "/sdcard/x". The path
        // must contain a slash, since lastIndexOf returns -1 otherwise and substring(0, -1)
        // throws.
        String dirpath = path.substring(0, path.lastIndexOf("/"));
        // A file directly under the root, like "/a.txt", yields "" and needs no directory.
        if (dirpath == null || dirpath.equals("") || dirpath.equals("/")) {
            // 当前没有指定要在哪个目录下建立指定文件，则在默认根目录下建立文件
            return;
        }
        File dir = new File(dirpath);
        // 检查目录是否存在，如果不存在则先创建一个目录
        if (!dir.exists()) {
            // mkdirs creates every missing level, and its boolean result is ignored, so a failure
            // shows up later when the file is opened.
            dir.mkdirs();
        }
    }

    /**
     * Copies oldPath to newPath byte for byte, creating missing parent folders and overwriting any
     * existing target.
     */
    public static void copyFile(String oldPath, String newPath) {
        File file = new File(newPath);
        FileOutputStream fs = null;
        FileInputStream inStream = null;
        try {
            FileUtils.createParentDirs(newPath);
            // The target is created before the source is opened, so a missing source still leaves
            // an empty file at newPath.
            file.createNewFile();
            fs = new FileOutputStream(file);
            inStream = new FileInputStream(oldPath);
            int byteread;
            byte[] buffer = new byte[1024];
            // Loops until read returns -1; with a 1024-byte buffer read never returns 0, so the ">
            // 0" test ends only at end of stream.
            while ((byteread = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteread);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Each stream is closed only if it was opened, since either constructor above may
                // have thrown first.
                if (fs != null) {
                    fs.flush();
                    fs.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole file with the string's bytes in the platform default charset, which is
     * UTF-8 on Android.
     */
    public static void writeStringToFile(String filePath, String content) {
        try {
            FileOutputStream oS = new FileOutputStream(filePath);
            oS.write(content.getBytes());
            oS.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies an asset of the same name into the app's private files directory, replacing any
     * earlier copy, so the asset can then be read as an ordinary file path.
     */
    public static void copyAssetToFilesDir(Context context, String fileName) {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, fileName);
        FileOutputStream fs = null;
        InputStream inStream = null;
        try {
            file.createNewFile();
            fs = new FileOutputStream(file);
            // The asset is opened after the target is created, so an unknown asset name leaves an
            // empty file in the files directory.
            inStream = context.getAssets().open(fileName);
            int byteread;
            byte[] buffer = new byte[1024];
            while ((byteread = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteread);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fs != null) {
                    fs.flush();
                    fs.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts full-width characters to their ASCII forms in one pass over a char array.
     */
    public static String toHalfWidth(String fullWidthStr) {
        char[] c = fullWidthStr.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // U+3000, the ideographic space, becomes an ordinary space.
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            // The open range 65281..65374 covers the full-width forms of "!" through "~";
            // subtracting 65248 maps them to 33..126, so full-width "A" (65313) becomes 65.
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    /**
     * 根据路径来返回文件名称
     * @param path
     * @return
     */
    public static String getFileName(String path) {
        String filename = "";
        // if path endsWith /, like "/1/abc/"
        if (path.endsWith("/")) {
            // The bare root is returned as "/" because stripping its slash would leave nothing to
            // name.
            if (path.equals("/"))
                // the file name is "/"
                return "/";
            else
                // remove last "/"
                path = path.substring(0, path.length() - 1);
        }

        int index = path.lastIndexOf("/");
        if (index != -1) {
            filename = path.substring(index + 1);
        } else {
            filename = path;
        }
        return filename;
    }

    /**
     * Same segment rule as getFileName, except that the root "/" is named from a string resource
     * picked by parentCode.
     */
    public static String getLocalizedName(Context context, String path, String parentCode) {
        String filename = "";
        // if path endsWith /, like "/1/abc/"
        if (path.endsWith("/")) {
            // At the root, parentCode must not be null or equals throws. An unrecognised code
            // falls through with path still "/", where lastIndexOf gives 0 and substring(1)
            // returns "".
            if (path.equals("/")) {
                // root path: name comes from the space type
                if (parentCode.equals("ent")) {
                    return context.getResources().getString(R.string.menu_disk);
                }
                else if(parentCode.equals("self")) {
                    return context.getResources().getString(R.string.menu_personalfile);
                }
                else if(parentCode.equals("share_out")) {
                    return context.getResources().getString(R.string.menu_personalshare);
                }
                else if(parentCode.equals("share_in")) {
                    return context.getResources().getString(R.string.menu_receivedshare);
                }
            } else
                // remove last "/"
                path = path.substring(0, path.length() - 1);
        }

        int index = path.lastIndexOf("/");
        if (index != -1) {
            filename = path.substring(index + 1);
        } else {
            filename = path;
        }
        return filename;
    }

    /**
     * 返回父路径
     * @param path
     * @return
     */
    public static String getParentPath(String path) {
        String filename = "";
        int index = path.lastIndexOf("/");
        filename = path.substring(0, index);

        return filename;
    }

    /**
     * 把html文本中的mark标签转成高亮颜色，再转成spanned
     *
     * @param htmlStr
     * @return
     */
    public static Spanned parseMarkedHtml(String htmlStr) {
        // Every <mark> pair becomes a blue font tag, which Html.fromHtml turns into a colour span,
        // so the highlight survives into a TextView.
        String realHtml = htmlStr.replace("<mark>", "<font color=\"#2C7DF1\">");
        realHtml = realHtml.replace("</mark>", "</font>");
        return Html.fromHtml(realHtml);
    }

    public static Uri getFileUri(Context cxt, File f){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return FileProvider.getUriForFile(cxt, "com.zalsatec.FileProvider", f);
        }else {
            return Uri.fromFile(f);
        }
    }

    /**
     * 将InputStream以默认编码读取成字符串
     * @param inputStream
     * @return
     */
    public static String readStreamToString(InputStream inputStream){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            FileUtils.copyStream(inputStream, stream);
            return stream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Copies until end of stream in 512-byte chunks. Neither stream is flushed or closed, and
     * errors propagate to the caller.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException
    {
        byte[] buffer = new byte[512];

        for (int i = inputStream.read(buffer); i != -1; i = inputStream.read(buffer))
            outputStream.write(buffer, 0, i);
    }

    static {
        iconMap = new HashMap<String, Integer>();
        iconMap.put("lock", R.drawable.icon_file_lock);
        iconMap.put("apk", R.drawable.icon_file_apk);
        iconMap.put("3gp", R.drawable.icon_file_video);
        iconMap.put("ac3", R.drawable.icon_file_music);
        iconMap.put("aiff", R.drawable.icon_file_aiff);
        iconMap.put("ai", R.drawable.icon_file_ai);
        iconMap.put("amr", R.drawable.icon_file_music);
        iconMap.put("ani", R.drawable.icon_file_ani);
        iconMap.put("asf", R.drawable.icon_file_video);
        iconMap.put("au", R.drawable.icon_file_au);
        iconMap.put("avi", R.drawable.icon_file_video);
        iconMap.put("bat", R.drawable.icon_file_bat);
        iconMap.put("bin", R.drawable.icon_file_bin);
        iconMap.put("bmp", R.drawable.icon_file_pic);
        iconMap.put("bup", R.drawable.icon_file_bup);
        iconMap.put("cab", R.drawable.icon_file_cab);
        iconMap.put("cal", R.drawable.icon_file_cal);
        iconMap.put("cat", R.drawable.icon_file_cat);
        iconMap.put("cur", R.drawable.icon_file_cur);
        iconMap.put("dat", R.drawable.icon_file_dat);
        iconMap.put("dcr", R.drawable.icon_file_dcr);
        iconMap.put("der", R.drawable.icon_file_der);
        iconMap.put("dic", R.drawable.icon_file_dic);
        iconMap.put("dll", R.drawable.icon_file_dll);
        iconMap.put("doc", R.drawable.icon_file_word);
        iconMap.put("docx", R.drawable.icon_file_word);
        iconMap.put("dvd", R.drawable.icon_file_dvd);
        // The four extensions "dwg", "dwt", "dws" and "dxf" share the "au" icon here and share its
        // large form in largeIconMap.
        iconMap.put("dwg", R.drawable.icon_file_au);
        iconMap.put("dwt", R.drawable.icon_file_au);
        iconMap.put("dws", R.drawable.icon_file_au);
        iconMap.put("dxf", R.drawable.icon_file_au);
        iconMap.put("exe", R.drawable.icon_file_exe);
        iconMap.put("fon", R.drawable.icon_file_fon);
        iconMap.put("gif", R.drawable.icon_file_pic);
        iconMap.put("hlp", R.drawable.icon_file_hlp);
        iconMap.put("hst", R.drawable.icon_file_hst);
        iconMap.put("html", R.drawable.icon_file_html);
        iconMap.put("htm", R.drawable.icon_file_html);
        iconMap.put("icon", R.drawable.icon_file_ico);
        iconMap.put("ifo", R.drawable.icon_file_ifo);
        iconMap.put("inf", R.drawable.icon_file_inf);
        iconMap.put("ini", R.drawable.icon_file_ini);
        iconMap.put("java", R.drawable.icon_file_java);
        iconMap.put("jif", R.drawable.icon_file_pic);
        iconMap.put("jpg", R.drawable.icon_file_pic);
        iconMap.put("jpeg", R.drawable.icon_file_pic);
        iconMap.put("log", R.drawable.icon_file_log);
        iconMap.put("m4a", R.drawable.icon_file_music);
        iconMap.put("mp3", R.drawable.icon_file_music);
        iconMap.put("mmf", R.drawable.icon_file_mmf);
        iconMap.put("mov", R.drawable.icon_file_video);
        iconMap.put("mp2", R.drawable.icon_file_music);
        iconMap.put("mmm", R.drawable.icon_file_video);
        iconMap.put("m4v", R.drawable.icon_file_video);
        iconMap.put("mp2v", R.drawable.icon_file_video);
        iconMap.put("mp4", R.drawable.icon_file_video);
        iconMap.put("mpeg", R.drawable.icon_file_video);
        iconMap.put("mpg", R.drawable.icon_file_video);
        iconMap.put("wmv", R.drawable.icon_file_video);
        iconMap.put("mkv", R.drawable.icon_file_video);
        iconMap.put("msp", R.drawable.icon_file_msp);
        iconMap.put("pdf", R.drawable.icon_file_pdf);
        iconMap.put("png", R.drawable.icon_file_pic);
        iconMap.put("ppt", R.drawable.icon_file_ppt);
        iconMap.put("pptx", R.drawable.icon_file_ppt);
        iconMap.put("psd", R.drawable.icon_file_psd);
        iconMap.put("ra", R.drawable.icon_file_music);
        iconMap.put("reg", R.drawable.icon_file_reg);
        iconMap.put("rtf", R.drawable.icon_file_rtf);
        iconMap.put("theme", R.drawable.icon_file_theme);
        iconMap.put("thm", R.drawable.icon_file_theme);
        iconMap.put("tiff", R.drawable.icon_file_tiff);
        iconMap.put("tif", R.drawable.icon_file_tiff);
        iconMap.put("tlb", R.drawable.icon_file_tlb);
        iconMap.put("ttf", R.drawable.icon_file_txt);
        iconMap.put("txt", R.drawable.icon_file_txt);
        iconMap.put("vob", R.drawable.icon_file_vob);
        iconMap.put("wav", R.drawable.icon_file_music);
        iconMap.put("wave", R.drawable.icon_file_wav);
        iconMap.put("wma", R.drawable.icon_file_music);
        iconMap.put("wpl", R.drawable.icon_file_wpl);
        iconMap.put("wri", R.drawable.icon_file_wri);
        iconMap.put("xls", R.drawable.icon_file_xlsx);
        iconMap.put("xlsx", R.drawable.icon_file_xlsx);
        iconMap.put("xml", R.drawable.icon_file_xml);
        iconMap.put("xsl", R.drawable.icon_file_xsl);
        iconMap.put("rar", R.drawable.icon_file_rar);
        iconMap.put("zip", R.drawable.icon_file_rar);
        iconMap.put("leboxnote", R.drawable.icon_boxnote);
        iconMap.put("flac", R.drawable.icon_file_music);
        iconMap.put("ape", R.drawable.icon_file_music);
        iconMap.put("aac", R.drawable.icon_file_music);
        iconMap.put("rmvb", R.drawable.icon_file_video);
        iconMap.put("flv", R.drawable.icon_file_video);
        iconMap.put("f4v", R.drawable.icon_file_video);
        // These 3D extensions are listed explicitly so that getLargeIconByExtension, which has no
        // FileTypeUtils fallback, also finds them.
        iconMap.put("asm", R.drawable.icon_file_3d);
        iconMap.put("prt", R.drawable.icon_file_3d);
        iconMap.put("stp", R.drawable.icon_file_3d);
        iconMap.put("step", R.drawable.icon_file_3d);
        iconMap.put("igs", R.drawable.icon_file_3d);

        iconMap.put("ram", R.drawable.icon_file_music);
        iconMap.put("m4r", R.drawable.icon_file_music);
        iconMap.put("ogg", R.drawable.icon_file_music);
        iconMap.put("wv", R.drawable.icon_file_music);
        iconMap.put("m3u8", R.drawable.icon_file_video);
        iconMap.put("ts", R.drawable.icon_file_video);
        iconMap.put("webm", R.drawable.icon_file_video);
        iconMap.put("rm", R.drawable.icon_file_video);

        //三维
        iconMap.put("obj", R.drawable.icon_file_3d);

        iconMap.put("wps", R.drawable.icon_file_new_word);
        iconMap.put("dps", R.drawable.icon_file_new_ppt);
        iconMap.put("et", R.drawable.icon_file_new_xls);
        iconMap.put("mpp", R.drawable.icon_file_new_project);
        iconMap.put("vsd", R.drawable.icon_file_new_viso);
        iconMap.put("vsdx", R.drawable.icon_file_new_viso);

        //大图标的图片
        largeIconMap = new HashMap<String,Integer>();
        largeIconMap.put("lock", R.drawable.icon_file_lock_large);
        largeIconMap.put("apk", R.drawable.icon_file_apk_large);
        largeIconMap.put("3gp", R.drawable.icon_file_video_large);
        largeIconMap.put("ac3", R.drawable.icon_file_music_large);
        largeIconMap.put("aiff", R.drawable.icon_file_aiff);
        largeIconMap.put("ai", R.drawable.icon_file_ai_large);
        largeIconMap.put("amr", R.drawable.icon_file_music_large);
        largeIconMap.put("ani", R.drawable.icon_file_ani);
        largeIconMap.put("asf", R.drawable.icon_file_video_large);
        largeIconMap.put("au", R.drawable.icon_file_au_large);
        largeIconMap.put("avi", R.drawable.icon_file_video_large);
        largeIconMap.put("bat", R.drawable.icon_file_bat);
        largeIconMap.put("bin", R.drawable.icon_file_bin);
        largeIconMap.put("bmp", R.drawable.icon_file_pic_large);
        largeIconMap.put("bup", R.drawable.icon_file_bup);
        largeIconMap.put("cab", R.drawable.icon_file_cab);
        largeIconMap.put("cal", R.drawable.icon_file_cal);
        largeIconMap.put("cat", R.drawable.icon_file_cat);
        largeIconMap.put("cur", R.drawable.icon_file_cur);
        largeIconMap.put("dat", R.drawable.icon_file_dat);
        largeIconMap.put("dcr", R.drawable.icon_file_dcr);
        largeIconMap.put("der", R.drawable.icon_file_der);
        largeIconMap.put("dic", R.drawable.icon_file_dic);
        largeIconMap.put("dll", R.drawable.icon_file_dll);
        largeIconMap.put("doc", R.drawable.icon_file_word_large);
        largeIconMap.put("docx", R.drawable.icon_file_word_large);
        largeIconMap.put("dvd", R.drawable.icon_file_dvd);
        largeIconMap.put("dwg", R.drawable.icon_file_au_large);
        largeIconMap.put("dwt", R.drawable.icon_file_au_large);
        largeIconMap.put("dws", R.drawable.icon_file_au_large);
        largeIconMap.put("dxf", R.drawable.icon_file_au_large);
        largeIconMap.put("exe", R.drawable.icon_file_exe_large);
        largeIconMap.put("fon", R.drawable.icon_file_fon);
        largeIconMap.put("gif", R.drawable.icon_file_pic_large);
        largeIconMap.put("hlp", R.drawable.icon_file_hlp);
        largeIconMap.put("hst", R.drawable.icon_file_hst);
        largeIconMap.put("html", R.drawable.icon_file_html_large);
        largeIconMap.put("htm", R.drawable.icon_file_html_large);
        largeIconMap.put("icon", R.drawable.icon_file_ico);
        largeIconMap.put("ifo", R.drawable.icon_file_ifo);
        largeIconMap.put("inf", R.drawable.icon_file_inf);
        largeIconMap.put("ini", R.drawable.icon_file_ini_large);
        largeIconMap.put("java", R.drawable.icon_file_java);
        largeIconMap.put("jif", R.drawable.icon_file_pic_large);
        largeIconMap.put("jpg", R.drawable.icon_file_pic_large);
        largeIconMap.put("jpeg", R.drawable.icon_file_pic_large);
        largeIconMap.put("log", R.drawable.icon_file_log);
        largeIconMap.put("m4a", R.drawable.icon_file_music_large);
        largeIconMap.put("mp3", R.drawable.icon_file_music_large);
        largeIconMap.put("mmf", R.drawable.icon_file_mmf);
        largeIconMap.put("mov", R.drawable.icon_file_video_large);
        largeIconMap.put("mp2", R.drawable.icon_file_music_large);
        largeIconMap.put("mmm", R.drawable.icon_file_video_large);
        largeIconMap.put("m4v", R.drawable.icon_file_video_large);
        largeIconMap.put("mp2v", R.drawable.icon_file_video_large);
        largeIconMap.put("mp4", R.drawable.icon_file_video_large);
        largeIconMap.put("mpeg", R.drawable.icon_file_video_large);
        largeIconMap.put("mpg", R.drawable.icon_file_video_large);
        largeIconMap.put("wmv", R.drawable.icon_file_video_large);
        largeIconMap.put("mkv", R.drawable.icon_file_video_large);
        largeIconMap.put("msp", R.drawable.icon_file_msp);
        largeIconMap.put("pdf", R.drawable.icon_file_pdf_large);
        largeIconMap.put("png", R.drawable.icon_file_pic_large);
        largeIconMap.put("ppt", R.drawable.icon_file_ppt_large);
        largeIconMap.put("pptx", R.drawable.icon_file_ppt_large);
        largeIconMap.put("psd", R.drawable.icon_file_psd_large);
        largeIconMap.put("ra", R.drawable.icon_file_music_large);
        largeIconMap.put("reg", R.drawable.icon_file_reg);
        largeIconMap.put("rtf", R.drawable.icon_file_rtf);
        largeIconMap.put("theme", R.drawable.icon_file_theme);
        largeIconMap.put("thm", R.drawable.icon_file_theme);
        largeIconMap.put("tiff", R.drawable.icon_file_tiff);
        largeIconMap.put("tif", R.drawable.icon_file_tiff);
        largeIconMap.put("tlb", R.drawable.icon_file_tlb);
        largeIconMap.put("ttf", R.drawable.icon_file_txt_large);
        largeIconMap.put("txt", R.drawable.icon_file_txt_large);
        largeIconMap.put("vob", R.drawable.icon_file_vob);
        largeIconMap.put("wav", R.drawable.icon_file_music_large);
        largeIconMap.put("wave", R.drawable.icon_file_wav);
        largeIconMap.put("wma", R.drawable.icon_file_music_large);
        largeIconMap.put("wpl", R.drawable.icon_file_wpl);
        largeIconMap.put("wri", R.drawable.icon_file_wri);
        largeIconMap.put("xls", R.drawable.icon_file_xlsx_large);
        largeIconMap.put("xlsx", R.drawable.icon_file_xlsx_large);
        largeIconMap.put("xml", R.drawable.icon_file_xml_large);
        largeIconMap.put("xsl", R.drawable.icon_file_xsl);
        largeIconMap.put("rar", R.drawable.icon_file_rar_large);
        largeIconMap.put("zip", R.drawable.icon_file_rar_large);
        largeIconMap.put("leboxnote", R.drawable.icon_boxnote_large);
        largeIconMap.put("asm", R.drawable.icon_file_3d_large);
        largeIconMap.put("prt", R.drawable.icon_file_3d_large);
        largeIconMap.put("stp", R.drawable.icon_file_3d_large);
        largeIconMap.put("step", R.drawable.icon_file_3d_large);
        largeIconMap.put("igs", R.drawable.icon_file_3d_large);
        largeIconMap.put("ram", R.drawable.icon_file_music_large);
        largeIconMap.put("m4r", R.drawable.icon_file_music_large);
        largeIconMap.put("ogg", R.drawable.icon_file_music_large);
        largeIconMap.put("wv", R.drawable.icon_file_music_large);
        largeIconMap.put("m3u8", R.drawable.icon_file_video_large);
        largeIconMap.put("ts", R.drawable.icon_file_video_large);
        largeIconMap.put("webm", R.drawable.icon_file_video_large);
        largeIconMap.put("rm", R.drawable.icon_file_video_large);
        largeIconMap.put("ape", R.drawable.icon_file_music_large);
        largeIconMap.put("flac", R.drawable.icon_file_music_large);
        largeIconMap.put("aac", R.drawable.icon_file_music_large);
        largeIconMap.put("flv", R.drawable.icon_file_video_large);
        largeIconMap.put("rmvb", R.drawable.icon_file_video_large);

        //三维
        largeIconMap.put("obj", R.drawable.icon_file_3d);

        largeIconMap.put("wps", R.drawable.icon_file_new_word);
        largeIconMap.put("dps", R.drawable.icon_file_new_ppt);
        largeIconMap.put("et", R.drawable.icon_file_new_xls);
        largeIconMap.put("mpp", R.drawable.icon_file_new_project);
        largeIconMap.put("vsd", R.drawable.icon_file_new_viso);
        largeIconMap.put("vsdx", R.drawable.icon_file_new_viso);

    }
}

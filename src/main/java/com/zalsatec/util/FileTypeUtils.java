/*
 * Classifies files by the extension that getExtension takes from a name or path, checking it
 * against fixed lists. Most public methods are aliases that delegate to one check. It also builds
 * VIEW intents from the app's file URI and a MIME type, either to test whether another app can
 * open a file or to start one.
 */
package com.zalsatec.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * File kinds by extension (lower case, without the dot). Methods take a file name or path.
 */
public class FileTypeUtils {
    public static final String[] WORD = {"doc", "docx", "rtf", "wps"};
    public static final String[] EXCEL = {"xls", "xlsx", "csv", "et"};
    public static final String[] POWERPOINT = {"ppt", "pptx", "pps", "ppsx", "dps"};
    public static final String[] PDF = {"pdf"};
    /**
     * csv is in both EXCEL and TEXT, so a csv file counts as an Excel file and as a text file at
     * once.
     */
    public static final String[] TEXT = {"txt", "log", "ini", "xml", "json", "md", "csv"};
    /**
     * Not built from the other lists, so adding an extension to WORD or PDF does not add it here.
     */
    public static final String[] DOCUMENTS = {"doc", "docx", "rtf", "wps", "xls", "xlsx", "csv", "et", "ppt",
            "pptx", "pps", "ppsx", "dps", "pdf", "txt"};
    public static final String[] ARCHIVES = {"zip", "rar", "7z", "tar", "gz"};
    public static final String[] MUSIC = {"mp3", "wav", "wave", "wma", "aac", "flac", "ape", "amr", "m4a", "ac3",
            "ra", "mp2", "ogg", "au", "aiff"};
    static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "jif"};
    static final String[] VIDEO = {"mp4", "3gp", "avi", "mov", "mkv", "wmv", "flv", "f4v", "rmvb", "mpg", "mpeg",
            "m4v", "asf", "vob", "mp2v", "mmm"};
    static final String[] CODE = {"java", "c", "cpp", "h", "js", "css", "py", "sh", "php", "html", "htm", "xml",
            "json"};
    static final String[] CAD = {"dwg", "dxf", "dwt", "dws"};
    static final String[] THREE_D = {"asm", "prt", "stp", "step", "igs", "iges", "stl", "obj", "sldprt", "sldasm"};
    /** Formats whose web preview needs the desktop page: Visio and Project. */
    static final String[] DESKTOP_ONLY = {"vsd", "vsdx", "mpp"};
    /** Images the photo viewer cannot show at original size. */
    static final String[] NO_ORIGINAL = {"tif", "tiff", "psd", "ai"};
    /**
     * Matched against the whole lower-case extension by isNote.
     */
    static final String NOTE = "leboxnote";

    /** The lower-case extension of a name or path, "" when it has none. */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        // Only the part after the last slash is searched, so a dot in a folder name is ignored:
        // "dir.v2/readme" gives "", and "archive.tar.gz" gives "gz".
        String last = name.substring(name.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        // A leading dot counts, so ".hidden" gives "hidden", while a trailing dot, as in "name.",
        // gives "".
        return dot < 0 ? "" : last.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String getFileType(String path) {
        return getExtension(path);
    }

    public static String getFileTypeKey(String path) {
        return getExtension(path);
    }

    static boolean in(String[] kinds, String path) {
        // The list is wrapped on every call and searched linearly. An empty extension never
        // matches, since no list holds "".
        return Arrays.asList(kinds).contains(getExtension(path));
    }

    /**
     * NO_ORIGINAL counts as an image here, so a tif file is both isImage and isUnsupportedType.
     */
    public static boolean isImage(String path) { return in(IMAGE, path) || in(NO_ORIGINAL, path); }
    public static boolean isImageFile(String path) { return isImage(path); }
    public static boolean isPicture(String path) { return isImage(path); }
    public static boolean isVideo(String path) { return in(VIDEO, path); }
    public static boolean isVideoFile(String path) { return isVideo(path); }
    public static boolean isAudio(String path) { return in(MUSIC, path); }
    public static boolean isMediaFile(String path) { return isImage(path) || isVideo(path) || isAudio(path); }
    public static boolean isWordFile(String path) { return in(WORD, path); }
    public static boolean isDocFile(String path) { return isWordFile(path); }
    /**
     * Covers Word only; isDocumentFile is the wider check, with Excel, PowerPoint and PDF.
     */
    public static boolean isDocument(String path) { return isWordFile(path); }
    public static boolean isExcelFile(String path) { return in(EXCEL, path); }
    public static boolean isSheetFile(String path) { return isExcelFile(path); }
    public static boolean isSpreadsheet(String path) { return isExcelFile(path); }
    public static boolean isPpt(String path) { return in(POWERPOINT, path); }
    public static boolean isPptFile(String path) { return isPpt(path); }
    public static boolean isSlideFile(String path) { return isPpt(path); }
    public static boolean isPresentation(String path) { return isPpt(path); }
    public static boolean isPdf(String path) { return in(PDF, path); }
    public static boolean isPdfFile(String path) { return isPdf(path); }
    public static boolean isTxt(String path) { return in(TEXT, path); }
    public static boolean isTxtFile(String path) { return isTxt(path); }
    public static boolean isTextFile(String path) { return isTxt(path); }
    public static boolean isText(String path) { return isTxt(path); }
    public static boolean isCodeFile(String path) { return in(CODE, path); }
    public static boolean isArchiveFile(String path) { return in(ARCHIVES, path); }
    public static boolean isCad(String path) { return in(CAD, path); }
    public static boolean isCadFile(String path) { return isCad(path); }
    public static boolean is3D(String path) { return in(THREE_D, path); }
    /**
     * Accepts a bare extension too: "stl" becomes ".stl", whose extension is "stl". A value that
     * already has a dot is read as a name.
     */
    public static boolean isThreeDFile(String extOrPath) { return is3D(extOrPath.contains(".") ? extOrPath : "." + extOrPath); }
    public static boolean isNote(String path) { return NOTE.equals(getExtension(path)); }
    /**
     * Word, Excel and PowerPoint only; PDF is not included.
     */
    public static boolean isOffice(String path) { return isWordFile(path) || isExcelFile(path) || isPpt(path); }
    public static boolean isOfficeFile(String path) { return isOffice(path); }
    /** Office files are previewed by the server's office web viewer. */
    public static boolean isOwa(String path) { return isOffice(path); }
    /** Office and PDF documents, which the server renders for preview. */
    public static boolean isDocumentFile(String path) { return isOffice(path) || isPdf(path); }
    public static boolean isOnlinePreviewable(String path) { return isDocumentFile(path); }
    /** Edited office copies are synced back before the web preview is shown. */
    public static boolean needsSync(String path) { return isOffice(path); }
    public static boolean isDesktopOnlyFormat(String path) { return in(DESKTOP_ONLY, path); }
    /**
     * True only for the NO_ORIGINAL list, which isImage also accepts.
     */
    public static boolean isUnsupportedType(String path) { return in(NO_ORIGINAL, path); }
    /** Kinds that get a thumbnail from the server. */
    public static boolean isSupportedType(String path) { return isImage(path) || isVideo(path); }

    public static boolean isPreviewable(String path) {
        // DESKTOP_ONLY formats count as previewable even though none of the kind checks covers
        // them. Archives, code files and any other kind do not.
        return isMediaFile(path) || isDocumentFile(path) || isTxt(path) || isCad(path) || is3D(path)
                || isNote(path) || in(DESKTOP_ONLY, path);
    }
    public static boolean isPreviewableDownload(String path) { return isPreviewable(path); }
    public static boolean isPreviewableUpload(String path) { return isPreviewable(path); }

    /** Notes are made and edited in the app, so they may be fetched without the download right. */
    public static boolean isDownloadable(String path) { return isNote(path); }

    /** A name without an extension, as folders have. */
    public static boolean isDirectoryName(String name) { return getExtension(name).isEmpty(); }

    public static String getMimeType(String path) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path));
        // For extensions that MimeTypeMap has no type for, the wildcard lets any app that accepts
        // all types answer.
        return mime == null ? "*/*" : mime;
    }

    private static Intent viewIntent(Context context, File file, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtils.getFileUri(context, file), mime);
        // NEW_TASK lets the intent start from a context that is not an activity, and the read
        // grant lets the receiving app open the URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Whether an installed app can open the file. */
    public static boolean canOpenExternally(Context context, String path) {
        // MATCH_DEFAULT_ONLY keeps to activities that accept the default category, the ones
        // startActivity can reach with this intent.
        return !context.getPackageManager().queryIntentActivities(
                viewIntent(context, new File(path), getMimeType(path)), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
    public static boolean canOpen(Context context, String path) { return canOpenExternally(context, path); }
    public static boolean isSupported(Context context, String path) { return canOpenExternally(context, path); }
    public static boolean isFormatSupported(Context context, String path) { return canOpenExternally(context, path); }

    public static void openWithApp(Context context, File file, String mime) {
        // Nothing is checked first: with no matching app, startActivity throws
        // ActivityNotFoundException. canOpenExternally tests with getMimeType rather than with the
        // type given here, so the two can disagree.
        context.startActivity(viewIntent(context, file, mime));
    }
}

/*
 * Holds one file-list row's name, path, icon, size, timestamp and whether it is a file, and
 * formats size and timestamp for display.
 */
package com.brivato.android;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A file or folder in the local file list. */
public class BrivatoFileModel {
    private String fileName;
    private String filePath;
    private int fileIcon;
    private long fileSize;
    private long fileDate;
    private boolean isFile;

    public BrivatoFileModel(String fileName, String filePath, int fileIcon, long fileSize, long fileDate, boolean isFile) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileIcon = fileIcon;
        this.fileSize = fileSize;
        this.fileDate = fileDate;
        this.isFile = isFile;
    }

    public String getFileName() { return fileName; }
    public String getFilePath() { return filePath; }
    public int getFileIcon() { return fileIcon; }
    public long getFileSize() { return fileSize; }
    public long getFileDate() { return fileDate; }
    public boolean isFile() { return isFile; }

    /** Size for display, e.g. "512 B", "1.5 KB", "2.0 MB". */
    public String getFileSizeShow() {
        if (fileSize < 1024) return fileSize + " B";
        String[] units = {"KB", "MB", "GB"};
        // Divides by 1024 until the size drops below 1024 or the unit reaches GB. For example,
        // 1536 gives "1.5 KB" and 5000000 gives 4882.8 KB, then "4.8 MB". Anything of 1024 GB or
        // more stays in GB.
        double size = fileSize / 1024.0;
        int u = 0;
        while (size >= 1024 && u < units.length - 1) {
            size /= 1024;
            u++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[u]);
    }

    /** Last-modified time for display, e.g. "2019-05-01 14:30". */
    public String getFileDateShow() {
        // fileDate is read as milliseconds since the epoch and shown in the default locale and
        // time zone. A new formatter is built on each call because SimpleDateFormat can't be
        // shared across threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(fileDate));
    }
}

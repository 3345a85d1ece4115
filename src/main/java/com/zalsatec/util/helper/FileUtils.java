/*
 * Reads and writes whole text files in a given charset and guesses a file's charset from its
 * bytes. readFile chooses a charset, opens the file and hands the stream to readStream, which
 * rebuilds the text line by line. computeFileHash feeds the file to a UniversalDetector and
 * returns the name it detects.
 */
package com.zalsatec.util.helper;

import android.text.TextUtils;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class FileUtils {

    public static String readStream(InputStream is, String charsetUTF) {
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(is, charsetUTF);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader br = new BufferedReader(isr);
        String line = "";
        StringBuffer builder = new StringBuffer(line);
        try {
            // readLine drops each line end and "\n" is added after every line, so "\r\n" becomes
            // "\n" and a non-empty result always ends with "\n".
            while ((line = br.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    public static String readFile(File file, String charset) {

        if (!file.exists()) {
            return "";
        }
        // The test is case-sensitive: "UTF-8" is kept, while "utf-8", "ISO-8859-1" or an empty
        // charset all read as "gbk".
        if (StringUtils.isEmpty(charset) || !charset.startsWith("UTF")) {
            charset = "gbk";
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            return FileUtils.readStream(fileInputStream, charset);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void writeFile(File file, String content, String charset) {
        if (TextUtils.isEmpty(charset)) {
            charset = "utf-8";
        }
        OutputStreamWriter fos = null;
        try {
            // Passing false truncates, so the file holds only the new content; any write error is
            // swallowed and the caller is not told.
            fos = new OutputStreamWriter(new FileOutputStream(file, false), charset);
            fos.append(content);
            fos.flush();
        } catch (Exception e) {

        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {

            }
        }
    }

    public static String computeFileHash(File file) {
        if (!file.exists()) {
            return null;
        }

        // Despite the method's name, the result is the charset name the detector finds, or null
        // when the file is missing, no charset is found or reading fails.
        byte[] buffer = new byte[4096];
        try {
            InputStream in = new FileInputStream(file);
            UniversalDetector digest = new UniversalDetector(null);

            for (int numRead = 0; numRead >= 0; ) {
                numRead = in.read(buffer);
                // Stops at end of file or as soon as the detector is done, reading at most 4096
                // bytes per pass.
                if (numRead <= 0 || digest.isDone()) {
                    break;
                }
                digest.handleData(buffer, 0, numRead);
            }
            digest.dataEnd();
            final String result = digest.getDetectedCharset();
            digest.reset();
            in.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}

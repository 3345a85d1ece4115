/*
 * Static helpers used across the SDK. They cover zlib compression of byte arrays, running a
 * command and filtering its output, and mapping reserved event names to log levels. They also read
 * and write files under external storage, check a host over HTTP, turn a host name into dotted
 * addresses and URL-encode text. The methods share no state besides the log tag. Most catch their
 * own exceptions, log them and return null, -1, a partial string or the input rather than
 * throwing, so callers must check what comes back.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.os.Environment;

import com.lenovo.lps.reaper.sdk.http.HttpExecutor;
import com.lenovo.lps.reaper.sdk.http.HttpRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.Deflater;

public final class SdkUtils
{

    private SdkUtils()
    {
    }

    public static byte[] deflate(byte abyte0[])
    {
        // Null input returns null. Empty input returns a new empty array without creating a
        // Deflater.
        if (abyte0 != null)
        {
            if (abyte0.length == 0)
            {
                return new byte[0];
            }
            Deflater deflater = new Deflater();
            // Level 9 is Deflater.BEST_COMPRESSION, and the default constructor writes
            // zlib-wrapped output.
            deflater.setLevel(9);
            deflater.setInput(abyte0);
            // finish must come before the loop so that deflate drains all input. The loop copies
            // 1024-byte chunks until finished reports true.
            deflater.finish();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(abyte0.length);
            byte abyte1[] = new byte[1024];
            do
            {
                if (deflater.finished())
                {
                    break;
                }
                int j = deflater.deflate(abyte1);
                bytearrayoutputstream.write(abyte1, 0, j);
            } while (true);
            try
            {
                bytearrayoutputstream.close();
            }
            catch (IOException ioexception)
            {
                GatedLog.errorAlways(TAG, (new StringBuilder("exception when close output stream. ")).append(ioexception.getMessage()).toString());
            }
            // end releases the Deflater's native memory; toByteArray still works after the stream
            // is closed.
            deflater.end();
            return bytearrayoutputstream.toByteArray();
        } else
        {
            return null;
        }
    }

    public static String execCommand(String command)
    {
        return execCommandGrep(command, "");
    }

    // Runs the command and keeps the output lines whose lower-cased text contains filter.
    public static String execCommandGrep(String command, String filter)
    {
        StringBuilder stringbuilder = new StringBuilder();
        Process process = null;
        InputStream inputstream = null;
        LineNumberReader linenumberreader = null;
        try
        {
            // Runtime.exec(String) splits the command on whitespace and runs no shell, so pipes
            // and quotes are not interpreted. Only standard output is read.
            process = Runtime.getRuntime().exec(command);
            inputstream = process.getInputStream();
            linenumberreader = new LineNumberReader(new InputStreamReader(inputstream, "UTF-8"));
            int i = 0;
            String line;
            while ((line = linenumberreader.readLine()) != null)
            {
                // Only the line is lower-cased, so the filter has to be given in lower case to
                // match.
                if (line.toLowerCase().indexOf(filter) != -1)
                {
                    // i counts the lines kept, so a newline goes between lines and never after the
                    // last one.
                    if (i > 0)
                    {
                        stringbuilder.append("\n");
                    }
                    stringbuilder.append(line);
                    i++;
                }
            }
            return stringbuilder.toString();
        }
        catch (Exception exception)
        {
            GatedLog.errorWithCause(TAG, "", exception);
            // On failure the exception message is returned in place of the output, and callers
            // cannot tell the two apart by type.
            return exception.getMessage();
        }
        finally
        {
            if (linenumberreader != null)
            {
                try
                {
                    linenumberreader.close();
                }
                catch (IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
            }
            if (inputstream != null)
            {
                try
                {
                    inputstream.close();
                }
                catch (IOException ioexception1)
                {
                    ioexception1.printStackTrace();
                }
            }
            // destroy in finally ends the process even if it is still running after its output was
            // read.
            if (process != null)
            {
                process.destroy();
            }
        }
    }

    public static String replaceWithQuestionMarks(String s)
    {
        // Null or empty input returns an empty string. If the replace throws, the input is
        // returned unchanged.
        if (s == null || s.length() == 0)
        {
            return "";
        }
        try
        {
            return s.replaceAll("", "?");
        }
        catch (Exception exception)
        {
            GatedLog.errorAlways(TAG, (new StringBuilder("exception when replace, str is: ")).append(s).toString());
            return s;
        }
    }

    /**
     * Returns LV0 for each listed reserved event name and the given default for any other value.
     * Each check calls equals on the constant, so a null name also gets the default without an
     * exception.
     */
    public static LogLevel parseLevel(String s, LogLevel loglevel)
    {
        if ("__APPINFO__".equals(s))
        {
            return LogLevel.LV0;
        }
        if ("__DETECT__".equals(s))
        {
            return LogLevel.LV0;
        }
        if ("__DURA__".equals(s))
        {
            return LogLevel.LV0;
        }
        if ("__FEEDBACK__".equals(s))
        {
            return LogLevel.LV0;
        }
        if ("__INITIAL__".equals(s))
        {
            return LogLevel.LV0;
        }
        if ("__SDKTHROWABLE__".equals(s))
        {
            return LogLevel.LV0;
        }
        if ("__THROWABLE__".equals(s))
        {
            return LogLevel.LV0;
        }
        if ("__USERACTION__".equals(s))
        {
            return LogLevel.LV0;
        }
        if ("".equals(s))
        {
            return LogLevel.LV0;
        }
        if ("__PAGEVIEW__".equals(s))
        {
            return LogLevel.LV0;
        }
        if ("".equals(s))
        {
            return LogLevel.LV0;
        }
        return loglevel;
    }

    public static byte[] readSdCardFile(String s)
    {
        String s1 = Environment.getExternalStorageState();
        GatedLog.infoIfEnabled(TAG, (new StringBuilder("sDStateString: ")).append(s1).toString());
        // Only the exact "mounted" state continues. A read-only mount ("mounted_ro") or a missing
        // card returns null.
        if (!s1.equals("mounted"))
        {
            return null;
        }
        try
        {
            // s is appended directly to the storage root, so it must begin with a slash: "/d/f"
            // becomes root + "/d/f".
            File file = new File((new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())).append(s).toString());
            if (!file.exists())
            {
                return null;
            }
            return readFileBytes(file);
        }
        catch (Exception exception)
        {
            GatedLog.errorWithCause(TAG, "", exception);
            return null;
        }
    }

    private static byte[] readFileBytes(File file)
        throws IOException
    {
        // The array is sized from the file length at the start. Once it is full, a read of length
        // 0 returns 0 and ends the loop. If the file is shorter, read returns -1, i drops below
        // the length and the IOException below fires. Example: a 10-byte file reads 10, then 0,
        // and passes; an empty file reads 0 at once and returns an empty array.
        byte abyte0[] = new byte[(int)file.length()];
        FileInputStream fileinputstream = null;
        try
        {
            fileinputstream = new FileInputStream(file);
            int i = 0;
            int i1;
            do
            {
                i1 = fileinputstream.read(abyte0, i, abyte0.length - i);
                i += i1;
            } while (i1 > 0);
            if (i < abyte0.length)
            {
                throw new IOException((new StringBuilder("Could not completely read file ")).append(file.getName()).toString());
            }
        }
        finally
        {
            if (fileinputstream != null)
            {
                try
                {
                    fileinputstream.close();
                }
                catch (Exception exception) { }
            }
        }
        return abyte0;
    }

    public static int pingHost(String s)
    {
        if (s == null || s.length() == -1)
        {
            return -1;
        }
        if (!s.startsWith("http"))
        {
            s = (new StringBuilder("http://")).append(s).toString();
        }
        try
        {
            // Request method 0 with a timeout argument of 300000 (0x493e0). The status code is
            // returned as is, and any exception gives -1.
            return HttpExecutor.execute((new HttpRequestBuilder()).setMethod(0).setUrl(new URL(s)).setTimeout(0x493e0).build()).getStatusCode();
        }
        catch (Exception exception)
        {
            GatedLog.errorWithCause(TAG, "", exception);
            return -1;
        }
    }

    public static String resolveHostAddresses(String s)
    {
        StringBuilder stringbuilder = new StringBuilder();
        try
        {
            // Each address's bytes are joined by dots and the addresses by commas. & 0xff prints a
            // byte unsigned, so byte -1 becomes 255, and an IPv6 address comes out as 16 dotted
            // numbers.
            InetAddress ainetaddress[] = InetAddress.getAllByName(s);
            for (int j = 0; j < ainetaddress.length; j++)
            {
                if (j > 0)
                {
                    stringbuilder.append(",");
                }
                byte abyte0[] = ainetaddress[j].getAddress();
                for (int i = 0; i < abyte0.length; i++)
                {
                    if (i > 0)
                    {
                        stringbuilder.append(".");
                    }
                    stringbuilder.append(abyte0[i] & 0xff);
                }
            }
        }
        catch (Exception exception)
        {
            // On a lookup failure it returns whatever was built so far, which is empty if
            // getAllByName itself threw.
            GatedLog.errorWithCause(TAG, "", exception);
        }
        return stringbuilder.toString();
    }

    public static String urlEncode(String s)
    {
        if (s == null)
        {
            return "";
        }
        try
        {
            // URLEncoder uses form encoding with "+" for spaces, and swapping "+" for "%20" gives
            // path-style output. A literal plus was already escaped to %2B, so "a b+c" becomes
            // "a%20b%2Bc".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException unsupportedencodingexception)
        {
            GatedLog.errorAlways(TAG, (new StringBuilder("exception when encode, str is: ")).append(s).toString());
            return s;
        }
    }

    public static void writeSdCardFile(String s, String s1)
    {
        // Null or empty content writes nothing and leaves any existing file untouched.
        if (s1 == null || s1.length() == 0)
        {
            return;
        }
        FileOutputStream fileoutputstream = null;
        String s2 = Environment.getExternalStorageState();
        GatedLog.infoIfEnabled(TAG, (new StringBuilder("sDStateString: ")).append(s2).toString());
        if (!s2.equals("mounted"))
        {
            return;
        }
        try
        {
            File file = new File((new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())).append(s).toString());
            GatedLog.infoIfEnabled(TAG, (new StringBuilder("sdcard file path: ")).append(file.getAbsolutePath()).toString());
            // mkdir creates only the last directory level, so a missing grandparent makes this
            // fail and return.
            if (!file.getParentFile().exists() && !file.getParentFile().mkdir())
            {
                GatedLog.errorAlways(TAG, "fail to create directory on sd card.");
                return;
            }
            if (!file.exists() && !file.createNewFile())
            {
                GatedLog.errorAlways(TAG, "fail to create file on sd card.");
                return;
            }
            // FileOutputStream opens without append, so the new content replaces the file's old
            // content.
            fileoutputstream = new FileOutputStream(file);
            fileoutputstream.write(s1.getBytes("UTF-8"));
            fileoutputstream.flush();
        }
        catch (Exception exception)
        {
            GatedLog.errorWithCause(TAG, "", exception);
        }
        finally
        {
            if (fileoutputstream != null)
            {
                try
                {
                    fileoutputstream.close();
                }
                catch (IOException ioexception) { }
            }
        }
    }

    private static final String TAG = "com.lenovo.lps.reaper.sdk.m.a";

}

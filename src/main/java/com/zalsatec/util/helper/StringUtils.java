/*
 * Static text helpers: checks for emails and phone numbers, clipboard copying, timestamp
 * formatting, and URL encoding of single names, slash-separated paths and the path part of a full
 * URL. The path helpers build on urlEncode, which writes spaces as "%20" rather than "+".
 */
package com.zalsatec.util.helper;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.zalsatec.AppContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$");
    private static AppContext appContext = AppContext.getInstance();

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isValidEmail(String text) {
        if (text == null || text.trim().length() == 0) {
            return false;
        }
        return EMAIL_PATTERN.matcher(text).matches();
    }

    public static boolean isFourChars(String text) {
        // Length is counted after trimming, so " abcd " passes and "abc" does not.
        if (!isEmpty(text) && text.trim().length() == 4) {
            return true;
        }
        return false;
    }

    /**
     * 手机号验证
     */
    public static boolean isMobilePhone(String str) {
        Pattern p1 = null;
        Matcher m = null;
        boolean b = false;
        // The whole string must be 11 characters: "1", one of 3, 4, 5, 7 or 8, then nine digits,
        // as in "13812345678".
        p1 = Pattern.compile("^1[3|4|5|8|7]\\d{9}$"); // 验证手机号
        m = p1.matcher(str);
        b = m.matches();
        return b;
    }

    public static boolean isValidPhoneWithCode(String phone) {
        if (phone.startsWith("+86-")) {
            // "+86-13812345678" is checked as "13812345678"; other codes need "+", 1 to 4 digits,
            // "-", then 1 to 14 digits, as in "+1-5551234".
            return isMobilePhone(phone.substring(4));
        } else {
            Pattern p = null;
            Matcher m = null;
            boolean b = false;
            p = Pattern.compile("\\+\\d{1,4}\\-\\d{1,14}$");
            m = p.matcher(phone);
            b = m.matches();
            return b;
        }
    }

    public static void copyToClipboard(String shareLink, Context context) {
        ClipboardManager cmb = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(shareLink.trim());
    }

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    public static String formatTimestamp(long timeStamp) {
        long ts = timeStamp;
        // timeStamp is in milliseconds and is formatted in the default time zone.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat modelformat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        cal.setTimeInMillis(ts);
        return modelformat.format(cal.getTime());
    }

    public static String urlEncode(String str) {
        try {
            String value = URLEncoder.encode(str, "UTF-8");
            // URLEncoder writes a space as "+" and has already turned a literal "+" into "%2B", so
            // this swap changes only spaces: "a b+c" becomes "a%20b%2Bc".
            value = value.replaceAll("\\+", "%20");
            return value;
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    public static String encodePath(String path) {
        // Only one leading and one trailing slash are dropped; "/my dir/a b.txt/" gives
        // "my%20dir/a%20b.txt", with the slashes between parts kept.
        if (path.startsWith("/")) {
            path = path.replaceFirst("\\/", "");
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        String[] folders = path.split("/");
        final int length = folders.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append("/");
            }
            sb.append(urlEncode(folders[i]));
        }
        return sb.toString();
    }

    public static String getFileName(String text) {
        int pos = text.lastIndexOf("/");
        return pos == -1 ? text : text.substring(pos + 1);
    }

    public static String getFileExtension(String fileName) {
        int pos = fileName.lastIndexOf(".");
        // With no dot the whole name comes back, so "README" gives "README", not an empty string.
        return pos == -1 ? fileName : fileName.substring(pos + 1);
    }

    public static String randomLetters() {
        String word = "";
        for (int i = 0; i < 4; i++) {
            // 97 plus a value in [0, 26), cast to char, gives a letter from 'a' to 'z'.
            word = word + (char) (97 + Math.random() * 26);
        }
        return word;
    }

    /**
     * 重写url path，进行url encode（保留query）
     *
     * @param url,
     *          需要重写的url
     * @param needRewriteStr,
     *          需要重写url path中包含的字符串
     * @return
     */
    public static String rewriteUrlPath(String url, String needRewriteStr) {
        // Returns "" when needRewriteStr does not occur in the url.
        int index = url.indexOf(needRewriteStr);
        if (index < 0) {
            return "";
        }

        String urlPrefix = url.substring(0, index);
        String urlSuffix = url.substring(index);
        int pathIndex = urlSuffix.indexOf("/", needRewriteStr.length());
        if (pathIndex < 0) {
            // With no slash after the match, the path starts right after needRewriteStr.
            pathIndex = needRewriteStr.length() - 1;
        }
        int queryIndex = urlSuffix.indexOf("?");

        String queryStr = "";
        if (queryIndex > 0) {
            queryStr = urlSuffix.substring(queryIndex);
        }

        // 折分url path
        String pathStr = "";
        if (queryIndex > pathIndex) {
            pathStr = urlSuffix.substring(pathIndex + 1, queryIndex);
        } else {
            pathStr = urlSuffix.substring(pathIndex + 1);
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(urlPrefix);
        urlBuilder.append(needRewriteStr);
        urlBuilder.append("/");

        String encodePathStr = urlEncode(pathStr);
        urlBuilder.append(encodePathStr);
        urlBuilder.append(queryStr);

        return urlBuilder.toString();
    }

}

/*
 * Supplies a fixed list of regions with dialling codes as JSON, and a helper that replaces each
 * Chinese character in a string with a pinyin initial. getRegions rebuilds the array from the
 * packed DATA string on each call. PinyinHelper is one shared instance that compares characters
 * with a collator for the China locale.
 */
package com.zalsatec.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.Collator;
import java.util.Locale;

/** Countries and regions with their dialling codes, in Chinese. */
public class ChineseRegions {
    /**
     * Entries are "name|code" joined by ';'; two regions may share a code.
     */
    private static final String DATA = "中国|+86;中国香港|+852;中国澳门|+853;中国台湾|+886;澳大利亚|+61;巴西|+55;加拿大|+1;"
            + "法国|+33;德国|+49;印度|+91;印度尼西亚|+62;意大利|+39;日本|+81;韩国|+82;马来西亚|+60;"
            + "荷兰|+31;新西兰|+64;菲律宾|+63;俄罗斯|+7;新加坡|+65;西班牙|+34;"
            + "瑞士|+41;泰国|+66;阿联酋|+971;英国|+44;美国|+1;越南|+84";

    public static JSONArray getRegions() {
        return parse(DATA);
    }

    /** "name|code;name|code" to [{"name":..,"dial_code":..}]. */
    static JSONArray parse(String data) {
        JSONArray array = new JSONArray();
        try {
            for (String entry : data.split(";")) {
                String[] p = entry.split("\\|");
                array.put(new JSONObject().put("name", p[0]).put("dial_code", p[1]));
            }
        } catch (JSONException e) {
            // The JSON puts only take string values, so a JSONException is not expected; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return array;
    }

    /**
     * Gives the pinyin initial of Chinese characters by their place in the Chinese collation order
     * (each boundary character is the first one read with that initial); other text is kept.
     */
    public static class PinyinHelper {
        private static final PinyinHelper INSTANCE = new PinyinHelper();
        private static final String BOUNDS = "阿八嚓哒妸发旮哈讥咔垃妈拏噢妑七呥仨他屲夕丫帀";
        /**
         * One letter for each character of BOUNDS, in the same order; there is no i, u or v.
         */
        private static final String LETTERS = "abcdefghjklmnopqrstwxyz";
        private final Collator collator = Collator.getInstance(Locale.CHINA);

        public static PinyinHelper getInstance() {
            return INSTANCE;
        }

        public String toPinyin(String text) {
            StringBuilder sb = new StringBuilder();
            for (char c : text.toCharArray()) {
                // Characters outside U+4E00 to U+9FA5 are copied unchanged.
                if (c < 0x4e00 || c > 0x9fa5) {
                    sb.append(c);
                    continue;
                }
                int i = BOUNDS.length() - 1;
                while (i > 0 && collator.compare(String.valueOf(c), String.valueOf(BOUNDS.charAt(i))) < 0) i--;
                sb.append(LETTERS.charAt(i));
            }
            return sb.toString();
        }
    }
}

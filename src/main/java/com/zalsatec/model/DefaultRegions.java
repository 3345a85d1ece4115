/*
 * Supplies a built-in region list as one string of "name|code" pairs joined by ";" and parsed on
 * request.
 */
package com.zalsatec.model;

import org.json.JSONArray;

/** Countries and regions with their dialling codes, in English. */
public class DefaultRegions {
    static final String DATA = "China|+86;Hong Kong|+852;Macau|+853;Taiwan|+886;Australia|+61;Brazil|+55;Canada|+1;"
            + "France|+33;Germany|+49;India|+91;Indonesia|+62;Italy|+39;Japan|+81;Korea|+82;Malaysia|+60;"
            + "Netherlands|+31;New Zealand|+64;Philippines|+63;Russia|+7;Singapore|+65;Spain|+34;"
            + "Switzerland|+41;Thailand|+66;United Arab Emirates|+971;United Kingdom|+44;United States|+1;Vietnam|+84";

    public static JSONArray getRegions() {
        // ChineseRegions.parse does the parsing on every call; nothing is cached here.
        return ChineseRegions.parse(DATA);
    }
}

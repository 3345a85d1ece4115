/*
 * Parses the server's list of data centers into id and name pairs.
 */
package com.zalsatec.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A data center (storage region) a folder can be created in. */
public class DataCenter implements Serializable {
    public int id;
    public String name = "";

    public static List<DataCenter> parseList(JSONArray array) {
        List<DataCenter> list = new ArrayList<>();
        // A null array gives an empty list, and elements that are not objects are skipped. A
        // missing id becomes 0 and a missing name becomes "".
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            DataCenter d = new DataCenter();
            d.id = o.optInt("id");
            d.name = o.optString("name");
            list.add(d);
        }
        return list;
    }
}

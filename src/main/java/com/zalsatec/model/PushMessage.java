/*
 * Turns a push payload string into fields; parse fills them and returns this so it can be chained
 * after construction. Every field keeps 0 or an empty string until parse runs.
 */
package com.zalsatec.model;

import org.json.JSONException;
import org.json.JSONObject;

/** A push notification's content: a JSON object naming the file it is about. */
public class PushMessage {
    private int id;
    private long entryId;
    private String message = "", name = "", path = "", pathType = "", spaceId = "";

    /**
     * A payload that is not JSON is kept whole as the message and the other fields keep their
     * earlier values; in valid JSON each missing key gives 0 or an empty string, e.g.
     * {"message":"hi"} leaves entryId 0 and path empty.
     */
    public PushMessage parse(String content) {
        try {
            JSONObject o = new JSONObject(content);
            id = o.optInt("id");
            entryId = o.optLong("neid");
            message = o.optString("message");
            name = o.optString("name");
            path = o.optString("path");
            pathType = o.optString("path_type");
            // spaceId is read from the prefix_neid key.
            spaceId = o.optString("prefix_neid");
        } catch (JSONException e) {
            message = content;
        }
        return this;
    }

    public int getId() { return id; }
    public long getEntryId() { return entryId; }
    public String getMessage() { return message; }
    public String getName() { return name; }
    public String getPath() { return path; }
    public String getPathType() { return pathType; }
    public String getSpaceId() { return spaceId; }
}

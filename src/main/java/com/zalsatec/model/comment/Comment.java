/*
 * Holds one comment parsed from a server JSON object, with the creator's details copied onto flat
 * fields. fromJson reads the comment's own keys and marks it replied when a replyNum key is
 * present, plain otherwise. It then collects mentioned user ids from a_list and reads the creator
 * fields from the nested creatorInfo object. The selected, level, images and replies fields are
 * never set by fromJson.
 */
package com.zalsatec.model.comment;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment {

    /**
     * fromJson only ever sets TYPE_REPLIED or TYPE_PLAIN; TYPE_NONE equals the default value of an
     * unset int field.
     */
    public static int TYPE_NONE = 0;
    public static int TYPE_REPLIED = 1;
    public static int TYPE_PLAIN = 2;

    public static int STATE_OPEN = 1;
    public static int STATE_CLOSED = 2;

    public long commentId;
    public int neId;
    public long replyNum = 0;
    public int type;
    public long createTime;
    public String content;
    public long replyId;
    public String replyName;
    public List<Comment> replies;
    public List<Integer> atUserIds = new ArrayList<Integer>();

    public String email;
    public int profileColor;
    public String uid;
    public String userName;

    public boolean selected = false;
    public int level;
    public List<String> images;

    /**
     * 转换评论JSON对象成员
     */
    public static Comment fromJson(JSONObject json) {
        Comment comment = new Comment();
        comment.commentId = json.optLong("id");
        comment.createTime = json.optLong("ctime");
        comment.content = json.optString("content");
        comment.neId = json.optInt("neid");
        comment.replyId = json.optLong("reply_id");
        comment.replyName = json.optString("reply_name");
        // optJSONArray returns null when "a_list" is absent, so the loop below is skipped in that
        // case.
        JSONArray atUserIds = json.optJSONArray("a_list");
        // has decides the type, not the value, so a replyNum of 0 still gives TYPE_REPLIED and
        // replyNum 0.
        if (json.has("replyNum")) {
            comment.replyNum = json.optLong("replyNum");
            comment.type = TYPE_REPLIED;
        } else {
            comment.type = TYPE_PLAIN;
        }
        if (atUserIds != null) {
            for (int index = 0; index < atUserIds.length(); index++) {
                // optInt yields 0 for an entry that is not a number instead of throwing.
                comment.atUserIds.add(atUserIds.optInt(index));
            }
        }
        // "creatorInfo" must be present, because userInfo is dereferenced without a check.
        JSONObject userInfo = json.optJSONObject("creatorInfo");

        comment.email = userInfo.optString("email");
        // Color.parseColor throws for a missing or malformed "profile_color", and the comment then
        // keeps its default color.
        try {
            comment.profileColor = Color.parseColor(userInfo.optString("profile_color"));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        comment.uid = userInfo.optString("uid");
        comment.userName = userInfo.optString("user_name");

        return comment;
    }
}

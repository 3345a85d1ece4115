/*
 * Carries a server notice as a plain bean: an id, title, body, creation and modification time
 * strings, a status flag, a top index and a viewed flag, each set through accessors.
 */
package com.zalsatec.model;

import java.io.Serializable;

/** A notice of the server administrator. */
public class Notice implements Serializable {
    private int id;
    private String title, body, ctime, mtime;
    private boolean status, viewed;
    private int topIndex;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getCtime() { return ctime; }
    public void setCtime(String ctime) { this.ctime = ctime; }
    public String getMtime() { return mtime; }
    public void setMtime(String mtime) { this.mtime = mtime; }
    public void setStatus(boolean status) { this.status = status; }
    public void setTopIndex(int topIndex) { this.topIndex = topIndex; }
    /**
     * viewed starts false, so a notice reads as unread until setViewed(true) is called.
     */
    public boolean isViewed() { return viewed; }
    public void setViewed(boolean viewed) { this.viewed = viewed; }
}

/*
 * Holds one entry of a file's version history as plain fields with accessors and no logic. It
 * implements Serializable so that a whole entry can be serialized with its fields. Fields are set
 * one by one through the setters, and nothing is checked or derived.
 */
package com.zalsatec.model;

import java.io.Serializable;

/** One version in a file's history (the history version list). */
public class BookmarkManager implements Serializable {
    /**
     * Text attributes of the version; op and milestoneDesc are stored as given.
     */
    private String path, root, rev, version, modified, user, op, hash, milestoneDesc;
    /**
     * Size of this version in bytes.
     */
    private long bytes;
    /**
     * Position of the entry; it has a setter but no getter.
     */
    private int index;
    /**
     * Flags of the version; only milestone and virus can be read back through getters.
     */
    private boolean milestone, deleted, hashed, virus, canEdit, canDownload;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public void setRoot(String root) { this.root = root; }
    public String getRev() { return rev; }
    public void setRev(String rev) { this.rev = rev; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getModified() { return modified; }
    public void setModified(String modified) { this.modified = modified; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getOp() { return op; }
    public void setOp(String op) { this.op = op; }
    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }
    public String getMilestoneDesc() { return milestoneDesc; }
    public void setMilestoneDesc(String milestoneDesc) { this.milestoneDesc = milestoneDesc; }
    public long getBytes() { return bytes; }
    public void setBytes(long bytes) { this.bytes = bytes; }
    public void setIndex(int index) { this.index = index; }
    public boolean isMilestone() { return milestone; }
    public void setMilestone(boolean milestone) { this.milestone = milestone; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public void setHashed(boolean hashed) { this.hashed = hashed; }
    public boolean isVirus() { return virus; }
    public void setVirus(boolean virus) { this.virus = virus; }
    public void setCanEdit(boolean canEdit) { this.canEdit = canEdit; }
    public void setCanDownload(boolean canDownload) { this.canDownload = canDownload; }
}

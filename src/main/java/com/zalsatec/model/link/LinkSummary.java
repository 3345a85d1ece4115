/*
 * Serializable holder for a link's name, type code, code and URL.
 */
package com.zalsatec.model.link;

import java.io.Serializable;

public class LinkSummary implements Serializable {
    public String linkName;
    public int linkType;
    public String linkCode;
    public String linkUrl;
}

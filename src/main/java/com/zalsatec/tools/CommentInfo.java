/*
 * Plain holder for one comment's author name, text and post time, with every field public and null
 * until set.
 */
package com.zalsatec.tools;

public class CommentInfo {
	public String mName = null;
	public String mContent = null;
	public String mPostTime = null;

	public String toString() {
		String ret = "CommentInfo [mName=" + mName + ", mContent=" + mContent + ", mPostTime=" + mPostTime + "]";
		return ret;
	}
}

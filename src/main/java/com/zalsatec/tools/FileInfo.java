/*
 * Holds one node of a tree of cloud files and folders, with its local paths, size, privilege bits
 * and transfer and sync state, and writes that tree to XML and reads it back. Folder nodes own
 * their children in mSubList, and the recursive helpers for statuses, search, removal, loading and
 * saving all walk that list depth first. Local paths are built from Tools directories plus the id
 * and name on first request and then cached, so id, name and type should be set before the first
 * getLocalPath call. loadItem reads the same element names and value formats that saveItem writes.
 */
package com.zalsatec.tools;

import android.app.Activity;
import android.util.Log;

import com.zalsatec.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileInfo {
	public static final int TYPE_DIR = 0;
	public static final int TYPE_UPLOAD = 1;
	public static final int TYPE_DOWNLOAD_TMP = 2;
	public static final int TYPE_DOWNLOAD_ATTENTION = 3;

	public static final int SYNC_STATUS_NOT_ATTENTION = 0;
	public static final int SYNC_STATUS_EMPTY_FILE = 1;
	public static final int SYNC_STATUS_OLD = 2;
	public static final int SYNC_STATUS_NEW = 3;
	public static final int SYNC_STATUS_DELETED = 4;

	public static final int TRANS_STATUS_NONE = 0;
	public static final int TRANS_STATUS_SEARCH = 1;
	public static final int TRANS_STATUS_PREPARE = 2;
	public static final int TRANS_STATUS_RUNNING = 3;
	public static final int TRANS_STATUS_DONE = 4;
	public static final int TRANS_STATUS_PREPARE_PRE = 5;

	/**
	 * The masks below are single bits tested with & in the can methods; ALL_PRIVI sets all 16 low
	 * bits, so every check passes.
	 */
	public static final int ALL_PRIVI          = 0xFFFF;
	private static final int CREATE_DIR		   = 0x8000;
	private static final int DELETE_DIR		   = 0x4000;
	private static final int MOVE_DIR		   = 0x1000;
	private static final int RENAME_DIR		   = 0x2000;
	private static final int CODE_DIR		   = 0x0400;
	private static final int LIST_DIR		   = 0x0800;
	
	private static final int PREVIEW_DIR	   = 0x0100;
	private static final int LIST_FILE	       = 0x0080;
	private static final int WRITE_FILE		   = 0x0040;
	private static final int OPEN_FILE		   = 0x0020;
	private static final int RENAME_FILE	   = 0x0010;
	private static final int MOVE_FILE		   = 0x0001;

	/**
	 * These three masks are the plain values of bits 3, 2 and 1 and fill the low positions left
	 * free by the hex masks above.
	 */
	private static final int DELETE_FILE	   = 8;
	private static final int LINK_FILE         = 4;
	private static final int COMMENT_FILE	   = 2;
	private static final int NO_PRIVI          = 0;

	private static final boolean mDebug = false;
	private static final String TAG = "FileInfo";

	public static final int STYLE_DIR = 0;
	public static final int STYLE_FILE = 1;
	public static final int STYLE_ALL = 2;

	public static final int NET_STATUS_NORMAL = 0;
	public static final int NET_STATUS_UPLOADING = 1;
	public static final int NET_STATUS_CANNOT_LINK = 2;
	public static final int NET_STATUS_LINKED = 3;

	/**
	 * mType picks which of the three path fields getLocalPath and setLocalPath use;
	 * TYPE_DOWNLOAD_TMP is the default.
	 */
	private int mType = TYPE_DOWNLOAD_TMP;
	private int mNetStatus = NET_STATUS_NORMAL;
	private String mId = null;
	private String mParentId = null;
	private String mName = null;
	private String mUploadPath = null;
	private String mTmpPath = null;
	private String mAttentionPath = null;
	private String mUploadTime = null;
	private String mNewUploadTime = null;
	private String mModifyTime = null;
	private boolean mIsDir = false;
	/**
	 * A size of 0 means not yet known; getSize then derives it from the upload file or from
	 * mSizeStr.
	 */
	private long mSize = 0;
	private String mSizeStr = null;
	private boolean mIsSelected = false;
	private long mTransportPos = 0;
	private String mLogoUrl = null;
	private String mMemo = null;
	private int mTransStatus = TRANS_STATUS_NONE;
	private int mSyncStatus = SYNC_STATUS_NOT_ATTENTION;
	private String mToken = null;
	private String mFileServer = null;
	/**
	 * With the default of ALL_PRIVI, a node whose privilege is never set permits every action.
	 */
	private int mPrivilege = ALL_PRIVI;
	private List<FileInfo> mSubList = new ArrayList<FileInfo>(); //if dir, define it

	public FileInfo() {
	}

	public FileInfo(int type) {
		mType = type;
	}

	public void setType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public void setPos(long pos) {
		mTransportPos = pos;
	}

	public long getPos() {
		return mTransportPos;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public void setParentId(String id) {
		mParentId = id;
	}

	public String getParentId() {
		return mParentId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setDir(boolean isdir) {
		mIsDir = isdir;
	}

	public boolean isDir() {
		return mIsDir;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setSelected(boolean isselected) {
		mIsSelected = isselected;
	}

	public String getLocalPath(Params params) {
		return getLocalPath(params, mType);
	}

	public String getLocalPath(Params params, int type) {
		String ret = null;
		if(type == TYPE_UPLOAD) {
			ret = mUploadPath;
		}
		else if(type == TYPE_DOWNLOAD_TMP) {
			if(mTmpPath == null) {
				String filepath = Tools.getTmpDir(params);
				Tools.checkDir(filepath);
				// pathComponent keeps only the last name part of the id and of the name, so a
				// value like "a/b" yields just "b" and the file stays one level under the id
				// folder.
				filepath += pathComponent(getId()) + "/";
				Tools.checkDir(filepath);
				filepath += pathComponent(getName());
				// Cached, so later changes to id, name or params do not move the path; only
				// setLocalPath replaces it.
				mTmpPath = filepath;
			}
			ret = mTmpPath;
		}
		
		else if(type == TYPE_DOWNLOAD_ATTENTION) {
			if(mAttentionPath == null) {
				// Only the id folder is passed to Tools.checkDir here; the user directory itself
				// is used as Tools returns it.
				String filepath = Tools.getUserDir(params);
				filepath += pathComponent(getId()) + "/";
				Tools.checkDir(filepath);
				filepath += pathComponent(getName());
				mAttentionPath = filepath;
			}
			ret = mAttentionPath;
		}

		// Null for TYPE_DIR or any other type with no path field.
		return ret;
	}

	private static String pathComponent(String name) {
		if(name == null) {
			return null;
		}
		String ret = new File(name).getName();
		// Turns the special names "." and ".." into "_" and "__" so they cannot point at the
		// current or parent folder.
		if(ret.equals(".") || ret.equals("..")) {
			ret = ret.replace('.', '_');
		}
		return ret;
	}

	public void setLocalPath(String path) {
		if(mType == TYPE_UPLOAD) {
			mUploadPath = path;
		}
		else if(mType == TYPE_DOWNLOAD_TMP) {
			mTmpPath = path;
		}
		
		else {
			mAttentionPath = path;
		}
	}

	public void setSize(long size) {
		mSize = size;
	}

	public void setSize(String str) {
		// Long.valueOf throws NumberFormatException when the text is not a whole number.
		mSize = Long.valueOf(str);
	}

	public void setSizeStr(String size) {
		mSizeStr = size;
	}

	public long getSize() {
		// For uploads the size is read from the local file once and then cached, because mSize
		// stops being 0.
		if(mSize == 0 && mType == TYPE_UPLOAD) {
			if(mUploadPath != null) {
				File file = new File(mUploadPath);
				mSize = file.length();
			}
		}
		else if(mSize == 0 && mSizeStr != null) {
			float floatSize = 0;
			try {
				if(mSizeStr.indexOf("Byte") != -1) {
					// The substring stops one character before the unit to drop the separating
					// space: "1.5 KB" has "KB" at index 4, leaves "1.5", and gives 1.5 * 1024 =
					// 1536.
					floatSize = Float.valueOf(mSizeStr.substring(0, mSizeStr.indexOf("Byte") - 1));
				}
				else if(mSizeStr.indexOf("KB") != -1) {
					floatSize = Float.valueOf(mSizeStr.substring(0, mSizeStr.indexOf("KB") - 1)) * 1024;
				}
				else if(mSizeStr.indexOf("MB") != -1) {
					floatSize = Float.valueOf(mSizeStr.substring(0, mSizeStr.indexOf("MB") - 1)) * 1024 * 1024;
				}
				else if(mSizeStr.indexOf("GB") != -1) {
					floatSize = Float.valueOf(mSizeStr.substring(0, mSizeStr.indexOf("GB") - 1)) * 1024 * 1024 * 1024;
				}
			}
			catch (Exception e) {
				// A parse failure leaves floatSize at 0, so mSize stays 0 and the text is parsed
				// again on the next call.
				e.printStackTrace();
			}

			mSize = (long) floatSize;
		}
		return mSize;
	}

	public String getSizeStr() {
		String ret = null;
		// Only returns the server text while no byte count is known; otherwise it returns the
		// plain decimal byte count.
		if(mSize == 0 && mSizeStr != null) {
			ret = mSizeStr;
		}
		else {
			ret = String.valueOf(mSize);
		}
		return ret;
	}

	public void setTransStatus(int status) {
		mTransStatus = status;
	}

	public int getTransStatus() {
		return mTransStatus;
	}

	public void setSyncStatus(int status) {
		mSyncStatus = status;
	}

	public int getSyncStatus() {
		return mSyncStatus;
	}

	public void setNewUploadTime(String time) {
		mNewUploadTime = time;
	}

	public String getNewUploadTime() {
		return mNewUploadTime;
	}

	public void setUploadTime(String time) {
		mUploadTime = time;
	}

	public String getUploadTime() {
		return mUploadTime;
	}

	public void setModifyTime(String time) {
		mModifyTime = time;
	}

	public String getModifyTime() {
		return mModifyTime;
	}

	public List<FileInfo> getSubList() {
		return mSubList;
	}

	public void setMemo(String memo) {
		mMemo = memo;
	}

	public void setLogoUrl(String url) {
		mLogoUrl = url;
	}

	public void setNetStatus(int status) {
		mNetStatus = status;
	}

	public int getNetStatus() {
		return mNetStatus;
	}

	public String getDesc(Activity activity) {
		String desc = null;
		// Falls back to the server's size text when the byte count is unknown; otherwise
		// Tools.getSpaceStr formats the byte count.
		if(mSize == 0) {
			desc = getFileDesc(mUploadTime, activity.getString(R.string.disk_upload), mSizeStr);
		}
		else {
			desc = getFileDesc(mUploadTime, activity.getString(R.string.disk_upload), Tools.getSpaceStr(mSize));
		}

		return desc;
	}

	public void setFileServer(String str) {
		mFileServer = str;
	}

	public String getFileServer() {
		return mFileServer;
	}

	public void setToken(String str) {
		mToken = str;
	}

	public String getToken() {
		return mToken;
	}

	public void setPrivilege(String str) {
		if(str != null) {
			str = str.trim();
			int intStr = 0;
			for(int i = 0; i < str.length(); i++) {
				// Each character is read as one hex digit and shifted by its place from the right,
				// so "101" gives (1<<2) + (0<<1) + (1<<0) = 5.
				int bit = Integer.decode("0x" + str.charAt(i));
				intStr += bit << (str.length() - 1 - i);
			}
			setPrivilege(intStr);
		}
	}

	public void setPrivilege(int privilege) {
		mPrivilege = privilege;
	}

	public int getPrivilege() {
		return mPrivilege;
	}

	public boolean canCreateDir() {
		return ((mPrivilege & CREATE_DIR) != 0);
	}
	
	public boolean canUpload() {
		return ((mPrivilege & WRITE_FILE) != 0);
	}

	public boolean canDownload() {
		return ((mPrivilege & OPEN_FILE) != 0);
	}

	public boolean canRename() {
		boolean ret = false;
		if(isDir()) {
			// When Tools.isPrivate() is true, three fixed folder ids can never be renamed, and
			// other folders depend on the create-folder bit, not the rename bit; mId must be set.
			if(!Tools.isPrivate()) {
				ret = ((mPrivilege & RENAME_DIR) != 0);
			}
			else {
				if(mId.equals("1337723381293200006") || mId.equals("1337723381292200005") || mId.equals("1337723381292200004")) { //these fixed dirs can't be renamed
					ret = false;
				}
				else {
					ret = ((mPrivilege & CREATE_DIR) != 0);
				}
			}
		}
		else {
			ret = ((mPrivilege & RENAME_FILE) != 0);
		}

		return ret;
	}

	public boolean canDelete() {
		boolean ret = false;
		Log.d(TAG, "canDelete");
		if(isDir()) {
			if(!Tools.isPrivate()) {
				ret = ((mPrivilege & DELETE_DIR) != 0);
			}
			else {
				// As in canRename, three fixed folder ids are never deletable when
				// Tools.isPrivate() is true, and the create-folder bit decides for all others.
				if(mId.equals("1337723381293200006") || mId.equals("1337723381292200005") || mId.equals("1337723381292200004")) { //these fixed dirs can't be deleted
					ret = false;
				}
				else {
					ret = ((mPrivilege & CREATE_DIR) != 0);
				}
			}
		}
		else {
			ret = ((mPrivilege & DELETE_FILE) != 0);
		}

		return ret;
	}

	public boolean canComment() {
		return ((mPrivilege & COMMENT_FILE) != 0);
	}

	public boolean canLink() {
		return ((mPrivilege & LINK_FILE) != 0);
	}

	public String toString() {
		String valueStr = "ID " + mId + ", Type " + mType + ", ParentId " + mParentId + ", Name " + mName + ", UploadPath " + mUploadPath + ", UploadTime " + mUploadTime + ", ModifyTime " + mModifyTime + ", IsDir " + mIsDir + ", Size " + mSize + ", IsSelected " + mIsSelected + ", TransStatus " + mTransStatus + ", SyncStatus " + mSyncStatus + ", TransportPos " + mTransportPos + ", SubListSize " + mSubList.size();
		return valueStr;
	}

	public static String getFileDesc(String time, String drivename, String sizestr) {
		String ret = null;
		if(time != null) {
			String timestr = time;
			// Keeps only the text before the first space, so a time "abc 12:00" becomes "abc"; the
			// result is null when time is null.
			if(time.indexOf(' ') != -1) {
				timestr = time.substring(0, time.indexOf(' '));
			}
			ret = timestr + " " + drivename + " " + sizestr;
		}

		return ret;
	}

	public void setTransStatusAll(int status, int style) {
		setTransStatusCycle(this, status, style);
	}

	/**
	 * Children are visited before their parent; style chooses which nodes change: STYLE_DIR only
	 * folders, STYLE_FILE only files, and any other value every node.
	 */
	private void setTransStatusCycle(FileInfo fileinfo, int status, int style) {
		if(fileinfo != null) {
			if(fileinfo.isDir()) {
				for(int i = 0;i < fileinfo.mSubList.size();i++) {
					setTransStatusCycle(fileinfo.mSubList.get(i), status, style);
				}
			}
			if(style == STYLE_DIR) {
				if(fileinfo.isDir()) {
					fileinfo.setTransStatus(status);
				}
			}
			else if(style == STYLE_FILE) {
				if(!fileinfo.isDir()) {
					fileinfo.setTransStatus(status);
				}
			}
			else {
				fileinfo.setTransStatus(status);
			}
		}
	}

	public void setSyncStatusAll(int status, int style) {
		setSyncStatusCycle(this, status, style);
	}

	/**
	 * Same walk and style rules as setTransStatusCycle, applied to the sync status.
	 */
	private void setSyncStatusCycle(FileInfo fileinfo, int status, int style) {
		if(fileinfo != null) {
			if(fileinfo.isDir()) {
				for(int i = 0;i < fileinfo.mSubList.size();i++) {
					setSyncStatusCycle(fileinfo.mSubList.get(i), status, style);
				}
			}
			if(style == STYLE_DIR) {
				if(fileinfo.isDir()) {
					fileinfo.setSyncStatus(status);
				}
			}
			else if(style == STYLE_FILE) {
				if(!fileinfo.isDir()) {
					fileinfo.setSyncStatus(status);
				}
			}
			else {
				fileinfo.setSyncStatus(status);
			}
		}
	}

	//return false if dir is empty
	public boolean hasFile() {
		return hasFileCycle(this);
	}

	/**
	 * A file node counts as content, so a folder that holds only empty folders at any depth
	 * returns false.
	 */
	private boolean hasFileCycle(FileInfo fileinfo) {
		if (fileinfo.isDir()) {
			for(int i = 0;i < fileinfo.mSubList.size();i++) {
				if(hasFileCycle(fileinfo.mSubList.get(i))) {
					return true;
				}
			}
			return false;
		}
		else {
			return true;
		}
	}

	public boolean needTransport() {
		return needTransportCycle(this);
	}

	private boolean needTransportCycle(FileInfo info) {
		if(info.isDir()) {
			for(int i = 0;i < info.mSubList.size();i++) {
				if(needTransportCycle(info.mSubList.get(i))) {
					return true;
				}
			}
		}
		else {
			// Only files marked empty or old need transfer; folders are judged by their files
			// alone.
			if(info.mSyncStatus == SYNC_STATUS_EMPTY_FILE || info.mSyncStatus == SYNC_STATUS_OLD) {
				return true;
			}
		}
		
		return false;
	}

	public void loadItem(NodeList list, Params params) {
		for(int j=0; j < list.getLength(); j ++)  { 
			Node node = list.item(j);
			// Skips the text nodes between elements, such as whitespace from indentation.
			if(node.getNodeType() == Element.ELEMENT_NODE) {
				if("type".equals(list.item(j).getNodeName()))  { 
					setType(Integer.valueOf(list.item(j).getFirstChild().getNodeValue())); 
				} else if("fileid".equals(list.item(j).getNodeName()))  { 
					setId(list.item(j).getFirstChild().getNodeValue()); 
				} else if("parentid".equals(list.item(j).getNodeName()))  { 
					if(list.item(j).getFirstChild() != null) {
						setParentId(list.item(j).getFirstChild().getNodeValue());
					}
				} else if("name".equals(list.item(j).getNodeName()))  { 
					setName(list.item(j).getFirstChild().getNodeValue()); 
				} else if("isdir".equals(list.item(j).getNodeName()))  { 
					setDir("true".equals(list.item(j).getFirstChild().getNodeValue())); 
				} else if("size".equals(list.item(j).getNodeName()))  { 
					setSize(list.item(j).getFirstChild().getNodeValue()); 
				} else if("privilege".equals(list.item(j).getNodeName()))  { 
					// Read as a decimal integer, matching the decimal number saveItem writes, not
					// through the digit string parser.
					setPrivilege(Integer.valueOf(list.item(j).getFirstChild().getNodeValue()).intValue()); 
				} else if("sync".equals(list.item(j).getNodeName()))  { 
					setSyncStatus(Integer.valueOf(list.item(j).getFirstChild().getNodeValue())); 
				} else if("trans".equals(list.item(j).getNodeName()))  { 
					setTransStatus(Integer.valueOf(list.item(j).getFirstChild().getNodeValue())); 
				} else if("time".equals(list.item(j).getNodeName()))  { 
					if(list.item(j).getFirstChild() != null) {
						setUploadTime(list.item(j).getFirstChild().getNodeValue());
					}
				} else if("newtime".equals(list.item(j).getNodeName()))  { 
					if(list.item(j).getFirstChild() != null) {
						setNewUploadTime(list.item(j).getFirstChild().getNodeValue()); 
					}
				} else if("path".equals(list.item(j).getNodeName()))  { 
					// setLocalPath stores by the current mType, so the type element has to come
					// before path; saveItem writes type first.
					setLocalPath(list.item(j).getFirstChild().getNodeValue()); 
				} else if("pos".equals(list.item(j).getNodeName()))  { 
					setPos(Long.valueOf(list.item(j).getFirstChild().getNodeValue()));
				} else if("fileserver".equals(list.item(j).getNodeName()))  { 
					setFileServer(list.item(j).getFirstChild().getNodeValue()); 
				} else if("token".equals(list.item(j).getNodeName()))  { 
					setToken(list.item(j).getFirstChild().getNodeValue()); 
				} else if("dir".equals(list.item(j).getNodeName())) {
					Element element = (Element)list.item(j);
					NodeList nodelist = element.getChildNodes();
					FileInfo fileinfo = new FileInfo();
					fileinfo.loadItem(nodelist, params);
					mSubList.add(fileinfo);
				}
			}
		}
	}

	public void saveItem(Element info, Document doc, Params params) {
		//create type element
		Element type = doc.createElement("type");
		type.appendChild(doc.createTextNode(String.valueOf(getType())));
		info.appendChild(type);

		//create fileid element
		Element fileid = doc.createElement("fileid");
		fileid.appendChild(doc.createTextNode(getId()));
		info.appendChild(fileid);

		//create parentid element
		if(getParentId() != null) {
			Element parentid = doc.createElement("parentid");
			parentid.appendChild(doc.createTextNode(getParentId()));
			info.appendChild(parentid);
		}

		//create name element
		Element name = doc.createElement("name");
		name.appendChild(doc.createTextNode(getName()));
		info.appendChild(name);

		//create isdir element
		Element isdir = doc.createElement("isdir");
		if(isDir()) {
			isdir.appendChild(doc.createTextNode("true")); 
		}
		else {
			isdir.appendChild(doc.createTextNode("false")); 
		}
		info.appendChild(isdir);

		//create size element
		Element sizeval = doc.createElement("size");
		// getSize may read the upload file length or parse mSizeStr here, so the saved size can be
		// more exact than the stored field.
		sizeval.appendChild(doc.createTextNode(String.valueOf(getSize())));
		info.appendChild(sizeval);

		//create privilege element
		Element privilege = doc.createElement("privilege");
		privilege.appendChild(doc.createTextNode(String.valueOf(getPrivilege())));
		info.appendChild(privilege);

		//create sync element
		Element sync = doc.createElement("sync");
		sync.appendChild(doc.createTextNode(String.valueOf(getSyncStatus())));
		info.appendChild(sync);

		//create trans element (only for dir)
		if(isDir() && (getTransStatus() == TRANS_STATUS_PREPARE)) {
			Element trans = doc.createElement("trans");
			trans.appendChild(doc.createTextNode(String.valueOf(getTransStatus())));
			info.appendChild(trans);
		}

		//create time element
		if(getUploadTime() != null) {
			Element time = doc.createElement("time");
			time.appendChild(doc.createTextNode(getUploadTime()));
			info.appendChild(time);
		}

		//create newtime element
		if(getNewUploadTime() != null) {
			Element time = doc.createElement("newtime");
			time.appendChild(doc.createTextNode(getNewUploadTime()));
			info.appendChild(time);
		}

		//create path element
		if(getLocalPath(params) != null) {
			Element path = doc.createElement("path");
			path.appendChild(doc.createTextNode(getLocalPath(params)));
			info.appendChild(path);
		}

		//create fileserver element
		if(getFileServer() != null) {
			Element fileserver = doc.createElement("fileserver");
			fileserver.appendChild(doc.createTextNode(getFileServer()));
			info.appendChild(fileserver);
		}

		//create token element
		if(getToken() != null) {
			Element e = doc.createElement("token");
			e.appendChild(doc.createTextNode(getToken()));
			info.appendChild(e);
		}

		//create pos element
		Element e = doc.createElement("pos");
		e.appendChild(doc.createTextNode(String.valueOf(getPos())));
		info.appendChild(e);


		//create dir element
		if(getSubList().size() > 0) {
			for(int i = 0;i < mSubList.size();i++) {
				// The dir element is attached before the child fills it, and each child gets its
				// own element, in list order.
				Element dir = doc.createElement("dir");
				info.appendChild(dir);
				FileInfo fileinfo = mSubList.get(i);
				fileinfo.saveItem(dir, doc, params);
			}
		}
	}

	public FileInfo getInfo(String fileid) {
		return getInfoCycle(this, fileid);
	}

	private FileInfo getInfoCycle(FileInfo fileinfo, String fileid) {
		if(fileid == null || fileinfo == null) {
			return null;
		}
		// Preorder depth-first search: the node itself is tested before its children, and the
		// first match found is returned.
		if(fileid.equals(fileinfo.getId())) {
			return fileinfo;
		}
		else {
			if(fileinfo.isDir()) {
				List<FileInfo> list = fileinfo.getSubList();
				for(int i = 0;i < list.size();i++) {
					FileInfo info = list.get(i);
					info = getInfoCycle(info, fileid);
					if(info != null) {
						return info;
					}
				}
			}
			return null;
		}
	}

	public void removeSubInfo(FileInfo info) {
		if(isDir()) {
			removeSubInfoCycle(getSubList(), info);
		}
	}

	private void removeSubInfoCycle(List<FileInfo> list, FileInfo info) {
		for(int i = 0;i < list.size();i++) {
			FileInfo subinfo = list.get(i);
			// Compares by identity, not by id, so only that exact object is removed; removal stops
			// scanning that level but does not stop searches in sibling subtrees.
			if(subinfo == info) {
				list.remove(subinfo);
				break;
			}
			else {
				if(subinfo.isDir()) {
					removeSubInfoCycle(subinfo.getSubList(), info);
				}
			}
		}
	}

	public void clearPath() {
		// Only the attention path is reset, so the next getLocalPath for TYPE_DOWNLOAD_ATTENTION
		// rebuilds it from the current id, name and params.
		mAttentionPath = null;
	}
}

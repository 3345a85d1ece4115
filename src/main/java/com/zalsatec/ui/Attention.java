/*
 * Keeps a tree of watched server files and directories, saved as XML under the user directory, and
 * drives their listing and download through MainActivity. Adding a directory queues it in
 * mCurrentVisit. startVisitDir then picks the first directory whose transfer status is 2, marks it
 * 1 and requests its listing. setDirList takes the reply, files the children into the tree and
 * marks new subdirectories 2, so the walk goes one directory at a time, paced by a 500 ms Handler
 * message and guarded by mVisiting. mSync, set by resetSync, decides whether files are downloaded,
 * and mModified decides whether save writes anything.
 */
package com.zalsatec.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalsatec.tools.FileInfo;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.ParseJson;
import com.zalsatec.tools.Tools;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Attention {
	/**
	 * Passed as the destination argument of every listDirFile request that startVisitDir sends.
	 */
	public final static int DST_ADD_DIR = 0;
	private static final String TAG = "Attention";
    private boolean mDebug = false;
    private DocumentBuilderFactory mDbf = null;
	private DocumentBuilder mDb = null;
	private Document mDoc = null;
	private Params mParams = null;
	private String mPath = null;
	/**
	 * Holds only the entries added directly; children learned from listings are nested in their
	 * parent's sub list, not added here.
	 */
	private List<FileInfo> mAttentionList = new ArrayList<FileInfo>();
	private MainActivity mActivity = null;
	/**
	 * Roots of directory trees still being listed; a root leaves when its whole tree is listed,
	 * when it is removed, or on cancel or reload.
	 */
	private List<FileInfo> mCurrentVisit = new ArrayList<FileInfo>();
	/**
	 * True when the last resetSync found downloading allowed; file downloads are only started
	 * while it is set.
	 */
	private boolean mSync = false;
	/**
	 * True from the moment startVisitDir sends a listing until setDirList receives a reply, so at
	 * most one listing is in flight.
	 */
	private boolean mVisiting = false;
	/**
	 * Set by every change that should reach disk; save writes nothing while it is false.
	 */
	private boolean mModified = false;
	/**
	 * Any message, whatever its what value, runs one step of the directory walk.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			startVisitDir();
		}
	};
	
	/**
	 * The constructor loads at once, so the list is ready and any directory saved while waiting
	 * for a listing gets a walk scheduled.
	 */
	public Attention(MainActivity activity, Params p) {
		mActivity = activity;
		mParams = p;
		mPath = Tools.getUserDir (mParams) + "/attention.xml";
		load ();
	}
	
	public void reload() {
		// The queue is cleared first because loadList re-adds every saved directory whose status
		// is 2.
		mCurrentVisit.clear ();
		load ();
	}

	public void addAttentionFile(FileInfo fileinfo) {
		addAttention (fileinfo);
        mModified = true;
        refreshAll ();
        mActivity.refreshTransport();
	}
	
	public void addAttentionList(List<FileInfo> list) {
		// A null list changes nothing; an empty list still sets mModified and refreshes.
		if (list != null) {
			for(int i = 0; i < list.size(); i++)
				addAttention (list.get(i));
            mModified = true;
            refreshAll ();
            mActivity.refreshTransport();
		}
	}

    public void removeAttentionFile(FileInfo fileinfo) {
        // Unlike adding, removal does not call refreshTransport.
        removeAttention (fileinfo);
        mModified = true;
        refreshAll ();
    }

	public void removeAttentionList(List<FileInfo> list) {
		if (list != null) {
			for(int i = 0; i < list.size(); i++)
				removeAttention (list.get(i));
            mModified = true;
            refreshAll ();
		}
	}
	
	public void setDirList (String dirList) {
		// mVisiting is cleared first, so even a malformed reply frees the walk; such a reply
		// returns before the next walk step is scheduled.
		mVisiting = false;
		if(mDebug)
			Log.d(TAG, "setDirList, server result " + dirList);
		// The reply has four "@@@"-separated parts: parent id, directory JSON, file JSON and a
		// fourth part that is not read here.
		String[] ret = dirList.split ("@@@");
		if(ret.length != 4)
			return;
		// Passed to parseListFile as the privilege unless a visited tree holds the parent, in
		// which case the parent's privilege replaces it.
		int flag = 65535;
		String parentid = ret[0];
        // The listed parent is marked 1 in whichever visited tree contains it.
        for (int i = 0; i < mCurrentVisit.size(); i++) {
			FileInfo dirinfo = mCurrentVisit.get(i);
			FileInfo info = dirinfo.getInfo (parentid);
			if (info != null) {
				info.setTransStatus (1);
				flag = info.getPrivilege();
				refreshAll ();
			}
		}
		List<FileInfo> list = new ArrayList<FileInfo> ();
		list = ParseJson.parseListDir(ret[1], list, parentid);
		list = ParseJson.parseListFile(ret[2], list, parentid, flag);
		boolean dorefresh = false;
		for (int i = 0; i < list.size (); i++) {
			FileInfo fileinfo = list.get(i);
			// addInfo with insert true hangs each child under its parent in the tree and rejects
			// ids already present, so a repeated listing adds nothing twice.
			if (addInfo(fileinfo, true)) {
				if(fileinfo.isDir()) {
					// A new subdirectory gets status 2, which makes getPrepareVisit choose it on a
					// later walk step.
					addDir (fileinfo);
					dorefresh = true;
				} else if (mSync) {
                    fileinfo.setTransStatus (2);
				}
			}
		}
		if (dorefresh)
		    refreshAll();
		if (mDebug) {
            Log.d(TAG, "now dump mCurrentVisit");
            dump (mCurrentVisit);
        }
		// Only the first fully listed tree is finished per reply; the break is needed because the
		// list is changed inside the loop, and other finished trees are caught on later replies.
		for (int i = 0; i < mCurrentVisit.size(); i++) {
			FileInfo info = mCurrentVisit.get(i);
			if (getDirListFinish(info)) {
                downloadDir(info, false);
				refreshAll();
				mCurrentVisit.remove(info);
				break;
			}
		}
		mActivity.syncDiskWidget(parentid);
		// Schedules the next listing 500 ms later, after mVisiting was cleared above.
		mHandler.sendMessageDelayed (mHandler.obtainMessage(0), 500L);
	}
	
	private void addAttention(FileInfo fileinfo) {
		if (mDebug)
			Log.d(TAG, "=================== now addAttention " + fileinfo);
		// Entries that cannot be downloaded are never added.
		if (!fileinfo.canDownload()) {
			if (mDebug)
				Log.d(TAG, "fileinfo.getName() can not be download");
			return;
		}
		// addInfo returns false for an id already in the tree, so adding twice has no effect.
		if (addInfo (fileinfo, false)) {
			if (fileinfo.isDir()) {
				mCurrentVisit.add(fileinfo);
				addDir (fileinfo);
				startVisitDir ();
			} else {
				// Without mSync the file keeps sync status 1, which resetSync later uses to start
				// its download.
				if (!mSync) {
					Log.d(TAG, "now mSync is " + mSync);
					return;
				}
                mActivity.downloadFile(fileinfo, false, false, false, false);
			}
		}
	}
	
	private void removeAttention(FileInfo fileinfo) {
		if(mDebug)
			Log.d(TAG, "=================== now removeAttention" + fileinfo);
        // The transfer is stopped before the entry leaves the tree; the queue loop runs backwards
        // so a removal does not skip the next entry.
        fileinfo.setSyncStatus(3);
        mActivity.stopTransport(fileinfo, false);
        removeInfo (fileinfo.getId());
        for (int i = mCurrentVisit.size() - 1; i >= 0; i--) {
            if (fileinfo.getId().equals(mCurrentVisit.get(i).getId()))
                mCurrentVisit.remove(i);
        }
		// Local copies are deleted last, walking the removed entry's own sub list.
		if (fileinfo.isDir())
			removeDir (fileinfo);
		else
			removeFile (fileinfo.getId ());
	}
	
	/**
	 * Files always count as done; a directory needs status 1 and every descendant done, so dir A
	 * at 1 with subdirectory B at 2 returns false until B is listed.
	 */
	private boolean getDirListFinish(FileInfo info) {
		if(info.isDir()) {
			if (info.getTransStatus() != 1)
				return false;
			for (int i = 0; i < info.getSubList().size(); i++) {
				if (!getDirListFinish (info.getSubList().get(i)))
					return false;
			}
		}
		return true;
	}

	public void setSyncStatus(String fileid, int status) {
		if (fileid == null)
			return;
		FileInfo attinfo = getAttentionInfo (fileid);
		if (attinfo != null) {
			attinfo.setSyncStatus(status);
            // Applies the pending upload time that syncStatus stored when it saw a newer server
            // version.
            if (attinfo.getNewUploadTime () != null) {
            	attinfo.setUploadTime (attinfo.getNewUploadTime ());
            	attinfo.setNewUploadTime (null);
            }
			if (mDebug)
				Log.d(TAG, "attention setSyncStatus " + attinfo);
            mModified = true;
		}
	}

	public void setAttentionStatus(String parentDirId, List<FileInfo> list) {
        // With no parent id, entries are matched by id anywhere in the tree; with one, entries
        // under that parent that are missing from the list are also flagged.
        if (parentDirId == null)
            setAttentionStatus (list, mAttentionList);
        else
        	setAttentionStatus (parentDirId, list, mAttentionList);
	}

    public void resetSync() {
        // Work is done only when the permission changes; an unchanged value is just stored.
        boolean sync = downloadNow ();
		if (sync && !mSync) { // start sync download
			mSync = sync;
			for (int i = 0; i < mAttentionList.size(); i++) {
				FileInfo fileinfo = mAttentionList.get(i);
				if (fileinfo.isDir()) {
					// Directories at 2 or 1 are still being listed, so setDirList starts their
					// download when their listing is done.
					if (fileinfo.getTransStatus() == 2) 
						continue;
					if (fileinfo.getTransStatus() == 1)
						continue;
					downloadDir(fileinfo, false);
					continue;
				}
				// a file added into attention list that needs download
				if (fileinfo.getSyncStatus() != 1)
					continue;
                mActivity.downloadFile(fileinfo, false, false, false, false);
			}
            mActivity.refreshTransport();

		} else if (!sync && mSync) { // stop sync download
			mSync = sync;
			// Stopping skips the same still-listing directories and stops every other top-level
			// entry.
			for (int i = 0; i < mAttentionList.size(); i++) {
				FileInfo fileinfo = mAttentionList.get(i);
				if (fileinfo.isDir()) {
					if (fileinfo.getTransStatus() == 2) 
						continue;
					if (fileinfo.getTransStatus() == 1)
						continue;
				}
                mActivity.stopTransport(fileinfo, false);
			}
		} else 
			mSync = sync;
		if (mDebug)
			Log.d(TAG, "now set sync " + mSync);
	}
	
	private void loadList(List<FileInfo> list, NodeList itemNodes) {
		for (int i = 0; i < itemNodes.getLength (); i++) {
			Element itemElement = (Element) itemNodes.item(i);
			NodeList childNodes = itemElement.getChildNodes();
			// Each item is rebuilt from its child nodes, and then getStatusCycle recomputes its
			// sync status from the local disk.
			FileInfo fileinfo = new FileInfo(3);
			fileinfo.loadItem (childNodes, mParams);
			getStatusCycle (fileinfo);
			list.add (fileinfo);
			// Directories saved while waiting for a listing are queued again so the walk resumes.
			if(fileinfo.isDir() && fileinfo.getTransStatus() == 2) {
    			mCurrentVisit.add(fileinfo);
    		}
		}
	}
	
	private void addDir(FileInfo fileinfo) {
		if (fileinfo != null) {
			// The sub list is emptied so a listing rebuilds it from scratch, and status 2 marks
			// the directory as waiting to be listed.
			fileinfo.getSubList().clear();
			fileinfo.setTransStatus(2);
		}
	}
	
	private void removeFile(String fileid) {
	    if (mDebug)
	        Log.d(TAG, "=== removeFile " + fileid);
	    // The path is the user directory string with the id appended directly, with no separator.
	    String dir = Tools.getUserDir(mParams) + fileid;
	    Tools.removeDir (dir);
	}
	
	/**
	 * Only files under the directory are deleted, recursing through subdirectories; nothing is
	 * deleted for a directory itself.
	 */
	private void removeDir(FileInfo dirinfo) {
	    if (mDebug)
	        Log.d(TAG, "=== removeDir" + dirinfo);
	    if (dirinfo != null && dirinfo.getSubList() != null) {
	        for (int i = 0; i < dirinfo.getSubList().size(); i++) {
	            FileInfo info = dirinfo.getSubList().get(i);
	            if (info.isDir())
	                removeDir (info);
	            else
	                removeFile (info.getId());
	        }
	    }
	}
	
	private void getStatusCycle(FileInfo fileinfo) {
		// Status 4 is kept on every entry; other directories become 3. A file becomes 3 when its
		// local copy exists and either its length equals the recorded size or its upload time has
		// no time part; otherwise it becomes 1 unless it is 2. For example, a local length of 80
		// against a size of 100 with a full time gives 1.
		if (fileinfo.isDir()) { 
			if (fileinfo.getSyncStatus() != 4)
				fileinfo.setSyncStatus(3);
			for (int i = 0; i < fileinfo.getSubList().size (); i++)
				getStatusCycle (fileinfo.getSubList().get(i));
		} else { // a file with sync status 4 keeps its status
			if (fileinfo.getSyncStatus() != 4) {
				File file = new File (fileinfo.getLocalPath(mParams));
				if (file.exists () && (file.length () == fileinfo.getSize () || !isFullTime (fileinfo.getUploadTime ()))) 
					fileinfo.setSyncStatus(3);
				else if (fileinfo.getSyncStatus() != 2)// sync status 2 is left unchanged
					fileinfo.setSyncStatus(1);
			}
		}
	}
	
	private void load() {
		mAttentionList.clear ();

		File file = new File (mPath);
		// With no saved file the list stays empty and no walk is scheduled.
		if(file.exists()) {
			try {
				mDbf = DocumentBuilderFactory.newInstance ();
				mDb = mDbf.newDocumentBuilder ();
				mDoc = mDb.parse (file);
				mDoc.normalize();
				Element element = mDoc.getDocumentElement();
				NodeList itemNodes = element.getChildNodes ();
				loadList (mAttentionList, itemNodes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(mDebug) {
				Log.d(TAG,"after load, now dump");
				dump (mAttentionList);
			}
			mHandler.sendMessageDelayed (mHandler.obtainMessage(0), 500L);
		}
	}
	
	public void save() {
		// The whole file is rebuilt from scratch under an "attention" root each time.
		if (mModified) {
			try{
				mDbf = DocumentBuilderFactory.newInstance ();
				mDb = mDbf.newDocumentBuilder ();
				mDoc = mDb.newDocument ();
				Element rootElement = mDoc.createElement("attention");
				mDoc.appendChild(rootElement);
				if (mDebug)
					Log.d(TAG, "now save, list length " + mAttentionList.size());
				saveList (mAttentionList, rootElement);
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Transformer transformer = tFactory.newTransformer ();
				DOMSource source = new DOMSource (mDoc);
				StreamResult result = new StreamResult (new File(mPath));
				transformer.transform (source, result);
			}catch(Exception e){
				e.printStackTrace();
			}
		}	
	}

	private void saveList(List<FileInfo> list, Element parentElement) {
		if(mDebug)
			Log.d(TAG, "now saveList size " + list.size ());
		for(int i = 0; i < list.size(); i++){
			FileInfo fileinfo = list.get(i);
			Element element = mDoc.createElement("item");
			parentElement.appendChild(element);
			//a directory whose listing is unfinished is saved without its sub list,
			//to be listed again
			if (fileinfo.isDir() && fileinfo.getTransStatus() == 1) {
				fileinfo.setTransStatus(2);
				fileinfo.getSubList().clear();
			}
			fileinfo.saveItem (element, mDoc, mParams);
		}
	}

    // search on all the fileinfo and it's child info
	private FileInfo findFileInfo(String id, List<FileInfo> list) {
		for (int i = 0; i < list.size(); i++) {
			FileInfo fileinfo = list.get(i);
			if(fileinfo.getId().equals(id)) {
				if(mDebug)
					Log.d(TAG, "already found");
				return fileinfo;
			}
			if (fileinfo.isDir()) {
				FileInfo info = findFileInfo(id, fileinfo.getSubList ());
				if (info != null)
					return info;
			}
		}
		return null;
	}

	private boolean addInfo(FileInfo fileinfo, boolean insert) {
		if (fileinfo == null)
			return false;
		if (getAttentionInfo (fileinfo.getId ()) != null) {
			if(mDebug)
				Log.d(TAG,"fileinfo.getName() already exists in attention list");
            return false;
		}  
		// New directories start at sync status 3 and new files at 1.
		if(fileinfo.isDir())
			fileinfo.setSyncStatus (3);
		else
			fileinfo.setSyncStatus(1);
		if (insert) { // add into the sub list of its parent directory
	    	// If the parent is not in the tree, the entry is added nowhere, yet true is still
	    	// returned because only the duplicate check decides the result.
	    	FileInfo info = findFileInfo(fileinfo.getParentId(), mAttentionList);
	    	if (info != null) {
	    		info.getSubList().add(fileinfo);
	    		if(mDebug)
	    			Log.d(TAG, "now add info " + fileinfo.getId() + ", sublist size " + info.getSubList().size());
	    	}
	    } else 
	    	mAttentionList.add(fileinfo);     	
		return true;
	}
	
    private void removeInfo(String fileid) {
    	if(fileid == null)
    		return;
    	// The statuses of the whole subtree are reset before it is detached, either from the top
    	// level or from its owning tree.
    	for (int i = 0; i < mAttentionList.size(); i++) {
    		FileInfo fileinfo = mAttentionList.get(i).getInfo (fileid);
    		if(fileinfo != null) {
    			fileinfo.setTransStatusAll (0, 2);
                fileinfo.setSyncStatusAll (0, 2);
    			if(fileinfo == mAttentionList.get(i))
    				mAttentionList.remove(i);
    			else
    				mAttentionList.get(i).removeSubInfo(fileinfo);
    			return;
    		}
    	}
    }

    private void downloadDir(FileInfo dir, boolean force) {
        if(mDebug)
            Log.d(TAG, "@@@@@@@@@@@ downloadDir, hasFile " + dir.hasFile() + ", needTrahsport " + dir.needTransport ());
		// A download starts only for a directory that has a file needing transport while mSync is
		// set; otherwise the whole subtree is marked 4.
		if (dir.hasFile() && dir.needTransport () && mSync) {
            mActivity.downloadFile(dir, false, false, force, true);
            dir.setTransStatusAll (3, 0);
        } else
            dir.setTransStatusAll (4, 0);
    }
    
    public List<FileInfo> getList() {
    	return mAttentionList;
    }
    
    private void dump(List<FileInfo> list) {
    	if (mDebug)
    		Log.d(TAG, "now dump, list.size() " + list.size());
    	for(int i = 0; i < list.size(); i++) {
    		FileInfo info = list.get(i);
    		if (mDebug)
    			Log.d(TAG, "dump item " + info);
    		if (info.isDir())
    			dump (info.getSubList ());
    	}
    }
    
    private boolean downloadNow() {
        int status = Tools.getNetStatus (mActivity);
        if (mDebug)
            Log.d(TAG, "isDownloadNow() status " + status + ", net status " + mParams.getCache());
        // Cache "wifi" needs net status 1, cache "all" takes 1 or 2, and any other cache value
        // never allows downloading.
        return ("wifi".equals(mParams.getCache()) && status == 1) 
            || ("all".equals(mParams.getCache()) && (status == 1
            || status == 2));
    }

    private long getTime(String timestr, boolean full) {
		try {
			SimpleDateFormat sdf = null;
			if (full)
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			else
				sdf = new SimpleDateFormat("yyyy-MM-dd");
			ParsePosition pos = new ParsePosition(0);
			// parse with a ParsePosition returns null instead of throwing, so a bad string fails
			// at getTime and the method returns 0.
			Date date = sdf.parse(timestr, pos);
			return date.getTime();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
    
    private boolean isFullTime(String timestr) {
    	// A value counts as a full date-time when it contains a space.
    	return timestr != null && timestr.indexOf(" ") != -1;
    }

    // returns true when the current upload time is newer than the stored one
    private boolean newTime(FileInfo attinfo, FileInfo curinfo) {
    	if(curinfo.getUploadTime() == null || attinfo.getUploadTime() == null)
    		return false;
    	boolean curfull = isFullTime(curinfo.getUploadTime());
    	boolean attfull = isFullTime(attinfo.getUploadTime());
    	// Date-only values are never treated as newer.
    	if (!curfull || !attfull)
    		return false;
    	long curtime = getTime (curinfo.getUploadTime(), true);
    	long atttime = getTime (attinfo.getUploadTime(), true);
    	if(mDebug)
    		Log.d(TAG,"compare time " + curtime + ", " + atttime + " ? " + (atttime >= curtime));
    	// 0 means a parse failure and never counts as newer; stored time 1000 and current time
    	// 2000 give true.
    	if (atttime != 0 && curtime != 0 && atttime < curtime)
    		return true;
        return false;
    }

    private void syncStatus(FileInfo attinfo, FileInfo curinfo) {
        // The stored entry takes the current name; directories pass their stored status, 4 or 3,
        // to the listed entry.
        attinfo.setName (curinfo.getName());
        if (attinfo.isDir()) {
            if (attinfo.getSyncStatus() == 4)
                curinfo.setSyncStatus(4);
            else
                curinfo.setSyncStatus(3);
        } else {
        	// The same object means it was already replaced by its attention entry, so nothing
        	// needs comparing.
        	if (attinfo != curinfo) {
                if (mDebug) {
                    Log.d(TAG, "sync Status 1 " + attinfo);
                    Log.d(TAG, "sync Status 2 " + curinfo);
                }
                // A stored status of 2 is frozen until setSyncStatus is called with a new status.
                if (attinfo.getSyncStatus() == 2) // never change
                	return;
				// When the server copy is not newer, the status depends on the local file, using
				// the same test as getStatusCycle; mModified is set only when the stored status
				// changes.
				if (!newTime(attinfo, curinfo)) {
					if(mDebug)
						Log.d(TAG, "newTime return false");
                    if (attinfo.getLocalPath (mParams) != null) {
						File file = new File (attinfo.getLocalPath (mParams));
						if(file.exists() && (file.length () == attinfo.getSize () || !isFullTime(attinfo.getUploadTime())))                  {
                            curinfo.setSyncStatus (3);
                            if (attinfo.getSyncStatus() != 3) {
                                attinfo.setSyncStatus(3);
                                mModified = true;
                            }
                        } else {
                            curinfo.setSyncStatus (1);
                            if (attinfo.getSyncStatus() != 1) {
                                attinfo.setSyncStatus(1);
                                mModified = true;
                            }
                        }
                    } else {
                        curinfo.setSyncStatus (1);
                        if (attinfo.getSyncStatus() != 1) {
                            attinfo.setSyncStatus(1);
                            mModified = true;
                        }
                    }
                } else {
					if(mDebug)
						Log.d(TAG, "newTime return true");
                    // When the server copy is newer, the stored entry is marked 2 and takes the
                    // new size, and its new time waits in the new upload time field.
                    curinfo.setSyncStatus (2);
                    if (attinfo.getSyncStatus() != 2) {
                        attinfo.setSyncStatus(2);
                        attinfo.setSize (curinfo.getSize ());
                        attinfo.setNewUploadTime (curinfo.getUploadTime ());
                        mModified = true;
                    }
                }
            }
        }		
    }

	// sync attention dir status on every time list dir
    private void setAttentionStatus(List<FileInfo> curlist, List<FileInfo> attrList) {
		if(mDebug)
			Log.d(TAG,"setAttentionSatus , attrList size " + attrList.size() + ", curlist size " + curlist.size());
		// attrList may the top level attention list , curlist is filelist
		for (int i = 0; i < curlist.size(); i++) {
			FileInfo curinfo = curlist.get(i);
			// attrList is only logged; the lookup always searches the whole attention tree.
			FileInfo attinfo = getAttentionInfo (curinfo.getId ());
			if (attinfo != null) {
				syncStatus(attinfo, curinfo);
				// The listed entry is replaced by the shared attention object, so later status
				// changes show up in the caller's list.
				curlist.set (i, attinfo);
			}
		}
	}
    
    /**
     * Attention entries under parentDirId that are missing from curlist
     * get sync status 4 for themselves and their children.
     */
	private void setAttentionStatus(String parentDirId, List<FileInfo> curlist, List<FileInfo> attrList) {
		if(mDebug)
			Log.d(TAG,"setAttentionStatus parentDirId " + parentDirId + ", attrList size " + attrList.size() + ", curlist size " + curlist.size());
		if (parentDirId == null || curlist == null || attrList == null) 
			return;
		// Each entry at any depth whose parent id matches is checked, since the loop recurses into
		// every directory's sub list with the same parent id.
		for (int i = 0; i < attrList.size(); i++) { // for same layer
    		FileInfo attinfo = attrList.get(i);
    		if (parentDirId.equals(attinfo.getParentId())) {
    			boolean found = false;
    			for (int j = 0; j < curlist.size(); j++) {
    				FileInfo curinfo = curlist.get(j);
    				if (curinfo.getId() != null && curinfo.getId().equals(attinfo.getId())) {
    					found = true;
    					if (mDebug)
    						Log.d(TAG, "found " + curinfo.getName() + ", " + attinfo.getName());
    					syncStatus (attinfo, curinfo);
    					if (mDebug)
    						Log.d(TAG, "after sync, status " + curinfo.getSyncStatus() + ", " + attinfo.getSyncStatus());
    					curlist.set(j, attinfo);// replace with the attention entry
    					break;
    				}
    			}
    			if (!found) { // found in attention list but not in curlist
    				if (mDebug)
    					Log.d(TAG, attinfo.getName() + " not found");
                    // A missing entry and its whole subtree are marked 4, which getStatusCycle and
                    // syncStatus then keep.
                    attinfo.setSyncStatusAll (4, 2);
                    mModified = true;
    			}
    		} 
    		if (attinfo.isDir()) // go to child layer but for same parentid
        		setAttentionStatus  (parentDirId, curlist, attinfo.getSubList());
    	}
    }


	// find file in attention file group, 
	// maye inside a sub dir
	private FileInfo getAttentionInfo(String fileid) {
		if (fileid == null)
			return null;
		// Returns the match from the first top-level tree whose getInfo finds the id.
		for (int i = 0; i < mAttentionList.size(); i++) {
			FileInfo info = mAttentionList.get(i);
			FileInfo info1 = info.getInfo (fileid);
			if (info1 != null)
				return info1;
		}
		return null;
	}
	
	// in the list, from first element to last element, 
	// find first directory waiting to be listed, checking every directory
	// before its sub list

	private FileInfo getPrepareVisit(List<FileInfo> list) {
    	FileInfo result = null;
    	if (list == null)
    		return null;
    	for (int i = 0; i < list.size(); i++) {
    		FileInfo info = list.get(i);
    		if (info.isDir()) {
    			if(mDebug)
    				Log.d(TAG,"getPrepareVisit " + info);
    			// A waiting directory is returned before its own sub list is searched; files are
    			// skipped.
    			if (info.getTransStatus() == 2) {
    				result = info;
    				break;
    			}
    			else {
    				result = getPrepareVisit (info.getSubList());
    				if (result != null)
    					break;
    			}
    		}
    	}
    	return result;
    }
	
	private void startVisitDir() {
        if (mVisiting) 
            return;
		FileInfo fileinfo = getPrepareVisit (mCurrentVisit);
		if(mDebug)
			Log.d(TAG, "getPrepareVisit return " + fileinfo);
		if (fileinfo != null) {
			mVisiting = true;
			// It is marked 1 before the request so that it cannot be picked again.
			fileinfo.setTransStatus (1);
			mActivity.listDirFile (fileinfo.getId(), DST_ADD_DIR);
		}
	}
	
	public void cancelAttention() {
		if (mDebug)
			Log.d(TAG, "now cancelAttention");
		mVisiting = false;
		// A copy is iterated because removeAttention changes mCurrentVisit; removal also stops
		// transfers and deletes local files.
		removeAttentionList (new ArrayList<FileInfo>(mCurrentVisit));
		mCurrentVisit.clear ();
	}
	
	private void refreshAll() {
		mActivity.reloadAllList();
	}
	
	public void resetName(String id, String name) {
		if (id == null || name == null)
			return;
		FileInfo info = findFileInfo (id, mAttentionList);
		if (info != null) {
			// Only files are renamed; a directory name is left as it was.
			if(!info.isDir())
				renameFile (info, name);
		}
	}
	
	private void renameFile(FileInfo info, String name) {
		// The old path must be read before setName and clearPath so that getLocalPath recomputes
		// the new one.
		String path = info.getLocalPath (mParams);
		File file = new File (path);
		info.setName(name);
		info.clearPath ();
		String newpath = info.getLocalPath (mParams);
		if (file.exists ())
			file.renameTo (new File(newpath));
		// The change is recorded even when no local copy existed to move.
		mModified = true;
	}
}

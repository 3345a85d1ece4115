/*
 * Turns JSON replies into FileInfo and CommentInfo lists and reads single string values. Each list
 * parser expects an object with a 'list' array and builds one item per element. It walks that
 * element's key names and copies the recognised ones, then appends the item to the list passed in
 * and returns that same list. Unknown keys are skipped. Any exception stops parsing and is
 * printed, and the items added so far stay in the list.
 */
package com.zalsatec.tools;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseJson {
	private static final String TAG = "ParseJson";
	private static final boolean mDebug = false;

	public ParseJson() {

	}

	
	 
	/**
	 * get directory list by json text
	 * 
	 * @param data json text
	 * @param listDir list the directories are added to
	 * @param parent_id parent folder id
	 * @return list
	 */
	public static List<FileInfo> parseListDir(String data, List<FileInfo> listDir, String parent_id) {
		try {
			// A malformed string, a missing 'list' key or a non-array value throws here and is
			// caught below, so the list comes back unchanged.
			JSONObject json = new JSONObject(data);
			JSONArray array = (JSONArray) json.get("list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp = (JSONObject) array.get(i);
				JSONArray tarray = temp.names();
				// Type 0 is used for directory entries here and 2 for file entries in the parsers
				// below.
				FileInfo fileInfo = new FileInfo(0);
				for (int j = 0; j < tarray.length(); j++) {
					String name = (String) tarray.get(j);
					if (name.equals("dirid")) {
						// The cast requires dirid to be a JSON string; a numeric id throws
						// ClassCastException and ends parsing of the remaining entries.
						fileInfo.setId((String) temp.get(name));
					}
					if (name.equals("dirname")) {
						fileInfo.setName(temp.getString(name));
					}
					if (name.equals("privilege")) {
						fileInfo.setPrivilege(temp.getInt(name));
					}

					// Set again on every key pass, which gives the same result as setting it once.
					fileInfo.setDir(true);
					fileInfo.setParentId(parent_id);

				}
				listDir.add(fileInfo);
			}
		} catch (Exception e) {
			Log.d(TAG, "result "+data);
			e.printStackTrace();
		}

		return listDir;
	}

	/**
	 * get information of files by json text
	 * 
	 * @param data json text
	 * @param listFile list the files are added to
	 * @param parent_id id of Dir
	 * @param privilege privilege given to every file
	 * @return Files list
	 */
	public static List<FileInfo> parseListFile(String data, List<FileInfo> listFile, String parent_id, int privilege) {
		try {
			JSONObject json = new JSONObject(data);
			JSONArray array = (JSONArray) json.get("list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp = (JSONObject) array.get(i);
				JSONArray tarray = temp.names();
				FileInfo fileInfo = new FileInfo(2);
				for (int j = 0; j < tarray.length(); j++) {
					String name = (String) tarray.get(j);
					if (name.equals("fileid")) {
						fileInfo.setId((String) temp.get(name));
					}
					if (name.equals("name")) {
						fileInfo.setName(temp.getString(name));
					}
					if (name.equals("size")) {
						fileInfo.setSize(temp.getLong(name));
					}
					if (name.equals("time")) {
						fileInfo.setUploadTime(temp.getString(name));
					}

					if (name.equals("modifytime")) {
						fileInfo.setModifyTime(temp.getString(name));
					}
					if (name.equals("memo")) {
						fileInfo.setMemo(temp.getString(name));
					}
					if (name.equals("state")) {
						fileInfo.setNetStatus(temp.getInt(name));
					}
					if (name.equals("logourl")) {
						fileInfo.setLogoUrl(temp.getString(name));
					}
					fileInfo.setDir(false);
					fileInfo.setParentId(parent_id);
				}
				// Every file gets the caller's privilege; a privilege key in the entry is not
				// read.
				fileInfo.setPrivilege(privilege);
				// files with state 1 are left out
				if(fileInfo.getNetStatus() != 1)
					listFile.add(fileInfo);
			}

		} catch (Exception e) {
			Log.d(TAG, "result "+data);
			e.printStackTrace();
		}
		
		return listFile;
	}

	/**
	 * Search results differ from parseListFile: size is kept as a string, the upload time comes
	 * from 'uploadtime', privilege comes from each entry as a string, the parent id is orgid, no
	 * directory flag is set and no entry is filtered out.
	 */
	public static List<FileInfo> paresSearchListFile(String data, List<FileInfo> searchFile, String orgid) {
		try {
			JSONObject json = new JSONObject(data);
			JSONArray array = (JSONArray) json.get("list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp = (JSONObject) array.get(i);
				JSONArray tarray = temp.names();
				FileInfo info = new FileInfo(2);
				for (int j = 0; j < tarray.length(); j++) {
					String name = (String) tarray.get(j);
					if (name.equals("fileid")) {
						info.setId((String) temp.get(name));
					}
					if (name.equals("name")) {
						info.setName(temp.getString(name));
					}
					if (name.equals("size")) {
						info.setSizeStr(temp.getString(name));
					}
					if (name.equals("uploadtime")) {
						info.setUploadTime(temp.getString(name));
					}
					if (name.equals("logourl")) {
						info.setLogoUrl(temp.getString(name));
					}
					if (name.equals("privilege")) {
						info.setPrivilege(temp.getString("privilege"));
					}
					info.setParentId(orgid);
				}
				searchFile.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return searchFile;
	}

	
	public static List<CommentInfo> parseComment(String data, List<CommentInfo> listComment) {
		try {
			JSONObject json = new JSONObject(data);
			JSONArray array = (JSONArray) json.get("list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp = (JSONObject) array.get(i);
				JSONArray tarray = temp.names();
				CommentInfo commentInfo = new CommentInfo();
				for (int j = 0; j < tarray.length(); j++) {
					String name = (String) tarray.get(j);
					if (name.equals("name")) {
						commentInfo.mName = (String) temp.get(name);
					}
					if (name.equals("posttime")) {
						commentInfo.mPostTime = (String) temp.get(name);
					}
					
					if (name.equals("content")) {
						commentInfo.mContent = temp.getString(name);
						// Removes every literal '<br />' from the comment text; other markup
						// stays.
						commentInfo.mContent = commentInfo.mContent.replaceAll("<br />", "");
					}
				}
				listComment.add(commentInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return listComment;
	}
	
	

	/**
	 * Returns an empty string when the text is not a JSON object or the key is absent, so callers
	 * cannot tell a missing key from an empty value.
	 */
	public static String getValue(String json, String key){
		String value = "";
		try {
			JSONObject jo = new JSONObject(json);
			value = jo.getString(key);
		} catch (Exception e) {
		}
		return value;
	}
}

/*
 * Stores account and browsing settings in the app's default SharedPreferences. Each setter puts
 * one value through the shared editor and commits it at once, so a later getter sees the new
 * value. Getters fall back to the *_DEFAULT constants or an empty string when a key was never
 * written. getAccountPath combines the stored user name, domain and sub-account flag into one path
 * segment.
 */
package com.zalsatec.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Params {
	private final  static String TAG="Params";
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPEdit;
	/**
	 * Returned by getAccountPath when no user name is stored.
	 */
	private static final String ACCOUNT_PATH_DEFAULT = "unknown";

	public static final String SET_SAVE_ACCOUNT = "save_account";
	public static final boolean SET_SAVE_ACCOUNT_DEFAULT = true;
	public static final String SET_USER_NAME = "user_name";
	public static final String SET_PASSWD = "passwd";
	public static final String SET_SUB_ACCOUNT = "master_account";
	public static final boolean SET_SUB_ACCOUNT_DEFAULT = false;
	public static final String SET_REAL_SUB_ACCOUNT = "real_master_account";
	public static final boolean SET_REAL_SUB_ACCOUNT_DEFAULT = true;
	public static final String SET_DOMAIN = "domain";

	public static final String SET_CURRENT_DIR_ID = "current_dir";
	public static final String SET_ROOT_DIR_ID = "root_dir";
	public static final String SET_SORT = "sort";
	public static final String SET_CACHE = "cache";
	public static final String SET_SEARCH = "search";
	public static final String SET_FIRST_TIME = "first_time";
	
	/**
	 * Same value as SET_CACHE_WIFI, so an unset cache choice reads as wifi.
	 */
	public static final String SET_CACHE_DEFAULT = "wifi";
	public static final String SET_CACHE_NONE = "none";
	public static final String SET_CACHE_WIFI = "wifi";
	public static final String SET_CACHE_ALL = "all";
	
	/**
	 * Same value as SET_SORT_TIME, so an unset sort order reads as time.
	 */
	public static final String SET_SORT_DEFAULT = "time";
	public static final String SET_SORT_NAME = "title";
	public static final String SET_SORT_NAMEDESC = "titledesc";
	public static final String SET_SORT_TIME = "time";
	public static final String SET_SORT_TIMEDESC = "timedesc";
	
	private String mCurrentDirId = null;
	
	public Params(Context context){
		// Reads go through mPreference and writes through mPEdit; both come from the same default
		// preferences file.
		mPreference = PreferenceManager.getDefaultSharedPreferences(context); 
		mPEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
	}
	
    public void setSaveAccount(boolean set){
    	mPEdit.putBoolean(SET_SAVE_ACCOUNT, set);
        // commit writes synchronously and returns whether it succeeded; this setter and the others
        // ignore that result.
        mPEdit.commit();  
    }
    
    public boolean getSaveAccount(){
       	return mPreference.getBoolean(Params.SET_SAVE_ACCOUNT, SET_SAVE_ACCOUNT_DEFAULT);
    }
    
    public void setUserName(String user_name){
    	mPEdit.putString(SET_USER_NAME, user_name);
        mPEdit.commit();
    }
    
    public String getUserName(){
           return mPreference.getString(SET_USER_NAME, "");
    }
    
    public void setPasswd(String passwd){
    	mPEdit.putString(SET_PASSWD, passwd);
        mPEdit.commit();  
    }
    
    public String getPasswd(){
    	   return mPreference.getString(SET_PASSWD, "");
    }
    
    public void setDomain(String domain){
    	mPEdit.putString(SET_DOMAIN, domain);
        mPEdit.commit();
    }
    
    public String getDomain(){
        return mPreference.getString(SET_DOMAIN, "");
    }
    
    public void setRealSubAccount(boolean set){
    	mPEdit.putBoolean(SET_REAL_SUB_ACCOUNT, set);
        mPEdit.commit();  
    }
    
    /**
     * Derived from the stored user name rather than from SET_REAL_SUB_ACCOUNT: true when the name
     * holds no '@', e.g. 'bob' gives true and 'bob@corp' gives false.
     */
    public boolean getRealSubAccount(){
    	String username = mPreference.getString(SET_USER_NAME, "");
    	Log.d(TAG, "============================ username "+username+", "+username.indexOf("@"));
    	return username.indexOf("@") == -1;
    }

    public void setSubAccount(boolean set){
    	mPEdit.putBoolean(SET_SUB_ACCOUNT, set);
        mPEdit.commit();  
    }
    
    public boolean getSubAccount(){
    	   return mPreference.getBoolean(SET_SUB_ACCOUNT, Params.SET_SUB_ACCOUNT_DEFAULT);
    }
	
    /**
     * An empty user name gives 'unknown'; with the sub-account flag set and a domain stored, user
     * 'bob' and domain 'corp' give 'bob_corp'; otherwise the result is just 'bob'.
     */
    public String getAccountPath(){
    	String domain = getDomain();
    	String username = getUserName();
    	if(username.length() == 0)
    		return ACCOUNT_PATH_DEFAULT;
    	if(getSubAccount() && domain.length()!=0)
    		return username+"_"+domain;
    	else
    		return username;
	}
    
	/**
	 * Directory ids read back as an empty string until one is stored.
	 */
	public void setCurrentDirId(String current_dir){
    	mPEdit.putString(SET_CURRENT_DIR_ID, current_dir);
        mPEdit.commit();  
    }
    
    public String getCurrentDirId(){
    	   return mPreference.getString(SET_CURRENT_DIR_ID, "");
    }
   
	public void setRootDirId(String root_dir){
    	mPEdit.putString(SET_ROOT_DIR_ID, root_dir);
        mPEdit.commit();  
    }
    
    public String getRootDirId(){
    	   return mPreference.getString(SET_ROOT_DIR_ID,"");
    }

	
	public String getSort(){
		return mPreference.getString(SET_SORT, SET_SORT_DEFAULT);
	}
	
	public void setSort(String sort){
		mPEdit.putString(SET_SORT, sort);
		mPEdit.commit();
	}
	
	public String getCache(){
		return mPreference.getString(SET_CACHE, SET_CACHE_DEFAULT);
	}
	
	public void setCache(String cache){
		mPEdit.putString(SET_CACHE, cache);
		mPEdit.commit();
	}
	
	public String getSearch(){
		return mPreference.getString(SET_SEARCH, "");
	}
	
	public void setSearch(String search){
		mPEdit.putString(SET_SEARCH, search);
		mPEdit.commit();
	}
	
	
	/**
	 * Reads true until setFirstTime has stored false; no method in this class sets it back to
	 * true.
	 */
	public boolean getFirstTime(){
       	return mPreference.getBoolean(Params.SET_FIRST_TIME, true);
	}
	
	public void setFirstTime(){
    	mPEdit.putBoolean(SET_FIRST_TIME, false);
        mPEdit.commit();
	}
	
	/**
	 * Resets only sort, cache and search to their defaults; user name, password, domain and
	 * directory ids stay stored.
	 */
	public void clearUserData(){
		mPEdit.putString(SET_SORT, SET_SORT_DEFAULT);
		mPEdit.putString(SET_CACHE, SET_CACHE_DEFAULT);
		mPEdit.putString(SET_SEARCH, "");
		
		mPEdit.commit();
	}
}

package com.quadelor.walkwebclient;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

import com.quadelor.walkwebclient.account.AccountManager;
import com.quadelor.walkwebclient.data.Config;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/***************************************************************
 * @description application level object, including app specific
 * data which is static and global
 * ************************************************************/
public class WalkApplication extends Application {

	public static final String TAG = "WalkApplication";
	
    // singleton instance of current application
    private static WalkApplication mInstance = null;
    
    // application home path, ../WalkWebClient
    private String mAppHomePath;
    
    // application home relative path, /WalkWebClient
    private final String mAppRelativeHome = "/WalkWebClient";
    
    // application configure files's storage path
    private String mAppConfigPath;
    
    // application resources's storage path
    private String mAppResPath;
    private String mAppResImagePath;
    
    // application accounts's storage path
    private String mAppAccountPath;
    
    // application downloads's storage path
    private String mAppDownloadPath;
    
    // Application Name
    private String mAppName = null;
    
    // Application in short Name
    private String mAppNameInShort = null;
    
    // mark app in safe mode, default is true
    private boolean mInSafeMode = true;
    
    // whether in background
    private boolean mInBackground = false;
    
    // timer for tracking transition between background and foreground
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    
    // in milliseconds, Max allowed duration between background and foreground transition
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    
    // cache of application configure
    private Map<String, Object> mAppConfig = null;
    
    // cache of navigation configure
    private List<Map<String, Object>> mNavigationConfig = null;
    
    // cache of local project configure
    private List<Map<String, Object>> mProjectConfig = null;
    
    // cache of local operation configure
    private List<Map<String, Object>> mOperationConfig = null;
    
    /**
     * Entries are keyed by activity name. Adding a second activity under the same name replaces
     * the first.
     */
    private Map<String, SafeActivity> mSafeActivities = new HashMap<String, SafeActivity> ();
    
    /***************************************************************
     * @description override calls basic initialization including 
     * path initialization and instance creation
     * ************************************************************/    
    @Override
    public void onCreate() {
    	
        // The instance is set before initAppPath() and super.onCreate(), so getInstance() returns
        // this object from then on instead of building one.
        mInstance = this;
        
        // set up the application's path specific for this application
        // IMPORTANT that must be setup before using
        initAppPath();
        
        super.onCreate();
       
    }
    
    /***************************************************************
     * @description create the storage path for this application
     * ************************************************************/    
    private void initAppPath() {
    	// check if external storage is available, if true, then use external dir, 
    	// otherwise, use the app's own files directory
    	if (!Environment.getExternalStorageState().equals(
    	    Environment.MEDIA_MOUNTED)) {
    		// Without mounted external storage, the home sits in the app's own files directory,
    		// e.g. ".../files" + "/WalkWebClient" gives ".../files/WalkWebClient".
    		mAppHomePath = getFilesDir().getPath()
                    + mAppRelativeHome;
    	} else {
			mAppHomePath = Environment.getExternalStorageDirectory()
			        .getPath() + mAppRelativeHome;
		}
    	mAppConfigPath = mAppHomePath + "/config";
    	mkDirs(mAppConfigPath);
    	
    	mAppResPath = mAppHomePath + "/res";
    	mAppResImagePath = mAppResPath + "/image";
    	// mkdirs() also creates missing parents, so this call creates the res directory as well.
    	mkDirs(mAppResImagePath);
    	
    	mAppAccountPath = mAppHomePath + "/account";
    	mkDirs(mAppAccountPath);
    	
    	mAppDownloadPath = mAppHomePath + "/download";
    	mkDirs(mAppDownloadPath);
    }
    
    /***************************************************************
     * @description create the given directory if it does not exist
     * ************************************************************/    
    private void mkDirs(String dirPath) {
    	// A null path is ignored.
    	if(dirPath != null) {
    		try {
    			File dirPathFile = new File(dirPath);
        		boolean isExists = dirPathFile.exists();
        		if (!isExists || !dirPathFile.isDirectory()) {
        			// The return value is not checked. Callers get the path string whether or not
        			// the directory exists.
        			dirPathFile.mkdirs();
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    	}
    }

    /***************************************************************
     * @description get singleton instance of WalkApplication
     * ************************************************************/    
    public static synchronized WalkApplication getInstance() {
    	if (mInstance == null) {
    		// This is only reached before onCreate() has run. Paths on such an object stay null,
    		// because initAppPath() is only called from onCreate().
    		mInstance = new WalkApplication();
    	}
    	
    	return mInstance;
    }
    
    /**
     * get application name
     */
    public String getAppName() {
    	try {
    		// The name is read once and kept. A later config reload does not change it. If the
    		// config is null, this returns null and tries again on the next call. A missing
    		// "app_name" key throws on toString() and falls back to the default name.
    		if(mAppName == null) {
        		if(getAppConfig(true) != null) {
        			mAppName = getAppConfig(true).get("app_name").toString();
        			if(mAppName == null || mAppName.isEmpty()) {
        				mAppName = "样例应用";
        			}
        		}
        	}
		} catch (Exception e) {
			e.printStackTrace();
			mAppName = "样例应用";
		}
    	
    	return mAppName;
    }
    
    /**
     * get application name, in short
     */
    public String getAppNameInShort() {
    	try {
    		// Same rules as getAppName(), using the "app_name_in_short" key.
    		if(mAppNameInShort == null) {
        		if(getAppConfig(true) != null) {
        			mAppNameInShort = getAppConfig(true).get("app_name_in_short").toString();
        			if(mAppNameInShort == null || mAppNameInShort.isEmpty()) {
        				mAppNameInShort = "样例应用";
        			}
        		}
        	}
		} catch (Exception e) {
			e.printStackTrace();
			mAppNameInShort = "样例应用";
		}
    	
    	return mAppNameInShort;
    }
    
    /**
     * get app's home storage path
     */
    public String getAppHomePath() {
    	return mAppHomePath;
    }
    
    /**
     * get app configuration's storage path
     */
    public String getAppConfigPath() {
    	return mAppConfigPath;
    }
    
    /**
     * get app's resource directory path
     */
    public String getAppResPath() {
    	return mAppResPath;
    }
    
    /**
     * get app's resource image directory path
     */
    public String getAppResImagePath() {
    	return mAppResImagePath;
    }
    
    /**
     * get app account's storage path
     */
    public String getAppAccountPath() {
    	return mAppAccountPath;
    }
    
    /**
     * get app's download storage path
     */
    public String getAppDownloadPath() {
    	return mAppDownloadPath;
    }
    
    /**
     * get (and create if needed) the folder of the signed-in user
     */
    public String getSignedUserFolder() {
    	// The folder is the account path plus the signed-in username, e.g. account path + "/" +
    	// "user1". It is created on every call if it is missing.
    	String strFolder = getAppAccountPath() + "/" + AccountManager.getUsername();
    	mkDirs(strFolder);
    	
    	return strFolder;
    }
    
    /**
     * Returns "" when no config can be loaded or "login_url" is absent. mAppConfig is read
     * directly because getAppConfig(true) has just filled it.
     */
    public String getLoginUrl() {
    	String strLoginUrl = "";
    	if(getAppConfig(true) == null) {
    		strLoginUrl = "";
    	} else {
    		if(mAppConfig.containsKey("login_url")) {
    			strLoginUrl = mAppConfig.get("login_url").toString();
    		} else {
    			strLoginUrl = "";
    		}
    	}
    	return strLoginUrl;
    }
    
    public String getChangePasswordUrl() {
    	String strUrl = "";
    	if(getAppConfig(true) == null) {
    		strUrl = "";
    	} else {
    		if(mAppConfig.containsKey("change_password_url")) {
    			strUrl = mAppConfig.get("change_password_url").toString();
    		} else {
    			strUrl = "";
    		}
    	}
    	return strUrl;
    }
    
    public String getLicenseKey() {
    	String strLicenseKey = "";
    	if(getAppConfig(true) == null) {
    		strLicenseKey = "";
    	} else {
    		if(mAppConfig.containsKey("license_key")) {
    			strLicenseKey = mAppConfig.get("license_key").toString();
    		} else {
    			strLicenseKey = "";
    		}
    	}
    	return strLicenseKey;
    }
    
    public String getProjectUrl() {
    	String strUrl = "";
    	if(getAppConfig(true) == null) {
    		strUrl = "";
    	} else {
    		if(mAppConfig.containsKey("project_url")) {
    			strUrl = mAppConfig.get("project_url").toString();
    		} else {
    			strUrl = "";
    		}
    	}
    	return strUrl;
    }
    
    public String getOperationUrl() {
    	String strUrl = "";
    	if(getAppConfig(true) == null) {
    		strUrl = "";
    	} else {
    		if(mAppConfig.containsKey("operation_url")) {
    			strUrl = mAppConfig.get("operation_url").toString();
    		} else {
    			strUrl = "";
    		}
    	}
    	return strUrl;
    }
    
    public String getWorkCountUrl() {
    	String strUrl = "";
    	if(getAppConfig(true) == null) {
    		strUrl = "";
    	} else {
    		if(mAppConfig.containsKey("work_count_url")) {
    			strUrl = mAppConfig.get("work_count_url").toString();
    		} else {
    			strUrl = "";
    		}
    	}
    	return strUrl;
    }
    
    /**
     * get application configure
     * @return application configure(key and value)
     */
    public Map<String, Object> getAppConfig(boolean bCached) {
    	// With bCached false the config is always reloaded from Config. With true it is only
    	// reloaded while the cache is null, so a failed load is retried next time.
    	if(mAppConfig == null || !bCached) {
    		mAppConfig = Config.getAppConfig(this);
    	}
    	
    	return mAppConfig;
    }
    
    /**
     * get configure of navigation
     * @param bCached
     */
    public List<Map<String, Object>> getLocalNavigationConfig(boolean bCached) {
    	if(mNavigationConfig == null || !bCached) {
    		mNavigationConfig = Config.getNavigationConfig(this);
    	}
    	
    	return mNavigationConfig;
    }
    
    /**
     * get configure of local project
     * @param bCached
     */
    public List<Map<String, Object>> getLocalProjectConfig(boolean bCached) {
    	if(mProjectConfig == null || !bCached) {
    		mProjectConfig = Config.getLocalProjectConfig(this);
    	}
    	
    	return mProjectConfig;
    }
    
    /**
     * get configure of local operation
     * @param bCached
     */
    public List<Map<String, Object>> getLocalOperationConfig(boolean bCached) {
    	if(mOperationConfig == null || !bCached) {
    		mOperationConfig = Config.getLocalOperationConfig(this);
    	}
    	
    	return mOperationConfig;
    }
    
    public boolean isInBackground() {
    	return mInBackground;
    }
    
    private void setInBackground(boolean bInBackground) {
    	mInBackground = bInBackground;
    }
    
    public boolean isApplicationSentToBackground(final Context context) {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      // Only the topmost task is checked. The result is true when that task's top activity belongs
      // to another package.
      List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1); 
      if (!tasks.isEmpty()) {
        ComponentName topActivity = tasks.get(0).topActivity; 
        if (!topActivity.getPackageName().equals(context.getPackageName())) {
          return true; 
        }
      }
      return false; 
    }
    
    public void addSafeActivity(String strActivityName, SafeActivity safeActivity) {
    	if(strActivityName != null && safeActivity != null) {
    		mSafeActivities.put(strActivityName, safeActivity);
    	}
    	
    }
    
    public void deleteSafeActivity(String strActivityName) {
    	if(strActivityName != null) {
    		try {
        		// The key is kept with a null value rather than removed. finishSafeActivities()
        		// skips null values and removes those entries too.
        		mSafeActivities.put(strActivityName, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    	}
    }
    
    public void finishSafeActivities() {
    	try {
    		SafeActivity activity = null;
    		// Iterator.remove() is used so entries can be dropped during the loop without a
    		// ConcurrentModificationException.
    		Iterator<Map.Entry<String, SafeActivity>> iterActiviy = mSafeActivities.entrySet().iterator();
    		while(iterActiviy.hasNext()) {
    			Map.Entry<String, SafeActivity> pair = iterActiviy.next();
    			// get entry
    			activity = pair.getValue();
    			// finish the activity and clear its reference
    			if(activity != null) {
    				activity.finish();
    				pair.setValue(null);
    			}
    			
    			// remove from collection
    			iterActiviy.remove();
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public boolean isInSafeMode() {
    	return mInSafeMode;
    }
    
    public void setInSafeMode(final boolean bInSafeMode) {
    	mInSafeMode = bInSafeMode;
    }
    
    public void startActivityTransitionTimer() {
        // Each call creates a new Timer and task, and the fields keep only the latest pair. A
        // cancelled Timer cannot be scheduled again, so it is never reused.
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                // This runs on the Timer's own thread, 2000 ms after scheduling, unless
                // stopActivityTransitionTimer() cancels it first.
                WalkApplication.this.setInBackground(true);
            }
        };

        // after MAX_ACTIVITY_TRANSITION_TIME_MS, set mInBackground true
        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, 
                        MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * stop timer for transition between background and foreground
     */
    public void stopActivityTransitionTimer() {
        // Cancelling the task and the timer keeps mInBackground from turning true. The flag is
        // then reset to false whether or not the timer already fired.
        if (mActivityTransitionTimerTask != null) {
        	mActivityTransitionTimerTask.cancel();
        }

        if (mActivityTransitionTimer != null) {
        	mActivityTransitionTimer.cancel();
        }

        // reset
        this.mInBackground = false;
    }
}

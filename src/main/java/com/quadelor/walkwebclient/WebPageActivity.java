/*
 * Shows a web page in a full-screen WebView with back, home, stop/refresh and swipe-to-reload
 * controls, and hands links to attachments to the system DownloadManager instead of loading them.
 * onCreate reads the URL and title from the launching intent, wires the page clients and registers
 * a receiver for finished downloads. The page clients keep mIsLoading in step with loading so the
 * options menu can swap its icon. Links ending in a WebUtil.EXTENSIONS entry go through
 * download(), which stores the request id in mRequestId. The receiver matches completions against
 * that id and passes the saved file to tryOpenUri, which picks a MIME type and launches a viewer.
 */
package com.quadelor.walkwebclient;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quadelor.walkwebclient.service.WebUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class WebPageActivity 
	extends SafeActivity
	implements SwipeRefreshLayout.OnRefreshListener 
{
	/**
	 * Log tag, also the key passed to WalkApplication's addSafeActivity and deleteSafeActivity for
	 * this activity.
	 */
	private static final String TAG  = "WebPageActivity";

	/**
	 * Intent extra keys read in onCreate; the URL extra must be present because startsWith is
	 * called on it directly.
	 */
	public static final String EXTRA_URL= "url";
	public static final String EXTRA_TITLE = "title";
	
	private WebView mPage 	= null;
	private ProgressBar mProgress = null;
	private SwipeRefreshLayout mSwipeRefresh = null;
	
	/**
	 * True between onPageStarted and onPageFinished; it drives both the menu icon and whether the
	 * stop/refresh item stops or reloads.
	 */
	private boolean mIsLoading = false;
	private DownloadManager mDManager;
	/**
	 * Id of the latest enqueued download; only a completion broadcast carrying this id is acted
	 * on, so starting a second download means the first one's completion is ignored.
	 */
	private long mRequestId = -1;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
	 */
	private BroadcastReceiver mReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_web_page);

		mProgress = (ProgressBar)findViewById(R.id.progress_load_page);
		mSwipeRefresh = (SwipeRefreshLayout)findViewById(R.id.layout_swipe_refresh);
        // All four spinner colours and the background are transparent, so a pull gesture triggers
        // onRefresh without showing a visible spinner.
        mSwipeRefresh.setColorSchemeResources(android.R.color.transparent, android.R.color.transparent, 
                android.R.color.transparent, android.R.color.transparent);
        mSwipeRefresh.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		mSwipeRefresh.setOnRefreshListener(this);
		
		mPage = (WebView)findViewById(R.id.webview_page);
		mPage.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				if (mProgress != null) {
					mProgress.setProgress(newProgress);
				}
			}
			
		});
		mPage.setWebViewClient(new WebViewClient(){

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(WebPageActivity.this, "网络连接失败！", 
				        Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mProgress.setVisibility(View.VISIBLE);
				mIsLoading = true;
				// Forces onPrepareOptionsMenu to run again so the stop/refresh icon matches the
				// new loading state.
				invalidateOptionsMenu();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mProgress.setVisibility(View.GONE);
				mIsLoading = false;
				invalidateOptionsMenu();
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, 
			        String url) {
			    // Returning true in every case keeps navigation inside this WebView: attachments
			    // are downloaded and every other link is loaded explicitly into the same view.
			    if (needDownload(url)) {
			        Toast.makeText(WebPageActivity.this, "正在加载附件，请稍候···", 
			                Toast.LENGTH_LONG).show();
			        download(url);
				} else {
				    view.loadUrl(url);
				}
				return true;
			}
			
		});
		mPage.getSettings().setJavaScriptEnabled(true);
		
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
		    url = "http://" + url;
		}
		Log.d(TAG, "loadUrl:" + url);
		mPage.loadUrl(url);
		
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		TextView textPageName = (TextView)findViewById(R.id.text_page_name);
		textPageName.setText(title);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back walks the page history first and closes the activity only when there is no
				// earlier page.
				if (mPage.canGoBack()) {
					mPage.goBack();
				} else {
					finish();
					WalkApplication.getInstance().deleteSafeActivity(TAG);
				}
			}
		});
		
		findViewById(R.id.button_main_page).setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
                WalkApplication.getInstance().deleteSafeActivity(TAG);
                finish();
            }
        });
		
		mDManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		
		mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast fires for downloads from any app, so its id is compared with
                // mRequestId to handle only this activity's request.
                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (mRequestId == reference) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(mRequestId);
                    Cursor cur = mDManager.query(query);
                    if (cur.moveToFirst()) {
                        int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == cur.getInt(columnIndex)) {
                            // COLUMN_LOCAL_URI holds a file URI string for the destination chosen
                            // in download().
                            String uriString = cur.getString(
                                    cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            Uri uri = Uri.parse(uriString);
                            tryOpenUri(uri);
                        } else {
                            Toast.makeText(WebPageActivity.this, "文件加载失败", 
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    cur.close();
                }
            }
		    
		};
		registerReceiver(mReceiver, filter);
		
		WalkApplication.getInstance().addSafeActivity(TAG, this);
	}

	@Override
	protected void onDestroy() {
	    // Pairs with the registerReceiver call in onCreate.
	    unregisterReceiver(mReceiver);
	    WalkApplication.getInstance().deleteSafeActivity(TAG);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.web_page, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_stop_or_refresh);
        if (item != null) {
            // Shows a stop icon while loading and a refresh icon otherwise; re-run after each
            // invalidateOptionsMenu.
            item.setIcon(mIsLoading? R.drawable.ic_action_remove : 
                                        R.drawable.ic_action_refresh);
        }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		} else if (id == R.id.action_stop_or_refresh) {
			// The same item stops a load in progress or reloads a finished page, matching the icon
			// chosen in onPrepareOptionsMenu.
			if (mIsLoading && mPage != null) {
				mPage.stopLoading();
			} else if (!mIsLoading && mPage != null){
				mPage.reload();
			}
		} else if (id == R.id.action_main_page) {
       	    WalkApplication.getInstance().deleteSafeActivity(TAG);
            finish();
		} else if (id == android.R.id.home) {
			// Home only goes back within page history; with no history it falls through to the
			// default handling.
			if (mPage.canGoBack()) {
				mPage.goBack();
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (mPage.canGoBack()) {
			mPage.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// BACK is consumed only when the WebView can go back; otherwise default key handling runs,
		// which may in turn reach onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mPage.canGoBack()) {
	        mPage.goBack();
	        consumed = true;
	        return consumed;
	    } else { 
	        consumed = super.onKeyDown(keyCode, event);
	    }
	    return consumed;
	}

	@Override
    protected void onUserLeaveHint() {
	    super.onUserLeaveHint();
    }
	
	@Override
	public void onPause() {
	    Log.d(TAG, "On Pause, " + 
	            (WalkApplication.getInstance().isInBackground() ? 
	                    "in background" : "in foreground"));
	    super.onPause();
	}
	
	@Override
	public void onResume() {
	    Log.d(TAG, "On Resume, " + 
	            (WalkApplication.getInstance().isInBackground() ? 
	                    "in background" : "in foreground"));
	    // Each resume turns safe mode on; tryOpenUri turns it off just after launching an external
	    // viewer.
	    WalkApplication.getInstance().setInSafeMode(true);
		super.onResume();
	}

    @Override
    public void onRefresh() {
        // The spinner is hidden at once; the page's own progress bar shows the reload.
        mSwipeRefresh.setRefreshing(false);
        mPage.reload();
    }

    /**
     * Matches the end of the whole URL against each extension in all-lowercase and all-uppercase
     * forms only; with ".pdf" in the list, "a.pdf" and "a.PDF" match but "a.Pdf" does not.
     */
    public boolean needDownload(String url) {
        boolean ret = false;
        if (!TextUtils.isEmpty(url)) {
            for (String ext : WebUtil.EXTENSIONS) {
                if (url.endsWith(ext.toLowerCase()) || 
                        url.endsWith(ext.toUpperCase())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
    
    /**
     * Case-insensitive membership test; tryOpenUri passes the extension with its leading dot, for
     * example ".doc".
     */
    public boolean isOffice(String ext) {
        boolean ret = false;
        for (String s : WebUtil.OFFICE_EXTS) {
            if (s.equalsIgnoreCase(ext)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    public boolean isImage(String ext) {
        boolean ret = false;
        for (String s : WebUtil.IMAGE_EXTS) {
            if (s.equalsIgnoreCase(ext)) {
                ret= true;
                break;
            }
        }
        return ret;
    }
    
    public boolean isPackage(String ext) {
        boolean ret = false;
        for (String s : WebUtil.PACKAGE_EXTS) {
            if (s.equalsIgnoreCase(ext)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    @SuppressWarnings("deprecation")
    public void download(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(url);
        request.setTitle("下载附件");
        // Media scanning and a visible progress notification are requested only on Honeycomb and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        String filePath = "";
        String fileName;
        try {
            // The file name is the text after the last slash, percent-decoded; for example
            // ".../a%20b.pdf" gives "a b.pdf".
            fileName = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            fileName = url.substring(url.lastIndexOf("/") + 1);
            e.printStackTrace();
        }
        // Decoding can produce a new slash ("x%2Fy.pdf" becomes "x/y.pdf"), so only the part after
        // the last slash is kept and the file stays inside the download directory.
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        // An empty, "." or ".." name would point at the directory itself or its parent, so the
        // download is abandoned.
        if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
            Toast.makeText(WebPageActivity.this, "文件加载失败", 
                    Toast.LENGTH_SHORT).show();
            return;
        }
        filePath = WalkApplication.getInstance().getAppDownloadPath() + "/" + fileName;
        final File f = new File(filePath);
        // An existing file of the same name is removed first so the new download is written to
        // exactly this path.
        if (f.exists()) {
            f.delete();
        }
        request.setDestinationUri(Uri.fromFile(f));
        
        mDManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        // Only the newest request id is kept; the completion receiver ignores any other id.
        mRequestId = mDManager.enqueue(request);
    }
    
    private void tryOpenUri(Uri uri) {
        if (uri != null) {
            // The extension runs from the last dot of the path, lowercased and including the dot;
            // "/dl/Report.PDF" gives ".pdf", and substring(1) strips the dot for MimeTypeMap.
            String ext = uri.getPath().substring(
                    uri.getPath().lastIndexOf(".")).toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    ext.substring(1));
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            String type = null;
            // Known types get explicit MIME strings; office files and all other types use the
            // MimeTypeMap lookup, which can return null.
            if (isImage(ext)) {
                type = "image/" + ext.substring(1);
                i.setDataAndType(uri, type);
            } else if (".pdf".equalsIgnoreCase(ext)) {
                type = "application/pdf";
                i.setDataAndType(uri, type);
            } else if (".cebx".equalsIgnoreCase(ext)) {
                type = "application/x-cebx";
                i.setDataAndType(uri, type);
            } else if (".ceb".equalsIgnoreCase(ext)) {
                // .ceb files stop here with a message and no viewer is launched.
                Toast.makeText(this, "无法打开ceb格式的文档，请在桌面端转换成cebx格式", 
                        Toast.LENGTH_LONG).show();
                return;
            } else if (".tif".equalsIgnoreCase(ext) || ".tiff".equalsIgnoreCase(ext)) {
                type = "image/tif";
                i.setDataAndType(uri, type);
            } else if (".rar".equalsIgnoreCase(ext)) {
                type = "application/x-rar";
                i.setDataAndType(uri, type);
            } else if (".zip".equalsIgnoreCase(ext)) {
                type = "application/x-zip";
                i.setDataAndType(uri, type);
            } else if (isOffice(ext)) {
                type = mimeType;
                i.setDataAndType(uri, type);
            } else {
                i.setDataAndType(uri, mimeType);
            }
            // Checking for a matching activity first means startActivity is called only when some
            // app can handle the intent.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, 0);
            if (list.size() > 0) {
                startActivity(i);
                // Safe mode is turned off after handing off to the external viewer, the
                // counterpart of onResume turning it on.
                WalkApplication.getInstance().setInSafeMode(false);
            } else {
                Toast.makeText(this, "沒有安裝打開附件的應用", Toast.LENGTH_LONG).show();
            }
        }
    }
    
}

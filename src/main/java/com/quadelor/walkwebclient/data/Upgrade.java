/*
 * Unpacks the data bundled with the app once per app version, and offers to install a bundled TIFF
 * viewer. upgradeData compares the version code saved in the default shared preferences with the
 * installed package's version code. When the package is newer, it extracts the raw walkwebclient
 * zip, rewrites the config XML from a raw resource, then copies the tiff apk and prompts for its
 * installation. The new code is saved only after extraction succeeds, so a failed extraction is
 * retried on the next call. unzip is the shared extraction routine and can also be called on its
 * own.
 */
package com.quadelor.walkwebclient.data;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.quadelor.walkwebclient.R;
import com.quadelor.walkwebclient.WalkApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class Upgrade {

	/**
	 * Preference key holding the package version code whose data was last extracted; a missing key
	 * reads as 0, so the first run always upgrades when the package code is above 0.
	 */
	public static final String KEY_VERSION_CODE = "version_code";

	/**
	 * Package name checked to decide whether the viewer is already installed at the same or a
	 * newer version.
	 */
	private static final String tiff_package_name = "com.walktiffviewer";
	/**
	 * Serves as both the raw resource name of the bundled apk and the base name of the copied
	 * file, tiff.apk.
	 */
	private static final String tiff_apk = "tiff";

	private static final String TAG = "Upgrade";
	
	public static void upgradeData(Activity context)
	{
		if(context != null)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			int oldcode = pref.getInt(KEY_VERSION_CODE, 0);
			int newcode = 0;
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				newcode = info.versionCode;
				if(oldcode >= newcode)
				{
					//data already upgraded
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// If the lookup fails, newcode stays 0, the upgrade still runs, and 0 is saved, so
				// every later start repeats it.
				e.printStackTrace();
			}
			
			//upgrade data
			InputStream ins = context.getResources().openRawResource(R.raw.walkwebclient);
			try {
				
				// The archive holds the home folder itself, so it is extracted into the home's parent.
				unzip(ins, new File(WalkApplication.getInstance().getAppHomePath()).getParent());

			} catch (Exception e) {
				// unzip logs and rethrows whatever stopped it. The version is not recorded, so the
				// next start extracts the data again.
				e.printStackTrace();
				return;
			}
			
			// Overwrites any config file the user changed with the bundled copy.
			upgradeConfig(context, "config");
			
			upgradeTiffViewer(context);
			
			// The config and viewer steps catch and log their own errors, so the version is
			// recorded even when one of them failed.
			pref.edit().putInt(KEY_VERSION_CODE, newcode).commit();
		}
	}
	
	public static void upgradeConfig(Activity context, String name)
	{
		if(name != null && context != null)
		{
			// Both "config" and "config.xml" resolve to raw resource config and the target file
			// config.xml.
			name = name.replace(".xml", "");
			int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
			InputStream ins = context.getResources().openRawResource(id);
			final String path = WalkApplication.getInstance().getAppConfigPath() + File.separator + name + ".xml";
			OutputStream outs = null;
			try {
				outs = new FileOutputStream(new File(path));
				IOUtils.copy(ins, outs);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(ins);
				IOUtils.closeQuietly(outs);
			}
		}
	}
	
	public static void upgradeTiffViewer(Activity context)
	{
		if(context != null)
		{
			int id = context.getResources().getIdentifier(tiff_apk, "raw", context.getPackageName());
			InputStream ins = context.getResources().openRawResource(id);
			// The copied apk must be a real file, because both the archive version check and the
			// install intent read it by path.
			final String path = WalkApplication.getInstance().getAppDownloadPath() + File.separator + tiff_apk + ".apk";
			OutputStream outs = null;
			try {
				outs = new FileOutputStream(new File(path));
				IOUtils.copy(ins, outs);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A failed copy returns before any install prompt.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				IOUtils.closeQuietly(ins);
				IOUtils.closeQuietly(outs);
			}
			
			PackageManager manager = context.getPackageManager();
			// Reads the version from the copied archive, not from the installed package.
			PackageInfo newinfo = manager.getPackageArchiveInfo(path, 0);
			int newcode = newinfo.versionCode;
			try {
				PackageInfo oldinfo = manager.getPackageInfo(tiff_package_name, PackageManager.GET_ACTIVITIES);
				// Example: installed viewer 3 and bundled 5 leads to a prompt, while installed 5
				// and bundled 5 returns here.
				if(oldinfo.versionCode >= newcode)
				{
					//the package is already installed
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// A viewer that is not installed lands here and falls through to the install
				// prompt.
				e.printStackTrace();
			}
			
			// Posts the prompt to the activity's main thread so the Toast and the launch work
			// whichever thread runs the upgrade.
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW);

					// Uri contains the path to the apk
					intent.setDataAndType(Uri.fromFile(new File(path)),
							"application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
					context.startActivity(intent);
					
					Toast.makeText(context, "安装Tiff查看器用于查看Tiff附件", Toast.LENGTH_LONG).show();
				}
			});
		}
	
	}
	
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Extract a zip file into a directory.
	 * 
	 * @param ins
	 *            The input stream of the zip file.
	 * @param rootDir
	 *            The target directory to extract to.
	 * @throws IOException
	 *             IOException.
	 */
	public static void unzip(InputStream ins, String rootDir)
			throws IOException {
		if (ins != null) {
			try {

				// The trailing slash lets entry names be appended directly, e.g. "/sdcard/" +
				// "home/a.txt".
				if (!rootDir.endsWith("/")) {
					rootDir += "/";
				}
				File rootFolder = new File(rootDir);

				if (!rootFolder.isDirectory()) {
		    		rootFolder.mkdirs();
				}

				ZipInputStream zipInputStream = new ZipInputStream(ins);

				try {
					ZipEntry zipEntry = null;
					while ((zipEntry = zipInputStream.getNextEntry()) != null) {
						String fullName = rootDir + zipEntry.getName();
						File unzipFile = new File(fullName);

						if (zipEntry.isDirectory()) {
							// if zip entry is folder, create folder
							if (!unzipFile.isDirectory()) {
								unzipFile.mkdirs();
							}
						} else {
							// File entries may come before, or without, their directory entries,
							// so the parent folders are created here.
							File parentDir = unzipFile.getParentFile();
							if (parentDir != null && !parentDir.isDirectory()) {
								parentDir.mkdirs();
							}

							// Passing false truncates an existing file, so an older copy is fully
							// replaced.
							OutputStream out = new FileOutputStream(unzipFile,
									false);
							BufferedOutputStream buffout = new BufferedOutputStream(
									out, BUFFER_SIZE);
							try {
								int readedBytes;
								byte data[] = new byte[BUFFER_SIZE];
								while ((readedBytes = zipInputStream.read(data, 0,
										data.length)) != -1) {
									buffout.write(data, 0, readedBytes);
								}
								zipInputStream.closeEntry();
							} finally {
								// Runs even when a read fails, so a partly written file is still
								// flushed and closed.
								buffout.flush();
								buffout.close();
							}
						}

					}
				} finally {
					// Also closes the caller's stream, so ins cannot be reused after unzip.
					zipInputStream.close();
					ins.close();
				}
			} catch (Exception e) {
				// Logs and rethrows, so the caller decides whether to record the upgrade.
				Log.e(TAG, "Unzip exception", e);
				throw e;
			}
		}
	}
}

/*
 * Builds the menu lists the UI shows, each a list of maps with keys such as name, url, image and
 * image_id. Navigation, project and operation lists can come from XML files under the app config
 * path; project and operation lists can also be fetched from the server, posting the session token
 * from AccountManager and the license key. Operation order is stored in the default
 * SharedPreferences under "<name>order", re-applied by restoreCustomOrder and rewritten by
 * saveCustomOrder after the user rearranges the grid. General string settings are read from
 * config.xml into one map. Every loader prints its exception and returns null on failure.
 */
package com.quadelor.walkwebclient.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Adapter;

import com.quadelor.walkwebclient.WalkApplication;
import com.quadelor.walkwebclient.account.AccountManager;
import com.quadelor.walkwebclient.service.WebUtil;
import com.quadelor.walkwebclient.util.ImageHelper;
import com.quadelor.walkwebclient.util.OperationDynamicGridAdapter;
import com.quadelor.walkwebclient.util.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Config {
	/**
	 * Field names of every server reply: state, message text and result list.
	 */
	public static final String KEY_RET_STATE = "MsgState";
	public static final String KEY_RET_CONTENT = "MsgContent";
	public static final String KEY_RET_LIST = "MsgList";
	public static final int TOKEN_INVALID = -1; // application token invalid, need to relogin.
	public static final String TAG = "Config";
	
	/**
	 * Parses navigationconfig.xml into one map per item element; project and operation XML loaders
	 * below use the same steps on their own files.
	 */
	public static List<Map<String, Object>> getNavigationConfig(Context context)
	{
		try {
			XmlUtils xut = new XmlUtils();
			
			String file = WalkApplication.getInstance().getAppConfigPath() + "/navigationconfig.xml";
			
			XmlPullParser xpp = xut.initXrp(file, context);
			List<Map<String,Object>> config = new ArrayList<Map<String,Object>>();
			int type = xpp.getEventType();
			while (type != XmlPullParser.END_DOCUMENT)
			{
				switch (type) {
				case XmlPullParser.START_DOCUMENT:// 文档开始为0
					break;
				case XmlPullParser.START_TAG:// 元素开始 为2
					// The tag name match ignores case, and any other element is skipped.
					if (xpp.getName().equalsIgnoreCase("item"))
					{
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("name", xpp.getAttributeValue(null, "name"));
						String image = xpp.getAttributeValue(null, "image");
						item.put("image", image);
						// getIdentifier returns 0 when no drawable of that name is bundled, so
						// image_id 0 means the image must come from elsewhere.
						item.put("image_id", context.getResources().getIdentifier(image, "drawable", context.getPackageName()));
						item.put("url", xpp.getAttributeValue(null, "url"));
						config.add(item);
					}
					break;
				case XmlPullParser.END_TAG:// 元素结束 为3
					break;
				}
				// Advancing here, not inside the cases, keeps the loop moving for every event
				// type, including ones without a case.
				type = xpp.next();// 下一个结点
			}
			xut.finiXrp();
			return config;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * Same parsing as getNavigationConfig, reading projectconfig.xml.
	 */
	public static List<Map<String, Object>> getLocalProjectConfig(Context context)
	{
		try {
			XmlUtils xut = new XmlUtils();
			String file = WalkApplication.getInstance().getAppConfigPath() + "/projectconfig.xml";
			XmlPullParser xpp = xut.initXrp(file, context);
			List<Map<String,Object>> config = new ArrayList<Map<String,Object>>();
			int type = xpp.getEventType();
			while (type != XmlPullParser.END_DOCUMENT)
			{
				switch (type) {
				case XmlPullParser.START_DOCUMENT:// 文档开始为0
					break;
				case XmlPullParser.START_TAG:// 元素开始 为2
					if (xpp.getName().equalsIgnoreCase("item"))
					{
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("name", xpp.getAttributeValue(null, "name"));
						String image = xpp.getAttributeValue(null, "image");
						item.put("image", image);
						item.put("image_id", context.getResources().getIdentifier(image, "drawable", context.getPackageName()));
						item.put("url", xpp.getAttributeValue(null, "url"));
						config.add(item);
					}
					break;
				case XmlPullParser.END_TAG:// 元素结束 为3
					break;
				}
				type = xpp.next();// 下一个结点
			}
			xut.finiXrp();
			return config;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same parsing as getNavigationConfig, reading operationconfig.xml.
	 */
	public static List<Map<String, Object>> getLocalOperationConfig(Context context)
	{
		try {
			XmlUtils xut = new XmlUtils();
			String file = WalkApplication.getInstance().getAppConfigPath()+"/operationconfig.xml";
			XmlPullParser xpp = xut.initXrp(file, context);
			List<Map<String,Object>> config = new ArrayList<Map<String,Object>>();
			int type = xpp.getEventType();
			while (type != XmlPullParser.END_DOCUMENT)
			{
				switch (type) {
				case XmlPullParser.START_DOCUMENT:// 文档开始为0
					break;
				case XmlPullParser.START_TAG:// 元素开始 为2
					if (xpp.getName().equalsIgnoreCase("item"))
					{
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("name", xpp.getAttributeValue(null, "name"));
						String image = xpp.getAttributeValue(null, "image");
						item.put("image", image);
						item.put("image_id", context.getResources().getIdentifier(image, "drawable", context.getPackageName()));
						item.put("url", xpp.getAttributeValue(null, "url"));
						config.add(item);
					}
					break;
				case XmlPullParser.END_TAG:// 元素结束 为3
					break;
				}
				type = xpp.next();// 下一个结点
			}
			xut.finiXrp();
			return config;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @param context
	 * @return The application's logo list.
	 */
	public static List<Map<String, Object>> getOnlineProjectConfig(Context context)
	{
		try {
			// Requests the project list for the current session; a null token or license key is
			// sent as the text "null".
			String url = WalkApplication.getInstance().getProjectUrl();
			JSONObject request = new JSONObject();
			request.put("tocken", String.valueOf(AccountManager.getToken()));
			request.put("mLicenseKey", String.valueOf(WalkApplication.getInstance().getLicenseKey()));
			String parameter = request.toString();
			
			String ret = WebUtil.postQuery(url, parameter);
			
			List<Map<String,Object>> config = new ArrayList<Map<String,Object>>();
			
			JSONObject json = new JSONObject(ret);
			int state = json.getInt(KEY_RET_STATE);
			// Only checked for presence: a reply without MsgContent throws and the method returns
			// null.
			json.getString(KEY_RET_CONTENT);
			// Any state other than 1 returns an empty list rather than null.
			if (state == 1) {
				JSONArray array = json.getJSONArray(KEY_RET_LIST);
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject item = array.getJSONObject(i);
					String sysName = item.getString("SysName");
					String bz = item.getString("Bz");
					String thumb_image = item.getString("SysIcon");
					Map<String, Object> oneitem = new HashMap<String, Object>();
					oneitem.put("name", sysName);
					oneitem.put("url", bz);
					oneitem.put("image", thumb_image);
					// Each entry carries both a bundled resource id and an image loaded from the
					// external image folder, either of which may be 0 or null.
					oneitem.put("image_id", context.getResources().getIdentifier(thumb_image, "drawable", context.getPackageName()));
					oneitem.put("drawable", loadExternalDrawable(thumb_image));
					// Example: "logo.png" splits into "logo" and "png", giving "logo_pressed.png";
					// names with no dot or several dots get no pressed image.
					String[] img_name = thumb_image.split("\\.");
					if (img_name.length == 2)
					{
						String pressed_thumb_image = img_name[0]+"_pressed."+img_name[1];
						oneitem.put("drawable_pressed", loadExternalDrawable(pressed_thumb_image));
					}
					config.add(oneitem);
				}
			} 
			
			return config;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Null project name or context returns null before any request.
	 */
	public static List<Map<String, Object>> getOnlineOperationConfig(Context context, String project_name)
	{
		try {
			if (project_name == null || context == null)
				return null;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String url = WalkApplication.getInstance().getOperationUrl();
			JSONObject request = new JSONObject();
			request.put("sysName", project_name);
			request.put("tocken", String.valueOf(AccountManager.getToken()));
			request.put("mLicenseKey", String.valueOf(WalkApplication.getInstance().getLicenseKey()));
			String parameter = request.toString();
			
			String ret = WebUtil.postQuery(url, parameter);
			
			List<Map<String,Object>> config = new ArrayList<Map<String,Object>>();
			
			JSONObject json = new JSONObject(ret);
			int state = json.getInt(KEY_RET_STATE);
			json.getString(KEY_RET_CONTENT);
			if (state == 1) {
				JSONArray array = json.getJSONArray(KEY_RET_LIST);
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject item = array.getJSONObject(i);
					String operationName = item.getString("MenuName");
					String webUrl = item.getString("WebUrl");
					String thumb_image = item.getString("MenuIcon");
					Map<String, Object> oneitem = new HashMap<String, Object>();
					oneitem.put("name", operationName);
					oneitem.put("url", webUrl);
					oneitem.put("image", thumb_image);
					oneitem.put("image_id", context.getResources().getIdentifier(thumb_image, "drawable", context.getPackageName()));
					oneitem.put("drawable", loadExternalDrawable(thumb_image));
					// The order key is the operation name, so two operations with the same name
					// share one stored position.
					String key_order = operationName+"order";
					int order = pref.getInt(key_order, -1);
					// An operation with no stored position gets the current list length, e.g.
					// three new operations get 0, 1 and 2 in server order.
					if (order == -1)
					{
						order = config.size();
					}
					// Written back every time, so the first position assigned sticks until
					// saveCustomOrder replaces it.
					pref.edit().putInt(key_order, order).commit();
					oneitem.put("order", order);
					config.add(oneitem);
				}
				
				// Sorts by the order values just assigned; a new operation can tie with a stored
				// one, and ties keep server order.
				restoreCustomOrder(context, config);
			} 
			
			return config;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * reorder the list items according the order defined by user.
	 * @param context
	 * @param list
	 */
	public static void restoreCustomOrder(Context context, List<Map<String,Object>> list)
	{
		// Sorts ascending by the "order" value; a null context or list is ignored.
		if (context == null || list == null)
			return;
		
		Log.d(TAG, "Before sort:"+list.toString());
		Collections.sort(list, new Comparator<Map<String,Object>>()
				{
					public int compare(Map<String, Object> a, Map<String, Object> b)
					{
						int result = 0;
						// A map lacking "order" compares equal to everything; Collections.sort is
						// stable, so equal entries keep their input order.
						if (a.containsKey("order") && b.containsKey("order"))
						{
							// Parsing via toString accepts an Integer or digit text; anything else
							// throws NumberFormatException out of the sort.
							int ra = Integer.valueOf(a.get("order").toString());
							int rb = Integer.valueOf(b.get("order").toString());
							if (ra > rb)
								result = 1;
							else if (ra == rb)
								result = 0;
							else
								result = -1;
						}
						
						return result;
					}
					
				}
				);
		
		Log.d(TAG, "After sort:"+list.toString());
	}
	
	/**
	 * Saves each item's current grid index as its order, e.g. moving the third item to the front
	 * stores 0 for it and shifts the others up by one.
	 */
	public static void saveCustomOrder(Context context, Adapter adapter)
	{
		try {
			if (context == null || adapter == null)
				return;
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			
			// Only an OperationDynamicGridAdapter works; any other adapter throws
			// ClassCastException, which is caught and printed.
			List<Object> items = ((OperationDynamicGridAdapter)adapter).getItems();
			
			for (int i = 0; i < items.size(); i++)
			{
				Map<String,Object> item = (Map<String,Object>)items.get(i);
				String operationName = item.get("name").toString();
				String key_order = operationName+"order";
				// Each item commits separately, so a failure midway leaves earlier positions
				// saved.
				pref.edit().putInt(key_order, i).commit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Turns each string element of config.xml into a map entry from its name attribute to its
	 * text.
	 */
	public static Map<String,Object> getAppConfig(Context context)
	{
		try {
			XmlUtils xut = new XmlUtils();
			String file = WalkApplication.getInstance().getAppConfigPath() + "/config.xml";
			XmlPullParser xpp = xut.initXrp(file, context);
			Map<String,Object> config = new HashMap<String,Object>();
			int type = xpp.getEventType();
			String curKey = null;
			while (type != XmlPullParser.END_DOCUMENT)
			{
				switch (type) {
				case XmlPullParser.START_DOCUMENT:// 文档开始为0
					break;
				case XmlPullParser.START_TAG:// 元素开始 为2
					// curKey is set only between a string start tag and its end tag, so text
					// elsewhere is ignored.
					if (xpp.getName().equalsIgnoreCase("string"))
						curKey = xpp.getAttributeValue(null, "name");
					break;
				case XmlPullParser.END_TAG:// 元素结束 为3
					if (xpp.getName().equalsIgnoreCase("string"))
						curKey = null;
					break;
				// An empty string element produces no TEXT event, leaving its key absent; several
				// text events overwrite, keeping the last.
				case XmlPullParser.TEXT:
					if (curKey != null)
						config.put(curKey, xpp.getText());
					break;
				}
				type = xpp.next();// 下一个结点
			}
			
			xut.finiXrp();
			return config;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * Load the external logo image.
	 * @param thumbnail_url
	 * @return
	 */
	public static Drawable loadExternalDrawable(String thumbnail_url)
	{
		// Looks the file up under the app resource image path; a missing bitmap yields null
		// instead of a drawable.
		Bitmap bp = ImageHelper.getExternalBitmap(WalkApplication.getInstance().getAppResImagePath()+"/"+thumbnail_url);
		return bp != null ?
				(new BitmapDrawable(WalkApplication.getInstance().getResources(), bp))
				: null;
	}
}

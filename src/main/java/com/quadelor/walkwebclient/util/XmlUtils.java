/*
 * Opens pull parsers on an XML file and falls back to a raw resource with the same base name when
 * the file is absent. The instance keeps the opened stream until finiXrp closes it. The static
 * skip method passes over a whole element during parsing.
 */
package com.quadelor.walkwebclient.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlUtils {
	
	public static final String TAG = "XmlUtils";
	
	private static boolean mCustomXml = true;
	
	/**
	 * Only the stream from the latest initXrp is held, so each initXrp needs its finiXrp before
	 * the next call.
	 */
	private InputStream mFis;
	
	public XmlUtils()
	{
		
	}
	
	public static void skip(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts depth until the matching end tag. Example: at <a> in <a><b/></a>, depth goes 2,
		// then 1, then 0, and the parser stops on </a>.
		int depth = 1;
		while (depth > 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
	public XmlPullParser initXrp(String fName, Context context) throws XmlPullParserException, IOException
	{
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser xrp = factory.newPullParser();
		
		File file = new File(fName);
		if(!file.exists())
		{
	        // use walk inner data file
	    	Log.d(TAG,"File: " + fName + " doesn't exist, use inner xml");
	    	// Keeps the base name between the last slash and ".xml", e.g. "/x/menu.xml" becomes
	    	// "menu"; the name must contain ".xml" after its last slash.
	    	fName = fName.substring(fName.lastIndexOf('/') + 1, fName.lastIndexOf(".xml"));
	    	int id = context.getResources().getIdentifier(fName, "raw", context.getPackageName());
	    	
    		mFis = context.getResources().openRawResource(id);
    		xrp.setInput(new InputStreamReader(mFis)); 
	    	
		}else{
			mFis = new FileInputStream(file);
			xrp.setInput(new InputStreamReader(mFis));
		}
		
		return xrp;
	}
	
	//must call this once parsing is finished!
	public void finiXrp(){
		if(mCustomXml && mFis != null){
			try {
				mFis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}

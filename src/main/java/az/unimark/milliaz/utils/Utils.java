/*
 * Stores favourite news items on external storage and offers small app helpers for streams,
 * fragment switching and network checks. getNewsDirectory yields the folder, or null, that the
 * favourite methods then take as newsDir. addToFav writes one item's full JSON to its own file and
 * appends a short version to a JSON array in news_list.txt. findJOPos gives an item's index in
 * that array by id, which delFromFav takes as pos when it deletes the item's file and drops that
 * entry.
 */
package az.unimark.milliaz.utils;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import az.unimark.milliaz.FragmentsHolderActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	
	  private static final String EXTERNAL_STORAGE_PERMISSION =
      "android.permission.WRITE_EXTERNAL_STORAGE";
	  
	  /**
	   * Returns null when storage is not mounted, the permission is not granted, or the folder
	   * cannot be created, so callers must check for null.
	   */
	  public static File getNewsDirectory(Context context) {
		    File newsDir = null;
		    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
		            && hasExternalStoragePermission(context)) {
		    	newsDir = getExternalNewsDir(context);
		    }
		    return newsDir;
		  }

	  private static File getExternalNewsDir(Context context) {
		    File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Milli.Az"), "News");
		    if (!dataDir.exists()) {
		      // A false from mkdirs means the folders were not made, so null is returned instead
		      // of a path that does not exist.
		      if (!dataDir.mkdirs()) {
		    	  dataDir = null;
		      }
		    }
		    return dataDir;
		  }
	  
	  private static boolean hasExternalStoragePermission(Context context) {
		    int perm = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
		    return perm == PackageManager.PERMISSION_GRANTED;
	  }
	
	public static void switchFragment(Context context, String data, String title, Fragment fragment) {
		  
		    // Any other kind of context is ignored and nothing happens.
		    if (context instanceof FragmentsHolderActivity) {
		        FragmentsHolderActivity fca = (FragmentsHolderActivity) context;
		        fca.switchFragment(data, title, fragment);
		    }
		}
	
	/**
	 * Reads line by line and appends "\n" after each line, so the result always ends with a
	 * newline and "\r\n" endings become "\n"; closing the reader also closes the given stream.
	 */
	public static String convertStreamToString(InputStream is) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null)
		{
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}
	
	/**
	 * Copies every element except index pos into a new array, so [a,b,c] with pos 1 gives [a,c],
	 * and an out-of-range pos such as -1 gives a full copy.
	 */
	public static JSONArray removeFromJA(JSONArray ja, int pos){
		
		JSONArray newJA = new JSONArray();
	    try{
	    	for(int i=0; i<ja.length(); i++){
	    		if(i!=pos)
	    			newJA.put(ja.get(i));
	    	}
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
		return newJA;
		
	}
	
	/**
	 * Returns the index of the first entry whose "id" equals news_id, or -1 when no entry matches,
	 * the file is missing or its JSON cannot be parsed; optString gives "" for an entry without an
	 * id.
	 */
	public static int findJOPos(File newsDir, String news_id){
		
		try{
		
			File news_list = new File(newsDir, "news_list.txt");
			FileInputStream fin = new FileInputStream(news_list);
			String ret = Utils.convertStreamToString(fin);
			fin.close();
			
			JSONArray ja = new JSONArray(ret);
			for(int i=0; i<ja.length(); i++){
				JSONObject jo = ja.getJSONObject(i);
				String objNewsId = jo.optString("id");
				if(objNewsId.equals(news_id))
					return i;
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return -1;
		
	}
	
	public static void addToFav(File newsDir, File file, String newsID, JSONObject mainJson, JSONObject newsShortVersion) throws Exception
	{
		FileOutputStream f = new FileOutputStream(file);
		OutputStreamWriter myOutWriter = new OutputStreamWriter(f);
		myOutWriter.append(mainJson.toString());
		myOutWriter.close();
		f.close();
		
			File sf = new File(newsDir, "news_list.txt");
			// Seeding the list with "[]" lets the JSONArray parse below succeed the first time an
			// item is added.
			if(!sf.exists()){
				FileOutputStream myListOS = new FileOutputStream(sf);
				OutputStreamWriter myListWriter = new OutputStreamWriter(myListOS);
				myListWriter.append("[]");
				myListWriter.close();
				myListOS.close();
			}
			
			FileInputStream fin = new FileInputStream(sf);
			String ret = Utils.convertStreamToString(fin);
			//Make sure you close all streams.
			fin.close();
			
			JSONArray ja = new JSONArray(ret);
			// The id is not checked for duplicates, so adding the same item twice leaves two
			// entries.
			ja.put(newsShortVersion);
			FileOutputStream myJAos = new FileOutputStream(sf);
			OutputStreamWriter myJAWriter = new OutputStreamWriter(myJAos);
			myJAWriter.append(ja.toString());
			myJAWriter.close();
			f.close();
		
	}
	
	public static void delFromFav(File newsDir, File file, String newsID, int pos) throws Exception
	{
		// The result of delete is ignored, so the list is still rewritten even if the file stays.
		file.delete();
		File news_list = new File(newsDir, "news_list.txt");
		FileInputStream fin = new FileInputStream(news_list);
		String ret = Utils.convertStreamToString(fin);
		//Make sure you close all streams.
		fin.close();
		
		JSONArray ja = new JSONArray(ret);
		// A pos of -1 from findJOPos leaves the list unchanged.
		ja = Utils.removeFromJA(ja, pos);
		
		FileOutputStream f = new FileOutputStream(news_list);
		OutputStreamWriter myOutWriter = new OutputStreamWriter(f);
		myOutWriter.append(ja.toString()).close();
		f.close();
		
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivityManager != null) {
	    	NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();    
	    	// Returns true only when there is an active network that reports both available and
	    	// connected.
	    	if(netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected())
	    		return false;
	    	else
	    		return true;
	    }
		return false;
	    
	}
	
}

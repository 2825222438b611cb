/*
 * Shows the saved favorite news from the JSON array file "news_list.txt" in
 * Utils.getNewsDirectory. onCreateView rereads and reparses the file every time, so the list
 * reflects the file as it was when the view was built. Parsed items fill a NewsListAdapter.
 * Tapping one hands it to the activity, which opens a SavedNews fragment with the item's id and
 * JSON. If the file can't be read, newsArray keeps its previous value, which is null before the
 * first successful read.
 */
package az.unimark.milliaz.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import az.unimark.milliaz.FragmentsHolderActivity;
import az.unimark.milliaz.R;
import az.unimark.milliaz.adapters.NewsListAdapter;
import az.unimark.milliaz.utils.NewsBean;
import az.unimark.milliaz.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;

public class FavoriteListFragment extends Fragment {

    NewsListAdapter adapter;
    ListView newsList;
    /**
     * The title starts empty and is pushed to the action bar in onResume.
     */
    String data = "", title = "";
    int curPage = 1;
    ArrayList<NewsBean> newsArray = null;
    RelativeLayout networkUnreacheble;
    boolean mAlreadyLoaded = false;

    /** Loads the saved favorite news list */
    private void beginRetriveData() {

        /** Reading data from file */
    	File newsDir = Utils.getNewsDirectory(getActivity());
    	File sf  = new File(newsDir, "news_list.txt");
    	
        FileInputStream fin;
		try {
			fin = new FileInputStream(sf);
			// The whole file is read into one string before parsing.
			String ret=Utils.convertStreamToString(fin);
	        //Make sure you close all streams.
	        fin.close();
	        // The top level must be an array; anything else throws and is only logged.
	        JSONArray ja = new JSONArray(ret);
	        /** Parse received JSON */
	        parseJSON(ja);
		} catch (FileNotFoundException e) {
			// When the file is missing, newsArray is left unchanged and nothing is parsed.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}			
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Runs on each view creation, before inflating, so the list setup below can test
        // newsArray.
        beginRetriveData();
        
        View view = inflater.inflate(R.layout.no_swap_list, container, false);
        // Null only while no read has ever succeeded. The layout is then returned without list
        // setup, and the title stays empty.
        if(newsArray != null) {
	        // Reached from the menu through switchFragment(Fragment), which sets no arguments, so
	        // app_name is the title that shows.
	        title = getActivity().getResources().getString(R.string.app_name);
	        
	        if (getArguments() != null) {
	            data = getArguments().getString("DATA");
	            title = getArguments().getString("TITLE");
	        }
	        /// Locate the ListView in no_swap_list.xml
	        newsList = (ListView) view.findViewById(R.id.androidListView);
	
	        /// Pass the results into NewsListAdapter
	        adapter = new NewsListAdapter(getActivity(), newsArray);
	
	        /// Set the adapter to the ListView
	        newsList.setAdapter(adapter);
	
	        /// Capture ListView item click
	        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position,
	                            long id) {
	                if (getActivity() != null && getActivity() instanceof FragmentsHolderActivity) {
	                    FragmentsHolderActivity fca = (FragmentsHolderActivity) getActivity();
	                    // The position indexes newsArray directly, matching the adapter built from
	                    // the same list.
	                    fca.switchFragment(newsArray.get(position), new SavedNews());
	                }
	            }
	
	        });
        }

        return view;
    }
    
    private void parseJSON(JSONArray json) {
    	// Each parse starts a new list. If element 2 is not an object, getJSONObject throws and
    	// the list keeps the 2 items parsed before it.
    	newsArray = new ArrayList<NewsBean>();
    	try {
    		NewsBean newsData;
    		for (int i = 0; i < json.length(); i++) {
    			newsData = new NewsBean();
    			newsData.setNewsId(json.getJSONObject(i).optString("id"));
    			newsData.setTitle(json.getJSONObject(i).optString("title"));
    			newsData.setShortText(json.getJSONObject(i).optString("short_text"));
    			newsData.setDate(json.getJSONObject(i).optString("date"));
    			newsData.setImageSmall(json.getJSONObject(i).optString("image_small"));
    			// The whole JSON object is kept so switchFragment can pass its text on as NEWS_SV.
    			newsData.setNewsShortVer(json.getJSONObject(i));
    			newsArray.add(newsData);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so that coming back through the back stack restores this fragment's
        // title.
        getActivity().getActionBar().setTitle(title);
    }

}

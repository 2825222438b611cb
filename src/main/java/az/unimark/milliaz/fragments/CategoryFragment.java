/*
 * Shows the category menu in the behind frame. On the first view creation it posts a JSON-RPC
 * "categories" request and fills the retained categories list from the reply's "result" array.
 * onCreateView wires the fixed menu controls (settings, top news, favorites, search, exit) and
 * builds a fresh adapter over that list. Tapping a category opens a NewsListFragment with the
 * category's id and title. The instance is retained and mAlreadyLoaded guards the fetch, so one
 * instance requests data once.
 */
package az.unimark.milliaz.fragments;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import az.unimark.milliaz.Config;
import az.unimark.milliaz.FragmentsHolderActivity;
import az.unimark.milliaz.R;
import az.unimark.milliaz.adapters.CategoryAdapter;
import az.unimark.milliaz.utils.CategoryBean;
import az.unimark.milliaz.utils.Utils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends ListFragment {

    /**
     * Final and shared with the adapter by reference, so it must be changed in place and never
     * reassigned.
     */
    final ArrayList<CategoryBean> categories = new ArrayList<CategoryBean>();
    CategoryAdapter adapter;
    private AQuery aq;
    boolean mAlreadyLoaded = false;

    /** Requests the category list from the web service when the network is available */
    private void beginRetriveData() throws JSONException {
        // With no network nothing is requested and the list stays empty. mAlreadyLoaded is already
        // true, so this instance does not retry.
        if (Utils.isNetworkAvailable(getActivity())) {

            // Uses an anonymous subclass with an initializer block to build the request body
            // {"jsonrpc":"2.0","method":"categories","params":{},"id":3}.
            JSONObject requestRPC = new JSONObject() {
                {
                    putOpt("jsonrpc", "2.0");
                    putOpt("method", "categories");
                    putOpt("params", new JSONObject());
                    putOpt("id", 3);
                }
            };

            // Shows a progress indicator on the activity while the request runs, and asks for the
            // reply as a JSONObject.
            aq.progress(getActivity()).post(Config.URL, requestRPC, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    // A failed request or an unreadable reply arrives as null json, which leaves
                    // the menu empty.
                    if (null != json) {
                        /** Parse received JSON */
                    	try {
                			// A reply without a "result" array throws and is only logged.
                			parseJSON(json.getJSONArray("result"));
                		} catch (JSONException e) {
                			e.printStackTrace();
                		}
                    }
                }
            });
        }
    }
    
    private void parseJSON(JSONArray json) {
    	try {
    		CategoryBean categoryData;
    		// The loop starts at index 1, so the first element is never added; a 5-element result
    		// gives 4 categories.
    		for (int i = 1; i < json.length(); i++) {
    			categoryData = new CategoryBean();
    			categoryData.setId(json.getJSONObject(i).optString("cat_id"));
    			categoryData.setTitle(json.getJSONObject(i).optString("cat_name"));
    			categories.add(categoryData);
    		}
    		// One notify after all adds. If an exception stops the loop, the entries already added
    		// stay in the list, but the adapter is not notified.
    		adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * This method is triggered only once when fragment first attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps categories and mAlreadyLoaded across configuration changes;
        // only the view is rebuilt.
        setRetainInstance(true);
    }

    /**
     * Set the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.category_list, container, false);
        // Bound to the newly inflated view, so it is rebuilt each time the view is recreated.
        aq = new AQuery(getActivity(), view);

        /** Show settings */
        TextView show_stg = (TextView) container.findViewById(R.id.show_stg);
        // This control and the ones below are looked up in container, not in the inflated view, so
        // the hosting layout must contain their ids.
        show_stg.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg) {
                Intent i = new Intent(getActivity(), SettingsFragment.class);
                startActivity(i);
            }

        });
        /** Show top news */
        TextView show_top = (TextView) container.findViewById(R.id.show_top);
        show_top.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg) {
                // "topnews" goes to the new fragment as its DATA argument, with the show_main
                // string as its title.
                Utils.switchFragment(getActivity(), "topnews",
                                     getString(R.string.show_main), new TopListFragment());

            }

        });
        /** Show favorite news list */
        TextView show_fav = (TextView) container.findViewById(R.id.show_fav);
        show_fav.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg) {
                // The cast is guarded because only FragmentsHolderActivity has the favorites
                // overload of switchFragment.
                if (getActivity() != null && getActivity() instanceof FragmentsHolderActivity) {
                    FragmentsHolderActivity fca = (FragmentsHolderActivity) getActivity();
                    fca.switchFragment(new FavoriteListFragment());
                }
            }

        });
        /** Search bar */
        EditText searchBar = (EditText) container.findViewById(R.id.searchView);
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the IME Done action, an action that comes with no key event, or an Enter
                // key-down; other events are ignored.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (event == null) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String searchText = v.getText().toString();
                    // Needs at least 3 characters: "az" only shows the rule toast, while "baku"
                    // opens a SearchListFragment titled with the search_hint text, ": " and
                    // "baku".
                    if(searchText.length() >= 3) {
                        Utils.switchFragment(getActivity(),
                                             searchText, getString(R.string.search_hint)+": "+searchText,
                                             new SearchListFragment());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.search_rule), Toast.LENGTH_LONG).show();
                    }
                    
                }
                // Returning false lets the system also run its default handling for the action.
                return false;
            }
        });
        /** Exit button */
        TextView exit = (TextView) container.findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg) {
                if (getActivity() != null && getActivity() instanceof FragmentsHolderActivity) {
                    FragmentsHolderActivity fca = (FragmentsHolderActivity) getActivity();
                    fca.onExit();
                }
            }

        });

        // A new adapter on each view creation, built over the same retained categories, so data loaded
        // earlier reappears.
        adapter = new CategoryAdapter(getActivity(), categories);
        setListAdapter(adapter);

        return view;
    }

    /**
     * When getting data from web service.
     * Just want to trigger a single data-fetching event, when the fragment first appear.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!mAlreadyLoaded) {
            // Only do data fetching once
            mAlreadyLoaded = true;
            try {
                beginRetriveData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        // position maps straight into categories, matching the adapter's order.
        Utils.switchFragment(getActivity(),
                             categories.get(position).getId(), categories.get(position).getTitle(),
                             new NewsListFragment());
    }
}

/*
 * Loads the top 15 news items from a JSON-RPC endpoint and shows them in a pull-to-refresh list.
 * The first load and the retry button use beginRetriveData, which shows the action-bar spinner,
 * while a swipe uses beginRefreshData, which drives the swipe layout's indicator. Both send the
 * same topnews request and hand the result to parseJSON. parseJSON clears newsArray, the list the
 * adapter shows, before refilling it, so each reply replaces the list instead of appending.
 */
package az.unimark.milliaz.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import az.unimark.milliaz.FragmentsHolderActivity;
import az.unimark.milliaz.R;
import az.unimark.milliaz.adapters.NewsListAdapter;
import az.unimark.milliaz.utils.NewsBean;
import az.unimark.milliaz.utils.Utils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopListFragment extends Fragment {

	ListView newsList;
	NewsListAdapter adapter;
	RelativeLayout networkUnreacheble;
	final ArrayList<NewsBean> newsArray = new ArrayList<NewsBean>();
	private AQuery aq;
	String title = "";
	/**
	 * Kept with the retained instance, so the first load happens once even when the view is
	 * rebuilt after a configuration change.
	 */
	boolean mAlreadyLoaded = false;
	SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * The network check comes first: without network, the spinner is turned off at once and the
	 * retry panel replaces the list. Otherwise the spinner is turned off again in the callback and
	 * in parseJSON.
	 */
	private void beginRetriveData() throws JSONException {
		getActivity().setProgressBarIndeterminateVisibility(true);
		if (Utils.isNetworkAvailable(getActivity())) {
			newsList.setVisibility(ListView.VISIBLE);
			networkUnreacheble.setVisibility(View.GONE);
			JSONObject params = new JSONObject();
			params.putOpt("limit", "15");
			JSONObject requestRPC = new JSONObject() {
				{
					putOpt("jsonrpc", "2.0");
					putOpt("method", "topnews");
					// params is captured by the anonymous JSONObject's initializer block, which
					// builds the request envelope with a fixed id of 5.
					putOpt("params", params);
					putOpt("id", 5);
				}
			};
			aq.post("http://news.example/exports/crutch_api.php", requestRPC, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// Back may have removed the list before the answer came.
							if (getActivity() == null) {
								return;
							}
							if (json != null) {
								try {
									// There is no page counter here, because each reply is the
									// whole top list.
									parseJSON(json.getJSONArray("result"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								networkUnreacheble.setVisibility(View.VISIBLE);
								newsList.setVisibility(ListView.GONE);
							}
							getActivity()
									.setProgressBarIndeterminateVisibility(
											false);
						}
					});
		} else {
			getActivity().setProgressBarIndeterminateVisibility(false);
			networkUnreacheble.setVisibility(View.VISIBLE);
			newsList.setVisibility(ListView.GONE);
		}
	}

	/**
	 * Sends the same request as beginRetriveData, but shows progress on the swipe layout, so the
	 * pull indicator ends in the callback or in the no-network branch.
	 */
	private void beginRefreshData() throws JSONException {
		mSwipeRefreshLayout.setRefreshing(true);
		if (Utils.isNetworkAvailable(getActivity())) {
			newsList.setVisibility(ListView.VISIBLE);
			networkUnreacheble.setVisibility(View.GONE);
			JSONObject params = new JSONObject();
			params.putOpt("limit", "15");
			JSONObject requestRPC = new JSONObject() {
				{
					putOpt("jsonrpc", "2.0");
					putOpt("method", "topnews");
					putOpt("params", params);
					putOpt("id", 5);
				}
			};
			aq.post("http://news.example/exports/crutch_api.php", requestRPC, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// Back may have removed the list before the answer came.
							if (getActivity() == null) {
								return;
							}
							if (json != null) {
								try {
									parseJSON(json.getJSONArray("result"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								networkUnreacheble.setVisibility(View.VISIBLE);
								newsList.setVisibility(ListView.GONE);
							}
							// Cleared after both success and failure replies. The early return for
							// a detached fragment skips it.
							mSwipeRefreshLayout.setRefreshing(false);
						}
					});
		} else {
			mSwipeRefreshLayout.setRefreshing(false);
			networkUnreacheble.setVisibility(View.VISIBLE);
			newsList.setVisibility(ListView.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retention keeps newsArray and mAlreadyLoaded across configuration changes; only the view
		// is rebuilt.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		title = getActivity().getResources().getString(R.string.app_name);

		View view = inflater.inflate(R.layout.swap_news_list, container, false);
		aq = new AQuery(getActivity(), view);
		networkUnreacheble = (RelativeLayout) view
				.findViewById(R.id.networkUnreacheble);

		Button retry = (Button) view.findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Retry uses the spinner path rather than the swipe path, and also asks the
					// holder activity to refresh its categories.
					beginRetriveData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (getActivity() != null
						&& getActivity() instanceof FragmentsHolderActivity) {
					FragmentsHolderActivity fca = (FragmentsHolderActivity) getActivity();
					fca.refreshCategory();
				}
			}
		});

		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.refresh);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						try {
							beginRefreshData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

		newsList = (ListView) view.findViewById(R.id.androidListView);
		adapter = new NewsListAdapter(getActivity(), newsArray);
		newsList.setAdapter(adapter);
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {

				if (getActivity() != null
						&& getActivity() instanceof FragmentsHolderActivity) {
					FragmentsHolderActivity fca = (FragmentsHolderActivity) getActivity();
					// The tapped row's NewsBean is passed with a new NewsFragment for the holder
					// activity to show.
					fca.switchFragment(newsArray.get(pos), new NewsFragment());
				}
			}
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!mAlreadyLoaded) {
			mAlreadyLoaded = true;
			try {
				beginRetriveData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void parseJSON(JSONArray json) {
		// Clearing first makes each reply replace the list. If parsing throws midway, only the
		// items before the failure remain, and the adapter is not notified.
		newsArray.clear();
		try {
			int c = json.length();
			for (int i = 0; i < c; i++) {
				NewsBean newsData = new NewsBean();
				newsData.setNewsId(json.getJSONObject(i).optString("id"));
				newsData.setTitle(json.getJSONObject(i).optString("title"));
				newsData.setShortText(json.getJSONObject(i).optString(
						"short_text"));
				newsData.setDate(json.getJSONObject(i).optString("date"));
				newsData.setImageSmall(json.getJSONObject(i).optString(
						"image_small"));
				newsData.setNewsShortVer(json.getJSONObject(i));
				newsArray.add(newsData);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Hides the action-bar spinner on both paths, including the swipe path, which never showed
		// it.
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set again on each resume, so returning to this fragment puts the app name
		// back in the action bar.
		getActivity().getActionBar().setTitle(title);
	}
}

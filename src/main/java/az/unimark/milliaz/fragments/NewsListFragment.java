/*
 * Shows one category's articles as a paged list with pull-to-refresh. Each load posts a JSON-RPC
 * "categories/news" request for 30 items of category data. parseJSON turns each result into a
 * NewsBean in the shared newsArray, which the adapter displays. The scroll listener asks for page
 * curPage once the end of the list is visible, and pull-to-refresh reloads page 1 and replaces the
 * list. Because the instance is retained, newsArray, curPage and mAlreadyLoaded survive new views,
 * so the first load runs only once. Without a network, or when a request fails, the list is hidden
 * behind a retry panel.
 */
package az.unimark.milliaz.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends Fragment {

	ListView newsList;
	NewsListAdapter adapter;

	SwipeRefreshLayout mSwipeRefreshLayout;
	RelativeLayout networkUnreacheble;

	/**
	 * The next page to request. It starts at 1 and advances only after a page parses.
	 */
	int curPage = 1;
	private AQuery aq;
	/**
	 * The item count when the last page arrived. The scroll listener waits for the count to exceed
	 * it before allowing another request.
	 */
	int previousTotal = 0;
	/**
	 * Final and shared with the adapter, so it is cleared and filled in place and the adapter sees
	 * each change after notifyDataSetChanged.
	 */
	final ArrayList<NewsBean> newsArray = new ArrayList<NewsBean>();
	/**
	 * The cat_id sent when the arguments carry no DATA.
	 */
	String data = "1008";
	String title = "";

	/**
	 * Set on the first onViewCreated, so a view rebuilt for the retained instance does not load
	 * page 1 again.
	 */
	boolean mAlreadyLoaded = false;

	/**
	 * True while a refresh is in flight; onScroll starts no paging request meanwhile.
	 */
	boolean mRefresh = false;

	/**
	 * Made once, so that its paging state outlives the list view, which is made again on Back.
	 */
	final ExtendedOnScrollListener scrollListener = new ExtendedOnScrollListener(this);

	private void beginRefreshData() throws JSONException {

		// Cleared in the callback on both success and failure, and at once when there is no
		// network.
		mRefresh = true;
		mSwipeRefreshLayout.setRefreshing(mRefresh);
		if (Utils.isNetworkAvailable(this.getActivity())) {
			newsList.setVisibility(ListView.VISIBLE);
			networkUnreacheble.setVisibility(RelativeLayout.GONE);

			final JSONObject params = new JSONObject();
			params.putOpt("cat_id", data);
			params.putOpt("page", 1);
			params.putOpt("limit", "30");

			JSONObject requestRPC = new JSONObject() {
				{
					putOpt("jsonrpc", "2.0");
					putOpt("method", "categories/news");
					putOpt("params", params);
					putOpt("id", 2);
				}
			};

			aq.post("http://feed.example/exports/crutch_api.php", requestRPC, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// Back may have removed the list before the answer came.
							if (getActivity() == null) {
								return;
							}

							if (json != null) {

								try {
									parseJSON(true, json.getJSONArray("result"));
									// Page 1 has replaced the list, so paging goes on from page 2.
									curPage = 2;
									// This matches a full first page of 30, so the listener starts
									// paging again only after page 2 adds items.
									previousTotal = 30;
								} catch (JSONException e) {
									e.printStackTrace();
								}

							} else {
								networkUnreacheble
										.setVisibility(RelativeLayout.VISIBLE);
								newsList.setVisibility(ListView.GONE);
							}
							mRefresh = false;
							mSwipeRefreshLayout.setRefreshing(mRefresh);

						}

					});
		} else {
			mRefresh = false;
			mSwipeRefreshLayout.setRefreshing(mRefresh);
			networkUnreacheble.setVisibility(RelativeLayout.VISIBLE);
			newsList.setVisibility(ListView.GONE);
		}
	}

	private void beginRetriveData() throws JSONException {
		if (Utils.isNetworkAvailable(this.getActivity())) {
			newsList.setVisibility(ListView.VISIBLE);
			networkUnreacheble.setVisibility(RelativeLayout.GONE);

			final JSONObject params = new JSONObject();
			params.putOpt("cat_id", data);
			params.putOpt("page", curPage);
			params.putOpt("limit", "30");

			JSONObject requestRPC = new JSONObject() {
				{
					putOpt("jsonrpc", "2.0");
					putOpt("method", "categories/news");
					putOpt("params", params);
					putOpt("id", 2);
				}
			};

			// The progress indicator is hidden by parseJSON on success, or by the failure branches
			// below.
			getActivity().setProgressBarIndeterminateVisibility(true);

			aq.post("http://feed.example/exports/crutch_api.php", requestRPC, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// Back may have removed the list before the answer came.
							if (getActivity() == null) {
								return;
							}

							if (json != null) {

								try {
									parseJSON(false, json.getJSONArray("result"));
									// Incremented only after a successful parse, so a failed page
									// is requested again next time.
									curPage++;
								} catch (JSONException e) {
									e.printStackTrace();
									getActivity().setProgressBarIndeterminateVisibility(false);
								}

							} else {
								getActivity()
										.setProgressBarIndeterminateVisibility(
												false);
								networkUnreacheble
										.setVisibility(RelativeLayout.VISIBLE);
								newsList.setVisibility(ListView.GONE);
							}

						}

					});

		} else {
			getActivity().setProgressBarIndeterminateVisibility(false);
			networkUnreacheble.setVisibility(RelativeLayout.VISIBLE);
			newsList.setVisibility(ListView.GONE);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment and its fields are kept when the activity is recreated; only the view is
		// rebuilt.
		this.setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title defaults to the app name and is replaced by the TITLE argument when arguments
		// exist.
		title = this.getActivity().getResources().getString(R.string.app_name);
		if (getArguments() != null) {
			data = getArguments().getString("DATA");
			title = getArguments().getString("TITLE");
		}

		View v = inflater.inflate(R.layout.swap_news_list, container, false);
		aq = new AQuery(getActivity(), v);

		networkUnreacheble = (RelativeLayout) v
				.findViewById(R.id.networkUnreacheble);
		Button retry = (Button) v.findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				try {
					// Retry requests curPage again and also asks the holding activity to refresh
					// its category.
					beginRetriveData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (NewsListFragment.this.getActivity() != null && NewsListFragment.this.getActivity() instanceof FragmentsHolderActivity) {
					FragmentsHolderActivity fca = (FragmentsHolderActivity) NewsListFragment.this.getActivity();
					fca.refreshCategory();
				}
			}
		});

		mSwipeRefreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.refresh);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					public void onRefresh() {
						try {
							beginRefreshData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

		newsList = (ListView) v.findViewById(R.id.androidListView);
		adapter = new NewsListAdapter(getActivity(), newsArray);
		newsList.setAdapter(adapter);

		// Image loading is paused while the list scrolls and while it flings. Scroll events are
		// still forwarded to scrollListener, which drives paging.
		newsList.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, scrollListener));

		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				if (NewsListFragment.this.getActivity() != null && NewsListFragment.this.getActivity() instanceof FragmentsHolderActivity) {
					FragmentsHolderActivity fca = (FragmentsHolderActivity) NewsListFragment.this.getActivity();
					// Positions match newsArray indexes because the adapter is built directly on
					// that list.
					fca.switchFragment(newsArray.get(pos), new NewsFragment());
				}
			}
		});
		return v;

	}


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

	private void parseJSON(boolean isRefresh, JSONArray json) {
		if (isRefresh) {
			// A refresh empties the list first, so page 1 replaces it; a paging load appends.
			newsArray.clear();
		}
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

				// The whole item object is kept on the bean next to the fields copied from it.
				newsData.setNewsShortVer(json.getJSONObject(i));

				newsArray.add(newsData);
			}
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs even after a parse exception, so the progress indicator is always hidden.
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	public static class ExtendedOnScrollListener implements
			AbsListView.OnScrollListener {

		/**
		 * The flag starts true, so no paging request is made until the first page has grown the
		 * item count.
		 */
		private boolean loading = true;

		/**
		 * Held weakly, so the listener does not keep the fragment alive.
		 */
		private final WeakReference<NewsListFragment> mTarget;

		public ExtendedOnScrollListener(NewsListFragment target) {
			mTarget = new WeakReference<NewsListFragment>(target);
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			NewsListFragment target = mTarget.get();

			// A grown item count means the previous page has arrived
			if (loading) {
				// For example, with previousTotal 0 and a first page of 30 items, the count 30
				// clears loading and becomes the new previousTotal.
				if (totalItemCount > target.previousTotal) {
					loading = false;
					target.previousTotal = totalItemCount;
				}
			}
			// Load the next page once the end of the list is visible
			if (!target.mRefresh && !loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem)) {
				try {
					target.beginRetriveData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Set at once, so further scroll events send no duplicate request until the count
				// grows again.
				loading = true;
			}

		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume, so it is restored when this list comes back into view.
		getActivity().getActionBar().setTitle(title);
	}

}

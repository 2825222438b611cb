/*
 * Shows one article. onCreateView reads the article id and its short JSON from the arguments,
 * binds the views and posts a JSON-RPC "news" request. The request's callback fills the title,
 * category, date, counters, image and HTML body. The callback also keeps the result in mainJson,
 * picks the save icon from whether the article is among the saved files, and fills the share
 * intent, so it reveals the share and save menu items that onCreateOptionsMenu hid. Tapping the
 * image opens a full-width dialog that pages through the gallery array, the save item toggles a
 * saved copy under the news directory, and the font item resizes the title and body live.
 */
package az.unimark.milliaz.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import az.unimark.milliaz.R;
import az.unimark.milliaz.adapters.GalleryAdapter;
import az.unimark.milliaz.utils.Utils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

	/**
	 * Built on the root view, so aq.id(...) lookups in the callback resolve inside this article's
	 * layout.
	 */
	private AQuery aq;
	MenuItem actionShare, actionSave;
	TextView newsTitle, category, date, comments_count, views_count;
	WebView full_text;
	ImageView openGallery;
	/**
	 * videoUrl and gallery are set only by the request callback, so they are null until the answer
	 * arrives.
	 */
	String newsID, videoUrl;
	JSONObject newsSV;
	JSONArray gallery;
	private PublisherAdView mAdView;
	WebSettings webSettings;
	/**
	 * Base sizes captured once after inflation. The font slider adds its step to these bases
	 * rather than to the current sizes, so repeated moves never drift. nTsize is in pixels, as
	 * getTextSize returns pixels.
	 */
	float nTsize, nCsize, nDsize, nFsize;

	/**
	 * May be null. The save item then shows the no_sdcard toast instead of calling beginSave.
	 */
	File newsDir;
	/**
	 * mainJson holds the full "result" object for addToFav. pos is the article's place in the
	 * saved list, or -1 when findJOPos does not find it.
	 */
	JSONObject mainJson;
	int pos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and actionShare and actionSave stay
		// null.
		setHasOptionsMenu(true);

		// Read News Directory
		newsDir = Utils.getNewsDirectory(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getArguments() != null) {
			try {
				// newsID is read before NEWS_SV is parsed, so a malformed NEWS_SV still leaves the
				// id set, with newsSV left null.
				newsID = getArguments().getString("NEWS_ID");
				newsSV = new JSONObject(getArguments().getString("NEWS_SV"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		View v = inflater.inflate(R.layout.full_news, container, false);

		mAdView = (PublisherAdView) v.findViewById(R.id.adView);
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

		mAdView.loadAd(adRequest);

		aq = new AQuery(getActivity(), v);
		newsTitle = (TextView) v.findViewById(R.id.news_title);
		category = (TextView) v.findViewById(R.id.category);
		date = (TextView) v.findViewById(R.id.date);
		full_text = (WebView) v.findViewById(R.id.full_text);
		comments_count = (TextView) v.findViewById(R.id.commentsCount);
		views_count = (TextView) v.findViewById(R.id.viewsCount);
		openGallery = (ImageView) v.findViewById(R.id.image);
		// gallery is read at tap time, so the pager shows whatever array the last callback stored.
		openGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog galleryDialog = new Dialog(getActivity());
				galleryDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				// Android requires window features to be requested before setContentView below, or
				// it throws.
				galleryDialog.getWindow().requestFeature(
						Window.FEATURE_NO_TITLE);
				View view = getActivity().getLayoutInflater()
						.inflate(R.layout.gallery_view, null);
				ViewPager viewPager = (ViewPager) view
						.findViewById(R.id.view_pager);
				viewPager.setAdapter(new GalleryAdapter(getActivity(), gallery));
				galleryDialog.setContentView(view);
				galleryDialog.show();

				// Attributes are copied from the shown window so that only width and height
				// change.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				Window window = galleryDialog.getWindow();
				lp.copyFrom(window.getAttributes());
				// This makes the dialog take up the full width
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(lp);
			}
		});

		webSettings = full_text.getSettings();
		webSettings.setFixedFontFamily("sans");
		nTsize = newsTitle.getTextSize();
		nCsize = category.getTextSize();
		nDsize = date.getTextSize();
		// getDefaultFontSize returns an int; it is kept as a float so it matches the other bases.
		nFsize = webSettings.getDefaultFontSize();
		try {
			final JSONObject params = new JSONObject();
			params.putOpt("news_id", newsID);

			// The instance initializer fills the request in place. The id 4 is echoed back in the
			// JSON-RPC reply.
			JSONObject requestRPC = new JSONObject() {
				{
					putOpt("jsonrpc", "2.0");
					putOpt("method", "news");
					putOpt("params", params);
					putOpt("id", 4);
				}
			};

			// aq.progress(getActivity()) shows a progress indicator for the length of the request.
			aq.progress(getActivity()).post("http://feed.example/exports/crutch_api.php", requestRPC,
					JSONObject.class, new AjaxCallback<JSONObject>() {
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							try {
								// A null json means the request failed; the views stay empty and
								// the share and save actions stay hidden. Back may also have
								// removed the article before the answer came.
								if (json != null && getActivity() != null) {
									JSONObject jo = json
											.getJSONObject("result");
									// The progress_image spinner is shown until the news_image
									// download finishes.
									aq.id(R.id.image).progress(
											R.id.progress_image)
											.image(jo.optString("news_image"),
													false, true, 0, 0, null,
													-1);
									newsTitle.setText(jo.optString("title"));
									category
											.setText(jo.optString("category"));
									date.setText(jo.optString("date"));
									// head wraps the server's HTML so that the body is drawn in
									// the Arial font from the app's assets; full closes the
									// wrapper.
									String head = "<html><head><style type='text/css'>@font-face{font-family:arial;src:url('file:///android_asset/fonts/arial.ttf');}body{font-family:arial;}</style></head><body>";
									String full = "</body></html>";
									full_text.loadDataWithBaseURL(
											null,
											head + jo.optString("full_text")
													+ full, "text/html",
											"UTF-8", null);
									comments_count.setText(getString(R.string.comments_count)
											+ jo.optString("comments_count"));
									views_count.setText(getString(R.string.views_count)
											+ jo.optString("views_count"));

									mainJson = jo;
									// The icon is chosen here with the same convention beginSave
									// uses: ic_add_fav when the article is already saved,
									// ic_del_fav when it is not.
									pos = Utils.findJOPos(newsDir, newsID);
									if (pos != -1) {
										actionSave
												.setIcon(R.drawable.ic_add_fav);
									} else {
										actionSave
												.setIcon(R.drawable.ic_del_fav);
									}
									actionSave.setVisible(true);

									// shareNews also makes the share item visible, so sharing
									// appears only after a successful load.
									shareNews(jo.optString("title"),
											jo.optString("link_for_share"));
									videoUrl = jo.optString("video_url");
									// optJSONArray gives null when the reply has no gallery.
									gallery = jo.optJSONArray("gallery");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return v;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_activity_actions, menu);
		actionShare = menu.findItem(R.id.action_share);
		actionShare.setVisible(false);
		actionSave = menu.findItem(R.id.save_news);
		actionSave.setVisible(false);

	}

	// Call to update the share intent
	public void shareNews(String title, String urlToNews) {
		// The provider may be null when the menu item has none; the item is still made visible
		// without an intent.
		ShareActionProvider mShareActionProvider = (ShareActionProvider) actionShare
				.getActionProvider();
		if (mShareActionProvider != null) {

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, urlToNews);
			sharingIntent.setType("text/plain");
			mShareActionProvider.setShareIntent(sharingIntent);
		}
		actionShare.setVisible(true);
	}

	/**
	 * Toggles the favourite. If <newsID>.txt exists the article is removed at its current place in
	 * the list; otherwise it is added and the icon changes to match.
	 */
	public void beginSave(File newsDir, String newsID) {
		try {

			File saveTo = new File(newsDir, newsID + ".txt");

			if (saveTo.exists()) {
				// The list position is looked up now instead of using the field pos, because saves
				// made since the load can move the article.
				Utils.delFromFav(newsDir, saveTo, newsID, Utils.findJOPos(newsDir, newsID));
				actionSave.setIcon(R.drawable.ic_del_fav);
			} else {
				Utils.addToFav(newsDir, saveTo, newsID, mainJson, newsSV);
				actionSave.setIcon(R.drawable.ic_add_fav);
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// retVal is true for the two items handled here; other items fall to super.
		boolean retVal = true;

		switch (item.getItemId()) {
		case R.id.font_size:
			AlertDialog.Builder fontCh = new AlertDialog.Builder(getActivity());
			fontCh.setTitle("Change Font Size");
			LayoutInflater li = getActivity().getLayoutInflater();
			View fontView = li.inflate(R.layout.font_change_view, null);
			SeekBar sb = (SeekBar) fontView.findViewById(R.id.font_seek_bar);
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// The slider's midpoint of 50 means no change, and each 10 steps adds 1. Java
					// division truncates toward zero, so progress 73 gives step 2 and progress 27
					// gives step -2.
					int step = (progress - 50) / 10;
					newsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, nTsize
							+ step);
					// With a base of 16 and a step of -2 the body is set to 14. The title gets the
					// same step, in pixels.
					webSettings.setDefaultFontSize((int) (nFsize + step));
				}
			});
			fontCh.setView(fontView);
			// The dialog cannot be cancelled, so only Close dismisses it. Sizes set while sliding
			// are kept; nothing reverts them.
			fontCh.setCancelable(false).setPositiveButton("Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			AlertDialog alertD = fontCh.create();

			alertD.show();
			break;
		case R.id.save_news:
			if (newsDir == null) {
				Toast.makeText(getActivity(), R.string.no_sdcard,
						Toast.LENGTH_LONG).show();
			} else {
				beginSave(newsDir, newsID);
			}
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;

		}

		return retVal;
	}


	/**
	 * The ad is paused before super.onPause and resumed after super.onResume, so it runs only
	 * while the fragment is active.
	 */
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	/**
	 * Destroying the ad before super releases it while the view still exists.
	 */
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

}

/*
 * Shows one stored news article offline. onCreateView takes NEWS_ID and NEWS_SV from the
 * arguments, reads the article JSON from a file named after the id in the news directory, and
 * fills the title, category, date, image and a WebView from it. The options menu offers sharing, a
 * font-size dialog and a save toggle that removes or re-adds the stored file through Utils. The
 * text sizes captured in onCreateView are the baseline that the font dialog offsets from, and the
 * ad view follows the fragment's pause, resume and destroy calls.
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
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedNews extends Fragment {

	TextView newsTitle, category, date;
	WebView full_text;
	JSONArray gallery;
	JSONObject newsSV;
	String videoUrl;
	/**
	 * Sizes read once when the view is built: the title, category and date sizes come from
	 * getTextSize in pixels, and the last is the WebView's default font size. The font dialog
	 * always offsets from these, so moving the slider back restores the originals instead of
	 * compounding changes.
	 */
	float nTsize, nCsize, nDsize, nFsize;
	WebSettings webSettings;
	File newsDir;
	int pos;
	ImageView openGallery;
	String title, newsID, urlToNews;
	/**
	 * The full article parsed from the stored file. It stays null if the file could not be read or
	 * parsed, and it is what beginSave passes to Utils.addToFav.
	 */
	JSONObject mainJson;
	private PublisherAdView mAdView;
	private AQuery aq;
	MenuItem actionSave;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		newsDir = Utils.getNewsDirectory(getActivity());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// If NEWS_SV is malformed, newsSV stays null. If NEWS_ID is missing, the file looked up
		// below becomes null.txt.
		if (getArguments() != null) {
			try {
				newsID = getArguments().getString("NEWS_ID");
				newsSV = new JSONObject(getArguments().getString("NEWS_SV"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		View view = inflater.inflate(R.layout.full_news, container, false);

		mAdView = (PublisherAdView) view.findViewById(R.id.adView);
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		aq = new AQuery(getActivity(), view);
		newsTitle = (TextView) view.findViewById(R.id.news_title);
		category = (TextView) view.findViewById(R.id.category);
		date = (TextView) view.findViewById(R.id.date);
		full_text = (WebView) view.findViewById(R.id.full_text);
		openGallery = (ImageView) view.findViewById(R.id.image);

		openGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap and pages through the gallery array read from
				// the file. The window feature is requested before setContentView, as Android
				// rejects it afterwards.
				final Dialog galleryDialog = new Dialog(getActivity());
				galleryDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				galleryDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				View dialogView = getActivity().getLayoutInflater()
						.inflate(R.layout.gallery_view, null);
				ViewPager pager = (ViewPager) dialogView.findViewById(R.id.view_pager);
				pager.setAdapter(new GalleryAdapter(getActivity(), gallery));
				galleryDialog.setContentView(dialogView);
				galleryDialog.show();
				// The current window attributes are copied first so their other values survive
				// while the dialog is widened to full width. This runs after show so it acts on
				// the displayed window.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				Window window = galleryDialog.getWindow();
				lp.copyFrom(window.getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(lp);
			}
		});

		webSettings = full_text.getSettings();
		nTsize = newsTitle.getTextSize();
		nCsize = category.getTextSize();
		nDsize = date.getTextSize();
		nFsize = webSettings.getDefaultFontSize();

		// sn stays null on any read or parse failure, which skips the whole population block
		// below.
		JSONObject sn = null;
		try {
			File newsDir = Utils.getNewsDirectory(getActivity());
			File file = new File(newsDir, newsID + ".txt");
			FileInputStream fin = new FileInputStream(file);
			String ret = Utils.convertStreamToString(fin);
			//Make sure you close all streams.
			fin.close();
			sn = new JSONObject(ret);
			mainJson = sn;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (sn != null) {
			// AQuery shows the progress view while news_image loads, skips the memory cache but
			// uses the file cache, and fades the image in.
			aq.id(R.id.image).progress(R.id.progress_image).image(
					sn.optString("news_image"), false, true, 0, 0, null, AQuery.FADE_IN);
			title = sn.optString("title");
			urlToNews = sn.optString("link_for_share");
			newsTitle.setText(sn.optString("title"));
			category.setText(sn.optString("category"));
			date.setText(sn.optString("date"));
			// optString returns an empty string for absent keys, so missing fields show as blank.
			// full_text is an HTML fragment, wrapped in a body and loaded with no base URL.
			String html = "<html><body>" + sn.optString("full_text") + "</body></html>";
			full_text.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			videoUrl = sn.optString("video_url");
			gallery = sn.optJSONArray("gallery");
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.main_activity_actions, menu);
		// Locate MenuItem with ShareActionProvider
		MenuItem actionShare = menu.findItem(R.id.action_share);
		actionSave = menu.findItem(R.id.save_news);

		// pick the save icon depending on whether this news is already in fav
		pos = Utils.findJOPos(newsDir, newsID);
		// If findJOPos returns anything but -1, ic_add_fav is shown, and -1 shows ic_del_fav.
		// beginSave sets these same icons after adding and deleting respectively.
		if (pos != -1) {
			actionSave.setIcon(R.drawable.ic_add_fav);
		} else {
			actionSave.setIcon(R.drawable.ic_del_fav);
		}

		// Fetch ShareActionProvider
		ShareActionProvider sap = (ShareActionProvider) actionShare.getActionProvider();

		// title and urlToNews come from the file read in onCreateView, so both are null when that
		// read failed.
		if (sap != null) {
			// Populate the shareInt with the news title and url
			Intent shareInt = new Intent(Intent.ACTION_SEND);
			shareInt.setAction(Intent.ACTION_SEND);
			shareInt.putExtra(Intent.EXTRA_SUBJECT, title);
			shareInt.putExtra(Intent.EXTRA_TEXT, urlToNews);
			shareInt.setType("text/plain");
			sap.setShareIntent(shareInt);
		}
	}

	/**
	 * An existing file means the article is stored, so it is removed through Utils.delFromFav at
	 * the position findJOPos reports. Otherwise Utils.addToFav writes it from mainJson and the
	 * short version newsSV. Failures are only printed, and the icon changes only if the Utils call
	 * returns without throwing.
	 */
	public void beginSave(File newsDir, String newsID) {

		try {
			File file = new File(newsDir, newsID + ".txt");
			if (file.exists()) {
				Utils.delFromFav(newsDir, file, newsID, Utils.findJOPos(newsDir, newsID));
				actionSave.setIcon(R.drawable.ic_del_fav);
			} else {
				Utils.addToFav(newsDir, file, newsID, mainJson, newsSV);
				actionSave.setIcon(R.drawable.ic_add_fav);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.font_size:
			final AlertDialog.Builder fontDialogBuilder = new AlertDialog.Builder(
					getActivity());
			fontDialogBuilder.setTitle("Change Font Size");
			View frameView = getActivity().getLayoutInflater().inflate(
					R.layout.font_change_view, null);
			SeekBar fontSize = (SeekBar) frameView.findViewById(R.id.font_seek_bar);
			fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The offset is whole pixels from the midpoint 50, truncated toward zero:
					// progress 73 gives 23/10 = 2, progress 27 gives -23/10 = -2, and anything
					// from 41 to 59 gives 0.
					int step = (progress - 50) / 10;
					// Sizes are set in pixels because the baselines came from getTextSize, which
					// reports pixels.
					newsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, nTsize + step);
					category.setTextSize(TypedValue.COMPLEX_UNIT_PX, nCsize + step);
					date.setTextSize(TypedValue.COMPLEX_UNIT_PX, nDsize + step);
					webSettings.setDefaultFontSize(
							(int) (nFsize + step));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			fontDialogBuilder.setView(frameView);
			// Because the dialog is not cancelable, the button is the way to close it. The size
			// already applied stays.
			fontDialogBuilder.setCancelable(false).setNegativeButton(
					"Закрыть", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
						}
					});

			AlertDialog alertDialog = fontDialogBuilder.create();
			alertDialog.show();
			break;
		case R.id.save_news:
			// newsDir comes from onCreate. When it is null, no save is attempted and the no_sdcard
			// message is shown instead.
			if (newsDir != null) {
				beginSave(newsDir, newsID);
			} else {
				Toast.makeText(getActivity(), R.string.no_sdcard, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		// The ad view is paused before the superclass call, resumed after it, and destroyed along
		// with the fragment.
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}
}

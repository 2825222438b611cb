/*
 * Hosts every screen in one sliding-menu activity: the content frame shows news lists and
 * articles, and the behind frame holds the category menu. onCreate sets up the shared image loader
 * and the analytics tracker before any fragment is added. It adds the two starting fragments only
 * on a fresh start, because on recreation the fragment manager restores them itself. Fragments
 * call the switchFragment overloads to replace the content. Each overload packs its arguments,
 * pushes the change onto the back stack and reports a screen view. Back pops that stack until it
 * is empty, then asks the user to confirm exit.
 */
package az.unimark.milliaz;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import az.unimark.milliaz.fragments.CategoryFragment;
import az.unimark.milliaz.fragments.NewsListFragment;
import az.unimark.milliaz.utils.NewsBean;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class FragmentsHolderActivity extends SlidingFragmentActivity {
    
    /**
     * Static, so it is shared with the exit handler and the lifecycle methods; NewsListAdapter
     * reaches the same singleton through ImageLoader.getInstance().
     */
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Assigned in onCreate and used by switchFragment and onStart/onStop, which the lifecycle only
     * calls after onCreate.
     */
    EasyTracker v3EasyTracker;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any adapter calls displayImage, so it comes before the fragments are
		// added below.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		v3EasyTracker = EasyTracker.getInstance(this);
	    // Window features have to be requested before content is set, so this precedes
	    // setContentView.
	    requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
	    getActionBar().setDisplayHomeAsUpEnabled(true);
        
        SlidingMenu sm = getSlidingMenu();
        sm.setFadeEnabled(false);
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // Swiping is off, so the menu opens only through toggle(), which onOptionsItemSelected
        // calls for the home button.
        sm.setSlidingEnabled(false);
        
        setContentView(R.layout.content_frame);
        setBehindContentView(R.layout.menu_frame);
        
        // A non-null state means the fragment manager is restoring the existing fragments, and
        // adding new ones here would replace them.
        if (savedInstanceState == null) {          
            getFragmentManager().beginTransaction()
            .replace(R.id.content_frame, new NewsListFragment())
            .commit();
            getFragmentManager().beginTransaction()
            .replace(R.id.menu_frame, new CategoryFragment())
            .commit();
        }
	}
	
	@SuppressWarnings("ucd")
	public void switchFragment(Fragment fragment) {
	    // Going on the back stack lets Back return to the previous content instead of reaching the
	    // exit dialog.
	    getFragmentManager().beginTransaction()
	    .replace(R.id.content_frame, fragment)
	    .addToBackStack("fav_fmt")
	    .commit();
	    
	    if(getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().toggle();
        }
	    
	    // "&cd" sets the screen name on the tracker, and the following app-view hit is recorded
	    // under that name.
	    v3EasyTracker.set("&cd", "FavoriteNews");
	    v3EasyTracker.send(MapBuilder.createAppView().build());
	}
	
	/**
	 * The target fragment reads data and title back from its arguments under the keys "DATA" and
	 * "TITLE".
	 */
	public void switchFragment(String data, String title, Fragment fragment) {
	    Bundle arguments = new Bundle();
        arguments.putString("DATA", data);
        arguments.putString("TITLE", title);
        fragment.setArguments(arguments);
        getFragmentManager().beginTransaction()
        .replace(R.id.content_frame, fragment)
        .addToBackStack("list_fmt")
        .commit();
        
        if(getSlidingMenu().isMenuShowing()) {
            getSlidingMenu().toggle();
        }
        
        v3EasyTracker.set("&cd", "NewsList");
        v3EasyTracker.send(MapBuilder.createAppView().build());
	}
	
	/**
	 * Unlike the other overloads, this one leaves the sliding menu as it is. The receiving
	 * fragment gets the id and the item's short version as text.
	 */
	public void switchFragment(NewsBean newsShortVersion, Fragment fragment) {
        Bundle arguments = new Bundle();
        arguments.putString("NEWS_ID", newsShortVersion.getNewsId());
        // Bundles hold only the string form, so the receiver must parse this text back into JSON.
        arguments.putString("NEWS_SV", newsShortVersion.getNewsShortVer().toString());
        fragment.setArguments(arguments);
        getFragmentManager().beginTransaction()
        .replace(R.id.content_frame, fragment)
        .addToBackStack("news_fmt")
        .commit();
        
        v3EasyTracker.set("&cd", "FullNews");
        v3EasyTracker.send(MapBuilder.createAppView().build());
    }
	
	@SuppressWarnings("ucd") 
	public void refreshCategory() {
        // A new CategoryFragment starts with mAlreadyLoaded false, so it fetches the categories
        // again. No back-stack entry is added.
        getFragmentManager().beginTransaction()
        .replace(R.id.menu_frame, new CategoryFragment())
        .commit();
    }
	
	@Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // Only switchFragment adds back-stack entries; the two initial fragments are not on the
        // stack, so a count of zero means the home content is showing.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        } else {
            onExit();
        }
    }
	
	public void onExit() {
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    alertDialogBuilder.setTitle(getResources().getString(R.string.exit));
        // Not cancelable, so the dialog closes only through its two buttons.
        alertDialogBuilder
            .setMessage(R.string.exit_popup)
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.exit_ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    // The loader is static and outlives the activity, so its tasks are stopped and
                    // its memory cache is released before finishing.
                    imageLoader.stop();
                    imageLoader.clearMemoryCache();
                    FragmentsHolderActivity.this.finish();
                }
              })
            .setNegativeButton(getResources().getString(R.string.exit_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                  
                }
              });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	
	@Override
    protected void onPause() {
	    // Pausing comes before super and resuming after it, so loading runs only while the
	    // activity is in the foreground.
	    imageLoader.pause();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        imageLoader.resume();
    }
	
	@Override
    public void onStart() {
        super.onStart();
        // activityStart and activityStop are paired in onStart and onStop so the tracker sees when
        // the activity is visible.
        v3EasyTracker.activityStart(this); 
    }

    @Override
    public void onStop() {
        super.onStop();
        v3EasyTracker.activityStop(this); 
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The home button toggles the menu, and other items fall through to the superclass.
    	boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
            	toggle();
            	result = true;
            break;
            default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
	
}

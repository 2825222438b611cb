/*
 * Drives one headless run of the app under Robolectric with native graphics. A local news service
 * is started and set as the HTTP proxy so that the app's requests reach it, then the activity is
 * launched and the main looper is pumped until both lists fill. The action bar, menu and news rows
 * are then printed before the decor view is drawn into a PNG.
 */
package az.unimark.milliaz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import newsservice.NewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: the host's part of a device. Serves the news data (-Ddata=file, stubs/newsservice/news.json
 * by default), launches FragmentsHolderActivity on a device with an SD card, and prints what the
 * screen shows; target/screen.png holds a picture of it. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        NewsService service = new NewsService(System.getProperty("data", "stubs/newsservice/news.json"), 0);
        // The standard proxy properties send every plain HTTP request of the app to the service's
        // port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
        // Both are set before setupActivity so the app sees an SD card from its first lifecycle
        // call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentsHolderActivity activity = Robolectric.setupActivity(FragmentsHolderActivity.class);
        ListView menu = activity.findViewById(android.R.id.list);
        ListView news = activity.findViewById(R.id.androidListView);
        // Up to 100 rounds of 20 ms (about 2 s) let the background answers arrive, and the loop
        // stops as soon as both lists have rows. If they never fill, fewer rows are printed below.
        for (int i = 0; i < 100 && (menu.getCount() == 0 || news.getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        System.out.println("Action bar: " + activity.getActionBar().getTitle());
        System.out.println("Menu:");
        for (int id : new int[] {R.id.searchView, R.id.show_top, R.id.show_fav, R.id.show_stg, R.id.exit}) {
            TextView entry = activity.findViewById(id);
            // An entry with no text prints its hint in brackets, which is how an empty search
            // field shows up.
            System.out.println("  " + (entry.getText().length() > 0 ? entry.getText() : "[" + entry.getHint() + "]"));
        }
        for (int i = 0; i < menu.getCount(); i++) {
            // Rows come from the adapter, not from the ListView's children, so rows that were
            // never laid out are printed too.
            System.out.println("  " + ((TextView) menu.getAdapter().getView(i, null, menu)).getText());
        }
        System.out.println("News:");
        for (int i = 0; i < news.getCount(); i++) {
            View row = news.getAdapter().getView(i, null, news);
            System.out.println("  " + ((TextView) row.findViewById(R.id.newsDate)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.newsTitle)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        service.stop();
    }
}

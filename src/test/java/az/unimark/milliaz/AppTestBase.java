/*
 * Base for the app's Robolectric tests. Before each test a news service with 35 items is started
 * and made the HTTP proxy, and a mounted SD card with write permission is set up; after each test
 * the service stops and the image loader is destroyed. Subclasses launch the activity, pump the
 * main looper with waitFor and settle, and act through click, back and clickRow, each of which
 * drains the looper afterwards. serve swaps in other data mid-test, and answerLate points the
 * proxy at a holding socket for a while to test answers that arrive after the user has left.
 */
package az.unimark.milliaz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import newsservice.NewsService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app on a device with an SD card against the news service stand-in, which serves
 * "News 1" to "News <count>" (newest last) in the main feed and categories 1 and 2.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected NewsService service;
    protected FragmentsHolderActivity activity;

    @Before
    public void startDevice() throws Exception {
        serve(35);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopDevice() {
        service.stop();
        // ImageLoader is a process-wide singleton, so destroying it lets the next test's app
        // initialise it again.
        ImageLoader.getInstance().destroy();
    }

    /** (Re)starts the service, on the same port once it has one, with count items. */
    protected void serve(int count) throws Exception {
        JSONArray news = new JSONArray();
        for (int n = 1; n <= count; n++) {
            // For n = 35: cat_id and category are 2 (odd n gives 2, even n gives 1), comments 35 %
            // 5 = 0, and views 245 % 36 = 29. The date is plain text built from n, so n above 30
            // still gives a day like 35.
            news.put(new JSONObject().put("id", "" + n).put("cat_id", "" + (n % 2 + 1)).put("title", "News " + n)
                    .put("short_text", "Short " + n).put("date", String.format("2026-11-%02d", n))
                    .put("image_small", "http://news.example/s" + n + ".png").put("news_image", "http://news.example/" + n + ".png")
                    .put("category", "Cat " + (n % 2 + 1)).put("full_text", "<p>Text " + n + "</p>")
                    .put("comments_count", "" + n % 5).put("views_count", "" + (n * 7) % 36)
                    .put("gallery", new JSONArray().put("http://news.example/g1.png").put("http://news.example/g2.png")));
        }
        JSONArray categories = new JSONArray();
        for (String name : new String[] {"Main", "Politics", "Sport"}) {
            // The id is the array's length before each put, so Main gets 1008, Politics 1 and
            // Sport 2.
            categories.put(new JSONObject().put("cat_id", categories.length() == 0 ? "1008" : "" + categories.length())
                    .put("cat_name", name));
        }
        File data = File.createTempFile("news", ".json");
        Files.write(data.toPath(), new JSONObject().put("categories", categories).put("news", news).toString().getBytes("UTF-8"));
        // Reusing the port keeps http.proxyPort valid, so the app reaches the new data without the
        // property being changed.
        int port = service == null ? 0 : service.getPort();
        if (service != null) {
            service.stop();
        }
        service = new NewsService(data.getPath(), port);
    }

    /**
     * Runs ask with the app's requests going to a socket that holds them, then leave, and only then
     * answers the request that ask sent with this JSON-RPC answer.
     */
    protected void answerLate(String answer, Runnable ask, Runnable leave) throws Exception {
        // Settling first lets earlier requests finish on the real service, so the holding socket
        // only sees what ask sends.
        settle();
        try (ServerSocket late = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // From here on the app's requests connect to this socket and wait unanswered, while
            // ask and leave run.
            System.setProperty("http.proxyPort", String.valueOf(late.getLocalPort()));
            ask.run();
            leave.run();
            late.setSoTimeout(10000);
            Socket request = late.accept();
            // Connections whose first line is not a POST, such as image fetches through the same
            // proxy, are closed and the next one is taken. Each accept waits at most 10 s.
            while (!new Scanner(request.getInputStream()).nextLine().startsWith("POST")) {
                request.close();
                request = late.accept();
            }
            // The proxy goes back to the service before answering, so any request the late answer
            // triggers gets real data.
            System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
            byte[] body = answer.getBytes("UTF-8");
            // Content-Length and Connection: close frame the body, so the client reads exactly
            // these bytes.
            request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            request.getOutputStream().write(body);
            // The output is shut first, then the rest of the request is drained before closing, so
            // the client is not reset while it still reads.
            request.shutdownOutput();
            request.getInputStream().readAllBytes();
            request.close();
        }
        // This settle lets the late callback run on the main thread before the caller checks what
        // it changed.
        settle();
    }

    protected FragmentsHolderActivity launch() {
        activity = Robolectric.setupActivity(FragmentsHolderActivity.class);
        return activity;
    }

    /** Lets the main thread run, as the device would, until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 steps of 20 ms give the 10 s; if the condition never holds, the assert fails after
        // the last check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the main thread run for a while, so an answer that should not come would have come. */
    protected void settle() throws InterruptedException {
        // 15 steps, about 300 ms.
        for (int i = 0; i < 15; i++) {
            step();
        }
    }

    private void step() throws InterruptedException {
        // The sleep gives background threads real time, and idleFor moves the paused looper clock
        // by the same 20 ms and runs whatever has come due.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    protected ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected Fragment content() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected ListView newsList() {
        return activity.findViewById(R.id.androidListView);
    }

    protected ListView menuList() {
        return activity.findViewById(android.R.id.list);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // idle runs what the click posted to the main looper for now, not anything delayed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void clickRow(ListView list, int position) {
        // A fresh row from the adapter is used, so rows that are not laid out can be clicked; the
        // position also serves as the row id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Test helpers that act as the host: one HTTP server started when the class loads, plus methods to
 * load its data, build reading pages, set the account and network, send touches and drive the main
 * looper. The server's address is put into the plugin.baseUrl system property during class
 * loading, so it is set as soon as any helper is first used.
 */
package com.torbedor.iReader.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.server.ReadingServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The host's part in the tests: the stand-in server, the reading page, the network and the account. */
public final class PluginHost {
    public static final ReadingServer SERVER;

    static {
        try {
            SERVER = ReadingServer.start(0);
        } catch (Exception e) {
            // A failed start leaves the class unusable: every later use of PluginHost fails with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("plugin.baseUrl", "http://127.0.0.1:" + SERVER.getPort());
    }

    private PluginHost() {
    }

    /** Gives the server this data ("books" JSON) and two images, icon.png and pic.png, beside it. */
    public static void serve(String booksJson) throws Exception {
        // Each call uses a new temporary folder, so images and data.json from an earlier call
        // never mix with the new data.
        File folder = Files.createTempDirectory("pendants").toFile();
        Files.copy(new File("res/drawable-nodpi/readingpendant_giftbox.png").toPath(), new File(folder, "icon.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("res/drawable-nodpi/draw_gift_dailog_default.png").toPath(), new File(folder, "pic.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        File data = new File(folder, "data.json");
        // Tests pass a map from book id to a pendant array, which becomes the value of the books
        // key.
        Files.write(data.toPath(), ("{\"books\":" + booksJson + "}").getBytes("UTF-8"));
        SERVER.load(data);
    }

    /** A pendant of the server's data; times in seconds from now. */
    public static String pendant(long id, int chapter, long startIn, long endIn, String extra) {
        // Seconds, not milliseconds: with now = 1000, startIn = -60 and endIn = 3600 the pendant
        // runs from 940 to 4600, started a minute ago and ending in an hour.
        long now = System.currentTimeMillis() / 1000;
        return "{\"id\":" + id + ",\"name\":\"p" + id + "\",\"act_type\":\"pendant\",\"book_id\":\"1001\",\"chapter\":" + chapter
                + ",\"start_time\":" + (now + startIn) + ",\"end_time\":" + (now + endIn)
                + ",\"imageIcon\":\"icon.png\",\"imagePic\":\"pic.png\"" + extra + "}";
    }

    public static Activity readingPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        return activity;
    }

    public static FrameLayout root(Activity activity) {
        // Goes through the decor view to reach the window's content frame, the parent of the
        // FrameLayout set by readingPage.
        return (FrameLayout) activity.findViewById(android.R.id.content).getRootView().findViewById(android.R.id.content);
    }

    public static void login(String usr) {
        // commit writes synchronously, so the account is stored before the next read; the token is
        // t- followed by the user name.
        PluginRely.getAppContext().getSharedPreferences("account", 0).edit().putString("usr", usr).putString("token", "t-" + usr).commit();
    }

    /** -1 no network, 3 wifi, 2 mobile. */
    public static void network(int netType) {
        ConnectivityManager cm = (ConnectivityManager) PluginRely.getAppContext().getSystemService(ConnectivityManager.class);
        // -1 clears the active network; 3 selects wifi, and any other value, not only 2, selects
        // mobile.
        shadowOf(cm).setActiveNetworkInfo(netType == -1 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                netType == 3 ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A finger's tap, or drag by (dx, dy), on the view, sent through its dispatchTouchEvent. */
    public static void touch(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        float x = view.getX() + view.getWidth() / 2f;
        float y = view.getY() + view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A tap sends only DOWN and UP; a drag adds one MOVE at 50 ms, and the UP at 100 ms lands
        // on the moved point.
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Runs the main looper until the condition holds (background answers arrive meanwhile). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before any idling, so one that already holds returns at once;
        // the 5 s limit is real time, not looper time.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Runs the main looper through this much (fake) time, letting background work finish meanwhile. */
    public static void settle(long millis) throws Exception {
        // settle(300) is 15 rounds: 300 ms of looper time and about 75 ms of real sleep.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }
}

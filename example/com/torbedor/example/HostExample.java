/*
 * Runs the plug-in end to end under Robolectric, acting as its host app. It starts a local HTTP
 * server from a data file and opens a reading page whose widget comes from BusinessBinder, then
 * saves a screenshot of it. Next it feeds the bar data to the binder's JS action and opens the
 * started page inside a second activity. One binder instance serves both pages, so the web page is
 * set up from the intent started on the reading page. NATIVE graphics mode makes the Canvas draw
 * real pixels, so the two PNG files show the laid-out views.
 */
package com.torbedor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.module.driver.business.BusinessBinder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.server.ReadingServer;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Plays the host app for the plug-in: the stand-in server, a reading page and a web page, with a
 * screenshot of each. Settings (system properties): book, chapter, pendants (data file), bar (bar data).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostExample {

    /** The host's web page: a fragment whose view holds the web container. */
    public static class WebPage extends BaseFragment {
        /**
         * Set only in onCreateView, so it stays null until the fragment's view exists; run() reads
         * it only after commitNow.
         */
        FrameLayout container;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
            // The returned view wraps container, so the web content goes into a child of the
            // fragment's root rather than into the root itself.
            FrameLayout view = new FrameLayout(inflater.getContext());
            container = new FrameLayout(inflater.getContext());
            view.addView(container);
            return view;
        }
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console, next to the [example] progress lines.
        ShadowLog.stream = System.out;
        // Each setting has a default, so a plain run uses book 1001, chapter 1 and the two JSON
        // files under example/; a non-numeric chapter fails in parseInt before anything starts.
        String book = System.getProperty("book", "1001");
        int chapter = Integer.parseInt(System.getProperty("chapter", "1"));
        File pendants = new File(System.getProperty("pendants", "example/pendants.json"));
        File bar = new File(System.getProperty("bar", "example/bar.json"));
        File out = new File("target/example");
        out.mkdirs();

        // Port 0 is passed and the URL is built afterwards from getPort(), so the address is known
        // only once the server is up.
        ReadingServer server = ReadingServer.start(0);
        String base = "http://127.0.0.1:" + server.getPort();
        // Set before the reading page and binder are built, so code that reads this property
        // afterwards gets this server's address.
        System.setProperty("plugin.baseUrl", base);
        server.load(pendants);
        step("stand-in server on " + base + " with " + pendants);

        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(reader);
        root.setBackgroundColor(0xFFFAF6EE);
        reader.setContentView(root);
        BusinessBinder binder = new BusinessBinder();
        IReadWidget widget = binder.getReadWidget(reader, root);
        widget.setBookName("示例图书");
        widget.initDataManager(book, chapter);
        step("reading page: initDataManager(" + book + ", " + chapter + ")");
        // Gives the widget's network and image loads time to answer before the pendant check and
        // the screenshot.
        idle(3000);
        step("reading page shows a pendant: " + widget.isHaveReadingPendant());
        screenshot(reader, new File(out, "reading.png"));

        // Every {server} in the bar data becomes the live base URL, so links in it point at this
        // run's server port.
        String data = new String(Files.readAllBytes(bar.toPath()), "UTF-8").replace("{server}", base);
        boolean opened = binder.onJSAction(new JavascriptAction(), "addWebviewDownloadBar", data);
        // Takes the next activity started for result on the reader, which the code expects the bar
        // action to have started; its data string and extras set up the web page below.
        ShadowActivity.IntentForResult page = shadowOf(reader).getNextStartedActivityForResult();
        step("addWebviewDownloadBar: " + opened + ", the host opens " + page.intent.getDataString() + " for result " + page.requestCode);

        Activity web = Robolectric.buildActivity(Activity.class).setup().get();
        WebPage fragment = new WebPage();
        // commitNow runs onCreateView at once, so fragment.container is set before the next line
        // hands it to the binder.
        web.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        binder.setWebViewContainer(fragment.container, page.intent.getExtras());
        // The page reported as finished is the same data string that was started.
        binder.onPageFinish(page.intent.getDataString());
        step("web page: setWebViewContainer and onPageFinish");
        idle(2000);
        screenshot(web, new File(out, "web.png"));
        server.stop();
    }

    static void step(String line) {
        System.out.println("[example] " + line);
    }

    /** Runs the main looper through this much time while the server and image loads answer. */
    static void idle(long millis) throws Exception {
        // Each round advances the looper's fake clock by 20 ms and sleeps 5 ms of real time so
        // server threads can post results; idle(3000) is 150 rounds, 3 s of looper time and about
        // 0.75 s of real time.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the image covers the whole window,
        // not only the content frame.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        step("screenshot " + file);
    }
}

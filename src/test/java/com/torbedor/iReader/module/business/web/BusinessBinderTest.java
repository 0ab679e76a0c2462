/*
 * Drives BusinessBinder under Robolectric against a host that the PluginHost helpers set up,
 * covering URL handling, tracking calls passed to the Countly stub, the JS actions, and the
 * download bar that setWebViewContainer puts into a fragment's container. The tracking and
 * download checks read back what the stubs wrote to ShadowLog. setUp runs before each test, so log
 * indexes and dialog expectations do not carry over from one test to the next. Bar tests get their
 * page from barPage and then move the bar along with onPageFinish, onFragmentResume,
 * onFragmentRefresh and onFragmentDestroy.
 */
package com.torbedor.iReader.module.business.web;

import static com.torbedor.iReader.module.PluginHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.module.ModuleUtils;
import com.torbedor.iReader.module.driver.business.BusinessBinder;
import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.module.business.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusinessBinderTest {
    /**
     * String.format fills %s with the icon URL. Later assertions check these values: name and desc
     * in the title and desc views, voucherAmount in the gold view, pkgName for the installed
     * check, downloadUrl and id in the logged download request, and webUrl as the page that gets
     * opened.
     */
    static final String BAR = "{\"id\":\"app7\",\"name\":\"Seven\",\"pkgName\":\"com.example.seven\",\"downloadUrl\":\"http://127.0.0.1/seven.apk\","
            + "\"icon\":\"%s\",\"desc\":\"Try Seven\",\"voucherAmount\":\"5\",\"draw\":0,\"webUrl\":\"http://127.0.0.1/page\"}";

    BusinessBinder binder;
    Activity activity;

    /** The host's web page: a fragment whose view holds the web container. */
    public static class WebPage extends BaseFragment {
        /**
         * The inner frame handed to setWebViewContainer; the bar is added as its child 0 and its
         * views are found in it by id.
         */
        FrameLayout container;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
            // The container is nested in an outer frame and only exists once the fragment's view
            // has been created.
            FrameLayout view = new FrameLayout(inflater.getContext());
            container = new FrameLayout(inflater.getContext());
            view.addView(container);
            return view;
        }
    }

    /**
     * Clearing the log after readingPage() means countly() sees only the binder's calls, so index
     * 10 in miaozhenPassThrough counts from zero. wifiConfirmed is static and remembers a
     * confirmation across taps, so it is reset here for each test.
     */
    @Before
    public void setUp() throws Exception {
        login("reader3");
        binder = new BusinessBinder();
        activity = readingPage();
        ShadowLog.clear();
        AppDownloadHelper.wifiConfirmed = false;
    }

    /**
     * Keeps the messages logged under the Countly stub's tag in call order, so a test can compare
     * the whole sequence as one list string.
     */
    List<String> countly() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Countly")) {
            calls.add(item.msg);
        }
        return calls;
    }

    WebPage webPage(String barJson) throws Exception {
        WebPage page = new WebPage();
        // commitNow runs onCreateView at once, so page.container is set before setWebViewContainer
        // reads it.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        Bundle args = new Bundle();
        // A null barJson leaves the key out of args, which gives a page with no bar (the plain
        // page in barShownAfterThePageFinishes has zero children).
        if (barJson != null) {
            args.putString("addWebviewDownloadBarData", barJson);
        }
        binder.setWebViewContainer(page.container, args);
        return page;
    }

    WebPage barPage() throws Exception {
        // Primes the test server before the icon URL is built on its port, so the image loader
        // really fetches the icon from it.
        serve("{}");
        return webPage(String.format(BAR, "http://127.0.0.1:" + SERVER.getPort() + "/files/icon.png"));
    }

    TextView text(WebPage page, int id) {
        return (TextView) page.container.findViewById(id);
    }

    /**
     * Installs the package and gives it a MAIN/LAUNCHER activity, so a launch intent resolves for
     * it once the bar shows the installed state.
     */
    void installSeven() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.seven";
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName("com.example.seven", "com.example.seven.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void processUrl() {
        // A weixin URL is claimed (true) yet starts nothing, because no activity resolves it here.
        assertTrue(binder.processUrl("weixin://dl/chat"));
        assertNull(shadowOf((android.app.Application) PluginRely.getAppContext()).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("taobao://item/1"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.taobao";
        app.activityInfo.name = "Main";
        // With a resolver registered, the URL is opened as ACTION_VIEW from the application
        // context. That needs FLAG_ACTIVITY_NEW_TASK, which the test asserts.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, app);
        assertTrue(binder.processUrl("taobao://item/1"));
        Intent started = shadowOf((android.app.Application) PluginRely.getAppContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("taobao://item/1", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Plain http, a string with no scheme and the empty string are all left to the caller
        // (false).
        assertFalse(binder.processUrl("http://example.org/"));
        assertFalse(binder.processUrl("no-scheme"));
        assertFalse(binder.processUrl(""));
    }

    /**
     * Each binder call appears as exactly one Countly log line, in the same order as the calls.
     */
    @Test
    public void miaozhenPassThrough() throws Exception {
        View view = new View(activity);
        binder.init(activity, "cfg");
        binder.onExpose("e1");
        binder.onClick("c1");
        binder.onExpose("v1", view);
        binder.onVideoExpose("vid", view, 2);
        binder.stop("s1");
        binder.onJSExpose("j1", view);
        binder.onJSVideoExpose("jv", view);
        binder.setLogState(true);
        binder.terminateSDK();
        assertEquals("[init cfg, onExpose e1, onClick c1, onExposeView v1, onVideoExpose vid 2, stop s1, onJSExpose j1, "
                + "onJSVideoExpose jv, setLogState true, terminateSDK]", countly().toString());
        // After 3000 ms of main-looper time an eleventh entry appears: onExpose(url, view) has
        // also posted a delayed plain onExpose for the same URL.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("onExpose v1", countly().get(10));
    }

    @Test
    public void miaozhenTrackFromTheWebPage() {
        // The action returns false even when handled; with both URLs present it logs the expose
        // call before the click call.
        assertFalse(binder.onJSAction(new JavascriptAction(), "miaozhenSDKTrack",
                "{\"miaozhenExposeUrl\":\"http://m/e\",\"miaozhenClickUrl\":\"http://m/c\"}"));
        assertEquals("[onExpose http://m/e, onClick http://m/c]", countly().toString());
        assertFalse(binder.onJSAction(new JavascriptAction(), "miaozhenSDKTrack", ""));
        assertFalse(binder.onJSAction(new JavascriptAction(), "miaozhenSDKTrack", "{}"));
        // Empty data and {} log nothing more, so the count stays at 2.
        assertEquals(2, countly().size());
    }

    @Test
    public void addWebviewDownloadBarOpensThePage() {
        String bar = String.format(BAR, "icon");
        // Returns true and starts an activity for result. Its data is webUrl, and the raw JSON
        // goes along under the same extra key that setWebViewContainer reads, which is how the bar
        // data reaches the new page.
        assertTrue(binder.onJSAction(new JavascriptAction(), "addWebviewDownloadBar", bar));
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9527, opened.requestCode);
        assertEquals("http://127.0.0.1/page", opened.intent.getDataString());
        assertEquals(bar, opened.intent.getStringExtra("addWebviewDownloadBarData"));

        // Unparseable JSON and any other method name both return false.
        assertFalse(binder.onJSAction(new JavascriptAction(), "addWebviewDownloadBar", "{not json"));
        assertFalse(binder.onJSAction(new JavascriptAction(), "otherAction", bar));
    }

    @Test
    public void barShownAfterThePageFinishes() throws Exception {
        WebPage page = barPage();
        // The bar is child 0 and starts GONE; its texts are filled at once.
        View bar = page.container.getChildAt(0);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Seven", text(page, R.id.title).getText().toString());
        assertEquals("Try Seven", text(page, R.id.desc).getText().toString());
        assertEquals("5代金券", text(page, R.id.gold).getText().toString());
        ImageView icon = (ImageView) page.container.findViewById(R.id.icon);
        // The icon arrives asynchronously through the image loader, so the test idles until a
        // drawable is set.
        idleUntil(() -> icon.getDrawable() != null);
        binder.onPageFinish("http://127.0.0.1/page");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A refresh hides the bar again until the next page finish.
        binder.onFragmentRefresh(page, "http://127.0.0.1/page");
        assertEquals(View.GONE, bar.getVisibility());

        // A page without bar data gets no bar, and a later page finish leaves the first page's bar
        // hidden.
        WebPage plain = webPage(null);
        assertEquals(0, plain.container.getChildCount());
        binder.onPageFinish("http://127.0.0.1/page");
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void downloadButton() throws Exception {
        WebPage page = barPage();
        TextView download = text(page, R.id.download);
        // The download status is keyed by the download directory plus the app's name.
        String path = ModuleUtils.getDownloadDir() + "Seven";
        assertEquals("下载", download.getText().toString());

        // On mobile, the first tap only opens a dialog, and the status stays 0 until the positive
        // button is pressed.
        network(2);   // mobile: confirm first
        download.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, new MainProxy().getDownloadStatus(path));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(20);
        assertEquals(1, new MainProxy().getDownloadStatus(path));
        // The first JavascriptAction log line holds the download request built from the bar JSON.
        String apk = ShadowLog.getLogsForTag("JavascriptAction").get(0).msg;
        assertTrue(apk, apk.startsWith("download {") && apk.contains("pkName\":\"Seven\"") && apk.contains("PackageName\":\"com.example.seven\"")
                && apk.contains("pkUrl\":\"http://127.0.0.1/seven.apk\"") && apk.contains("\"id\":\"app7\"") && apk.contains("sInstall\":\"1\""));
        // While downloading (status 1) a tap pauses it (status 2) and changes the label.
        download.performClick();   // downloading: a tap pauses
        assertEquals(2, new MainProxy().getDownloadStatus(path));
        assertEquals("继续", download.getText().toString());

        // Resetting to 0 shows that the earlier confirmation is remembered: the tap starts the
        // download with no new dialog.
        new MainProxy().setDownloadStatus(path, 0);
        download.performClick();   // confirmed once: no second dialog
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, new MainProxy().getDownloadStatus(path));
        network(3);
        download.performClick();   // wifi: a tap toggles
        assertEquals(2, new MainProxy().getDownloadStatus(path));

        // With no network, a tap shows the error toast and broadcasts the plugin download action
        // with status -1.
        network(-1);
        download.performClick();
        assertEquals(activity.getString(R.string.online_net_error_tip), ShadowToast.getTextOfLatestToast());
        Intent broadcast = shadowOf((android.app.Application) PluginRely.getAppContext()).getBroadcastIntents().get(0);
        assertEquals("action_plugin_download", broadcast.getAction());
        assertEquals(-1, broadcast.getIntExtra("status", 0));

        installSeven();
        // The resume re-checks installation, so the label switches and a tap launches the
        // installed package.
        binder.onFragmentResume(page);
        assertEquals("打开", download.getText().toString());
        download.performClick();
        assertEquals("com.example.seven", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void voucherAfterTheAppWasStarted() throws Exception {
        WebPage page = barPage();
        installSeven();
        binder.onFragmentResume(page);
        // Being installed is not enough for a report; the app must first be opened from the bar.
        assertEquals(0, SERVER.requests().size());   // installed, not yet started from the bar
        // With the package installed, this tap opens the app, and the next resume sends the
        // report.
        text(page, R.id.download).performClick();
        binder.onFragmentResume(page);
        // The report is asynchronous: the test waits until desc shows the drawn text, then the
        // gold view is hidden.
        idleUntil(() -> text(page, R.id.desc).getText().toString().equals(activity.getString(R.string.has_draw_gold)));
        String report = SERVER.requests().get(0);
        assertTrue(report, report.contains("/apk/android/report") && report.contains("usr=reader3") && report.contains("appID=app7"));
        assertEquals(View.GONE, text(page, R.id.gold).getVisibility());

        // Another resume sends no second report; the request count stays 1.
        binder.onFragmentResume(page);
        settle(200);
        assertEquals(1, SERVER.requests().size());
        // Destroying the page sets the activity result with the asserted code and extras.
        binder.onFragmentDestroy(page);
        assertEquals(910027, shadowOf(activity).getResultCode());
        assertEquals("op_finish", shadowOf(activity).getResultIntent().getStringExtra("actionName"));
        assertEquals("1", shadowOf(activity).getResultIntent().getStringExtra("Refresh"));
    }
}

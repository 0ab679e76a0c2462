/*
 * Robolectric tests of the reading-page pendant through the IReadWidget that BusinessBinder
 * builds. Each test loads pendant data into the shared server, opens a page and drives it with
 * touches, looper time and widget calls. It then checks the float view, menu buttons, dialogs,
 * toasts, started intents, server requests and cached files. setUp logs in reader1 and builds one
 * page; tests that need other books build further pages with their own roots.
 */
package com.torbedor.iReader.module.business.operate;

import static com.torbedor.iReader.module.PluginHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.module.ModuleUtils;
import com.torbedor.iReader.module.business.operate.data.ReadingPendant;
import com.torbedor.iReader.module.business.operate.data.ReadingPendantDataManager;
import com.torbedor.iReader.module.business.operate.view.FloatView;
import com.torbedor.iReader.module.business.operate.view.FloatingActionButton;
import com.torbedor.iReader.module.business.operate.view.TrashView;
import com.torbedor.iReader.module.driver.business.BusinessBinder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.module.business.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadingPendantTest {
    Activity activity;
    FrameLayout root;
    IReadWidget widget;

    @Before
    public void setUp() throws Exception {
        login("reader1");
        activity = readingPage();
        root = root(activity);
        widget = new BusinessBinder().getReadWidget(activity, root);
    }

    FloatView floatView() {
        // Null until the widget has added its float view under root, and null again once it is
        // removed; tests wait on both.
        return (FloatView) root.findViewById(R.id.readingpendant_floatview);
    }

    long shownId() {
        // The tag must be a ReadingPendant; its id is what the tests compare.
        return ((ReadingPendant) floatView().getTag()).id;
    }

    void open(String book, int chapter) throws Exception {
        widget.initDataManager(book, chapter);
        // initDataManager answers asynchronously, so this waits until the float view exists.
        idleUntil(() -> floatView() != null);
    }

    int requests(String path) {
        int count = 0;
        for (String request : SERVER.requests()) {
            // A substring match over every recorded request, so any request whose text contains
            // the path counts.
            count += request.contains(path) ? 1 : 0;
        }
        return count;
    }

    List<FloatingActionButton> menuButtons() {
        List<FloatingActionButton> buttons = new ArrayList<>();
        collect(root, buttons);
        return buttons;
    }

    static void collect(ViewGroup group, List<FloatingActionButton> out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A button collapsed by hide() stays VISIBLE but has scale 0, so the scale check keeps
            // it out; a matched button is not searched further.
            if (child instanceof FloatingActionButton && child.getVisibility() == View.VISIBLE && child.getScaleX() > 0) {
                out.add((FloatingActionButton) child);
            } else if (child instanceof ViewGroup) {
                collect((ViewGroup) child, out);
            }
        }
    }

    /** Opens the single pendant's gift dialog and waits for its picture. */
    Dialog openGiftDialog() throws Exception {
        serve("{\"1001\":[" + pendant(21, 1, -60, 3600, "") + "]}");
        open("1001", 1);
        touch(floatView(), 0, 0);
        // Waits for both the dialog and the presenter's image flag; the cast requires the widget
        // to be a ReadingPendantPresenter.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ((ReadingPendantPresenter) widget).isDialogImageLoadSuccess);
        return ShadowDialog.getLatestDialog();
    }

    void tapPicture(Dialog dialog) throws Exception {
        Thread.sleep(550); // the presenter ignores taps within 500 ms of the last one
        dialog.findViewById(R.id.gift_pic).performClick();
    }

    @Test
    public void loadsAndShowsTheGiftBox() throws Exception {
        serve("{\"1001\":[" + pendant(11, 1, -60, 3600, "") + "," + pendant(12, 1, -60, 3600, "") + "]}");
        open("1001", 1);
        assertEquals(View.VISIBLE, floatView().getVisibility());
        // With two live pendants the float view's tag has id -1001, neither 11 nor 12.
        assertEquals(-1001, shownId());
        assertTrue(floatView().getParent() instanceof TrashView);
        assertTrue(widget.isHaveReadingPendant());
    }

    @Test
    public void cacheWithinExpireAndBooksThatShowNothing() throws Exception {
        serve("{\"1001\":[" + pendant(11, 1, -60, 3600, "") + "],\"0\":[" + pendant(5, 99, -60, 3600, "") + "]}");
        open("1001", 1);
        assertEquals(11, shownId());
        widget.finish();

        // a second reading page of the same book and user reads the cached file
        Activity second = readingPage();
        IReadWidget again = new BusinessBinder().getReadWidget(second, root(second));
        again.initDataManager("1001", 1);
        idleUntil(() -> root(second).findViewById(R.id.readingpendant_floatview) != null);
        // Still one request, because the second page of the same book and user read the cached
        // file.
        assertEquals(1, requests("giftExpire"));

        // the local book "0" ignores chapters
        Activity local = readingPage();
        new BusinessBinder().getReadWidget(local, root(local)).initDataManager("0", 1);
        idleUntil(() -> root(local).findViewById(R.id.readingpendant_floatview) != null);

        // an unknown book shows nothing and asks nothing
        Activity unknown = readingPage();
        IReadWidget none = new BusinessBinder().getReadWidget(unknown, root(unknown));
        none.initDataManager("-5", 1);
        settle(300);
        assertNull(root(unknown).findViewById(R.id.readingpendant_floatview));
        assertFalse(none.isHaveReadingPendant());
        // The count rises from 1 to 2 only through the local book "0"; the unknown book adds none.
        assertEquals(2, requests("giftExpire"));
    }

    @Test
    public void refreshByChapterAndPagingClosesTheMenu() throws Exception {
        serve("{\"1001\":[" + pendant(31, 5, -60, 3600, "") + ","
                + pendant(32, 2, -60, 3600, ",\"pendant_type\":\"1\",\"end_chapter\":3,\"partner_res\":\"page://partner\"") + "]}");
        open("1001", 2);
        assertEquals(32, shownId());
        // Pendant 32 covers chapters 2 to 3 and pendant 31 starts at chapter 5, so chapter 4
        // matches neither.
        widget.refresh(4);   // past the business range, before the official start chapter
        idleUntil(() -> floatView() == null);
        settle(300);   // an icon that arrives after its view has gone is dropped
        widget.refresh(5);
        idleUntil(() -> floatView() != null);
        assertEquals(31, shownId());

        serve("{\"1002\":[" + pendant(41, 1, -60, 3600, "") + "," + pendant(42, 1, -60, 3600, "") + "]}");
        Activity page = readingPage();
        IReadWidget box = new BusinessBinder().getReadWidget(page, root(page));
        box.initDataManager("1002", 1);
        // root now points at the new page, so floatView() and menuButtons() search it instead of
        // setUp's page.
        root = root(page);
        idleUntil(() -> floatView() != null);
        touch(floatView(), 0, 0);
        idleUntil(() -> menuButtons().size() == 2);
        settle(500);
        box.onPaging();
        idleUntil(() -> menuButtons().isEmpty());
    }

    @Test
    public void claimThePendant() throws Exception {
        Dialog dialog = openGiftDialog();
        assertTrue(dialog.isShowing());
        tapPicture(dialog);
        idleUntil(() -> floatView() == null);
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.readingpendant_draw_gift_success), ShadowToast.getTextOfLatestToast());
        String claim = SERVER.requests().get(SERVER.requests().size() - 1);
        // The claim must be the newest request and carry setUp's user, the book and pendant id 21.
        assertTrue(claim, claim.contains("drawGift") && claim.contains("usr=reader1") && claim.contains("bookId=1001") && claim.contains("actIds=21"));
        // Waits for reader1's cached data file for the book to be deleted after the claim.
        idleUntil(() -> !new File(new MainProxy().getReadingPendantDir() + "readingPendant/" + ModuleUtils.getSaveDataFileName("1001", "reader1")).exists());
        assertFalse(widget.isHaveReadingPendant());
    }

    @Test
    public void claimWithoutLoginOrNetwork() throws Exception {
        // Clearing the account undoes setUp's login, so tapping the picture must lead to login
        // instead of a claim.
        activity.getSharedPreferences("account", 0).edit().clear().commit();
        Dialog dialog = openGiftDialog();
        tapPicture(dialog);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(28672, login.requestCode);

        dialog.dismiss();
        network(-1);
        // Snapshot of the request count; offline, the tap must neither send a request nor open a
        // new dialog.
        int sent = SERVER.requests().size();
        touch(floatView(), 0, 0);
        assertEquals(activity.getString(R.string.readingpendant_draw_gift_not_net), ShadowToast.getTextOfLatestToast());
        // assertSame proves the latest dialog is still the one dismissed above.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(sent, SERVER.requests().size());
    }

    @Test
    public void giftBoxOpensTheMenuAndAButtonOpensItsDialog() throws Exception {
        serve("{\"1001\":[" + pendant(11, 1, -60, 3600, "") + "," + pendant(12, 1, -60, 3600, "") + "]}");
        open("1001", 1);
        float restX = floatView().getX();
        touch(floatView(), 0, 0);
        idleUntil(() -> menuButtons().size() == 2);
        settle(500);   // the menu has finished opening
        // The float view moves left while the menu is open and must return to exactly its old x
        // once the menu closes.
        assertTrue(floatView().getX() < restX);   // slid out of the edge
        touch(floatView(), 0, 0);
        idleUntil(() -> menuButtons().isEmpty());
        idleUntil(() -> floatView().getX() == restX);

        settle(500);
        touch(floatView(), 0, 0);
        idleUntil(() -> menuButtons().size() == 2);
        settle(500);
        FloatingActionButton button = menuButtons().get(0);
        button.performClick();
        // One click both closes the menu and opens that button's dialog.
        idleUntil(() -> menuButtons().isEmpty() && ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dragOntoTheDustbinDismisses() throws Exception {
        serve("{\"1001\":[" + pendant(11, 1, -60, 3600, "") + "," + pendant(12, 1, -60, 3600, "") + "]}");
        open("1001", 1);
        TrashView trash = (TrashView) floatView().getParent();
        android.graphics.Rect bin = new android.graphics.Rect();
        trash.getWindowDrawingRect(bin);
        FloatView view = floatView();
        // Both centres are in TrashView's coordinates, since the float view is its child, so dx
        // and dy carry the view's centre onto the bin's; for example, a bin centre x of 360 and a
        // view centre x of 650 give dx = -290.
        touch(view, bin.centerX() - (view.getX() + view.getWidth() / 2f), bin.centerY() - (view.getY() + view.getHeight() / 2f));
        idleUntil(() -> floatView() == null);
        idleUntil(() -> requests("deleteDataGift") == 1);
        String delete = SERVER.requests().get(SERVER.requests().size() - 1);
        // Both pendants are deleted in one request, 12 before 11.
        assertTrue(delete, delete.contains("pendantId=12,11") && delete.contains("bookId=1001"));
        assertFalse(widget.isHaveReadingPendant());
    }

    @Test
    public void businessPendantOpensItsPage() throws Exception {
        serve("{\"1001\":[" + pendant(51, 1, -60, 3600, ",\"pendant_type\":\"1\",\"partner_res\":\"page://partner/51\"") + "]}");
        open("1001", 1);
        settle(1500);   // its first fade has ended
        touch(floatView(), 0, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("page://partner/51", page.getDataString());
        // The business pendant's partner_res becomes the started intent's data, and newActivity is
        // set to true.
        assertTrue(page.getBooleanExtra("newActivity", false));
        // Right after the tap the view is fully opaque, and only later does it fade below half
        // alpha.
        assertEquals(1f, floatView().getAlpha(), 0.01f);
        idleUntil(() -> floatView().getAlpha() < 0.5f);
    }

    @Test
    public void screenChangesAndFinish() throws Exception {
        Dialog dialog = openGiftDialog();
        // Multi-window mode plus a configuration change must dismiss the open dialog and hide the
        // float view.
        shadowOf(activity).setInMultiWindowMode(true);
        widget.onConfigurationChanged(new Configuration());
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, floatView().getVisibility());

        shadowOf(activity).setInMultiWindowMode(false);
        // false shows the view and true hides it, the same effect as showReadingPendantView and
        // hideReadingPendantView below.
        widget.onCustomMultiWindowChanged(false);
        assertEquals(View.VISIBLE, floatView().getVisibility());
        widget.onCustomMultiWindowChanged(true);
        assertEquals(View.GONE, floatView().getVisibility());
        widget.showReadingPendantView();
        assertEquals(View.VISIBLE, floatView().getVisibility());
        widget.hideReadingPendantView();
        assertEquals(View.GONE, floatView().getVisibility());

        widget.finish();
        assertFalse(widget.isHaveReadingPendant());
        // These calls after finish are checked only for not throwing.
        widget.refresh(2);
        widget.finish();
        widget.dismissGiftDialog();
        settle(100);
    }

    @Test
    public void finishDropsTheListAnswerInFlight() throws Exception {
        serve("{\"1001\":[" + pendant(11, 1, -60, 3600, "") + "]}");
        widget.initDataManager("1001", 1);
        // A real-time busy wait with the looper paused: it stops once the server has seen the list
        // request, or after 5 s.
        for (long end = System.currentTimeMillis() + 5000; requests("giftExpire") == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);   // the main looper stays paused, so the answer is not handled yet
        }
        Thread.sleep(100);   // the load task has stored the request's channel
        widget.finish();
        settle(300);
        // Finishing before the answer is handled must leave no float view and write no cached
        // file.
        assertNull(floatView());
        assertFalse(new File(new MainProxy().getReadingPendantDir() + "readingPendant/" + ModuleUtils.getSaveDataFileName("1001", "reader1")).exists());
    }

    @Test
    public void removeReadingPendantFile() throws Exception {
        String dir = new MainProxy().getReadingPendantDir() + "readingPendant/";
        new File(dir).mkdirs();
        new File(dir, "1001_a").createNewFile();
        new File(dir, "1002_a").createNewFile();
        new File(dir, "1003_a").createNewFile();
        // Only the named file goes; "-1" then removes every file left in the folder.
        ReadingPendantDataManager.removeReadingPendantFile("1001_a");
        assertFalse(new File(dir, "1001_a").exists());
        assertTrue(new File(dir, "1002_a").exists());
        ReadingPendantDataManager.removeReadingPendantFile("-1");
        assertEquals(0, new File(dir).list().length);
    }
}

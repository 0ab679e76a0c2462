package com.torbedor.iReader.module.business.operate;

import static com.torbedor.iReader.module.PluginHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.iReader.module.business.operate.data.ReadingPendant;
import com.torbedor.iReader.module.business.operate.view.FloatView;
import com.torbedor.iReader.module.driver.business.BusinessBinder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.module.business.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingPendantTest {
    Activity activity;
    FrameLayout root;

    @Before
    public void setUp() throws Exception {
        serve("{\"1001\":[" + pendant(11, 1, -60, 3600, "") + "," + pendant(12, 1, -60, 3600, "") + "]}");
        login("reader1");
        activity = readingPage();
        root = root(activity);
    }

    FloatView floatView() {
        return (FloatView) root.findViewById(R.id.readingpendant_floatview);
    }

    @Test
    public void loadsAndShowsTheGiftBox() throws Exception {
        IReadWidget widget = new BusinessBinder().getReadWidget(activity, root);
        widget.initDataManager("1001", 1);
        idleUntil(() -> floatView() != null);
        assertEquals(View.VISIBLE, floatView().getVisibility());
        assertEquals(-1001, ((ReadingPendant) floatView().getTag()).id);
        assertSame(activity, PluginRely.getCurrActivity());
    }
}

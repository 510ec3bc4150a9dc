package ru.bridanex.madproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.bridanex.madproxy.host.ShadowQtNative;

@RunWith(RobolectricTestRunner.class)
public class MadProxyActivityTest {
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    @Test
    public void launchRegistersTheActivityAndLogsTheDevice() {
        ActivityController<MadProxyActivity> controller = Robolectric.buildActivity(MadProxyActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("madProxy/ACTIVITY").get(0).msg.startsWith("onCreate; model="));
        assertTrue(MadProxyActivity.hasVpnPermission());
        controller.destroy();
        assertFalse(MadProxyActivity.hasVpnPermission());
    }
}

package com.vellador.qrmenu_print_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchedActivityTakesManifestThemeAndAnswersSystemInfo() {
        ShadowBuild.setManufacturer("SUNMI");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(R.style.LaunchTheme, (int) shadowOf(activity).callGetThemeResId());
        Map<?, ?> info = (Map<?, ?>) Reply.call(activity, "getSystemInfo").value;
        assertEquals(7, info.size());
        assertEquals("SUNMI", info.get("manufacturer"));
        assertEquals(true, info.get("isSunmi"));
        assertEquals(false, info.get("isImin"));
        assertEquals(false, info.get("sunmiServiceBound"));
        assertTrue(info.keySet().containsAll(java.util.List.of("model", "brand", "localIp")));
        assertTrue(Reply.call(activity, "noSuchMethod").notImplemented);
    }
}

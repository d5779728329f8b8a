package com.vellador.qrmenu_print_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Region;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import io.flutter.embedding.android.FlutterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndWrappersTest {

    @Test
    public void bridgeServiceRunsInForegroundNamedForBusinessUntilStopped() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ComponentName component = new ComponentName(activity, PrintBridgeForegroundService.class);
        assertNotNull(activity.getPackageManager().getServiceInfo(component, 0));
        app.clearStartedServices();

        assertEquals(true, Reply.call(activity, "startForegroundBridge", "businessName", "Kafe Ada").value);
        Intent started = app.getNextStartedService();
        assertEquals(component, started.getComponent());
        PrintBridgeForegroundService service = Robolectric.buildService(PrintBridgeForegroundService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Kafe Ada", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());

        assertEquals(true, Reply.call(activity, "stopForegroundBridge").value);
        assertEquals(component, app.getNextStoppedService().getComponent());

        Reply.call(activity, "startForegroundBridge");
        assertEquals("Example Relay Service", app.getNextStartedService().getStringExtra("businessName"));
    }

    @Test
    public void wrappersReachPlatformCalls() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterView view = (FlutterView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        EditorInfo editorInfo = new EditorInfo();
        Trace$$ExternalSyntheticApiModelOutline0.setContentMimeTypes(editorInfo, new String[] {"image/png"});
        assertArrayEquals(new String[] {"image/png"}, editorInfo.contentMimeTypes);

        Trace$$ExternalSyntheticApiModelOutline0.setImportantForAutofill(view, View.IMPORTANT_FOR_AUTOFILL_NO);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.getImportantForAutofill());
        assertNotNull(view.getRootView().getRootWindowInsets());
        assertSame(view.getRootView().getRootWindowInsets(), Trace$$ExternalSyntheticApiModelOutline0.getRootWindowInsets(view));

        Region region = new Region(0, 0, 10, 10);
        AccessibilityNodeInfo.TouchDelegateInfo info =
                Trace$$ExternalSyntheticApiModelOutline0.newTouchDelegateInfo(Collections.singletonMap(region, view));
        assertEquals(region, info.getRegionAt(0));

        assertSame(activity.getOnBackInvokedDispatcher(),
                Trace$$ExternalSyntheticApiModelOutline0.getOnBackInvokedDispatcher(activity));
    }
}

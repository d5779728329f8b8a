package com.vellador.qrmenu_print_android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does and plays the Dart side: sends each call named in -Dcalls
 * (comma-separated, no arguments) on the app's channel and prints its reply. Run it with
 * mvn -q test -Dtest=PrintBridgeExample -Dcalls=getSystemInfo,getUsbPrinters
 */
@RunWith(RobolectricTestRunner.class)
public class PrintBridgeExample {

    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String method : System.getProperty("calls", "getSystemInfo").split(",")) {
            System.out.println(method + " -> " + Reply.call(activity, method.trim()));
        }
    }
}

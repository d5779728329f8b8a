package com.vellador.qrmenu_print_android;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Test-side stand-in for the USB device at the other end of every connection, in place of
 * Robolectric's UsbDeviceConnection shadow: it keeps each OUT transfer, answers IN transfers from
 * the bytes given to it (waiting out the timeout when none are left) and records claims, releases,
 * control requests and closes. State is shared, since openDevice makes a new connection each time.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDeviceStandIn {
    static final List<byte[]> outTransfers = Collections.synchronizedList(new ArrayList<>());
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    static final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    static volatile byte[] lastControl;

    static void reset() {
        outTransfers.clear();
        events.clear();
        incoming.reset();
        lastControl = null;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        events.add("claim " + intf.getId());
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        events.add("release " + intf.getId());
        return true;
    }

    @Implementation
    protected void close() {
        events.add("close");
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        events.add("control " + requestType + " " + request + " " + index);
        lastControl = Arrays.copyOf(buffer, length);
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            outTransfers.add(Arrays.copyOf(buffer, length));
            return length;
        }
        synchronized (incoming) {
            if (incoming.size() == 0) {
                try {
                    incoming.wait(timeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] pending = incoming.toByteArray();
            int n = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, 0, n);
            incoming.reset();
            incoming.write(pending, n, pending.length - n);
            return n == 0 ? -1 : n;
        }
    }
}

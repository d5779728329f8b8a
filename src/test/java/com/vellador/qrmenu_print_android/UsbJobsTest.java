package com.vellador.qrmenu_print_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDeviceStandIn.class)
public class UsbJobsTest {
    private static final String PERMISSION_ACTION = "com.vellador.print_bridge.USB_PERMISSION";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private UsbManager usbManager;

    @Before
    public void launch() {
        UsbDeviceStandIn.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    private static UsbEndpoint bulk(int address) {
        return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    }

    private static UsbInterface iface(int id, int usbClass, UsbEndpoint... endpoints) {
        UsbInterface intf = new UsbInterface(id, 0, null, usbClass, 0, 0);
        intf.setEndpoints(endpoints);
        return intf;
    }

    private UsbDevice attach(String name, int vendorId, String maker, String product, boolean permission,
            UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 0x2001, 0, 0, 0, maker, product, "1.0",
                new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** A vendor-class interface first, then the printer-class one with bulk IN and OUT. */
    private void attachPrinter(boolean permission) {
        attach("/dev/bus/usb/001/002", 0x0fe6, "Acme", "P80", permission,
                iface(0, 255, bulk(0x02)), iface(1, 7, bulk(0x81), bulk(0x03)));
    }

    /** A CDC ACM adapter: a communication interface, then a data interface with bulk IN and OUT. */
    private void attachCdcAdapter() {
        attach("/dev/bus/usb/002/002", 0x2e8a, "Pico", "CDC", true,
                iface(0, UsbConstants.USB_CLASS_COMM), iface(1, UsbConstants.USB_CLASS_CDC_DATA, bulk(0x82), bulk(0x02)));
    }

    /** Plays the system's answer to the app's permission request. */
    private void answerPermission(boolean granted) throws Exception {
        PendingIntent request = null;
        for (long deadline = System.currentTimeMillis() + 5000; request == null && System.currentTimeMillis() < deadline; ) {
            request = PendingIntent.getBroadcast(activity, 0, new Intent(PERMISSION_ACTION).setPackage(activity.getPackageName()),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        }
        assertNotNull("the app asked for no permission", request);
        request.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        request.cancel();
    }

    private static byte[] joined(List<byte[]> parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        parts.forEach(part -> all.write(part, 0, part.length));
        return all.toByteArray();
    }

    @Test
    public void listsAttachedDevices() {
        attachPrinter(true);
        attach("/dev/bus/usb/001/003", 0x1234, "Maker Only", null, false, iface(0, 3));

        List<?> devices = (List<?>) Reply.call(activity, "getUsbPrinters").value;

        assertEquals(2, devices.size());
        Map<?, ?> printer = (Map<?, ?>) devices.stream()
                .filter(d -> "/dev/bus/usb/001/002".equals(((Map<?, ?>) d).get("deviceName"))).findFirst().get();
        Map<?, ?> other = (Map<?, ?>) devices.get(devices.indexOf(printer) == 0 ? 1 : 0);
        assertEquals(Map.of("deviceName", "/dev/bus/usb/001/002", "productName", "P80", "vendorId", 0x0fe6,
                "productId", 0x2001, "isPrinterClass", true, "hasPermission", true), printer);
        assertEquals("Maker Only", other.get("productName"));
        assertEquals(false, other.get("isPrinterClass"));
        assertEquals(false, other.get("hasPermission"));
    }

    @Test
    public void permissionIsGrantedAtOnceAskedForOrNotFound() throws Exception {
        attachPrinter(true);
        assertEquals(true, Reply.call(activity, "requestUsbPermission", "deviceName", "/dev/bus/usb/001/002").value);
        assertEquals("USB_NOT_FOUND", Reply.call(activity, "requestUsbPermission", "deviceName", "/dev/nope").errorCode);

        attach("/dev/bus/usb/001/004", 0x0fe6, "Acme", "P58", false, iface(0, 7, bulk(0x01)));
        Reply asked = Reply.send(activity, "requestUsbPermission", "deviceName", "/dev/bus/usb/001/004");
        assertFalse(asked.answered);
        answerPermission(true);
        assertEquals(true, asked.await().value);
    }

    @Test
    public void printsToPrinterInterfaceInChunks() {
        attachPrinter(true);
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }

        assertEquals(true, Reply.call(activity, "printUsb", "deviceName", "/dev/bus/usb/001/002", "bytes", bytes).value);

        assertEquals(List.of(4096, 4096, 1808), UsbDeviceStandIn.outTransfers.stream().map(b -> b.length).toList());
        assertArrayEquals(bytes, joined(UsbDeviceStandIn.outTransfers));
        assertEquals(List.of("claim 1", "release 1", "close"), UsbDeviceStandIn.events);
    }

    @Test
    public void printWaitsForPermissionThenPrintsOrIsDenied() throws Exception {
        attachPrinter(false);
        Reply denied = Reply.send(activity, "printUsb", "deviceName", "/dev/bus/usb/001/002", "bytes", new byte[] {1});
        answerPermission(false);
        assertEquals("USB_DENIED", denied.await().errorCode);
        assertEquals(List.of(), UsbDeviceStandIn.outTransfers);

        Reply granted = Reply.send(activity, "printUsb", "deviceName", "/dev/bus/usb/001/002", "bytes", new byte[] {1, 2});
        answerPermission(true);
        assertEquals(true, granted.await().value);
        assertArrayEquals(new byte[] {1, 2}, joined(UsbDeviceStandIn.outTransfers));
    }

    @Test
    public void printFailsWithoutOutEndpointOrDevice() {
        attach("/dev/bus/usb/001/005", 0x0fe6, "Acme", "P80", true, iface(0, 7, bulk(0x81)));
        assertEquals("USB_PRINT_ERR", Reply.call(activity, "printUsb", "deviceName", "/dev/bus/usb/001/005",
                "bytes", new byte[] {1}).errorCode);
        assertEquals("USB_NOT_FOUND", Reply.call(activity, "printUsb", "deviceName", "/dev/nope",
                "bytes", new byte[] {1}).errorCode);
    }

    @Test
    public void serialCdcAdapterOpensReadsAndCloses() {
        attachCdcAdapter();

        assertEquals(true, Reply.call(activity, "usbSerialOpen", "deviceName", "/dev/bus/usb/002/002", "baudRate", 115200).value);
        assertArrayEquals(new byte[] {0x00, (byte) 0xc2, 0x01, 0x00, 0, 0, 8}, UsbDeviceStandIn.lastControl);
        assertEquals(List.of("claim 1", "control 33 32 0"), UsbDeviceStandIn.events);

        UsbDeviceStandIn.incoming.write(new byte[] {'O', 'K', (byte) 0xe9, (byte) 0xff}, 0, 4);
        assertEquals("OK\u00e9\u00ff", Reply.call(activity, "usbSerialRead", "timeoutMs", 100).value);
        assertEquals("", Reply.call(activity, "usbSerialRead").value);

        assertEquals(true, Reply.call(activity, "usbSerialClose").value);
        assertEquals(List.of("release 1", "close"), UsbDeviceStandIn.events.subList(2, 4));
        assertEquals("USB_SERIAL_ERR", Reply.call(activity, "usbSerialRead").errorCode);
    }

    @Test
    public void serialCloseWaitsForQueuedOpenAndDestroyReleasesPort() {
        attachCdcAdapter();
        assertEquals(true, Reply.call(activity, "usbSerialOpen", "deviceName", "/dev/bus/usb/002/002").value);
        Reply read = Reply.send(activity, "usbSerialRead", "timeoutMs", 500);
        Reply reopen = Reply.send(activity, "usbSerialOpen", "deviceName", "/dev/bus/usb/002/002");
        assertEquals(true, Reply.call(activity, "usbSerialClose").value);
        read.await();
        reopen.await();
        List<String> events = UsbDeviceStandIn.events;
        assertEquals(List.of("release 1", "close"), events.subList(events.size() - 2, events.size()));

        assertEquals(true, Reply.call(activity, "usbSerialOpen", "deviceName", "/dev/bus/usb/002/002").value);
        int opened = events.size();
        controller.destroy();
        for (long deadline = System.currentTimeMillis() + 5000; events.size() < opened + 2 && System.currentTimeMillis() < deadline; ) {
            Thread.onSpinWait();
        }
        assertEquals(List.of("release 1", "close"), events.subList(opened, events.size()));
    }

    @Test
    public void serialVendorAdapterOpensAtDefaultBaudOnlyAfterOpen() {
        attach("/dev/bus/usb/002/003", 0x1a86, "QinHeng", "CH340", true, iface(0, 255, bulk(0x82), bulk(0x02)));
        assertEquals("USB_SERIAL_ERR", Reply.call(activity, "usbSerialRead").errorCode);

        assertEquals(true, Reply.call(activity, "usbSerialOpen", "deviceName", "/dev/bus/usb/002/003").value);
        assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, UsbDeviceStandIn.lastControl);
    }

    @Test
    public void serialRefusesUnknownUnpermittedAndUnopenableDevices() {
        attachPrinter(true);
        attach("/dev/bus/usb/002/004", 0x0403, "FTDI", "FT232R", false, iface(0, 255, bulk(0x81), bulk(0x02)));
        attach("/dev/bus/usb/002/005", 0x1a86, "QinHeng", "CH340", true, iface(0, 255, bulk(0x02)));
        assertEquals("USB_SERIAL_ERR", Reply.call(activity, "usbSerialOpen", "deviceName", "/dev/bus/usb/001/002").errorCode);
        assertEquals("USB_SERIAL_ERR", Reply.call(activity, "usbSerialOpen", "deviceName", "/dev/bus/usb/002/004").errorCode);
        assertNull(UsbDeviceStandIn.lastControl);
        assertEquals("USB_SERIAL_ERR", Reply.call(activity, "usbSerialOpen", "deviceName", "/dev/bus/usb/002/005").errorCode);
        assertEquals(List.of("close"), UsbDeviceStandIn.events);
    }
}

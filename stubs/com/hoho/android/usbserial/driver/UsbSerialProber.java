package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for usb-serial-for-android's prober, which no registry here serves.
 * It recognises CH34x, FTDI, PL2303 and CP210x adapters by vendor id and CDC ACM adapters by a
 * communication-class interface.
 */
public class UsbSerialProber {
    /** CH34x, FTDI, PL2303 and CP210x, in that order. */
    private static final int[] SERIAL_VENDOR_IDS = {0x1a86, 0x0403, 0x067b, 0x10c4};

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isSerialAdapter(device)) {
                drivers.add(new UsbSerialDriver(device));
            }
        }
        return drivers;
    }

    private static boolean isSerialAdapter(UsbDevice device) {
        for (int vendorId : SERIAL_VENDOR_IDS) {
            if (device.getVendorId() == vendorId) {
                return true;
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return true;
            }
        }
        return false;
    }
}

package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Small working replacement for usb-serial-for-android's port, which no registry here serves.
 * Every adapter is set up with the CDC SET_LINE_CODING request; the CH34x, FTDI, PL2303 and CP210x
 * chips' own set-up protocols are not rebuilt. Reads are bulk IN transfers.
 */
public class UsbSerialPort {
    /** CDC bDataBits for eight data bits. */
    public static final int DATABITS_8 = 8;
    /** CDC bCharFormat for one stop bit. */
    public static final int STOPBITS_1 = 0;
    /** CDC bParityType for no parity. */
    public static final int PARITY_NONE = 0;

    private static final int CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private int controlInterfaceId;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    /**
     * Claims the first interface with a bulk IN endpoint; line coding goes to the communication
     * interface where there is one, else to interface 0.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterfaceId = intf.getId();
            }
            for (int e = 0; e < intf.getEndpointCount() && readEndpoint == null; e++) {
                UsbEndpoint endpoint = intf.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    dataInterface = intf;
                    readEndpoint = endpoint;
                }
            }
        }
        if (readEndpoint == null) {
            throw new IOException("No bulk IN endpoint");
        }
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim interface " + dataInterface.getId());
        }
        this.connection = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits,
        };
        int sent = connection.controlTransfer(CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, controlInterfaceId,
                lineCoding, lineCoding.length, CONTROL_TIMEOUT_MS);
        if (sent < 0) {
            throw new IOException("SET_LINE_CODING failed (" + sent + ")");
        }
    }

    /**
     * Returns the number of bytes read, 0 when nothing arrived within timeoutMs.
     */
    public int read(byte[] dest, int timeoutMs) throws IOException {
        return Math.max(connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMs), 0);
    }

    public void close() throws IOException {
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }
}

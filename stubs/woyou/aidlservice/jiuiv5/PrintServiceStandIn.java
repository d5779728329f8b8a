package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;

/**
 * Plain stand-in for the vendor's built-in print service, a device service that cannot be had
 * here. It answers only the raw-data transaction 26: it checks the interface token, reads the byte
 * array and the callback binder, keeps the bytes where a printer would print them, and writes no
 * exception.
 */
public class PrintServiceStandIn extends Binder {
    public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
    private static final int SEND_RAW_DATA = 26;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != SEND_RAW_DATA) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        byte[] bytes = data.createByteArray();
        data.readStrongBinder();
        synchronized (printed) {
            printed.write(bytes, 0, bytes.length);
        }
        reply.writeNoException();
        return true;
    }

    public byte[] printed() {
        synchronized (printed) {
            return printed.toByteArray();
        }
    }
}

/*
 * Connects a Flutter method channel to the device's printing hardware: a bound vendor print
 * service, USB printer-class bulk endpoints, USB serial adapters, classic Bluetooth RFCOMM sockets
 * and BLE GATT characteristics, plus discovery and starting or stopping a foreground service.
 * configureFlutterEngine starts the service binding and registers one handler that dispatches on
 * the method name. Blocking work runs on single-thread executors, or a fresh thread for BLE
 * printing, and replies go back through runOnUiThread. Shared state is sunmiBinder, set by the
 * service connection, and serialPort, which usbSerialOpen sets and usbSerialRead needs, so open
 * must come before read. Each print path takes the whole payload and splits it into chunks sized
 * for its transport.
 */
package com.vellador.qrmenu_print_android

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.os.Parcel

import androidx.core.content.ContextCompat

import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds the service binder and the open serial port for the life of the activity; onDestroy
 * unbinds the service connection, closes the serial port and shuts down both executors.
 */
class MainActivity : FlutterActivity() {

    /**
     * MethodChannel routes calls by name, so the Dart side has to use exactly this string to reach
     * the handler.
     */
    private val channelName = "com.vellador.print_bridge/native"
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; getSystemInfo reports it
     * as sunmiServiceBound and sendSunmiRaw tries it before the Bluetooth fallback.
     */
    private var sunmiBinder: IBinder? = null
    /**
     * Set by openUsbSerial and cleared by closeUsbSerial; at most one port is held because opening
     * always closes the previous one first.
     */
    private var serialPort: UsbSerialPort? = null
    /**
     * A separate single thread, so serial open and read run in submission order and never wait
     * behind print jobs queued on executor.
     */
    private val serialExecutor = Executors.newSingleThreadExecutor()

    /**
     * Binding starts before the channel exists but completes asynchronously, so an early
     * getSystemInfo can still report sunmiServiceBound as false.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        tryBindSunmiService()
        // Every branch answers result exactly once; branches that leave the main thread post their
        // answer back with runOnUiThread, because Flutter expects method channel replies on the
        // platform thread.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getSystemInfo" -> result.success(mapOf(
                        "manufacturer" to Build.MANUFACTURER,
                        "model" to Build.MODEL,
                        "brand" to Build.BRAND,
                        "isSunmi" to Build.MANUFACTURER.contains("SUNMI", true),
                        "isImin" to Build.MANUFACTURER.contains("IMIN", true),
                        "sunmiServiceBound" to (sunmiBinder != null),
                        "localIp" to getLocalIpAddress(),
                    ))
                    "getUsbPrinters" -> {
                        // Enumerating USB devices does not block, so this runs directly on the
                        // main thread.
                        try { result.success(fetchUsbDevices()) }
                        catch (e: Exception) { result.error("USB_ERR", e.message ?: "USB listeleme hatası", null) }
                    }
                    "getPairedBluetoothDevices" -> executor.execute {
                        // Runs on the shared executor, so the listing waits behind any USB,
                        // classic Bluetooth or scan job already queued there.
                        try {
                            val list = fetchPairedBluetooth()
                            runOnUiThread { result.success(list) }
                        } catch (e: Exception) {
                            runOnUiThread { result.error("BT_ERR", e.message ?: "Bluetooth hatası", null) }
                        }
                    }
                    "printSunmiBuiltin" -> {
                        // A missing argument becomes an empty array, which is still passed to
                        // sendSunmiRaw.
                        val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                        executor.execute {
                            try {
                                // False means the binder transaction did not succeed and no bonded
                                // device matched the fallback names.
                                val ok = sendSunmiRaw(bytes)
                                runOnUiThread {
                                    if (ok) result.success(true)
                                    else result.error("SUNMI_ERR", "Sunmi dahili yazıcı bulunamadı", null)
                                }
                            } catch (e: Exception) {
                                runOnUiThread { result.error("SUNMI_ERR", e.message ?: "Sunmi hatası", null) }
                            }
                        }
                    }
                    "printUsb" -> {
                        val deviceName = call.argument<String>("deviceName") ?: ""
                        val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                        // printUsbDevice answers result itself, sometimes much later, from the
                        // permission broadcast.
                        executor.execute { printUsbDevice(deviceName, bytes, result) }
                    }
                    "requestUsbPermission" -> {
                        val deviceName = call.argument<String>("deviceName") ?: ""
                        // Runs on the main thread; the reply may come only after the user answers
                        // the system permission dialog.
                        requestUsbPermissionFor(deviceName, result)
                    }
                    "scanBleDevices" -> {
                        // Example: 500 becomes 1500, 20000 becomes 12000 and a missing value gives
                        // 4000; the executor thread then sleeps for that long during the scan.
                        val duration = (call.argument<Number>("durationMs") ?: 4000)
                            .toLong().coerceIn(1500L, 12000L)
                        executor.execute {
                            try {
                                val list = scanBleDevices(duration)
                                runOnUiThread { result.success(list) }
                            } catch (e: Exception) {
                                runOnUiThread { result.error("BLE_SCAN_ERR", e.message ?: "BLE tarama hatası", null) }
                            }
                        }
                    }
                    "printBle" -> {
                        val address = call.argument<String>("address") ?: ""
                        val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                        // A new thread per call instead of executor, so a slow GATT session does
                        // not hold up queued work and several BLE prints can run at the same time.
                        Thread {
                            try {
                                sendBleBytes(address, bytes)
                                runOnUiThread { result.success(true) }
                            } catch (e: Exception) {
                                runOnUiThread { result.error("BLE_PRINT_ERR", e.message ?: "BLE yazdırma hatası", null) }
                            }
                        }.start()
                    }
                    "startForegroundBridge" -> {
                        // The name is only passed as an intent extra; the fallback string is used
                        // when Dart omits it.
                        val name = call.argument<String>("businessName") ?: "Example Relay Service"
                        val intent = Intent(this, PrintBridgeForegroundService::class.java)
                            .putExtra("businessName", name)
                        // From O on, a service started with startForegroundService must call
                        // startForeground soon after, or the platform stops it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent)
                        } else {
                            startService(intent)
                        }
                        // True only means the start was requested, not that the service is already
                        // running.
                        result.success(true)
                    }
                    "stopForegroundBridge" -> {
                        // Answers true whether or not the service was running.
                        stopService(Intent(this, PrintBridgeForegroundService::class.java))
                        result.success(true)
                    }
                    "printBluetooth" -> {
                        val address = call.argument<String>("address") ?: ""
                        val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                        // Shares executor with the USB and vendor print paths, so classic
                        // Bluetooth prints run one at a time in call order.
                        executor.execute {
                            try {
                                sendBluetoothBytes(address, bytes)
                                runOnUiThread { result.success(true) }
                            } catch (e: Exception) {
                                runOnUiThread { result.error("BT_PRINT_ERR", e.message ?: "BT yazdırma hatası", null) }
                            }
                        }
                    }
                    "usbSerialOpen" -> {
                        val deviceName = call.argument<String>("deviceName") ?: ""
                        // Defaults to 9600 and is passed on without range checks.
                        val baud = (call.argument<Number>("baudRate") ?: 9600).toInt()
                        serialExecutor.execute {
                            try {
                                openUsbSerial(deviceName, baud)
                                runOnUiThread { result.success(true) }
                            } catch (e: Exception) {
                                runOnUiThread { result.error("USB_SERIAL_ERR", e.message ?: "USB-seri açılamadı", null) }
                            }
                        }
                    }
                    "usbSerialRead" -> {
                        // Example: 10 becomes 50, 5000 becomes 3000 and a missing value gives 400
                        // milliseconds.
                        val timeoutMs = (call.argument<Number>("timeoutMs") ?: 400).toInt().coerceIn(50, 3000)
                        serialExecutor.execute {
                            try {
                                val resp = readUsbSerial(timeoutMs)
                                runOnUiThread { result.success(resp) }
                            } catch (e: Exception) {
                                runOnUiThread { result.error("USB_SERIAL_ERR", e.message ?: "USB-seri okuma hatası", null) }
                            }
                        }
                    }
                    "usbSerialClose" -> {
                        // Runs on serialExecutor, so an open queued before it cannot store its
                        // port after the close.
                        serialExecutor.execute {
                            closeUsbSerial()
                            runOnUiThread { result.success(true) }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Only stores or clears the raw binder; sendSunmiRaw builds its parcels against it by hand
     * instead of using a generated interface.
     */
    private val sunmiConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            sunmiBinder = service
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            sunmiBinder = null
        }
    }

    override fun onDestroy() {
        // unbindService throws when the connection was never bound, so the exception is swallowed
        // and super.onDestroy always runs.
        try { unbindService(sunmiConnection) } catch (_: Exception) {}
        // The close is queued behind any serial work; shutdown lets queued tasks finish and then
        // ends both threads.
        serialExecutor.execute { closeUsbSerial() }
        serialExecutor.shutdown()
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * The explicit package makes this a targeted bind; when that service is not installed the
     * binder simply stays null, and exceptions are swallowed so startup continues on any device.
     */
    private fun tryBindSunmiService() {
        try {
            val intent = Intent("woyou.aidlservice.jiuiv5.IWoyouService")
            intent.setPackage("woyou.aidlservice.jiuiv5")
            bindService(intent, sunmiConnection, Context.BIND_AUTO_CREATE)
        } catch (_: Exception) {}
    }

    /**
     * Lists every attached USB device, not only printers; isPrinterClass is true when any
     * interface has class 7, the USB printer class, and hasPermission tells Dart whether
     * requestUsbPermission is still needed.
     */
    private fun fetchUsbDevices(): List<Map<String, Any?>> {
        val usbMgr = getSystemService(Context.USB_SERVICE) as UsbManager
        return usbMgr.deviceList.values.map { dev ->
            var isPrinter = false
            for (i in 0 until dev.interfaceCount) {
                if (dev.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) { isPrinter = true; break }
            }
            mapOf(
                "deviceName" to dev.deviceName,
                "productName" to (dev.productName ?: dev.manufacturerName ?: "USB Yazıcı"),
                "vendorId" to dev.vendorId,
                "productId" to dev.productId,
                "isPrinterClass" to isPrinter,
                "hasPermission" to usbMgr.hasPermission(dev),
            )
        }
    }

    /**
     * One action string shared by both permission flows; the broadcast intent is limited to this
     * package with setPackage.
     */
    private val usbPermissionAction = "com.vellador.print_bridge.USB_PERMISSION"
    /**
     * Shared single-thread executor: Bluetooth listing, vendor, classic Bluetooth and USB prints,
     * and BLE scans run here strictly in call order, so a long scan delays every print queued
     * after it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Finds the device, answers true at once if permission already exists, otherwise registers a
     * one-shot receiver and then asks the system; the receiver unregisters itself and answers with
     * the granted flag.
     */
    private fun requestUsbPermissionFor(deviceName: String, result: MethodChannel.Result) {
        val usbMgr = getSystemService(Context.USB_SERVICE) as UsbManager
        // deviceList is keyed by device name, so the fallback compares the same name against each
        // device's own field.
        val device = usbMgr.deviceList[deviceName]
            ?: usbMgr.deviceList.values.firstOrNull { it.deviceName == deviceName }
        if (device == null) { result.error("USB_NOT_FOUND", "USB cihaz bağlı değil: $deviceName", null); return }
        if (usbMgr.hasPermission(device)) { result.success(true); return }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent == null || intent.action != usbPermissionAction) return
                try { unregisterReceiver(this) } catch (_: Exception) {}
                result.success(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
        val filter = IntentFilter(usbPermissionAction)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Tiramisu a receiver flag is required; RECEIVER_NOT_EXPORTED limits delivery to
            // the system and this app.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
        // From S a PendingIntent must declare mutability; MUTABLE lets the system add the granted
        // flag and device extras to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated requests reuse and update one
        // PendingIntent.
        val pi = PendingIntent.getBroadcast(this, 0, Intent(usbPermissionAction).setPackage(packageName), flags)
        usbMgr.requestPermission(device, pi)
    }

    /**
     * Runs on executor. Without permission it asks for it and returns at once, freeing the
     * executor; the print then runs later as a new executor task started from the broadcast.
     */
    private fun printUsbDevice(deviceName: String, bytes: ByteArray, result: MethodChannel.Result) {
        val usbMgr = getSystemService(Context.USB_SERVICE) as UsbManager
        val device = usbMgr.deviceList[deviceName]
            ?: usbMgr.deviceList.values.firstOrNull { it.deviceName == deviceName }
        if (device == null) {
            runOnUiThread { result.error("USB_NOT_FOUND", "USB yazıcı bağlı değil: $deviceName", null) }
            return
        }
        if (!usbMgr.hasPermission(device)) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    if (intent == null || intent.action != usbPermissionAction) return
                    try { unregisterReceiver(this) } catch (_: Exception) {}
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // The receiver runs on the main thread, so the blocking bulk write is sent
                        // back to executor.
                        executor.execute {
                            try {
                                writeUsbBulk(usbMgr, device, bytes)
                                runOnUiThread { result.success(true) }
                            } catch (e: Exception) {
                                runOnUiThread { result.error("USB_PRINT_ERR", e.message ?: "USB yazma hatası", null) }
                            }
                        }
                    } else {
                        runOnUiThread { result.error("USB_DENIED", "USB yazıcı izni reddedildi", null) }
                    }
                }
            }
            val filter = IntentFilter(usbPermissionAction)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(receiver, filter)
            }
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pi = PendingIntent.getBroadcast(this, 0, Intent(usbPermissionAction).setPackage(packageName), flags)
            usbMgr.requestPermission(device, pi)
            return
        }
        try {
            writeUsbBulk(usbMgr, device, bytes)
            runOnUiThread { result.success(true) }
        } catch (e: Exception) {
            runOnUiThread { result.error("USB_PRINT_ERR", e.message ?: "USB yazma hatası", null) }
        }
    }

    /**
     * Chooses the first interface of class 7, else interface 0, then the first bulk OUT endpoint
     * on that interface only, and throws when the chosen interface has none.
     */
    private fun writeUsbBulk(usbMgr: UsbManager, dev: UsbDevice, bytes: ByteArray) {
        var ui = dev.getInterface(0)
        for (i in 0 until dev.interfaceCount) {
            val c = dev.getInterface(i)
            if (c.interfaceClass == UsbConstants.USB_CLASS_PRINTER) { ui = c; break }
        }
        var epOut: android.hardware.usb.UsbEndpoint? = null
        for (i in 0 until ui.endpointCount) {
            val ep = ui.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                epOut = ep; break
            }
        }
        val endpoint = epOut ?: throw IllegalStateException("USB yazıcı çıkış endpoint bulunamadı")
        val conn = usbMgr.openDevice(dev) ?: throw IllegalStateException("USB cihazı açılamadı")
        try {
            // The force flag detaches a kernel driver that may already hold the interface.
            if (!conn.claimInterface(ui, true)) throw IllegalStateException("USB arayüzü kilitlenemedi")
            // Example: 10000 bytes go out as 4096, 4096 and 1808, each with a 5000 ms timeout;
            // only a negative return counts as failure and stops the rest.
            val chunk = 4096
            var off = 0
            while (off < bytes.size) {
                val len = minOf(chunk, bytes.size - off)
                val part = bytes.copyOfRange(off, off + len)
                val sent = conn.bulkTransfer(endpoint, part, part.size, 5000)
                if (sent < 0) throw IllegalStateException("USB bulk transfer hatası ($sent)")
                off += len
            }
            // Released only after a complete write; the finally block closes the connection in
            // every case.
            conn.releaseInterface(ui)
        } finally {
            conn.close()
        }
    }

    /**
     * Tries a raw transaction on the bound binder first, then a bonded Bluetooth device matched by
     * name. Exceptions in the first path fall through to the second, while exceptions from
     * sendBluetoothBytes propagate to the caller, which reports them as SUNMI_ERR.
     */
    private fun sendSunmiRaw(bytes: ByteArray): Boolean {
        // Yol 1: Sunmi AIDL servisine ham veri gönderimi (işlem kodu 26).
        val b = sunmiBinder
        if (b != null) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                // The interface token, byte array and null callback binder are written in the
                // order the remote service reads its arguments, so changing the order breaks the
                // call.
                data.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService")
                data.writeByteArray(bytes)
                data.writeStrongBinder(null) // callback yok
                val ok = b.transact(26, data, reply, 0)
                // readException rethrows an error the remote side wrote into reply, which lands in
                // the catch and falls through to Bluetooth.
                reply.readException()
                if (ok) return true
            } catch (_: Exception) {
                // aşağıdaki yola düş
            } finally {
                // Runs on every exit, including the early return true.
                data.recycle(); reply.recycle()
            }
        }
        // Yol 2 (fallback): Eşleştirilmiş dahili Bluetooth yazıcısı üzerinden yaz.
        if (hasBluetoothConnectPermission()) {
            val adapter = getBluetoothAdapter()
            // Names are lowercased, so matching one of the three listed words ignores case; the
            // first match in the bonded set is used.
            val target = adapter?.bondedDevices?.firstOrNull { d ->
                val n = d.name?.lowercase() ?: ""
                n.contains("innerprinter") || n.contains("imin") || n.contains("sunmi")
            }
            if (target != null) {
                sendBluetoothBytes(target.address, bytes)
                return true
            }
        }
        return false
    }

    // ---------------- Bluetooth (SPP) ----------------
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Null when the Bluetooth system service or adapter is missing; each caller turns null into
     * its own error.
     */
    private fun getBluetoothAdapter(): BluetoothAdapter? {
        val mgr = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter
    }

    /**
     * The runtime connect permission exists only from S on, so earlier versions report true.
     */
    private fun hasBluetoothConnectPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * Throws instead of returning an empty list so Dart gets a distinct reason; a null bonded set
     * gives an empty list.
     */
    private fun fetchPairedBluetooth(): List<Map<String, Any?>> {
        if (!hasBluetoothConnectPermission()) {
            throw SecurityException("BLUETOOTH_CONNECT izni gerekli")
        }
        val adapter = getBluetoothAdapter() ?: throw IllegalStateException("Bu cihazda Bluetooth desteği yok")
        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth kapalı")
        return adapter.bondedDevices?.map { d ->
            mapOf(
                "name" to (d.name ?: "Bluetooth Cihaz"),
                "address" to (d.address ?: ""),
                "type" to d.type,
            )
        } ?: emptyList()
    }

    /**
     * Checks permission, adapter state and address before opening any socket; getRemoteDevice
     * throws IllegalArgumentException for a malformed address.
     */
    private fun sendBluetoothBytes(address: String, bytes: ByteArray) {
        if (!hasBluetoothConnectPermission()) throw SecurityException("BLUETOOTH_CONNECT izni verilmedi")
        val adapter = getBluetoothAdapter() ?: throw IllegalStateException("Bluetooth adaptörü yok")
        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth kapalı")
        if (address.isBlank()) throw IllegalArgumentException("Bluetooth adresi boş")

        val device = adapter.getRemoteDevice(address)
        // An active discovery slows RFCOMM connections, so it is cancelled before connecting.
        try { adapter.cancelDiscovery() } catch (_: Exception) {}

        var socket: BluetoothSocket? = null
        try {
            // The first attempt looks up the SPP service record; on failure the partly built
            // socket is closed and a channel-1 socket is made instead.
            socket = device.createRfcommSocketToServiceRecord(sppUuid)
            socket.connect()
        } catch (e1: Exception) {
            // SPP UUID ile bağlanılamazsa kanal 1 üzerinden RFCOMM soketi açılır
            try { socket?.close() } catch (_: Exception) {}
            // Reflection on a method that is not in the public API; if it is missing or the second
            // connect fails, the exception reaches the caller, after the second socket is closed.
            val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            socket = method.invoke(device, 1) as BluetoothSocket
            try {
                socket.connect()
            } catch (e2: Exception) {
                try { socket.close() } catch (_: Exception) {}
                throw e2
            }
        }

        try {
            val out = socket!!.outputStream
            // Example: 1200 bytes go as 512, 512 and 176, then a flush and a 150 ms pause before
            // close to give the link time to deliver the tail.
            val chunk = 512
            var off = 0
            while (off < bytes.size) {
                val len = minOf(chunk, bytes.size - off)
                out.write(bytes, off, len)
                off += len
            }
            out.flush()
            Thread.sleep(150)
        } finally {
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    // ---------------- USB seri (CH340/FTDI/PL2303/CP210x/CDC) ----------------
    private fun openUsbSerial(deviceName: String, baud: Int) {
        // Closes any earlier port first, so a failure below leaves serialPort null rather than
        // pointing at the old port.
        closeUsbSerial()
        val usbMgr = getSystemService(Context.USB_SERVICE) as UsbManager
        // Matches by device name among the devices the library's default prober recognises; other
        // USB devices fail here.
        val driver = UsbSerialProber.getDefaultProber().findAllDrivers(usbMgr)
            .firstOrNull { it.device.deviceName == deviceName }
            ?: throw IllegalStateException("Bu USB cihaz seri port olarak tanınmadı (CH34x/FTDI/PL2303/CP210x/CDC değil)")
        if (!usbMgr.hasPermission(driver.device)) {
            throw SecurityException("USB izni verilmedi")
        }
        val conn = usbMgr.openDevice(driver.device)
            ?: throw IllegalStateException("USB cihazı açılamadı")
        val port = driver.ports.firstOrNull()
            ?: throw IllegalStateException("USB-seri port bulunamadı")
        // Only the first port of a multi-port adapter is used.
        try {
            port.open(conn)
            // 8 veri biti, 1 stop biti, paritesiz.
            port.setParameters(baud, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
        } catch (e: Exception) {
            // A port that is never stored can never be closed later, so it and the connection are
            // released here.
            try { port.close() } catch (_: Exception) {}
            conn.close()
            throw e
        }
        // Stored only after open and setParameters succeed, so readUsbSerial sees a port only when
        // the whole open went through.
        serialPort = port
    }

    /**
     * One read of up to 256 bytes; a timeout or zero bytes gives an empty string, and ISO-8859-1
     * maps each byte to a single character from 0 to 255, so Dart can rebuild the raw bytes.
     */
    private fun readUsbSerial(timeoutMs: Int): String {
        val port = serialPort ?: throw IllegalStateException("USB-seri port açık değil")
        val buf = ByteArray(256)
        val n = port.read(buf, timeoutMs)
        return if (n > 0) String(buf, 0, n, Charsets.ISO_8859_1) else ""
    }

    /**
     * Can be called any number of times: with no port it only sets null, and close errors are
     * swallowed.
     */
    private fun closeUsbSerial() {
        try { serialPort?.close() } catch (_: Exception) {}
        serialPort = null
    }

    // ---------------- BLE (BluetoothGattCallback) ----------------
    // Bağlantı, servis keşfi, MTU ve yazma olayları latch'lerle senkronize edilir;
    // tek bir oturum nesnesi bu olayları taşır. Bağlantı koparsa bekleyen tüm latch'ler
    // serbest bırakılır.
    private inner class BleSession : BluetoothGattCallback() {
        /**
         * Released on both success and failure, so a waiter has to check connected to tell them
         * apart.
         */
        val connectLatch = CountDownLatch(1)
        val servicesLatch = CountDownLatch(1)
        val mtuLatch = CountDownLatch(1)
        @Volatile var connected = false
        /**
         * Starts at 23, the default ATT MTU, and changes only after a successful negotiation.
         */
        @Volatile var mtu = 23
        /**
         * Replaced for each chunk by sendBleBytes; volatile so the callback thread sees the
         * current latch.
         */
        @Volatile var writeLatch: CountDownLatch? = null
        /**
         * Written before the write latch is released, so the waiting thread reads the status of
         * the write it waited for.
         */
        @Volatile var lastWriteStatus = BluetoothGatt.GATT_SUCCESS

        /**
         * A disconnect or error status releases every latch, so sendBleBytes stops waiting at once
         * and then fails on the connected check.
         */
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true
                connectLatch.countDown()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                connected = false
                connectLatch.countDown()
                servicesLatch.countDown()
                mtuLatch.countDown()
                writeLatch?.countDown()
            }
        }

        /**
         * Status is ignored; the services list is read afterwards and findBleWritable decides
         * whether anything usable exists.
         */
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            servicesLatch.countDown()
        }

        /**
         * A failed negotiation keeps the old MTU but still releases the waiter.
         */
        override fun onMtuChanged(gatt: BluetoothGatt, mtuVal: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = mtuVal
            mtuLatch.countDown()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            lastWriteStatus = status
            writeLatch?.countDown()
        }
    }

    // Yazma hedefi seçimi. GATT meta servisleri atlanır; yazdırma servisi tercih edilir.
    private fun findBleWritable(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        // Returns the first writable characteristic inside a service whose UUID starts with one of
        // blePrinterServicePrefixes, otherwise the first writable one elsewhere, or null. Example:
        // writable A in an ordinary service before writable B in a preferred one gives B.
        val writeProps = BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        var any: BluetoothGattCharacteristic? = null
        for (svc in gatt.services) {
            val sUuid = svc.uuid.toString().lowercase()
            // Generic Access (0x1800) ve Generic Attribute (0x1801) servislerini atla
            if (sUuid.startsWith("00001800") || sUuid.startsWith("00001801")) continue
            val isPrintSvc = blePrinterServicePrefixes.any { sUuid.startsWith(it) }
            for (ch in svc.characteristics) {
                if ((ch.properties and writeProps) == 0) continue
                if (isPrintSvc) return ch          // yazdırma servisindeki ilk yazılabilir karakteristik
                if (any == null) any = ch
            }
        }
        return any
    }

    /**
     * Both branches only report whether the write was queued; completion and its status arrive
     * later through onCharacteristicWrite.
     */
    private fun bleWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, data: ByteArray): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(ch, data, ch.writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                ch.value = data
                gatt.writeCharacteristic(ch)
            }
        }
    }

    // ---------------- BLE (yakın tarama) ----------------
    private fun hasBleScanPermission(): Boolean {
        // Before S, BLE scanning needs fine location permission instead of BLUETOOTH_SCAN.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    // Yazdırma servisi olarak tercih edilen GATT servis UUID önekleri.
    private val blePrinterServicePrefixes = listOf(
        "000018f0", "0000ffe0", "0000ff00", "49535343", "e7810a71", "0000fee7"
    )

    /**
     * Collects results for durationMs, keyed by address so repeated adverts overwrite each other:
     * the last name and rssi win, while LinkedHashMap keeps first-seen order.
     */
    private fun scanBleDevices(durationMs: Long): List<Map<String, Any?>> {
        if (!hasBleScanPermission()) {
            throw SecurityException(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    "BLUETOOTH_SCAN izni gerekli"
                else
                    "Konum izni gerekli (Android 11 ve altında BLE taraması için)"
            )
        }
        val adapter = getBluetoothAdapter() ?: throw IllegalStateException("Bu cihazda Bluetooth desteği yok")
        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth kapalı")
        val scanner = adapter.bluetoothLeScanner ?: throw IllegalStateException("BLE tarayıcı kullanılamıyor")

        val found = LinkedHashMap<String, Map<String, Any?>>()
        val callback = object : android.bluetooth.le.ScanCallback() {
            override fun onScanResult(callbackType: Int, r: android.bluetooth.le.ScanResult) {
                val device = r.device ?: return
                val address = device.address ?: return
                var nm: String? = null
                // The name getter can throw, so a failure falls back to the advertised name and
                // then to an empty string.
                try { nm = device.name } catch (_: Exception) {}
                if (nm == null) nm = r.scanRecord?.deviceName ?: ""
                // Scan callbacks arrive on another thread while this one sleeps, so both sides
                // lock the map.
                synchronized(found) {
                    found[address] = mapOf(
                        "name" to (nm ?: ""),
                        "address" to address,
                        "rssi" to r.rssi,
                    )
                }
            }
        }

        val settings = android.bluetooth.le.ScanSettings.Builder()
            .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        // A null filter list reports every advertising device.
        scanner.startScan(null, settings, callback)
        try {
            Thread.sleep(durationMs)
        } finally {
            // In finally, so the scan stops even if the sleep is interrupted.
            try { scanner.stopScan(callback) } catch (_: Exception) {}
        }
        synchronized(found) { return found.values.toList() }
    }

    // BLE üzerinden ESC/POS bytes'i gönder.
    // GATT callback tabanlı gönderim: yazılabilir karakteristik bulunur, veri MTU'ya göre
    // parçalanır ve her parça için yazma onayı beklenir.
    private fun sendBleBytes(address: String, bytes: ByteArray) {
        // Connects, discovers services, picks a characteristic, negotiates MTU and writes chunk by
        // chunk, waiting for each acknowledgment; the finally always disconnects and closes the
        // GATT client.
        if (!hasBluetoothConnectPermission()) throw SecurityException("BLUETOOTH_CONNECT izni verilmedi")
        val adapter = getBluetoothAdapter() ?: throw IllegalStateException("Bluetooth adaptörü yok")
        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth kapalı")
        if (address.isBlank()) throw IllegalArgumentException("BLE adresi boş")

        val device = adapter.getRemoteDevice(address)
        val session = BleSession()
        val gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect false asks for a direct connection; TRANSPORT_LE keeps dual-mode devices
            // on LE.
            device.connectGatt(this, false, session, BluetoothDevice.TRANSPORT_LE)
        } else {
            @Suppress("DEPRECATION") device.connectGatt(this, false, session)
        } ?: throw IllegalStateException("BLE bağlantısı başlatılamadı")

        try {
            // The latch is also released on failure, so connected is checked after the 10-second
            // wait.
            if (!session.connectLatch.await(10, TimeUnit.SECONDS) || !session.connected) {
                throw IllegalStateException("BLE yazıcıya bağlanılamadı ($address)")
            }

            gatt.discoverServices()
            if (!session.servicesLatch.await(8, TimeUnit.SECONDS) || !session.connected) {
                throw IllegalStateException("BLE servisleri bulunamadı")
            }

            val ch = findBleWritable(gatt)
                ?: throw IllegalStateException("BLE yazıcıda yazılabilir karakteristik bulunamadı")

            // MTU isteği (best-effort); 23-3 = 20 byte ATT gövdesi varsayılır.
            if (gatt.requestMtu(185)) {
                // The 2-second wait result is ignored; writing continues with whatever MTU the
                // session holds.
                session.mtuLatch.await(2, TimeUnit.SECONDS)
            }
            // Subtracts the 3-byte ATT header. Example: a granted 185 gives 182-byte chunks; no
            // change keeps 23 and gives 20; maxOf keeps at least 20.
            val payload = maxOf(20, session.mtu - 3)

            // Yazma tipi: WRITE (response) veya yoksa WRITE_NO_RESPONSE.
            val props = ch.properties
            // Acknowledged writes are preferred; no-response writes are used only when plain write
            // is not offered.
            ch.writeType = if ((props and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }

            var off = 0
            while (off < bytes.size) {
                val len = minOf(payload, bytes.size - off)
                val part = bytes.copyOfRange(off, off + len)
                // A fresh latch is installed before each write, so a callback cannot release a
                // latch from an earlier chunk.
                val latch = CountDownLatch(1)
                session.writeLatch = latch
                if (!bleWrite(gatt, ch, part)) {
                    throw IllegalStateException("BLE yazma başlatılamadı")
                }
                if (!latch.await(4, TimeUnit.SECONDS)) {
                    throw IllegalStateException("BLE yazma zaman aşımı")
                }
                // A disconnect also releases the latch, so the connection is checked after every
                // wait.
                if (!session.connected) {
                    throw IllegalStateException("BLE bağlantısı koptu")
                }
                if (session.lastWriteStatus != BluetoothGatt.GATT_SUCCESS) {
                    throw IllegalStateException("BLE yazma hatası (${session.lastWriteStatus})")
                }
                off += len
            }
            // Short pause before disconnecting, after the last acknowledged chunk.
            Thread.sleep(200)
        } finally {
            try { gatt.disconnect() } catch (_: Exception) {}
            try { gatt.close() } catch (_: Exception) {}
        }
    }

    // ---------------- Yerel IP ----------------
    private fun getLocalIpAddress(): String {
        // Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
        // string when there is none or enumeration throws.
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val iface = ifaces.nextElement()
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress ?: ""
                    }
                }
            }
        } catch (_: Exception) {}
        return ""
    }
}

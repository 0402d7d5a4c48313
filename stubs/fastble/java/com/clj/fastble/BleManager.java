/*
 * Stand-in for FastBle's BleManager (com.clj.fastble, not served), written for this app: only the
 * members the app calls, doing the work on Android's BLE API (BluetoothLeScanner scan,
 * connectGatt, service discovery, characteristic writes). Every callback runs on the main thread.
 * setReConnectCount is accepted for the settings chain; this stand-in connects once.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final String TAG = "FastBle";
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private boolean enableLog;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;

    private BleScanState scanState = BleScanState.STATE_IDLE;
    private Scan scan;
    /** Links being set up. */
    private final List<Connection> connecting = new ArrayList<>();
    /** Links set up (connected, services discovered), by mac. */
    private final Map<String, Connection> connected = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Must be called first (Application.onCreate); starts from no scan and no links. */
    public void init(Application app) {
        context = app;
        handler = new Handler(Looper.getMainLooper());
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        scan = null;
        scanState = BleScanState.STATE_IDLE;
        connecting.clear();
        connected.clear();
    }

    public BleManager enableLog(boolean enable) {
        enableLog = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    /** Writes longer than this are sent in chunks of this many bytes. */
    public BleManager setSplitWriteNum(int num) {
        splitWriteNum = num;
        return this;
    }

    /** A connect not done within this many ms fails. */
    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    /** A write chunk not confirmed within this many ms fails. */
    public int getOperateTimeout() {
        return operateTimeout;
    }

    public void setOperateTimeout(int timeout) {
        operateTimeout = timeout;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    /**
     * Scans until cancelScan or the scan rule's time-out: onScanStarted, onScanning once for each
     * device found, onScanFinished. A scan already running or no scanner gives onScanStarted(false).
     */
    public void scan(final BleScanCallback callback) {
        BluetoothLeScanner scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scan != null || scanner == null) {
            handler.post(() -> callback.onScanStarted(false));
            return;
        }
        Scan s = new Scan(callback, scanner);
        scan = s;
        scanState = BleScanState.STATE_SCANNING;
        handler.post(() -> callback.onScanStarted(true));
        scanner.startScan(s);
        if (scanRuleConfig.getScanTimeOut() > 0) {
            handler.postDelayed(s, scanRuleConfig.getScanTimeOut());
        }
    }

    /** Stops the running scan, which then reports onScanFinished. */
    public void cancelScan() {
        if (scan != null) {
            finishScan(scan);
        }
    }

    private void finishScan(Scan s) {
        if (scan != s) {
            return;
        }
        scan = null;
        scanState = BleScanState.STATE_IDLE;
        handler.removeCallbacks(s);
        if (bluetoothAdapter.isEnabled()) {
            s.scanner.stopScan(s);
        }
        List<BleDevice> results = new ArrayList<>(s.results);
        handler.post(() -> s.callback.onScanFinished(results));
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        return connect(new BleDevice(bluetoothAdapter.getRemoteDevice(mac)), callback);
    }

    /**
     * onStartConnect, then onConnectSuccess once connected and services are discovered, or
     * onConnectFail; afterwards onDisConnected when the link drops.
     */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        Connection c = new Connection(bleDevice, callback);
        // With Bluetooth off, FastBle reports onConnectFail at once and never calls
        // onStartConnect. This stub posts onStartConnect first and the failure after it. FastBle
        // also answers a null device with onConnectFail, and this stub has no such check.
        handler.post(callback::onStartConnect);
        if (!bluetoothAdapter.isEnabled()) {
            c.failLater("Bluetooth not enable!");
            return null;
        }
        connecting.add(c);
        c.gatt = bleDevice.getDevice().connectGatt(context, scanRuleConfig.isAutoConnect(), c);
        if (c.gatt == null) {
            c.failLater("connectGatt failed");
            return null;
        }
        handler.postDelayed(c, connectOverTime);
        return c.gatt;
    }

    /**
     * Writes data to the characteristic writeUuid of service serviceUuid on a connected device,
     * in chunks of splitWriteNum bytes: onWriteSuccess per chunk, or onWriteFailure.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data,
                      BleWriteCallback callback) {
        Connection c = bleDevice == null ? null : connected.get(bleDevice.getMac());
        if (data == null || data.length == 0) {
            postWriteFailure(callback, BleException.ERROR_CODE_OTHER, "data is Null!");
            return;
        }
        if (c == null) {
            postWriteFailure(callback, BleException.ERROR_CODE_OTHER, "This device not connect!");
            return;
        }
        BluetoothGattService service = c.gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic =
                service == null ? null : service.getCharacteristic(UUID.fromString(writeUuid));
        if (characteristic == null || (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            postWriteFailure(callback, BleException.ERROR_CODE_OTHER, "this characteristic not support write!");
            return;
        }
        c.write = new Write(c, characteristic, data, callback);
        c.write.next();
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection c : connected.values()) {
            devices.add(c.bleDevice);
        }
        return devices;
    }

    /** Ends every connected link; each reports onDisConnected(true, ...) when it is down. */
    public void disconnectAllDevice() {
        List<Connection> links = new ArrayList<>(connected.values());
        connected.clear();
        for (Connection c : links) {
            c.activeDisconnect = true;
            c.gatt.disconnect();
        }
    }

    /** Cancels the scan and closes every link still held, connected or connecting, without callbacks. */
    public void destroy() {
        cancelScan();
        List<Connection> links = new ArrayList<>(connected.values());
        links.addAll(connecting);
        connected.clear();
        connecting.clear();
        for (Connection c : links) {
            c.close();
        }
    }

    private void postWriteFailure(BleWriteCallback callback, int code, String description) {
        log("write failed: " + description);
        BleException exception = new BleException(code, description);
        handler.post(() -> callback.onWriteFailure(exception));
    }

    private void log(String msg) {
        if (enableLog) {
            Log.d(TAG, msg);
        }
    }

    /** One scan; its run() is the scan time-out. */
    private final class Scan extends ScanCallback implements Runnable {
        final BleScanCallback callback;
        final BluetoothLeScanner scanner;
        final List<BleDevice> results = new ArrayList<>();

        Scan(BleScanCallback callback, BluetoothLeScanner scanner) {
            this.callback = callback;
            this.scanner = scanner;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            handler.post(() -> {
                if (scan != this) {
                    return;
                }
                for (BleDevice found : results) {
                    if (found.getMac().equals(device.getAddress())) {
                        return;
                    }
                }
                BleDevice bleDevice = new BleDevice(device);
                results.add(bleDevice);
                callback.onScanning(bleDevice);
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("scan failed: " + errorCode);
            handler.post(() -> finishScan(this));
        }

        @Override
        public void run() {
            finishScan(this);
        }
    }

    /** One link; gatt events are handled on the main thread; its run() is the connect time-out. */
    private final class Connection extends BluetoothGattCallback implements Runnable {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        /** onConnectSuccess was reported. */
        boolean linked;
        /** Failed, dropped or closed: nothing more is reported. */
        boolean ended;
        boolean activeDisconnect;
        Write write;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> onState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> onDiscovered(status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (write != null && !ended) {
                    write.onWritten(status);
                }
            });
        }

        @Override
        public void run() {
            fail(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!");
        }

        private void onState(BluetoothGatt g, int status, int newState) {
            if (ended) {
                return;
            }
            gatt = g;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!linked && !gatt.discoverServices()) {
                    fail(BleException.ERROR_CODE_GATT, "GATT discover services exception occurred!");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                if (!linked) {
                    fail(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status);
                    return;
                }
                ended = true;
                write = null;
                if (connected.get(bleDevice.getMac()) == this) {
                    connected.remove(bleDevice.getMac());
                }
                gatt.close();
                log("disconnected " + bleDevice.getMac() + " active=" + activeDisconnect);
                callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
            }
        }

        private void onDiscovered(int status) {
            if (ended || linked) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(BleException.ERROR_CODE_GATT, "GATT discover services exception occurred! status " + status);
                return;
            }
            handler.removeCallbacks(this);
            linked = true;
            connecting.remove(this);
            connected.put(bleDevice.getMac(), this);
            callback.onConnectSuccess(bleDevice, gatt, status);
        }

        void failLater(String description) {
            handler.post(() -> fail(BleException.ERROR_CODE_OTHER, description));
        }

        private void fail(int code, String description) {
            if (ended || linked) {
                return;
            }
            close();
            log("connect failed: " + description);
            callback.onConnectFail(bleDevice, new BleException(code, description));
        }

        void close() {
            ended = true;
            activeDisconnect = true;
            handler.removeCallbacks(this);
            if (write != null) {
                handler.removeCallbacks(write);
                write = null;
            }
            connecting.remove(this);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }
    }

    /** One write, chunk by chunk; its run() is the time-out of the chunk in flight. */
    private final class Write implements Runnable {
        final Connection connection;
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;
        final BleWriteCallback callback;
        final int total;
        int current;
        byte[] chunk;

        Write(Connection connection, BluetoothGattCharacteristic characteristic, byte[] data,
              BleWriteCallback callback) {
            this.connection = connection;
            this.characteristic = characteristic;
            this.data = data;
            this.callback = callback;
            this.total = (data.length + splitWriteNum - 1) / splitWriteNum;
        }

        /** Sends chunk number current. */
        void next() {
            int from = current * splitWriteNum;
            chunk = Arrays.copyOfRange(data, from, Math.min(data.length, from + splitWriteNum));
            handler.postDelayed(this, operateTimeout);
            boolean started;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = connection.gatt.writeCharacteristic(characteristic, chunk,
                        characteristic.getWriteType()) == BluetoothStatusCodes.SUCCESS;
            } else {
                characteristic.setValue(chunk);
                started = connection.gatt.writeCharacteristic(characteristic);
            }
            if (!started) {
                end();
                postWriteFailure(callback, BleException.ERROR_CODE_OTHER, "gatt writeCharacteristic fail");
            }
        }

        void onWritten(int status) {
            if (connection.write != this) {
                return;
            }
            handler.removeCallbacks(this);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                end();
                log("write failed: status " + status);
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                return;
            }
            current++;
            byte[] written = chunk;
            boolean more = current < total;
            if (!more) {
                end();
            }
            callback.onWriteSuccess(current, total, written);
            if (more && connection.write == this && !connection.ended) {
                next();
            }
        }

        @Override
        public void run() {
            if (connection.write != this) {
                return;
            }
            end();
            log("write failed: time-out");
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
        }

        private void end() {
            handler.removeCallbacks(this);
            if (connection.write == this) {
                connection.write = null;
            }
        }
    }
}

// Stand-in for the charger (the power-bank box the app rents out), a BLE device on Robolectric's Bluetooth
// shadows, for the tests and the start command. Test code only: it needs Robolectric, so the pom keeps this
// package out of the main classes.
// - It advertises every 200 ms (looper time) to each LE scan running on the phone's adapter while the adapter
//   is on, so a scan finds it; a connectGatt to its MAC connects and discovers its service.
// - It speaks the GATT protocol written at the top of basecharge/ChargeHelper.java: service f000ffc0-...,
//   ffc7 (write), ffc6 (read, write). A read of ffc6 gives 3 bytes: status (0x00 idle, 0x01 discharging,
//   0x02 in use, 0x80 battery very low) and the minutes of discharge left, big-endian. Writing 0x01 and 16
//   zero bytes to ffc7 (when idle) makes the next reads of ffc6 give a fresh random challenge; the next
//   write to ffc6 is taken as the command and consumed: it is accepted only when it is exactly what the
//   partner server's secret/key/verify makes of that challenge ([0x02, minutes hi, minutes lo, c0^0x5A,
//   c1^0x5A, c2^0x5A, c3^0x5A]), and then the charger discharges for that many minutes of looper time.
//   0x02 and 16 zero bytes on ffc7 stop a discharge.
// - out of range (outOfRange) it stops advertising and drops its links.
package com.ellano.wecharge.charger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Charger {
    public static final int IDLE = 0x00;
    public static final int DISCHARGING = 0x01;
    public static final int IN_USE = 0x02;
    public static final int LOW_BATTERY = 0x80;

    static final UUID SERVICE = UUID.fromString("f000ffc0-dd84-ed9c-7bfe-8121e9b75f97");
    static final UUID KEY = UUID.fromString("f000ffc7-dd84-ed9c-7bfe-8121e9b75f97");
    static final UUID DATA = UUID.fromString("f000ffc6-dd84-ed9c-7bfe-8121e9b75f97");

    private final String address;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGatt> links = new ArrayList<BluetoothGatt>();
    private int status = IDLE;
    private long dischargeEnd;
    private byte[] challenge;
    private boolean inRange = true;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!inRange) {
                return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                // Only callbacks registered with BluetoothAdapter.startLeScan are reached, and
                // each gets a fixed RSSI of -60 and an empty scan record, whereas a real
                // advertiser is also seen by BluetoothLeScanner scans and sends its advertising
                // data.
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, -60, new byte[0]);
                }
            }
            handler.postDelayed(this, 200);
        }
    };

    /** Puts an idle charger with this MAC ("020000000001" or "02:00:00:00:00:01") next to the phone. */
    public static Charger install(String mac) {
        return new Charger(mac);
    }

    private Charger(String mac) {
        String hex = mac.replace(":", "").toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            sb.append(i == 0 ? "" : ":").append(hex, i, i + 2);
        }
        address = sb.toString();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt gatt) {
                accept(gatt);
            }
        });
        handler.post(advertise);
    }

    public synchronized Charger setIdle() {
        status = IDLE;
        return this;
    }

    public synchronized Charger setInUse() {
        status = IN_USE;
        return this;
    }

    public synchronized Charger setLowBattery() {
        status = LOW_BATTERY;
        return this;
    }

    public synchronized Charger setDischarging(int minutes) {
        status = DISCHARGING;
        dischargeEnd = SystemClock.uptimeMillis() + minutes * 60000L;
        return this;
    }

    public synchronized int status() {
        if (status == DISCHARGING && SystemClock.uptimeMillis() >= dischargeEnd) {
            status = IDLE;
        }
        return status;
    }

    /** Whole minutes of discharge left, rounded up; 0 when not discharging. */
    public synchronized int minutesLeft() {
        return status() == DISCHARGING ? (int) ((dischargeEnd - SystemClock.uptimeMillis() + 59999) / 60000) : 0;
    }

    /** Carried away: no more advertising, and open links drop. */
    public void outOfRange() {
        List<BluetoothGatt> open;
        synchronized (this) {
            inRange = false;
            open = new ArrayList<BluetoothGatt>(links);
            links.clear();
        }
        for (BluetoothGatt gatt : open) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** A phone's connectGatt: offers the service, takes the phone's GATT operations, connects on the next loop. */
    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new Port(KEY, BluetoothGattCharacteristic.PROPERTY_WRITE));
        service.addCharacteristic(new Port(DATA, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Charger.this) {
                    if (!inRange || shadow.isClosed()) {
                        return;
                    }
                    links.add(gatt);
                }
                shadow.notifyConnection(address);
            }
        });
    }

    private synchronized byte[] read(UUID uuid) {
        if (!DATA.equals(uuid)) {
            return null;
        }
        if (challenge != null) {
            return challenge.clone();
        }
        int minutes = minutesLeft();
        return new byte[]{(byte) status(), (byte) (minutes >> 8), (byte) minutes};
    }

    private synchronized void write(UUID uuid, byte[] value) {
        if (value == null) {
            return;
        }
        if (KEY.equals(uuid) && value.length == 17 && value[0] == 0x01 && status() == IDLE) {
            challenge = new byte[16];
            new SecureRandom().nextBytes(challenge);
        } else if (KEY.equals(uuid) && value.length == 17 && value[0] == 0x02 && status() == DISCHARGING) {
            status = IDLE;
        } else if (DATA.equals(uuid) && challenge != null) {
            byte[] expected = new byte[7];
            expected[0] = 0x02;
            expected[1] = value.length == 7 ? value[1] : 0;
            expected[2] = value.length == 7 ? value[2] : 0;
            for (int i = 0; i < 4; i++) {
                expected[3 + i] = (byte) (challenge[i] ^ 0x5A);
            }
            challenge = null;
            int minutes = ((expected[1] & 0xff) << 8) | (expected[2] & 0xff);
            if (Arrays.equals(expected, value) && minutes > 0) {
                setDischarging(minutes);
            }
        }
    }

    /** A characteristic whose reads come from the charger; a written value is held until the write lands. */
    private class Port extends BluetoothGattCharacteristic {
        private byte[] written;

        Port(UUID uuid, int properties) {
            super(uuid, properties, PERMISSION_READ | PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            written = value;
            return true;
        }

        /**
         * Android's characteristic returns only the last value set, or null if none; here, with no
         * write pending, each call asks the charger afresh, so a read of ffc6 sees its current
         * status or challenge.
         */
        @Override
        public byte[] getValue() {
            return written != null ? written : read(getUuid());
        }
    }

    /**
     * The phone's callback. As on a phone, each GATT event reaches it later (here on the main looper), and
     * not once the phone has closed the link; a write lands on the charger before the phone hears of it.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        /**
         * Callbacks not overridden here, such as onCharacteristicChanged or onMtuChanged, keep the
         * empty bodies of BluetoothGattCallback, so the phone's callback never hears them through
         * this link.
         */
        Link(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        private void deliver(final BluetoothGatt gatt, final Runnable event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!shadowOf(gatt).isClosed()) {
                        event.run();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            deliver(gatt, new Runnable() {
                @Override
                public void run() {
                    phone.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            deliver(gatt, new Runnable() {
                @Override
                public void run() {
                    phone.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final byte[] value, final int status) {
            deliver(gatt, new Runnable() {
                @Override
                public void run() {
                    phone.onCharacteristicRead(gatt, characteristic, value, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            Port port = (Port) characteristic;
            byte[] value = port.written;
            port.written = null;
            write(port.getUuid(), value);
            deliver(gatt, new Runnable() {
                @Override
                public void run() {
                    phone.onCharacteristicWrite(gatt, characteristic, status);
                }
            });
        }
    }
}

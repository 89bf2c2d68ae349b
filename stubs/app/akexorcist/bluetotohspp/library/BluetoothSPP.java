// Stand-in for the Bluetooth serial library that the app was built against (no registry serves
// it), written from the app's calls: a serial link over RFCOMM through android.bluetooth.
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BluetoothSPP {
    /** The serial port profile, spoken by serial devices such as the ball machine. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface BluetoothConnectionListener {
        /** A link to the device opened. */
        void onDeviceConnected(String name, String address);

        /** A connection failed. */
        void onDeviceConnectionFailed();

        /** An open link was lost. */
        void onDeviceDisconnected();
    }

    public interface OnDataReceivedListener {
        /** One message from the device, without its line end. */
        void onDataReceived(byte[] bytes, String text);
    }

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mainHandler;
    private BluetoothConnectionListener connectionListener;
    private OnDataReceivedListener dataListener;
    private boolean setUp, started;
    private volatile BluetoothSocket socket;

    public BluetoothSPP(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    /** Whether the phone has Bluetooth. */
    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    /** Whether Bluetooth is on. */
    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** Whether the service is set up and started. */
    public boolean isServiceAvailable() {
        return started;
    }

    /** Sets the service up. */
    public void setupService() {
        setUp = true;
    }

    /**
     * Starts the service for a peer that is an Android phone (true) or a serial device (false).
     * This stand-in speaks only to serial devices, the one kind that the app passes.
     */
    public void startService(boolean android) {
        started = setUp;
    }

    /** Chooses the peer kind again, restarting the service for it. */
    public void setDeviceTarget(boolean android) {
        startService(android);
    }

    /** Connects to the device at this address, off the main thread. */
    public void connect(final String address) {
        adapter.cancelDiscovery();
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        Thread connecting = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket opened = null;
                try {
                    opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    opened.connect();
                } catch (IOException e) {
                    close(opened);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onDeviceConnectionFailed();
                        }
                    });
                    return;
                }
                socket = opened;
                final String name = device.getName();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.onDeviceConnected(name, address);
                    }
                });
                read(opened);
            }
        });
        connecting.setDaemon(true);
        connecting.start();
    }

    /** Connects to the device that DeviceList returned. */
    public void connect(Intent data) {
        connect(data.getExtras().getString(BluetoothState.EXTRA_DEVICE_ADDRESS));
    }

    /** Drops the current link. */
    public synchronized void disconnect() {
        BluetoothSocket current = socket;
        socket = null;
        close(current);
    }

    /** Stops the service and closes the link. */
    public void stopService() {
        disconnect();
        started = false;
        setUp = false;
    }

    /** Writes the text to the link as it is (the app passes false: no line end is added). */
    public void send(String text, boolean lineEnd) {
        // lineEnd is ignored in this stub; the library adds "\r\n" to the text when it is true.
        BluetoothSocket current = socket;
        if (current == null) {
            return;
        }
        try {
            current.getOutputStream().write(text.getBytes());
        } catch (IOException e) {
            lost(current);
        }
    }

    /** Hands each line that the device sends to the data listener, until the link ends. */
    private void read(BluetoothSocket from) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            InputStream in = from.getInputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b == '\n') {
                    final byte[] bytes = line.toByteArray();
                    line.reset();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dataListener.onDataReceived(bytes, new String(bytes));
                        }
                    });
                } else if (b != '\r') {
                    line.write(b);
                }
            }
        } catch (IOException e) {
            // the link ended
        }
        lost(from);
    }

    /** Reports the loss of a link that was not dropped on purpose. */
    private synchronized void lost(BluetoothSocket link) {
        if (socket != link) {
            return;
        }
        socket = null;
        close(link);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectionListener.onDeviceDisconnected();
            }
        });
    }

    private static void close(BluetoothSocket link) {
        if (link != null) {
            try {
                link.close();
            } catch (IOException ignored) {
            }
        }
    }
}

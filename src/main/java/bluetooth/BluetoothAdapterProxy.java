/*
 * A Connection over an RFCOMM socket to a bonded Bluetooth device, chosen by name match with the
 * first bonded device as fallback. open must succeed before write, flush, available or read,
 * because they use the streams directly. close and reset drop the socket and streams, so isOpen
 * turns false and open can be tried again. Permission problems show up as false from isAvailable
 * or as a ConnectionException from open.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.util.Logger;
import connection.Connection;
import connection.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * The serial (SPP) link to the paired Bluetooth printer, which also holds the card reader. The
 * device is the paired one whose name contains "Printek", else the first paired device.
 */
public class BluetoothAdapterProxy implements Connection {

    /**
     * Logs under Peripheral, a category created here through getLogger, which is the one Logger
     * filter 6 selects.
     */
    private static final Logger LOG = Logger.getLogger("Peripheral");

    /** The Serial Port Profile service id. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    public BluetoothAdapterProxy() {
        // Null on a device without Bluetooth, and findDevice then finds nothing.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * True when the adapter is on and a device to connect to is paired.
     */
    public boolean isAvailable() {
        try {
            return findDevice() != null;
        } catch (SecurityException e) {
            return false;
        }
    }

    private BluetoothDevice findDevice() {
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded == null || bonded.isEmpty()) {
            return null;
        }
        // The order of the bonded set decides the fallback; the loop returns on the first name
        // match, and lowercasing makes that match ignore case.
        BluetoothDevice first = null;
        for (BluetoothDevice device : bonded) {
            if (first == null) {
                first = device;
            }
            String name = device.getName();
            if (name != null && name.toLowerCase().contains("printek")) {
                return device;
            }
        }
        return first;
    }

    @Override
    public synchronized void open() throws IOException, ConnectionException {
        // Calling open on an open link does nothing, so callers may call open before every use.
        if (isOpen()) {
            return;
        }
        BluetoothDevice device;
        try {
            device = findDevice();
        } catch (SecurityException e) {
            throw new ConnectionException("Bluetooth permission missing", e);
        }
        if (device == null) {
            throw new ConnectionException("No paired Bluetooth device");
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Discovery is cancelled before connect because an active scan slows the connection.
            adapter.cancelDiscovery();
            socket.connect();
            input = socket.getInputStream();
            output = socket.getOutputStream();
            LOG.info("Bluetooth", "Connected to " + device.getAddress());
        } catch (IOException | SecurityException e) {
            // Clears the partly opened socket, so isOpen stays false and a later open starts
            // fresh.
            reset();
            throw new ConnectionException("Unable to connect to " + device.getAddress(), e);
        }
    }

    @Override
    public synchronized boolean isOpen() {
        // Open means both the socket and the output stream are set; open assigns output only after
        // connect, so a failed connect leaves this false.
        return socket != null && output != null;
    }

    @Override
    public void write(byte[] data) throws IOException {
        // While the link is not open, output is null and this throws NullPointerException.
        output.write(data);
    }

    @Override
    public void flush() throws IOException {
        output.flush();
    }

    @Override
    public int available() throws IOException {
        return input.available();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return input.read(buffer);
    }

    @Override
    public synchronized void close() throws IOException {
        // The fields are cleared before closing, so the link counts as closed even if the socket
        // close throws.
        BluetoothSocket s = socket;
        socket = null;
        input = null;
        output = null;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public void reset() {
        try {
            close();
        } catch (IOException e) {
            // reset never throws; a close failure is only logged as a warning.
            LOG.warn("Bluetooth", "Error closing link: " + e.getMessage());
        }
    }
}

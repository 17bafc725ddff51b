/*
 * Sends an already encoded byte array to the saved Bluetooth printer over an RFCOMM socket,
 * blocking the calling thread the whole time. It reads the address from PrinterPreferences, checks
 * permission and adapter state, connects, writes in paced chunks, then waits before the socket
 * closes.
 */
package id.obsatra.mobile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.OutputStream;
import java.util.UUID;

final class BluetoothEscPosPrinter {
    /**
     * Service record UUID that the printer must advertise for createRfcommSocketToServiceRecord to
     * connect.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int WRITE_CHUNK_SIZE = 128;
    private static final long WRITE_DELAY_MS = 35L;
    private static final long FINAL_DRAIN_DELAY_MS = 1200L;

    /**
     * Each failed precondition throws before any connection is tried; the bridge runs this on its
     * background executor because connect and the sleeps block.
     */
    static void print(Context context, byte[] data) throws Exception {
        final String address = PrinterPreferences.getAddress(context);
        if (address.isEmpty()) {
            throw new IllegalStateException("Printer belum dipilih.");
        }
        // Only Android 12 (API 31) and later need the runtime BLUETOOTH_CONNECT grant here;
        // earlier versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Izin Bluetooth belum diberikan.");
        }

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IllegalStateException("Bluetooth tidak tersedia.");
        }
        if (!adapter.isEnabled()) {
            throw new IllegalStateException("Bluetooth belum aktif.");
        }

        final BluetoothDevice device = adapter.getRemoteDevice(address);
        // A running discovery slows RFCOMM connections, so it is stopped before connecting.
        adapter.cancelDiscovery();

        try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID)) {
            socket.connect();
            final OutputStream output = socket.getOutputStream();

            // Kirim data per potongan dengan jeda singkat di antara potongan.
            for (int offset = 0; offset < data.length; offset += WRITE_CHUNK_SIZE) {
                final int length = Math.min(WRITE_CHUNK_SIZE, data.length - offset);
                output.write(data, offset, length);
                output.flush();
                if (offset + length < data.length) {
                    Thread.sleep(WRITE_DELAY_MS);
                }
            }

            // Jeda terakhir sebelum soket ditutup.
            Thread.sleep(FINAL_DRAIN_DELAY_MS);
        }
    }
}

/*
 * Robolectric tests for the printer picker screen, which reach its views by child position under
 * the content root rather than by id. One test fills the shadow Bluetooth adapter with two bonded
 * devices and checks that each row shows the name over the address. It also checks that alpha POS
 * comes ahead of Zebra 58, the reverse of a case-sensitive ascending sort, and that tapping a row
 * saves that printer with the paper width chosen at that moment. The other test calls
 * onRequestPermissionsResult by hand to check the toast and the missing list when a permission is
 * refused or Bluetooth is off.
 */
package id.obsatra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsActivityTest {
    @Test
    public void listsPairedDevicesSortedAndSavesTappedPrinterWithPaper() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        );
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice zebra = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
        shadowOf(zebra).setName("Zebra 58");
        final BluetoothDevice alpha = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02");
        shadowOf(alpha).setName("alpha POS");
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(zebra, alpha)));

        final PrinterSettingsActivity activity = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        // Child 5 of the layout root is the device list, so moving views in the screen's layout
        // breaks this position lookup and the cast.
        final ListView list = (ListView) root(activity).getChildAt(5);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("alpha POS\n00:00:00:00:00:02", list.getAdapter().getItem(0));
        assertEquals("Zebra 58\n00:00:00:00:00:01", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(0);
        assertEquals("00:00:00:00:00:02", PrinterPreferences.getAddress(activity));
        // The first tap comes before any paper choice, so it saves 32 columns, the default width.
        assertEquals(32, PrinterPreferences.getPaperColumns(activity));

        ((RadioGroup) root(activity).getChildAt(3)).getChildAt(1).performClick();
        // Clicking the second button of the radio group at child 3 saves 48 columns at once,
        // without a new tap, and the later tap keeps 48 rather than resetting it.
        assertEquals(48, PrinterPreferences.getPaperColumns(activity));
        shadowOf(list).performItemClick(1);
        assertEquals("00:00:00:00:00:01", PrinterPreferences.getAddress(activity));
        assertEquals("Zebra 58", PrinterPreferences.getName(activity));
        assertEquals(48, PrinterPreferences.getPaperColumns(activity));
    }

    @Test
    public void refusedPermissionOrBluetoothOffSaysSoAndListsNothing() {
        final PrinterSettingsActivity activity = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        // This test grants no permissions, so setup asks for them, and the recorded request
        // supplies the code and the permission names to answer with.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}
        );
        assertEquals("Izin Bluetooth diperlukan untuk memilih printer.", ShadowToast.getTextOfLatestToast());
        // A refused permission leaves the list with no adapter at all, not an empty one.
        assertNull(((ListView) root(activity).getChildAt(5)).getAdapter());

        // The same request is answered again, now with both permissions granted, so the adapter
        // being off is what produces the second message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}
        );
        assertEquals(
            "Aktifkan Bluetooth dan pasangkan printer terlebih dahulu.",
            ShadowToast.getTextOfLatestToast()
        );
        assertNull(((ListView) root(activity).getChildAt(5)).getAdapter());
    }

    private static ViewGroup root(PrinterSettingsActivity activity) {
        // The content frame's first child is the screen's root layout, which the child indexes
        // above count from.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}

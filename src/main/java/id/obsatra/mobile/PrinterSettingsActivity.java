/*
 * Screen, built entirely in code, for choosing the receipt printer among already paired Bluetooth
 * devices and for choosing the paper width. onCreate builds the views, then either loads the
 * paired list or requests Bluetooth permission, whose result loads it later. Tapping a row saves
 * that device with the currently checked width, while changing the radio selection saves only the
 * width. The devices list is filled in the same order as the rows, so a row position indexes it
 * directly.
 */
package id.obsatra.mobile;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PrinterSettingsActivity extends Activity {
    /**
     * Matched in onRequestPermissionsResult to tell this request from any other.
     */
    private static final int BLUETOOTH_PERMISSION_REQUEST = 40;

    /**
     * Index i holds the device shown in row i; empty while the placeholder row is displayed.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private TextView currentPrinter;
    private ListView deviceList;
    private RadioGroup paperGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildLayout();
        requestBluetoothOrLoad();
    }

    private void buildLayout() {
        // Converts 20 dp to pixels, for example 40 px at density 2.0.
        final int padding = (int) (20 * getResources().getDisplayMetrics().density);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        final TextView title = new TextView(this);
        title.setText("Pengaturan Printer");
        title.setTextSize(22);
        title.setTextColor(0xff1f2933);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);

        currentPrinter = new TextView(this);
        currentPrinter.setText("Printer aktif: " + PrinterPreferences.getName(this));
        currentPrinter.setTextSize(14);
        currentPrinter.setPadding(0, padding / 2, 0, padding);
        root.addView(currentPrinter);

        final TextView paperTitle = new TextView(this);
        paperTitle.setText("Ukuran kertas");
        paperTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(paperTitle);

        paperGroup = new RadioGroup(this);
        final RadioButton paper58 = new RadioButton(this);
        // RadioGroup selects by view id, so each button needs a unique one.
        paper58.setId(View.generateViewId());
        paper58.setText("58 mm");
        // Tags carry the column count and are read back as Integer: 32 for 58 mm paper and 48 for
        // 80 mm.
        paper58.setTag(32);
        final RadioButton paper80 = new RadioButton(this);
        paper80.setId(View.generateViewId());
        paper80.setText("80 mm");
        paper80.setTag(48);
        paperGroup.addView(paper58);
        paperGroup.addView(paper80);
        final int selectedPaper = PrinterPreferences.getPaperColumns(this);
        // Any saved width other than 48 checks the 58 mm button.
        paperGroup.check(selectedPaper == 48
            ? paper80.getId()
            : paper58.getId());
        // Attached after the initial check, so opening the screen neither saves nor shows a toast.
        paperGroup.setOnCheckedChangeListener((group, checkedId) -> {
            final View selected = group.findViewById(checkedId);
            // checkedId can be -1 when the group is cleared, and then no view is found.
            if (selected == null) {
                return;
            }
            PrinterPreferences.savePaperColumns(this, (Integer) selected.getTag());
            Toast.makeText(this, "Ukuran kertas disimpan.", Toast.LENGTH_SHORT).show();
        });
        root.addView(paperGroup);

        final TextView devicesTitle = new TextView(this);
        devicesTitle.setText("Printer Bluetooth yang sudah dipasangkan");
        devicesTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        devicesTitle.setPadding(0, padding, 0, padding / 3);
        root.addView(devicesTitle);

        deviceList = new ListView(this);
        // Zero height with weight 1 lets the list take the leftover space and keeps the finish
        // button on screen.
        root.addView(deviceList, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1
        ));
        deviceList.setOnItemClickListener(this::selectPrinter);

        final Button done = new Button(this);
        done.setText("Selesai");
        done.setOnClickListener(v -> finish());
        root.addView(done);

        setContentView(root);
    }

    /**
     * On Android 12 and later without BLUETOOTH_CONNECT, asks for connect and scan and returns;
     * the list then loads from the permission result. Earlier versions load at once.
     */
    private void requestBluetoothOrLoad() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                },
                BLUETOOTH_PERMISSION_REQUEST
            );
            return;
        }
        loadPairedDevices();
    }

    private void loadPairedDevices() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(this, "Perangkat tidak memiliki Bluetooth.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!adapter.isEnabled()) {
            Toast.makeText(
                this,
                "Aktifkan Bluetooth dan pasangkan printer terlebih dahulu.",
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Cleared first so reloading does not duplicate rows.
        devices.clear();
        devices.addAll(adapter.getBondedDevices());
        // Sorted case-insensitively by display name, with unnamed devices sorted under the
        // fallback name.
        devices.sort(Comparator.comparing(device -> safeName(device).toLowerCase()));
        final List<String> labels = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            labels.add(safeName(device) + "\n" + device.getAddress());
        }
        // The placeholder row has no device behind it; tapping it gives position 0 with an empty
        // devices list, which selectPrinter ignores.
        if (labels.isEmpty()) {
            labels.add("Belum ada perangkat Bluetooth yang dipasangkan.");
        }
        deviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    private void selectPrinter(AdapterView<?> parent, View view, int position, long id) {
        if (position >= devices.size()) {
            return;
        }
        final BluetoothDevice device = devices.get(position);
        final int checkedId = paperGroup.getCheckedRadioButtonId();
        final View checked = paperGroup.findViewById(checkedId);
        // Falls back to 32 columns when no button is checked.
        final int paperColumns = checked == null
            ? 32
            : (Integer) checked.getTag();
        final String printerName = safeName(device);
        PrinterPreferences.save(this, device.getAddress(), printerName, paperColumns);
        currentPrinter.setText("Printer aktif: " + printerName);
        Toast.makeText(this, "Printer " + printerName + " disimpan.", Toast.LENGTH_SHORT).show();
    }

    private String safeName(BluetoothDevice device) {
        final String name = device.getName();
        // Null or blank names get a fixed fallback label; other names are trimmed.
        return name == null || name.trim().isEmpty() ? "Printer Bluetooth" : name.trim();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != BLUETOOTH_PERMISSION_REQUEST) {
            return;
        }
        // Only the first result, BLUETOOTH_CONNECT, is checked; an empty array, as from a
        // cancelled request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadPairedDevices();
        } else {
            Toast.makeText(
                this,
                "Izin Bluetooth diperlukan untuk memilih printer.",
                Toast.LENGTH_LONG
            ).show();
        }
    }
}

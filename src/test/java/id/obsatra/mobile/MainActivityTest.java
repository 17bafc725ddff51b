package id.obsatra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.UUID;

import keystore.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String SALE = "{\"store_name\":\"Toko Maju\",\"total\":45000,\"items\":["
        + "{\"name\":\"Kopi Susu\",\"qty\":2,\"price\":15000,\"subtotal\":30000},"
        + "{\"name\":\"Roti Bakar\",\"qty\":1,\"price\":15000,\"subtotal\":15000}]}";
    private static final String CUT = "\u001dVA\u0000";

    private MainActivity activity;
    private WebView webView;
    private ObsaTraJavascriptBridge bridge;

    @Before
    public void setUp() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        bridge = (ObsaTraJavascriptBridge) shadowOf(webView).getJavascriptInterface("ObsaTraAndroid");
        showPage(activity.getString(R.string.app_url));
    }

    @Test
    public void opensWebCashierWithBridge() {
        assertEquals(activity.getString(R.string.app_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
    }

    @Test
    public void failedMainPageShowsOfflinePanelAndRetryLoadsAgain() {
        final View panel = activity.findViewById(R.id.offlinePanel);
        assertEquals(View.GONE, panel.getVisibility());
        final WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(),
            new Class<?>[]{WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("isForMainFrame")
        );
        shadowOf(webView).getWebViewClient().onReceivedError(webView, mainFrame, null);
        assertEquals(View.VISIBLE, panel.getVisibility());

        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void bridgeWorksOnlyOnTrustedPage() throws Exception {
        bridge.saveLogin("kasir@toko.id", "rahasia");
        PrinterPreferences.save(activity, PRINTER, "Printer Kasir", 32);
        showPage("https://lain.example/" + activity.getString(R.string.trusted_host));

        assertFalse(bridge.isAvailable());
        assertEquals("", bridge.getSavedLogin());
        bridge.printReceipt(SALE);
        showPage(activity.getString(R.string.app_url));
        bridge.printReceipt("bukan json");
        // One print thread runs jobs in order, so a job from the other page would toast first.
        assertTrue(awaitToast().startsWith("Cetak gagal: "));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void savesLoginEncryptedAndReadsItBack() throws Exception {
        bridge.saveLogin(" kasir@toko.id ", "rahasia");
        final JSONObject login = new JSONObject(bridge.getSavedLogin());
        assertEquals("kasir@toko.id", login.getString("email"));
        assertEquals("rahasia", login.getString("password"));
        final SharedPreferences stored = activity.getSharedPreferences("obsatra_secure_login", Context.MODE_PRIVATE);
        assertFalse(stored.getAll().toString().contains("rahasia"));

        bridge.clearSavedLogin();
        assertEquals("", bridge.getSavedLogin());

        bridge.saveLogin("kasir@toko.id", "rahasia");
        stored.edit().putString("payload", "AAAAAAAAAAAAAAAAAAAAAAAA").apply();
        assertEquals("", bridge.getSavedLogin());
        assertTrue(stored.getAll().isEmpty());
    }

    @Test
    public void printerIsAvailableOnceSaved() {
        assertFalse(bridge.isAvailable());
        PrinterPreferences.save(activity, PRINTER, "Printer Kasir", 32);
        assertTrue(bridge.isAvailable());
    }

    @Test
    public void opensPrinterSettings() {
        bridge.openPrinterSettings();
        assertEquals(
            PrinterSettingsActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName()
        );
    }

    @Test
    public void printsReceiptToSavedPrinter() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        );
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PrinterPreferences.save(activity, PRINTER, "Printer Kasir", 32);
        final InputStream sink = shadowOf(adapter.getRemoteDevice(PRINTER)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
            .getOutputStreamSink();

        bridge.printReceipt(SALE);
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        for (int tries = 0; tries < 500 && !written.toString(StandardCharsets.ISO_8859_1).endsWith(CUT); tries++) {
            Thread.sleep(20);
            while (sink.available() > 0) {
                written.write(sink.read());
            }
        }
        final String text = written.toString(StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("\u001b@"));
        assertTrue(text.endsWith(CUT));
        assertTrue(text.contains("Toko Maju"));
        assertTrue(text.contains("Kopi Susu"));
        assertTrue(text.contains("Roti Bakar"));
        assertTrue(text.contains("TOTAL                  Rp 45.000"));
        assertEquals("Struk berhasil dikirim ke printer.", awaitToast());
    }

    @Test
    public void printWithoutPrinterFails() throws Exception {
        bridge.printReceipt(SALE);
        assertEquals("Cetak gagal: Printer belum dipilih.", awaitToast());
    }

    private void showPage(String url) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    private static String awaitToast() throws InterruptedException {
        for (int tries = 0; tries < 500 && ShadowToast.getLatestToast() == null; tries++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}

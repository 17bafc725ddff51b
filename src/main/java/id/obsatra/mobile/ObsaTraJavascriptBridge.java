/*
 * Exposes login storage and receipt printing to JavaScript running in a WebView. Every exposed
 * method first asks the trustedPage supplier, evaluated at call time, and does nothing or returns
 * a neutral value when it answers false. Printing is handed to a single background thread, and UI
 * work is posted to the activity's main thread.
 */
package id.obsatra.mobile;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public final class ObsaTraJavascriptBridge {
    private final Activity activity;
    private final BooleanSupplier trustedPage;
    /**
     * A single thread, so receipts print one after another in call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    ObsaTraJavascriptBridge(Activity activity, BooleanSupplier trustedPage) {
        this.activity = activity;
        this.trustedPage = trustedPage;
    }

    /**
     * Returns the saved JSON text, or an empty string when the page is not trusted or nothing
     * readable is stored.
     */
    @JavascriptInterface
    public String getSavedLogin() {
        if (!trustedPage.getAsBoolean()) {
            return "";
        }
        return LoginCredentialStore.read(activity);
    }

    @JavascriptInterface
    public void saveLogin(String email, String password) {
        if (!trustedPage.getAsBoolean()) {
            return;
        }
        try {
            LoginCredentialStore.save(activity, email, password);
        } catch (Exception error) {
            showMessage("Login tidak dapat disimpan di perangkat ini.");
        }
    }

    @JavascriptInterface
    public void clearSavedLogin() {
        if (!trustedPage.getAsBoolean()) {
            return;
        }
        LoginCredentialStore.clear(activity);
    }

    /**
     * False when the page is untrusted or no printer address is saved.
     */
    @JavascriptInterface
    public boolean isAvailable() {
        return trustedPage.getAsBoolean() && PrinterPreferences.hasPrinter(activity);
    }

    @JavascriptInterface
    public void openPrinterSettings() {
        if (!trustedPage.getAsBoolean()) {
            return;
        }
        activity.runOnUiThread(() -> activity.startActivity(
            new Intent(activity, PrinterSettingsActivity.class)
        ));
    }

    @JavascriptInterface
    public void printReceipt(String receiptJson) {
        if (!trustedPage.getAsBoolean()) {
            return;
        }
        // Encoding, connecting and sleeping all happen off the JavaScript caller's thread, which
        // returns immediately; the outcome is reported only by toast.
        executor.execute(() -> {
            try {
                final int paperColumns = PrinterPreferences.getPaperColumns(activity);
                final byte[] data = ReceiptEncoder.encode(receiptJson, paperColumns);
                BluetoothEscPosPrinter.print(activity, data);
                showMessage("Struk berhasil dikirim ke printer.");
            } catch (Exception error) {
                showMessage("Cetak gagal: " + error.getMessage());
            }
        });
    }

    /**
     * Toasts must be shown from the main thread, while bridge calls and the executor run on other
     * threads.
     */
    private void showMessage(String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }
}

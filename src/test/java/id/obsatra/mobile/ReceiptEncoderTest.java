package id.obsatra.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ReceiptEncoderTest {
    private static final String ITEM = "{\"name\":\"Kopi\",\"qty\":2,\"price\":15000,\"subtotal\":30000}";
    private static final String CUT = "\n\n\n\u001dVA\u0000";

    @Test
    public void eachKindOfReceiptPrintsItsOwnLinesAndEndsInCut() throws Exception {
        final String itemLines = "Kopi\n2 x Rp 15.000" + " ".repeat(10) + "Rp 30.000\n";
        final String grouped = print("{\"order_groups\":[[" + ITEM + "],[" + ITEM + "]],\"total\":60000}", 32);
        assertTrue(grouped.contains("Orderan ke-1\n\u001bE\u0000" + itemLines));
        assertTrue(grouped.contains("Orderan ke-2\n\u001bE\u0000" + itemLines));
        assertTrue(grouped.contains("TOTAL" + " ".repeat(18) + "Rp 60.000\n"));

        final String flat = print("{\"items\":[" + ITEM + "]}", 32);
        assertFalse(flat.contains("Orderan"));
        assertTrue(flat.contains("-\n" + itemLines));

        final String daily = print("{\"report_type\":\"daily_sales\",\"total_received\":15000,\"completed\":3}", 32);
        assertTrue(daily.contains("LAPORAN TUTUP KASIR\n"));
        assertTrue(daily.contains("Total Penerimaan" + " ".repeat(7) + "Rp 15.000\n"));
        assertTrue(daily.contains("Transaksi Selesai" + " ".repeat(14) + "3\n"));
        assertFalse(daily.contains("Subtotal"));

        final String check = print("{\"report_type\":\"order_check\",\"order_groups\":[[" + ITEM + "]]}", 32);
        assertTrue(check.contains("CHECK PESANAN\n"));
        assertTrue(check.contains("Orderan ke-1\n\u001bE\u0000Kopi" + " ".repeat(25) + "2 x\n"));
        assertFalse(check.contains("Rp"));

        for (String receipt : new String[]{grouped, flat, daily, check}) {
            assertTrue(receipt.startsWith("\u001b@"));
            assertTrue(receipt.endsWith(CUT));
        }
    }

    @Test
    public void linesKeepToThePaperWidth() throws Exception {
        final String invoice = "INV/2026/12/17/KASIR-UTAMA-0001";
        assertTrue(print("{\"invoice_no\":\"" + invoice + "\"}", 32).contains("\nNo\n " + invoice + "\n"));

        final String wide = print("{\"subtotal\":15000}", 48);
        assertTrue(wide.contains("\n" + "-".repeat(48) + "\n"));
        assertTrue(wide.contains("\nSubtotal" + " ".repeat(31) + "Rp 15.000\n"));
        final String narrow = print("{\"subtotal\":15000}", 80);
        assertFalse(narrow.contains("-".repeat(33)));
        assertTrue(narrow.contains("\nSubtotal" + " ".repeat(15) + "Rp 15.000\n"));
    }

    private static String print(String json, int columns) throws Exception {
        return new String(ReceiptEncoder.encode(json, columns), StandardCharsets.ISO_8859_1);
    }
}

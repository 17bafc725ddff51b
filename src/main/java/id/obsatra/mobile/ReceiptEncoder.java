/*
 * Turns a JSON sale record into the bytes a receipt printer takes, mixing ESC/POS control
 * sequences with CP437-encoded text. encode parses the JSON and prints a centered bold store
 * header. It then picks a layout by report_type: a daily closing report, an order check, or by
 * default a sales receipt. Every layout writes into one ByteArrayOutputStream through text and
 * command. Lines are sized to the column count by pair, wrap and repeat, and each layout ends with
 * blank lines and a partial cut.
 */
package id.obsatra.mobile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReceiptEncoder {
    /**
     * getBytes with this charset swaps characters CP437 cannot represent for its replacement byte,
     * so such characters print as a substitute mark.
     */
    private static final Charset PRINTER_CHARSET = Charset.forName("CP437");

    /**
     * Throws if the JSON is malformed or an order_groups entry is not an array of objects; for
     * example, a paperColumns of 58 lays the receipt out at 32 columns.
     */
    static byte[] encode(String json, int paperColumns) throws Exception {
        JSONObject sale = new JSONObject(json);
        // Any width other than 48 falls back to 32 characters per line.
        int columns = paperColumns == 48 ? 48 : 32;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC @: reset printer; ESC a: alignment; ESC E: bold on/off.
        command(out, 0x1B, 0x40);
        command(out, 0x1B, 0x61, 0x01);
        command(out, 0x1B, 0x45, 0x01);
        text(out, sale.optString("store_name", "ObsaTra") + "\n");
        command(out, 0x1B, 0x45, 0x00);
        optionalCentered(out, sale.optString("address"));
        optionalCentered(out, sale.optString("phone"));
        // The report checks come after the shared header so both special layouts reuse it, and
        // each returns at once so none of the receipt body follows.
        if ("daily_sales".equals(sale.optString("report_type"))) {
            printDailySalesReport(out, sale, columns);
            return out.toByteArray();
        }
        if ("order_check".equals(sale.optString("report_type"))) {
            printOrderCheck(out, sale, columns);
            return out.toByteArray();
        }
        command(out, 0x1B, 0x61, 0x00);
        text(out, repeat('-', columns) + "\n");
        pair(out, "No", sale.optString("invoice_no", "-"), columns);
        pair(out, "Tanggal", sale.optString("sale_date", "-"), columns);
        pair(out, "Kasir", sale.optString("cashier_name", "-"), columns);
        optionalPair(out, "Customer", sale.optString("customer_name"), columns);
        text(out, repeat('-', columns) + "\n");
        JSONArray orderGroups = sale.optJSONArray("order_groups");
        // A non-empty order_groups list takes the place of the flat items list; an empty or absent
        // list falls back to items, and group headings count from 1.
        if (orderGroups != null && orderGroups.length() > 0) {
            for (int group = 0; group < orderGroups.length(); group++) {
                command(out, 0x1B, 0x45, 0x01);
                text(out, "Orderan ke-" + (group + 1) + "\n");
                command(out, 0x1B, 0x45, 0x00);
                printItems(out, orderGroups.getJSONArray(group), columns);
            }
        } else {
            printItems(out, sale.optJSONArray("items"), columns);
        }
        optionalPair(out, "Tipe", sale.optString("order_type"), columns);
        optionalPair(out, "Meja", sale.optString("table_no"), columns);
        text(out, repeat('-', columns) + "\n");
        // Missing amounts print as Rp 0, not as an error.
        pair(out, "Subtotal", money(sale.optDouble("subtotal", 0)), columns);
        pair(out, "Diskon", money(sale.optDouble("discount", 0)), columns);
        command(out, 0x1B, 0x45, 0x01);
        pair(out, "TOTAL", money(sale.optDouble("total", 0)), columns);
        command(out, 0x1B, 0x45, 0x00);
        // Locale.ROOT keeps the device locale's case rules from changing letters in the method
        // name.
        pair(out, "Metode", sale.optString("payment_method", "-").toUpperCase(Locale.ROOT), columns);
        pair(out, "Bayar", money(sale.optDouble("paid", 0)), columns);
        pair(out, "Kembali", money(sale.optDouble("change", 0)), columns);
        text(out, repeat('-', columns) + "\n");
        command(out, 0x1B, 0x61, 0x01);
        for (String line : wrap(sale.optString("footer", "Terima kasih sudah berbelanja"), columns)) {
            text(out, line + "\n");
        }
        text(out, "\n\n\n");
        // GS V: feed and partial cut.
        command(out, 0x1D, 0x56, 0x41, 0x00);
        return out.toByteArray();
    }

    /**
     * Writes its own separators, totals and cut command, because encode returns right after this
     * call without adding any.
     */
    private static void printDailySalesReport(ByteArrayOutputStream out, JSONObject report, int columns) {
        command(out, 0x1B, 0x61, 0x00);
        text(out, repeat('=', columns) + "\n");
        command(out, 0x1B, 0x61, 0x01);
        command(out, 0x1B, 0x45, 0x01);
        text(out, "LAPORAN TUTUP KASIR\nTRANSAKSI PENJUALAN\n");
        command(out, 0x1B, 0x45, 0x00);
        command(out, 0x1B, 0x61, 0x00);
        text(out, repeat('-', columns) + "\n");
        pair(out, "Periode", report.optString("period", "-"), columns);
        pair(out, "Kasir", report.optString("cashier_name", "-"), columns);
        pair(out, "Waktu Buka", report.optString("opened_at", "-"), columns);
        pair(out, "Waktu Tutup", report.optString("closed_at", "-"), columns);
        text(out, repeat('-', columns) + "\n");
        pair(out, "Cash", money(report.optDouble("cash_received", 0)), columns);
        pair(out, "Transfer", money(report.optDouble("transfer_received", 0)), columns);
        pair(out, "QRIS", money(report.optDouble("qris_received", 0)), columns);
        command(out, 0x1B, 0x45, 0x01);
        pair(out, "Total Penerimaan", money(report.optDouble("total_received", 0)), columns);
        command(out, 0x1B, 0x45, 0x00);
        text(out, repeat('-', columns) + "\n");
        pair(out, "Transaksi Selesai", String.valueOf(report.optInt("completed", 0)), columns);
        pair(out, "Transaksi Belum", String.valueOf(report.optInt("unpaid", 0)), columns);
        // Printed on its own line below the unpaid count rather than through pair.
        text(out, "Terbayar\n");
        text(out, repeat('=', columns) + "\n\n\n");
        command(out, 0x1D, 0x56, 0x41, 0x00);
    }

    /**
     * Prints only grouped items with quantities: no prices, totals or payment lines, and no
     * fallback to a flat items list.
     */
    private static void printOrderCheck(ByteArrayOutputStream out, JSONObject check, int columns) throws Exception {
        command(out, 0x1B, 0x61, 0x01);
        command(out, 0x1B, 0x45, 0x01);
        text(out, "CHECK PESANAN\n");
        command(out, 0x1B, 0x45, 0x00);
        command(out, 0x1B, 0x61, 0x00);
        text(out, repeat('-', columns) + "\n");
        pair(out, "No", check.optString("invoice_no", "-"), columns);
        pair(out, "Waktu Open", check.optString("opened_at", "-"), columns);
        pair(out, "Kasir", check.optString("cashier_name", "-"), columns);
        optionalPair(out, "Customer", check.optString("customer_name"), columns);
        optionalPair(out, "Meja", check.optString("table_no"), columns);
        text(out, repeat('-', columns) + "\n");
        JSONArray groups = check.optJSONArray("order_groups");
        // When order_groups is absent, the check goes straight from the header block to the order
        // type and footer.
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                command(out, 0x1B, 0x45, 0x01);
                text(out, "Orderan ke-" + (i + 1) + "\n");
                command(out, 0x1B, 0x45, 0x00);
                printCheckItems(out, groups.getJSONArray(i), columns);
            }
        }
        optionalPair(out, "Tipe", check.optString("order_type"), columns);
        text(out, repeat('-', columns) + "\n");
        command(out, 0x1B, 0x61, 0x01);
        for (String line : wrap(check.optString("footer", "Silakan periksa kembali pesanan Anda."), columns)) {
            text(out, line + "\n");
        }
        text(out, "\n\n\n");
        command(out, 0x1D, 0x56, 0x41, 0x00);
    }

    /**
     * items is not checked for null; the only caller passes arrays taken from a non-null groups
     * list.
     */
    private static void printCheckItems(ByteArrayOutputStream out, JSONArray items, int columns) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Quantity is right-aligned as, for example, "2 x" for a qty of 2.0.
            pair(out, item.optString("name", "Produk"), cleanNumber(item.optDouble("qty", 0)) + " x", columns);
        }
    }

    /**
     * Each item's name is wrapped onto its own lines, then one line shows quantity times unit
     * price on the left and the line subtotal on the right.
     */
    private static void printItems(ByteArrayOutputStream out, JSONArray items, int columns) throws Exception {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (String line : wrap(item.optString("name", "Produk"), columns)) {
                text(out, line + "\n");
            }
            // For example, qty 2 and price 15000 with subtotal 30000 prints "2 x Rp 15.000" on the
            // left and "Rp 30.000" on the right.
            pair(out, cleanNumber(item.optDouble("qty", 0)) + " x " + money(item.optDouble("price", 0)), money(item.optDouble("subtotal", 0)), columns);
        }
    }

    /**
     * Blank or whitespace-only values print nothing, so no empty line is left in the header.
     */
    private static void optionalCentered(ByteArrayOutputStream out, String value) {
        if (value != null && !value.trim().isEmpty()) {
            text(out, value.trim() + "\n");
        }
    }

    /**
     * Same as pair, but skips labels whose value is blank, so optional fields leave no trace.
     */
    private static void optionalPair(ByteArrayOutputStream out, String label, String value, int columns) {
        if (value != null && !value.trim().isEmpty()) {
            pair(out, label, value.trim(), columns);
        }
    }

    // Left label and right-aligned value on one line, or on two lines if they don't fit.
    private static void pair(ByteArrayOutputStream out, String left, String right, int columns) {
        left = left == null ? "" : left;
        right = right == null ? "" : right;
        // At 32 columns, "Subtotal" (8) and "Rp 30.000" (9) give 15 spaces, filling the line
        // exactly; the minimum of 1 only applies in the overflow branch, which returns first.
        int spaces = Math.max(1, columns - left.length() - right.length());
        // With a 20-character label and a 15-character value at 32 columns, 36 exceeds 32, so the
        // label goes on one line and the value is right-aligned on the next, each cut to the
        // width.
        if (left.length() + right.length() + 1 > columns) {
            text(out, truncate(left, columns) + "\n");
            text(out, padLeft(truncate(right, columns), columns) + "\n");
            return;
        }
        text(out, left + repeat(' ', spaces) + right + "\n");
    }

    /**
     * Greedy word wrap. Runs of whitespace collapse to single spaces, and a word longer than the
     * width is not split, so it ends up on its own over-long line.
     */
    private static String[] wrap(String value, int columns) {
        if (value == null) {
            value = "";
        }
        value = value.trim();
        if (value.isEmpty()) {
            // Returns one empty line, so callers that loop over the result still print a blank
            // line.
            return new String[] {""};
        }
        StringBuilder builder = new StringBuilder();
        String[] words = value.split("\\s+");
        int lineLength = 0;
        for (String word : words) {
            // At 32 columns, "Terima kasih sudah" is 18 long, and adding " berbelanja" makes 29,
            // so the default footer stays on one line.
            if (lineLength > 0 && lineLength + 1 + word.length() > columns) {
                builder.append('\n');
                lineLength = 0;
            }
            if (lineLength > 0) {
                builder.append(' ');
                lineLength++;
            }
            builder.append(word);
            lineLength += word.length();
        }
        // The -1 limit keeps every line, including a trailing empty one.
        return builder.toString().split("\\n", -1);
    }

    private static String money(double value) {
        // Indonesian grouping uses dots, so 1500000 becomes "Rp 1.500.000"; a formatter is built
        // on each call.
        NumberFormat formatter = NumberFormat.getNumberInstance(new Locale("id", "ID"));
        // The fraction is rounded with the default half-even mode, so 12500.5 prints as Rp 12.500.
        formatter.setMaximumFractionDigits(0);
        return "Rp " + formatter.format(value);
    }

    private static String cleanNumber(double value) {
        // Whole numbers drop the ".0" (2.0 gives "2"); others keep Java's decimal form (1.5 gives
        // "1.5").
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static String truncate(String value, int columns) {
        // Keeps the first columns characters and discards the rest.
        return value.length() <= columns ? value : value.substring(0, columns);
    }

    private static String padLeft(String value, int columns) {
        // Values already at or over the width are returned unpadded.
        return repeat(' ', Math.max(0, columns - value.length())) + value;
    }

    private static String repeat(char character, int count) {
        // A negative count yields an empty string, not an exception.
        StringBuilder builder = new StringBuilder(Math.max(0, count));
        for (int i = 0; i < count; i++) builder.append(character);
        return builder.toString();
    }

    private static void text(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(PRINTER_CHARSET);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Each int is written as one byte; ByteArrayOutputStream.write keeps only the low 8 bits.
     */
    private static void command(ByteArrayOutputStream out, int... bytes) {
        for (int value : bytes) {
            out.write(value);
        }
    }
}

package id.obsatra.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the chosen printer's address, display name and paper width in columns in a private
 * preferences file. An empty address means no printer is chosen, and the width defaults to 32
 * columns.
 */
final class PrinterPreferences {
    private static final String FILE = "obsatra_printer";
    private static final String ADDRESS = "address";
    private static final String NAME = "name";
    private static final String PAPER = "paper_columns";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * The width is stored as given; the settings screen passes only its radio tags, 32 or 48.
     */
    static void save(Context context, String address, String name, int paperColumns) {
        preferences(context).edit()
            .putString(ADDRESS, address)
            .putString(NAME, name)
            .putInt(PAPER, paperColumns)
            .apply();
    }

    static boolean hasPrinter(Context context) {
        return !getAddress(context).isEmpty();
    }

    static String getAddress(Context context) {
        return preferences(context).getString(ADDRESS, "");
    }

    static String getName(Context context) {
        return preferences(context).getString(NAME, "Belum dipilih");
    }

    static int getPaperColumns(Context context) {
        return preferences(context).getInt(PAPER, 32);
    }

    /**
     * Any value other than 48 is stored as 32, so 40 becomes 32.
     */
    static void savePaperColumns(Context context, int paperColumns) {
        preferences(context).edit()
            .putInt(PAPER, paperColumns == 48
                ? 48
                : 32)
            .apply();
    }
}

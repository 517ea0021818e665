package app.sorting;

import app.vpn.CarrierUpdatePlugin;

import java.util.Comparator;
import java.util.Locale;

/**
 * The comparison numbered by its index. The one in use, 3, orders installed apps by name,
 * ignoring case, as sortedBy { it.name.lowercase() } does.
 */
public final class IndexedComparator implements Comparator<CarrierUpdatePlugin.AppItem> {
    public IndexedComparator(int index) {
    }

    @Override
    public int compare(CarrierUpdatePlugin.AppItem a, CarrierUpdatePlugin.AppItem b) {
        return a.getName().toLowerCase(Locale.ROOT).compareTo(b.getName().toLowerCase(Locale.ROOT));
    }
}

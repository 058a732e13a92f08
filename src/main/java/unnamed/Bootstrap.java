/*
 * Keeps the favourite stations in a record store, one UTF-8 station line per record, and tracks
 * which one is selected by its position in the newest-first list that readFavorites returns. init
 * restores that selection into Settings at start-up, addFavorite and deleteFavorite change the
 * store, and deleteFavorite and saveSelection keep lastSelectedIndex on the same station.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Bootstrap {
    public static String storeName = "RB_FAVORITES_STORE";
    /**
     * Position in the readFavorites order, not a record id.
     */
    public static int lastSelectedIndex = 0;

    public static void init() throws RecordStoreException {
        Station[] stations = readFavorites();
        if (stations.length > 0) {
            // Clamped because favourites may have been removed since the index was saved, e.g.
            // index 5 with 3 stations becomes 2.
            lastSelectedIndex = Math.max(0, Math.min(lastSelectedIndex, stations.length - 1));
            Settings.station = stations[lastSelectedIndex];
        }
    }

    // Newest first: the record ids grow with every favourite added.
    public static Station[] readFavorites() throws RecordStoreException {
        Vector list = new Vector();
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            // Ids of deleted records throw InvalidRecordIDException and are skipped, as is any
            // record whose line cannot be parsed.
            for (int id = store.getNextRecordID() - 1; id > 0; id--) {
                try {
                    Station station = Station.fromLine(new String(store.getRecord(id), "UTF-8"));
                    station.recordId = id;
                    list.addElement(station);
                } catch (InvalidRecordIDException e) {
                } catch (Exception e) {
                    new StringBuffer().append("bad record ").append(id).append(" : ").append(e.toString()).toString();
                }
            }
        } finally {
            store.closeRecordStore();
        }
        Station[] stations = new Station[list.size()];
        list.copyInto(stations);
        return stations;
    }

    public static void addFavorite(Station station) throws Exception {
        byte[] record = station.toLine().getBytes("UTF-8");
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            // The returned id is kept on the station so deleteFavorite can remove this record
            // later.
            station.recordId = store.addRecord(record, 0, record.length);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void deleteFavorite(Station station) throws RecordStoreException {
        Station[] stations = readFavorites();
        int index = 0;
        while (index < stations.length && stations[index].recordId != station.recordId) {
            index++;
        }
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            store.deleteRecord(station.recordId);
        } finally {
            store.closeRecordStore();
        }
        // Removing a station at or before the selected position shifts the selection down by one:
        // with selection 2, deleting position 1 leaves the same station at position 1.
        if (index <= lastSelectedIndex && lastSelectedIndex > 0) {
            lastSelectedIndex--;
        }
        // stations.length - 2 is the last position after the deletion; with one station it is -1
        // and the clamp gives 0.
        lastSelectedIndex = Math.max(0, Math.min(lastSelectedIndex, stations.length - 2));
        if (stations.length == 1) {
            Settings.station = null;
        }
    }

    public static void saveSelection(Station station, int index) {
        Settings.station = station;
        lastSelectedIndex = index;
        try {
            Settings.save();
        } catch (Exception e) {
            new StringBuffer().append("can not save selection : ").append(e.toString()).toString();
        }
    }
}

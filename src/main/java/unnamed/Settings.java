/*
 * Keeps app-wide options in static fields and stores them, with PlaybackControl's volume and user
 * id and Bootstrap's last selected index, as a single RMS record. save writes the values with
 * DataOutputStream in a fixed order and load reads them back in that same order, so any added
 * field must go into both at the same position. The constructor only fills browserUrl.
 */
package unnamed;

import com.obvevia.player.ObveVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Settings {
    public static String storeName = "RB_SETTINGS_STORE";
    public static boolean stationPlayer = false;
    public static int bufferCapacity = 32768;
    public static long bufferMillis = 300;
    public static Station station = null;
    public static String browserUrl = "";

    /**
     * Reads through ObveVia.instance, so it must run after that instance exists; a JAD without
     * MIDlet-Info-URL leaves an empty string.
     */
    public Settings() {
        String url = ObveVia.instance.getAppProperty("MIDlet-Info-URL");
        browserUrl = url == null ? "" : url;
    }

    public static void load() throws RecordStoreException, IOException {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            // A freshly created store has no records, so the defaults above stay in force.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                stationPlayer = in.readBoolean();
                bufferCapacity = in.readInt();
                bufferMillis = in.readLong();
                PlaybackControl.volume = in.readInt();
                String id = in.readUTF();
                // save writes a null user id as an empty string, so an empty string maps back to
                // null here.
                PlaybackControl.userId = id.length() > 0 ? id : null;
                Bootstrap.lastSelectedIndex = in.readInt();
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public static void save() throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(stationPlayer);
        out.writeInt(bufferCapacity);
        out.writeLong(bufferMillis);
        out.writeInt(PlaybackControl.volume);
        out.writeUTF(PlaybackControl.userId == null ? "" : PlaybackControl.userId);
        out.writeInt(Bootstrap.lastSelectedIndex);
        byte[] record = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            // RMS record ids start at 1, so the first save adds record 1 and every later save
            // overwrites it.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public static boolean usesStationPlayer() {
        return stationPlayer;
    }

    public static Station getStation() {
        return station;
    }
}

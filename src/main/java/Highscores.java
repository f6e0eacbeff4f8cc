import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Three highscore tables, one a game in FCNerds.startupScene's order, five entries each, best
 * first. They and the settings that last are kept in a record store: record 1 holds the vibration
 * flag, records 2 to 4 the tables 0 to 2.
 */
public class Highscores {
    private static final String STORE_NAME = "FCNerds";

    public static String[][] names = new String[3][5];
    public static int[][] scores = new int[3][5];

    /** Reads the tables and the vibration flag; empty tables where the store holds nothing. */
    public static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Records are numbered from 1. Empty ones are added until records 1 to 4 exist, so
            // getRecord and save's setRecord find them.
            while (store.getNumRecords() < 1 + names.length) {
                store.addRecord(null, 0, 0);
            }
            byte[] settings = store.getRecord(1);
            // An empty record reads as null, which leaves the flag as it was.
            if (settings != null) {
                FCNerds.vibrationEnabled = new DataInputStream(new ByteArrayInputStream(settings)).readBoolean();
            }
            for (int table = 0; table < names.length; table++) {
                byte[] data = store.getRecord(table + 2);
                // A table never saved reads as "" with score 0 in all five places.
                DataInputStream in = data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
                for (int place = 0; place < names[table].length; place++) {
                    names[table][place] = in == null ? "" : in.readUTF();
                    scores[table][place] = in == null ? 0 : in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure, such as a short record, is only printed. Entries read before it stay.
            e.printStackTrace();
        }
    }

    /** Writes one record: 1 the settings, 2 to 4 the tables 0 to 2. */
    public static void save(int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (record == 1) {
                out.writeBoolean(FCNerds.vibrationEnabled);
            } else {
                // Records 2 to 4 map to tables 0 to 2. Any other number throws here and is only
                // printed.
                for (int place = 0; place < names[record - 2].length; place++) {
                    out.writeUTF(names[record - 2][place]);
                    out.writeInt(scores[record - 2][place]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Replaces the record in place. It must already exist, which load ensures.
            store.setRecord(record, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The 1-based place the score would take, 0 if it does not beat the last entry. */
    public static int getRank(int table, int score) {
        for (int place = 0; place < scores[table].length; place++) {
            // Only a strictly higher score takes a place, so an equal score goes below the
            // existing one. For example, 40 against {50, 40, 30, 20, 10} gives 3.
            if (score > scores[table][place]) {
                return place + 1;
            }
        }
        return 0;
    }

    /** Puts the entry at its place, moves the lower ones down and saves the table. */
    public static void addEntry(int table, String name, int score) {
        int rank = getRank(table, score);
        if (rank == 0) {
            return;
        }
        // Moves entries from the bottom up so each is copied before it is overwritten. The last
        // entry drops out.
        for (int place = scores[table].length - 1; place >= rank; place--) {
            names[table][place] = names[table][place - 1];
            scores[table][place] = scores[table][place - 1];
        }
        names[table][rank - 1] = name;
        scores[table][rank - 1] = score;
        // Only this table's record is written.
        save(table + 2);
    }
}

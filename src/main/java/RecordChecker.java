/*
 * Reports whether a record store with the given name exists by scanning the MIDP list of store
 * names; a null list counts as no match.
 */
import javax.microedition.rms.RecordStore;

/**
 * Looks up record stores by name.
 */
public final class RecordChecker {
    public static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}

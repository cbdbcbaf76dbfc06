/*
 * Keeps one MIDP record store per name whose record id 1 holds the whole file. open must succeed
 * before write, size, read or close, and read needs a buffer at least size() bytes long.
 */
import javax.microedition.rms.RecordStore;

/**
 * One record store per name holding a single record: the file's bytes.
 */
public final class RecordFile {
    private RecordStore store = null;

    public boolean open(String name, boolean create) {
        try {
            this.store = RecordStore.openRecordStore(name, create);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Replaces the file's bytes, adding the record on the first write.
     */
    public void write(byte[] data) {
        try {
            // An empty store has no record yet, so the first write adds it, which becomes id 1;
            // later writes overwrite that id.
            if (this.store.getNumRecords() == 0) {
                this.store.addRecord(data, 0, data.length);
            } else {
                this.store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
        }
    }

    public int size() {
        try {
            return this.store.getRecordSize(1);
        } catch (Exception ex) {
            // A missing record or any store error reads as size 0.
            return 0;
        }
    }

    public void read(byte[] data) {
        try {
            this.store.getRecord(1, data, 0);
        } catch (Exception ex) {
        }
    }

    public void close() {
        try {
            this.store.closeRecordStore();
        } catch (Exception ex) {
        }
        this.store = null;
    }
}

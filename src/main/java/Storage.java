import javax.microedition.rms.RecordStore;

/**
 * Keeps small values in the phone's record store, one record store a key.
 */
public final class Storage {
	private static Storage instance = new Storage();

	private Storage() {
	}

	public static Storage getInstance() {
		return instance;
	}

	public final void put(String key, byte[] value) {
		try {
			RecordStore store = RecordStore.openRecordStore(key, true);
			// Each key's store holds one record, id 1. The first put adds it and later puts
			// overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(value, 0, value.length);
			} else {
				store.setRecord(1, value, 0, value.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns the value stored under key, or null when there is none.
	public final byte[] get(String key) {
		try {
			// Passing false means a missing key throws instead of creating a store, and get
			// returns null.
			RecordStore store = RecordStore.openRecordStore(key, false);
			byte[] value = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return value;
		} catch (Exception e) {
			return null;
		}
	}
}

/*
 * Wraps one MIDP record store named by storeName. open creates the store if it is absent, records
 * are read by id and appended in order, and every failure is only logged, so callers get an empty
 * string or no effect instead of an exception.
 */
import javax.microedition.rms.RecordStore;

public class RecordStorage {

	String storeName = "PaPla";
	private RecordStore recordStore = null;

	public void open() {
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e) {
			logError(e.toString());
		}
	}

	public String readRecord(int id) {
		String record = "";
		try {
			// A record longer than 50 bytes makes getRecord throw, so readRecord then returns an
			// empty string.
			byte[] raw = new byte[50];
			System.out.println("Reading from the record store:\n");
			System.out.println("------------------------------");
			int len = recordStore.getRecord(id, raw, 0);
			record = new String(raw, 0, len);
			System.out.println("Record #" + id + ": " + record);
			System.out.println("------------------------------");
		} catch (Exception e) {
			logError(e.toString());
		}
		return record;
	}

	public void writeRecord(String str) {
		byte[] rec = str.getBytes();
		try {
			recordStore.addRecord(rec, 0, rec.length);         
		} catch (Exception e) {
			logError(e.toString());
		}
	}

	public void close() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			logError(e.toString());
	   }
	}

	public void deleteStore() {
		if (RecordStore.listRecordStores() != null)
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {
				logError(e.toString()); 
			}
	}

	private void logError(String err) {
		System.err.println("Msg: " + err);
	}
	
}

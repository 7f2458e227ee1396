import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One record store a name, each holding one record: the saved settings, keys, high scores.
 */
final class SingleItemDB {

	/**
	 * The record's bytes, or null when the store or its record does not exist.
	 */
	static byte[] load(String name) {
		RecordStore rs = null;
		try {
			// false avoids creating a store just to read. A missing store throws
			// RecordStoreNotFoundException, which is silent and gives null.
			rs = RecordStore.openRecordStore(name, false);
			if (rs.getNumRecords() > 0)
				return rs.getRecord(1);
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			MenuScreen.debug += "SingleItemDB.load " + name + ": " + e.toString() + "\n";
		} finally {
			// The store is closed even when the try returns the record.
			close(rs);
		}
		return null;
	}

	/**
	 * Adds the record, or replaces it when the store holds it already.
	 */
	static void save(String name, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
			MenuScreen.debug += "SingleItemDB.save " + name + ": " + e.toString() + "\n";
		} finally {
			close(rs);
		}
	}

	static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			MenuScreen.debug += "SingleItemDB.delete " + name + ": " + e.toString() + "\n";
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
			MenuScreen.debug += "SingleItemDB.close: " + e.toString() + "\n";
		}
	}
}

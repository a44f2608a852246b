/*
 * Wraps a named RMS record store, opening and closing it around every operation so no handle is
 * kept between calls. The constructor creates the store and, when it holds no records, seeds two
 * one-byte placeholder records. readRecord and writeRecord find a record by walking an enumeration
 * of ids. isRecordEmpty tells whether record 1 has grown past its placeholder.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreManager {
  private String storeName;
  private int recordCount;
  
  public RecordStoreManager(String storeName, int defaultValue) {
    this.storeName = storeName;
    recordCount = 2;
    try {
      RecordStore recordStore = RecordStore.openRecordStore(this.storeName, true);
      RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
      // Only an empty store is seeded, so existing records are kept; in a newly created store the
      // two records get ids 1 and 2.
      if (!recordEnumeration.hasNextElement()) {
        byte[] buf = new byte[1];
        for (int i = 0; i < recordCount; i++) {
          recordStore.addRecord(buf, 0, buf.length);
        }
      }
      recordStore.closeRecordStore();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns the record's bytes, or null when no record has that id or the store cannot be opened;
   * the store is not created here.
   */
  public final byte[] readRecord(int recordId) {
    byte[] data = null;
    try {
      RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
      RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
      while (recordEnumeration.hasNextElement()) {
        int currentId = recordEnumeration.nextRecordId();
        if (currentId == recordId) {
          data = recordStore.getRecord(currentId);
          break;
        }
      }
      recordEnumeration.destroy();
      recordStore.closeRecordStore();

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return data;
  }


  /**
   * Replaces the contents only when the id is found; an unknown id still returns true. false comes
   * only from a RecordStoreException; other exceptions, such as from a null data array, propagate
   * to the caller.
   */
  public final boolean writeRecord(byte[] data, int recordId) {
    try {
      RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
      RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
      while (recordEnumeration.hasNextElement()) {
        int currentId = recordEnumeration.nextRecordId();
        if (currentId == recordId) {
          recordStore.setRecord(recordId, data, 0, data.length);
          break;
        }
      }
      recordEnumeration.destroy();
      recordStore.closeRecordStore();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Checks record 1 whatever recordId is passed. Returns true only when that record exists with
   * more than one byte, that is, once data has been written over the placeholder; otherwise,
   * including on any error, it returns false.
   */
  public final boolean isRecordEmpty(int recordId) {
    try {
      RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
      RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
      while (recordEnumeration.hasNextElement()) {
        int currentId = recordEnumeration.nextRecordId();
        if (currentId == 1) {
          // Closed before readRecord opens the store again; there is only one record 1.
          recordEnumeration.destroy();
          recordStore.closeRecordStore();
          byte[] data = readRecord(1);
          if (data == null) {
            return false;
          }
          // a one-byte record is the placeholder written on creation
          if (data.length == 1) {
            return false;
          }
          return true;
        }
      }
      recordEnumeration.destroy();
      recordStore.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }
}

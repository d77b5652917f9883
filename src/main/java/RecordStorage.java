/*
 * Keeps string key/value settings in a record store, one record per key, written as
 * storeName:key:value. open loads every record into a Hashtable; reads are answered from that
 * table, and put writes to both the table and the store. open must run before put or getString.
 * close drops the store and the table, so the object needs another open before further use.
 */
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage
{
  private Hashtable cache;
  private RecordStore store;
  private String storeName;
  private boolean opened = false;

  public RecordStorage()
  {
    cache = new Hashtable();
  }

  /**
   * With store "save", key "level" and value "3", the record bytes are "save:level:3".
   */
  private void appendRecord(String key, String value)
    throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
  {
    String str = this.storeName + ":" + key + ":" + value;
    this.store.addRecord(str.getBytes(), 0, str.getBytes().length);
    cache.put(key, value);
  }

  /**
   * Does nothing unless open. Afterwards cache is null until the next open, so getInt returns its
   * default.
   */
  public final void close()
  {
    if (this.opened)
    try
    {
        this.store.closeRecordStore();
        this.store = null;
        this.opened = false;
        if (cache != null) {
            cache.clear();
        }
        cache = null;
        System.gc();
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  /**
   * The key lies between the first and second colons, and the first colon must not be at index 0.
   */
  private static String parseKey(String record)
    throws RecordStoreNotFoundException
  {
    String str = null;
    int i = record.indexOf(":");
    int j = record.indexOf(":", i + 1);
    if ((i > 0) && (j > i))
    {
      str = record.substring(i + 1, j);
    }
    else
    {
      throw new RecordStoreNotFoundException("Error record item:" + record.getClass());
    }
    return str;
  }

  public String getString(String key)
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException
  {
    String str = null;
    if (!this.opened)
      throw new RecordStoreNotOpenException();
    try {
      str = (String)cache.get(key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return str;
  }

  /**
   * Gives defaultValue when the key is absent, the value is not a decimal integer, or the cache is
   * unavailable.
   */
  public int getInt(String key, int defaultValue)
  {
    int i = 0;
    try {
      String str = (String)cache.get(key);
      if (str == null)
        i = defaultValue;
      else
        i = Integer.parseInt(str);
    } catch (Exception e) {
      i = defaultValue;
    }
    return i;
  }

  /**
   * Everything after the second colon is the value, so colons inside a value survive.
   * "save:level:3" gives key "level" (indices 5 to 9) and value "3". If two records share a key,
   * the one enumerated later overwrites the earlier one in the cache.
   */
  private String loadRecord(String record)
    throws RecordStoreNotFoundException
  {
    int i = record.indexOf(":");
    int j = record.indexOf(":", i + 1);
    if ((i > 0) && (j > i)) {
        String key = record.substring(i + 1, j);
        String value = record.substring(j + 1, record.length());
        cache.put(key, value);    
        return key;
    } else {
        throw new RecordStoreNotFoundException("Error record item:" + record.getClass());
    }
  }

  /**
   * A second call while open is ignored, even when it passes a different name.
   */
  public final void open(String id)
    throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException
  {
    if (this.opened)
      return;
    this.storeName = id;
    this.store = RecordStore.openRecordStore(this.storeName, true);
    this.opened = true;
    cache = new Hashtable();
    RecordEnumeration re = this.store.enumerateRecords(null, null, true);
    while (re.hasNextElement()) {
        int i = re.nextRecordId();
        loadRecord(new String(this.store.getRecord(i)));
    }
    re.destroy();
  }

  /**
   * A cached key rewrites the first stored record whose key matches, keeping its record id; an
   * unseen key appends a new record.
   */
  public final void put(String key, String value)
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreFullException, RecordStoreException
  {
    if (cache.containsKey(key)) {
        cache.put(key, value);
        RecordEnumeration re = this.store.enumerateRecords(null, null, true);
        while (re.hasNextElement()) {
            int i = re.nextRecordId();
            if (key.equals(parseKey(new String(this.store.getRecord(i))))) {
                String str = this.storeName + ":" + key + ":" + value;
                byte[] arrayBuffer = str.getBytes();
                this.store.setRecord(i, arrayBuffer, 0, arrayBuffer.length);
                break;
            }
        }
        re.destroy();
    } else {
        appendRecord(key, value);
    }
  }

}

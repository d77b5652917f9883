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

  private void appendRecord(String paramString1, String paramString2)
    throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException
  {
    String str = this.storeName + ":" + paramString1 + ":" + paramString2;
    this.store.addRecord(str.getBytes(), 0, str.getBytes().length);
    cache.put(paramString1, paramString2);
  }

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
    } catch (Exception localException) {
        localException.printStackTrace();
    }
  }

  private static String parseKey(String paramString)
    throws RecordStoreNotFoundException
  {
    String str = null;
    int i = paramString.indexOf(":");
    int j = paramString.indexOf(":", i + 1);
    if ((i > 0) && (j > i))
    {
      str = paramString.substring(i + 1, j);
    }
    else
    {
      throw new RecordStoreNotFoundException("Error record item:" + paramString.getClass());
    }
    return str;
  }

  public String getString(String paramString)
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException
  {
    String str = null;
    if (!this.opened)
      throw new RecordStoreNotOpenException();
    try {
      str = (String)cache.get(paramString);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    return str;
  }

  public int getInt(String paramString, int paramInt)
  {
    int i = 0;
    try {
      String str = null;
      str = (String)cache.get(paramString);
      if (str == null)
        i = paramInt;
      else
        i = Integer.parseInt((String)cache.get(paramString));
    } catch (Exception localException) {
      i = paramInt;
    }
    return i;
  }

  private String loadRecord(String paramString)
    throws RecordStoreNotFoundException
  {
    int i = paramString.indexOf(":");
    int j = paramString.indexOf(":", i + 1);
    if ((i > 0) && (j > i)) {
        String key = paramString.substring(i + 1, j);
        String value = paramString.substring(j + 1, paramString.length());
        cache.put(key, value);    
        return key;
    } else {
        throw new RecordStoreNotFoundException("Error record item:" + paramString.getClass());
    }
  }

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

  public final void put(String paramString1, String paramString2)
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreFullException, RecordStoreException
  {
    if (cache.containsKey(paramString1)) {
        cache.put(paramString1, paramString2);
        RecordEnumeration localRecordEnumeration = this.store.enumerateRecords(null, null, true);
        while (localRecordEnumeration.hasNextElement()) {
            int i = localRecordEnumeration.nextRecordId();
            if (paramString1.equals(parseKey(new String(this.store.getRecord(i))))) {
                String str = this.storeName + ":" + paramString1 + ":" + paramString2;
                byte[] arrayBuffer = str.getBytes();
                this.store.setRecord(i, arrayBuffer, 0, arrayBuffer.length);
                break;
            }
        }
        localRecordEnumeration.destroy();
    } else {
        appendRecord(paramString1, paramString2);
    }
  }

}

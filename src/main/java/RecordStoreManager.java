/*
 * Stores byte arrays in MIDP record stores, one store per key. writeEntry deletes and recreates
 * the store, so the data goes into record 1 and optional metadata into record 2, which read and
 * readEntry fetch. Every method returns 0 or null on failure instead of throwing.
 */
import javax.microedition.rms.RecordStore;

public class RecordStoreManager implements Store, ModuleNames
{
  private void closeStore(RecordStore store)
  {
    try
    {
      store.closeRecordStore();
    }
    catch(Exception exIgnore) {}
  }
  
  public int write(String key, byte[] data)
  {
    return writeEntry(key, null, data);
  }
  
  public int writeEntry(String key, byte[] meta, byte[] data)
  {
    RecordStore store = null;
    // Deleting first gives a fresh store whose record ids restart at 1, so a rewrite replaces the
    // old records instead of appending after them.
    evict(key);
    
    try
    {
      store = RecordStore.openRecordStore(key, true);
      
      if(data == null)
      {
        // Null data leaves an empty store, so read and readEntry then return null for this key.
        return 0;
      }
      
      // the data is record 1, which read returns
      store.addRecord(data, 0, data.length);
      
      if(meta != null)
      {
        // the metadata is record 2, which readEntry returns
        store.addRecord(meta, 0, meta.length);
      }
      
      return 1;
    }
    catch(Exception e)
    {
      return 0;
    }
    finally
    {
      // store is still null if opening failed, and closeStore swallows the exception that close
      // then throws.
      closeStore(store);
    }
  }
  
  public byte[] readEntry(String key)
  {
    RecordStore store = null;
    
    try
    {
      store = RecordStore.openRecordStore(key, false);
      return store.getRecord(2);
    }
    catch(Exception e)
    {
      return null;
    }
    finally
    {
      closeStore(store);
    }
  }
  
  public byte[] read(String key)
  {
    RecordStore store = null;
    
    try
    {
      store = RecordStore.openRecordStore(key, false);
      return store.getRecord(1);
    }
    catch(Exception e)
    {
      return null;
    }
    finally
    {
      closeStore(store);
    }
  }
  
  // deletes the record store; returns 1 if it existed, 0 otherwise
  public int delete(String key)
  {
    try
    {
      RecordStore.deleteRecordStore(key);
      return 1;
    }
    catch(Exception e)
    {
      return 0;
    }
  }
  
  public void evict(String key)
  {
    try
    {
      RecordStore.deleteRecordStore(key);
    }
    catch(Exception exIgnore) {}
  }
  
  public String[] listKeys()
  {
    return RecordStore.listRecordStores();
  }
}

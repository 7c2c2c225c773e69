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
  
  public int write(String key, byte[] value)
  {
    return writeEntry(key, null, value);
  }
  
  public int writeEntry(String key, byte[] entryFooter, byte[] value)
  {
    RecordStore store = null;
    evict(key);
    
    try
    {
      store = RecordStore.openRecordStore(key, true);
      
      if(value == null)
      {
        return 0;
      }
      
      // must be the first value
      store.addRecord(value, 0, value.length);
      
      if(entryFooter != null)
      {
        // second entry
        store.addRecord(entryFooter, 0, entryFooter.length);
      }
      
      return 1;
    }
    catch(Exception e)
    {
      return 0;
    }
    finally
    {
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

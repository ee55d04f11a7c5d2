package COM.welnera.persistency;

import java.io.ObjectInputStream;

/**
 * A reader's getID() must equal the ID of the writer whose data it reads, since the manager
 * compares these IDs when updating.
 */
public interface DataPersistencyReader
{
  /** Read data from persistency file to instance from <b>reader</b>, with <b>isUpdate</b> being true 
      if this is update of the file (in that case the data in the instance should be initialized first).
   */
  public void read(ObjectInputStream reader, boolean isUpdate) throws ObjectPersistencyException;

  /** Return the unique identifier of this data + reader. */
  public String getID();
  
  /** Return code version this reader is compatible from */
  public long getFromVersion();
  /** Return code version this reader is compatible to */
  public long getToVersion();
}

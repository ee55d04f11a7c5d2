package COM.welnera.persistency;

import java.io.ObjectOutputStream;

/**
 * getID() must be unique per block of data; an equal ID in update() overwrites the stored block.
 */
public interface DataPersistencyWriter
{
  /** Write data from instance to persistency file through <b>writer</b> */
  public void write(ObjectOutputStream writer) throws ObjectPersistencyException;

  /** Return the unique identifier of this data + writer. */
  public String getID();
  
  /** Return code version of this writer */
  public long getVersion();
}

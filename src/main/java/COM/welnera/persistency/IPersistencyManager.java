package COM.welnera.persistency;

import java.io.File;

/**
 * The manager works on one current file: open it with read() or initNew(), change it with update()
 * or save(), and close() it before opening another. doExport and doImport take their own file and
 * do not depend on the current one.
 */
public interface IPersistencyManager
{
  /** Create new persistency file in <b>file</b>. If the file exists this does nothing. */
  public void initNew(File file) throws ObjectPersistencyException;

  /** Read whole file contents (calling the registered readers as needed) from <b>file</b>,
      with <b>isUpdate</b> being true if this is update of the file (in that case the data in the
      manager should be initialized first).
      This function should call prior initNew() if the file doesn't exists
   */
  public void read(File file, boolean isUpdate) throws ObjectPersistencyException;

  /** Update the current persistency file with the data of <b>writers</b>.
      The writers' data is compared to the readers' data (by IDs) and overwrites it if it exists,
      or is added as a new input to the persistency file.
   */
  public void update(DataPersistencyWriter writers[]) throws ObjectPersistencyException;
  
  /** New saving - Create a new persistency file and write the writers data in it */
  public void save(DataPersistencyWriter writers[]) throws ObjectPersistencyException;
  
  /** Close the current file - should be used in order to be able to reopen the same or
      other file */
  public void close() throws ObjectPersistencyException;

  /** Register new object hierarchy reader */
  public void registerReaderHandler(DataPersistencyReader reader);
  
  /** Doesn't depend on the previous opened file - Open <b>file</b> and write to it all
      the contents of the <b>writers[]</b>. */
  public void doExport(File file, DataPersistencyWriter writers[], boolean deleteOnExit) throws ObjectPersistencyException;

  /** Doesn't depend on the previous opened file - Open <b>file</b> and read its contents. */
  public void doImport(File file, boolean isUpdate) throws ObjectPersistencyException;
}

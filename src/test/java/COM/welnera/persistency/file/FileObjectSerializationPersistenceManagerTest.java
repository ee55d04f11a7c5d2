/*
 * Exercises the file store in temporary folders: opening or creating a store, snapshot files
 * ending in .ssf written by save, delta files ending in .dcf appended by update, history trimming,
 * export and import, and the renaming of unreadable files. Each test writes with one manager and
 * closes it, then reads with a fresh manager. That manager's reader handlers collect what they
 * receive into lists, so the assertions check only what was handed back.
 */
package COM.welnera.persistency.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import COM.welnera.persistency.DataPersistencyWriter;
import COM.welnera.persistency.ObjectPersistencyException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileObjectSerializationPersistenceManagerTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private final List<Object> read = new ArrayList<Object>();
  private final List<Object> imported = new ArrayList<Object>();

  /**
   * A reader for records of one ID within a version range; read records go to the given list,
   * imported ones always go to imported.
   */
  private ObjectPersistencyReader reader(String id, long fromVersion, long toVersion, final List<Object> readInto)
  {
    return new ObjectPersistencyReader(id, fromVersion, toVersion, new ObjectPersistencyReader.ReaderHandler()
    {
      public void onReadObject(Object object) { readInto.add(object); }
      public void onImportObject(Object object) { imported.add(object); }
    });
  }

  /** A manager with a reader of "Data" versions 1 to 1 that collects into read. */
  private FileObjectSerializationPersistenceManager manager()
  {
    FileObjectSerializationPersistenceManager manager = new FileObjectSerializationPersistenceManager();
    manager.registerReaderHandler(reader("Data", 1, 1, read));
    return manager;
  }

  private static DataPersistencyWriter[] writers(Object... objects)
  {
    DataPersistencyWriter[] writers = new DataPersistencyWriter[objects.length];
    for (int i = 0; i < objects.length; i++)
      writers[i] = new ObjectPersistencyWriter(objects[i], "Data", 1);
    return writers;
  }

  /** The names of the folder's files with that ending, oldest first. */
  private static List<String> files(File folder, String ending)
  {
    List<String> names = new ArrayList<String>();
    for (String name : folder.list())
      if (name.endsWith(ending))
        names.add(name);
    java.util.Collections.sort(names);
    return names;
  }

  private static void corrupt(File file) throws Exception
  {
    FileOutputStream out = new FileOutputStream(file);
    out.write("not a store".getBytes());
    out.close();
  }

  @Test
  public void readCreatesStoreAndHandsSnapshotAndDeltaRecordsToReadersByVersion() throws Exception
  {
    File folder = new File(temp.getRoot(), "store");
    FileObjectSerializationPersistenceManager writer = manager();
    writer.read(folder, true);
    // Creating the store writes an initial snapshot file at once.
    assertEquals(1, files(folder, ".ssf").size());
    writer.save(writers("snapshot"));
    writer.update(new DataPersistencyWriter[] {new ObjectPersistencyWriter("newer", "Data", 2), writers("delta")[0]});
    writer.close();

    List<Object> newer = new ArrayList<Object>();
    FileObjectSerializationPersistenceManager manager = manager();
    // Each record goes to the reader whose range covers its version: the version 1 snapshot and
    // delta go to read, and the version 2 record goes to the 2-to-3 reader.
    manager.registerReaderHandler(reader("Data", 2, 3, newer));
    manager.read(folder, false);

    assertEquals(Arrays.asList("snapshot", "delta"), read);
    assertEquals(Arrays.asList("newer"), newer);
  }

  @Test
  public void readRefusesFolderWithoutStoreAndRecordWithoutReader() throws Exception
  {
    // A folder that does not exist and an empty folder both fail when create is false.
    for (File folder : new File[] {new File(temp.getRoot(), "missing"), temp.newFolder("empty")})
    {
      try
      {
        manager().read(folder, false);
        fail("read " + folder);
      }
      catch (ObjectPersistencyException expected)
      {
      }
    }

    File folder = temp.newFolder("other");
    FileObjectSerializationPersistenceManager manager = manager();
    manager.read(folder, true);
    manager.save(new DataPersistencyWriter[] {new ObjectPersistencyWriter("x", "Unknown", 1)});
    try
    {
      // Reading the snapshot directly must fail on the Unknown record, which no registered reader
      // claims, rather than skip it.
      manager.readStorageFile(new File(folder, files(folder, ".ssf").get(0)), false);
      fail("a record without reader was read");
    }
    catch (ObjectPersistencyException expected)
    {
    }
  }

  @Test
  public void updateAppendsToDeltaFilesOfMaxDeltaCountRecords() throws Exception
  {
    File folder = temp.newFolder("store");
    FileObjectSerializationPersistenceManager writer = manager();
    try
    {
      // update needs a store opened by read first.
      writer.update(writers("early"));
      fail("update before read");
    }
    catch (IllegalStateException expected)
    {
    }
    writer.setMaxDeltaCount(2);
    writer.read(folder, true);
    writer.update(writers("1", "2", "3"));
    writer.update(writers("4", "5"));
    writer.close();

    // Five records at two per delta file give three files, and reading returns them in write order
    // across both update calls.
    assertEquals(3, files(folder, ".dcf").size());
    FileObjectSerializationPersistenceManager reader = manager();
    reader.read(folder, false);
    assertEquals(Arrays.asList("1", "2", "3", "4", "5"), read);
    try
    {
      // A plain Object is not Serializable, so update must report the failure rather than count
      // the record as saved.
      reader.update(writers(new Object()));
      fail("a record that could not be written was reported saved");
    }
    catch (ObjectPersistencyException expected)
    {
    }
  }

  @Test
  public void saveMovesOlderFilesToHistoryAndTrimsItAfterClose() throws Exception
  {
    File folder = temp.newFolder("store");
    FileObjectSerializationPersistenceManager manager = manager();
    manager.setMaxDeltaCount(2);
    // After save, no deltas remain in the folder, reading gives only the saved snapshot, and
    // history ends with a single entry.
    manager.setHistoryMaxSize(0);
    manager.read(folder, true);
    manager.update(writers("1", "2", "3"));
    manager.save(writers("saved"));
    manager.close();

    File history = new File(folder, "history");
    // Trimming finishes after close returns, so the test polls up to 50 times at 100 ms, five
    // seconds in all, before asserting.
    for (int i = 0; i < 50 && history.list().length > 1; i++)
      Thread.sleep(100);
    assertEquals(1, history.list().length);
    assertEquals(0, files(folder, ".dcf").size());
    manager().read(folder, false);
    assertEquals(Arrays.asList("saved"), read);
  }

  @Test
  public void exportRefusesExistingFileAndImportHandsOverAndDeletes() throws Exception
  {
    File file = new File(temp.getRoot(), "export.ssf");
    FileObjectSerializationPersistenceManager manager = manager();
    manager.read(temp.newFolder("store"), true);
    manager.doExport(file, writers("first"), false);
    try
    {
      manager.doExport(file, writers("second"), false);
      fail("an existing file was overwritten");
    }
    catch (ObjectPersistencyException expected)
    {
    }
    // With overwrite true, the existing file is replaced.
    manager.doExport(file, writers("second"), true);

    // Import hands each record to onImportObject and never to onReadObject; the flag decides
    // whether the file is deleted afterwards, after which importing it again fails.
    manager.doImport(file, false);
    assertTrue(file.exists());
    manager.doImport(file, true);
    assertFalse(file.exists());
    assertEquals(Arrays.asList("second", "second"), imported);
    assertTrue(read.isEmpty());
    try
    {
      manager.doImport(file, false);
      fail("a missing file was imported");
    }
    catch (ObjectPersistencyException expected)
    {
    }
  }

  @Test
  public void unreadableFilesAreRenamedWithTheDeltasAfterThem() throws Exception
  {
    File folder = temp.newFolder("snapshot");
    FileObjectSerializationPersistenceManager writer = manager();
    writer.read(folder, true);
    writer.update(writers("1"));
    writer.close();
    // Corrupting the snapshot marks both it and the delta written after it, two files, and leaves
    // neither .ssf nor .dcf.
    corrupt(new File(folder, files(folder, ".ssf").get(0)));

    manager().read(folder, false);
    assertEquals(2, files(folder, ".corrupted").size());
    assertEquals(0, files(folder, ".ssf").size() + files(folder, ".dcf").size());

    folder = temp.newFolder("delta");
    writer = manager();
    writer.setMaxDeltaCount(2);
    writer.read(folder, true);
    writer.update(writers("1", "2", "3", "4", "5", "6"));
    writer.close();
    List<String> deltas = files(folder, ".dcf");
    // Six records at two per file give three deltas. Corrupting the second stops reading after the
    // first, so only 1 and 2 arrive, and the second and third files get .corrupted appended to
    // their names.
    corrupt(new File(folder, deltas.get(1)));

    manager().read(folder, false);
    assertEquals(Arrays.asList("1", "2"), read);
    assertEquals(Arrays.asList(deltas.get(0)), files(folder, ".dcf"));
    assertEquals(Arrays.asList(deltas.get(1) + ".corrupted", deltas.get(2) + ".corrupted"), files(folder, ".corrupted"));

    // A reader that fails with a runtime exception marks its file corrupted too.
    folder = temp.newFolder("runtime");
    writer = manager();
    writer.read(folder, true);
    writer.update(writers("1"));
    writer.close();
    FileObjectSerializationPersistenceManager failing = new FileObjectSerializationPersistenceManager();
    // The empty list is immutable, so adding to it throws UnsupportedOperationException inside the
    // handler.
    failing.registerReaderHandler(reader("Data", 1, 1, java.util.Collections.emptyList()));
    failing.read(folder, false);
    assertEquals(1, files(folder, ".corrupted").size());
  }
}

/*
 * Runs two command-line programs of the persistency package: PersistencyReaderUtil.main in this
 * JVM with its printed output captured, and persistencyTest in a child JVM. The first test builds
 * a small store holding one unreadable and one readable record. It then checks the plain and
 * detailed logs, and the messages printed for a missing folder or too few arguments. The second
 * test checks only the child's exit code and the tail of its output.
 */
package COM.welnera.persistency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import COM.welnera.persistency.file.FileObjectSerializationPersistenceManager;
import COM.welnera.persistency.file.ObjectPersistencyWriter;
import COM.welnera.persistency.test.persistencyTest;
import COM.welnera.persistency.utils.PersistencyReaderUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgramsTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * One change entry with its ID and operation; the log shows it as, for example, UPDATE object:
   * a.
   */
  private static HashMap<String, String> change(String id, String operation)
  {
    HashMap<String, String> change = new HashMap<String, String>();
    change.put("uniqueID", id);
    change.put("operation", operation);
    return change;
  }

  /** What PersistencyReaderUtil.main prints to standard out and error. */
  private static String printed(String... args)
  {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    System.setErr(new PrintStream(bytes, true));
    try
    {
      PersistencyReaderUtil.main(args);
    }
    finally
    {
      // Both streams are restored in finally, so a failing main does not leave later code writing
      // into this buffer.
      System.setOut(out);
      System.setErr(err);
    }
    return bytes.toString();
  }

  private List<String> logOf(String... args) throws Exception
  {
    printed(args);
    // The second argument names the log file that main writes.
    return Files.readAllLines(new File(args[1]).toPath());
  }

  @Test
  public void readerUtilLogsEachChangeAndUnreadableRecord() throws Exception
  {
    File folder = temp.newFolder("store");
    Vector<HashMap<String, String>> changes = new Vector<HashMap<String, String>>();
    changes.add(change("a", "update"));
    changes.add(change("b", "remove"));
    FileObjectSerializationPersistenceManager manager = new FileObjectSerializationPersistenceManager();
    manager.read(folder, true);
    // The first record holds a String rather than a vector of changes, and the test expects an
    // error line for it just before the second record's lines.
    manager.update(new DataPersistencyWriter[] {
        new ObjectPersistencyWriter("not a vector", "ConfigManagerObjects", 1),
        new ObjectPersistencyWriter(changes, "ConfigManagerObjects", 1)});
    manager.close();

    List<String> log = logOf(folder.getPath(), new File(temp.getRoot(), "plain.log").getPath());
    int update = log.indexOf("UPDATE object: a");
    assertTrue(log.get(update - 1).startsWith("ERROR: failed to read object"));
    assertEquals("REMOVE object: b", log.get(update + 1));

    log = logOf(folder.getPath(), new File(temp.getRoot(), "detailed.log").getPath(), "-detailed");
    update = log.indexOf("UPDATE object: a");
    // With -detailed, each change's map follows its line, printed by HashMap.toString.
    assertEquals(changes.get(0).toString(), log.get(update + 1));
    assertEquals("REMOVE object: b", log.get(update + 2));

    // A missing folder prints an error and then the usage text; a single argument prints only the
    // usage.
    String missing = printed(new File(temp.getRoot(), "missing").getPath(), new File(temp.getRoot(), "missing.log").getPath());
    assertTrue(missing.startsWith("File does not exist"));
    assertTrue(missing.contains("usage:"));
    assertTrue(printed(folder.getPath()).startsWith("usage:"));
  }

  @Test
  public void persistencyTestRunsItsRoundTrip() throws Exception
  {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // The child JVM runs in the temporary folder, so relative paths it uses resolve there and its
    // exit code can be checked.
    Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), persistencyTest.class.getName())
        .directory(temp.getRoot()).redirectErrorStream(true).start();
    String output = new String(readAll(process), "UTF-8");
    assertEquals(output, 0, process.waitFor());

    assertFalse(output, output.contains("Exception"));
    String last = output.substring(output.indexOf("after read2 update-------"));
    assertTrue(output, last.contains("a1=a1") && last.contains("c3=c1"));
    assertTrue(output, last.contains("WhatEver Vector :[v1-1, v2-1, v3-1, v1-2, v2-2, v3-2, v1-3, v2-3, v3-3]"));
  }

  private static byte[] readAll(Process process) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Reads until end of stream; read on a 4096-byte buffer returns at least one byte or -1, never
    // 0.
    for (int n; (n = process.getInputStream().read(buffer)) > 0; )
      bytes.write(buffer, 0, n);
    return bytes.toByteArray();
  }
}

/*
 * Dumps the change records stored in persistence files to a text log, either for one file or for
 * every entry directly inside a directory. A static block registers one reader for
 * "ConfigManagerObjects" with a shared manager before `main` runs. `main` opens the log, sets the
 * detailed flag, and calls `readStorageFile` on each file. The manager then calls the reader's
 * handler, which passes each restored object to `logPersistencyFile`; that method writes one
 * REMOVE or UPDATE line per record. The static `log` and `detailed` fields are the state shared
 * between `main` and the handler.
 */
package COM.welnera.persistency.utils;

import COM.welnera.persistency.file.FileObjectSerializationPersistenceManager;
import COM.welnera.persistency.file.ObjectPersistencyReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Vector;

/**
 * reads the given file or all the files in the given dir and writes the content of these files to a given log file.
 * Also supports detailed mode in which also the properties of the added objects will be logged.
 * 
 */
public class PersistencyReaderUtil
{
	private static final String PERSIST_OPERATION_KEY = "operation";
	private static final String PERSIST_UNIQUE_ID_KEY = "uniqueID";
	private static final String PERSIST_REMOVE_VALUE  = "remove";
	
	private static OutputStreamWriter log = null;
	private static boolean detailed = false;
	private static FileObjectSerializationPersistenceManager persistManager = new FileObjectSerializationPersistenceManager();
	
	/**
	 * Any exception from logging an object is written to the log as an ERROR line. If that write
	 * fails too, it is printed to stdout, so one bad object never aborts the read.
	 */
	private static ObjectPersistencyReader  persistencyLoggerReader = new ObjectPersistencyReader("ConfigManagerObjects", 1, 1, 
		new ObjectPersistencyReader.ReaderHandler()
			{
	    	public void onReadObject (Object obj)
	    	{
	    		try {
					logPersistencyFile(obj);
				} catch (Exception e) {
					try {
						log.write("ERROR: failed to read object, excpetion: "+e.getMessage()+"\n");
					} catch (IOException e1) {
						System.out.println("Failed to write error to log file, exception: "+e1.getMessage());
					}
				}  
	    	}
	    	public void onImportObject (Object obj)
	    	{
	    	}
		});
	
	/**
	 * This runs after the static fields above are initialized, so both `persistManager` and the
	 * reader are non-null when registration happens.
	 */
	static
	{
		persistManager.registerReaderHandler(persistencyLoggerReader);
	}
	
	public static void main(String[] args)
	{
		if (args.length >= 2)
		{
			File file = new File(args[0]);
			String logFilePath = args[1];
			try {
				// The log is opened before the input path is checked, so it is created, or
				// truncated, even when the input does not exist.
				log = new OutputStreamWriter(new FileOutputStream(logFilePath));
			} catch (FileNotFoundException e1) {
				System.out.println("Failed to open log file: "+logFilePath+". Exception: "+e1.getMessage());
				printUsage();
				return;
			}
			
			
			if (file.exists())
			{
				// "-detailed" is recognized only as exactly the third argument; any extra
				// arguments disable it.
				if (args.length == 3 && args[2].equals("-detailed"))
					detailed = true;
				
				if (file.isDirectory())
				{
					// Only the directory's direct entries are read, without recursion. A failure
					// on one file is printed and the loop moves on, and the flush after each file
					// keeps the completed output on disk.
					File[] subFiles = file.listFiles();
					
					for (File subFile:subFiles)
					{
						try {
							log.write("Logging content of file: "+subFile.getAbsolutePath()+"\n");
							persistManager.readStorageFile(subFile, false);
							log.flush();
						} catch (Exception e) {
							System.out.println("Failed to read file: "+subFile.getAbsolutePath()+". Exception: "+e.getMessage());
						}  
					}
				}
				else
				{
					try {
						log.write("Logging content of file: "+file.getAbsolutePath()+"\n");
						persistManager.readStorageFile(file, false);
						log.flush();
					} catch (Exception e) {
						System.out.println("Failed to read file: "+file.getAbsolutePath()+". Exception: "+e.getMessage()+", cause: "+(e.getCause() != null ? e.getCause().getMessage() : null));
					}
				}
				try {
					log.close();
				} catch (IOException e) {
				}
			}
			else
			{
				System.err.println("File does not exist");
				printUsage();
				try {
					log.close();
				} catch (IOException e) {
				}
			}
		}
		else
			printUsage();
	}
	
	private static void printUsage()
	{
		System.out.println("usage:");
		System.out.println("< file path> - the full path of the dcf file or the ssf file or the dir where dcf and ssf file exist");
		System.out.println("<log file path> - the path to the log file where the content of the dcf/ssf files will be logged");
		System.out.println("<-detailed> (optional) - will log also the properties of the added/updated objects");
	}
	
	/**
	 * Expects a Vector of HashMaps, each with "operation" and "uniqueID" entries. For example,
	 * {operation=remove, uniqueID=x7} logs "REMOVE object: x7", and any other operation logs an
	 * UPDATE line, plus the whole map in detailed mode. A non-Vector argument throws to the
	 * handler, while a bad record is reported on stdout and skipped.
	 */
	private static void logPersistencyFile(Object obj) throws Exception
	{
		Vector uIDs = (Vector)obj;

		for(int i=0; i<uIDs.size(); i++)
		{
			try
			{
				HashMap objMap = (HashMap)uIDs.get(i);
				String objUniqueID = (String)objMap.get(PERSIST_UNIQUE_ID_KEY);

				if (objMap.get(PERSIST_OPERATION_KEY).equals(PERSIST_REMOVE_VALUE))
					log.write("REMOVE object: "+objUniqueID+"\n");
				else
				{
					log.write("UPDATE object: "+objUniqueID+"\n");
					if (detailed)
						log.write(objMap.toString()+"\n");
				}
			}
			catch (Exception e)
			{
				System.out.println("Failed reading a change, exception: "+e.getMessage());
				e.printStackTrace();
			}
		}
	}
}

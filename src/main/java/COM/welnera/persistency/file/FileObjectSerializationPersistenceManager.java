/*
 * Persists data as Java-serialized files in a working folder: a full snapshot (.ssf) plus delta
 * files (.dcf) that update appends to. Every file starts with a PersistencyHeader, followed by
 * header/object pairs. File ids come from a counter seeded by the clock, so later files sort last.
 * read loads the newest snapshot, then every delta whose id is at least the snapshot's, and hands
 * each record to the reader registered for its ID and version. save closes the open delta, writes
 * a new snapshot via a .tmp file, moves older files to history and trims history on a background
 * thread.
 */
package COM.welnera.persistency.file;

import COM.welnera.persistency.DataPersistencyReader;
import COM.welnera.persistency.DataPersistencyWriter;
import COM.welnera.persistency.IPersistencyManager;
import COM.welnera.persistency.ObjectPersistencyException;

import com.mercury.infra.utils.logger.Log;
import com.mercury.infra.utils.logger.LogFactory;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class FileObjectSerializationPersistenceManager implements IPersistencyManager {

	private static Log logger = LogFactory.getEasyLog(FileObjectSerializationPersistenceManager.class);
	
	private static final String	HISTORY_SUBDIR = "history";
	/**
	 * The suffixes double as file types: the filters below select files by them, and getIDFromFile
	 * strips them to get the numeric id.
	 */
	private static final String	DELTA_SUFFIX = ".dcf";
	private static final String	SNAPSHOT_SUFFIX = ".ssf";
	/**
	 * Appended to the full name, so '123.dcf' becomes '123.dcf.corrupted'. No filter matches that
	 * name, so read ignores the file afterwards.
	 */
	private static final String 	CORRUPTION_SUFFIX = ".corrupted";
	private static final long MAIN_VERSION = 1L;
	
	/**
	 * The open delta stream shared by update calls; null means the next write opens a fresh delta
	 * file with a new id.
	 */
	ObjectOutputStream deltaFileOos = null;
	/**
	 * Records per delta file before it is closed and a new one started; with 30, the 31st record
	 * goes to the next file.
	 */
	private long maxDeltaCount = 30;
	/**
	 * Records written to the current delta file; reset whenever the stream is handed off.
	 */
	private int memDeltasNum = 0;
	
	
	/**
	 * Readers per type ID. Several may share an ID with different version ranges, and the first
	 * registered match wins.
	 */
	Map<String, List<DataPersistencyReader>> registeredReaders = new Hashtable<String, List<DataPersistencyReader>>();
	/**
	 * Set to the first object of each file that readStorageFile reads.
	 */
	PersistencyHeader mainPersistencyHeader = null;
	private String workingFolder = null;
	/**
	 * Guards update and save; set by initNew or read, and cleared by close.
	 */
	private boolean isInitialized = false;
	
	//snapshot filter of the "xxx.ssf" type
	private static final FilenameFilter snapshotFilter = new FileFilter(new String[]{SNAPSHOT_SUFFIX});
	/**
	 * Used by read to pick the deltas that follow a snapshot.
	 */
	private static final FilenameFilter deltaFilter = new FileFilter(new String[]{DELTA_SUFFIX});
	/**
	 * Matches both kinds of storage file, so moveOldFilesToHistory moves old snapshots and old
	 * deltas together.
	 */
	private static final FilenameFilter storageFilter = new FileFilter(new String[]{SNAPSHOT_SUFFIX,DELTA_SUFFIX});
	
	/**
	 * Seeded with the current time and incremented for each new file, so a later file gets a
	 * larger id and sorts last.
	 */
	long nextStorageFileId = System.currentTimeMillis();

	/**
	 * Limits applied by cleanHistory; by default history holds up to 1000 files and 20000 bytes.
	 */
	private long historyMaxItems = 1000;
	
	/**
	 * Stored in bytes; setHistoryMaxSize takes units of 1000 bytes, so passing 20 gives this
	 * default.
	 */
	private long historyMaxSize = 20 *1000;
	
	public void setMaxDeltaCount(long maxDeltaCount) {
		// Values of 1 or less are ignored, and the previous count is kept.
		if (maxDeltaCount > 1L) {
			this.maxDeltaCount = maxDeltaCount;
		}
	}
	
	public void setHistoryMaxItems(long maxItems) {
		this.historyMaxItems = maxItems;
	}

	public void setHistoryMaxSize(long maxSizeKb) {
		this.historyMaxSize = maxSizeKb*1000;
	}
	
	/**
	 * Closes the current delta file so the next update starts a new one. The counter and the
	 * reference are reset even when closing fails.
	 */
	private synchronized void handsOffDeltaFile() {
		if (deltaFileOos != null) {
			/*
			 * close the delta file and assign null to the refernce 
			 */
			try {
				deltaFileOos.flush();
				deltaFileOos.close();
			} catch (IOException e) {
				logger.error("Exception thrown while trying to close the delta file", e);
			}
		}
		memDeltasNum = 0;
		deltaFileOos = null;
	}

	/**
	 * Pushes buffered records to disk after each update. On failure the stream is dropped, so the
	 * next update opens a new file.
	 */
	private void flushDeltaFile() throws ObjectPersistencyException {
		if (deltaFileOos != null) {
			try {
				deltaFileOos.flush();
			} catch (IOException e) {
				logger.error("Exception thrown while trying to flush delta file:", e);
				handsOffDeltaFile();
				throw new ObjectPersistencyException("Failed to flush the delta file", e);
			}
		}
		
	}
	
	/**
	 * get the delta file and if it does not exists, create it with new number
	 * @return
	 * @throws IOException 
	 */
	private ObjectOutputStream getDeltaFileOutputStream() throws IOException {
		try {
			if (deltaFileOos == null) {
				// Each new delta file takes the next id, so it sorts after the snapshot written
				// before it and read will apply it.
				File file = new File(workingFolder + File.separator + getNextStorageFileId() + DELTA_SUFFIX);
				if (file.isFile()) {
					/*
					 * the file already exists 
					 */
					deltaFileOos = new ObjectOutputStream(new FileOutputStream(file));
				} else {
					// A new file gets the main header first, because readStorageFile treats the
					// first object of every file as that header.
					file.createNewFile();
					deltaFileOos = new ObjectOutputStream(new FileOutputStream(file));
					deltaFileOos.writeObject(new PersistencyHeader(MAIN_VERSION, ""));
				}
			}
		} catch (IOException e) {
			logger.error("Exception thrown while trying to open a delta file", e);
			throw e;
		}
		return deltaFileOos;
	}
	
	//	*****************************************************************************************************************	
	//	***************                             Interface                            ************************	
	//	*****************************************************************************************************************	

	
	@SuppressWarnings("unchecked")
	public void initNew(File workingFolder) throws ObjectPersistencyException{
		synchronized (this) {
			if (isInitialized) {
				throw new ObjectPersistencyException("Can't init this storage. It is already intialized");
			}
			// Refuses a folder that already has a snapshot, so existing data is not shadowed by a
			// newer, empty one.
			if (workingFolder.isDirectory() && 
					workingFolder.listFiles(snapshotFilter).length > 0) {
				throw new ObjectPersistencyException("File " + workingFolder.getName() + 
						"already exists, can't create new one!");
			}
			/*
			 * init new file by creating new snapshot file 
			 */
			this.workingFolder = workingFolder.getPath();
			// The empty snapshot holds only the main header; read then finds it as the newest
			// snapshot.
			File snapshotFile = new File(this.workingFolder + File.separator + getNextStorageFileId() + SNAPSHOT_SUFFIX);
			// Creates the parent folders, which also creates the working folder if it is missing.
			verifyFileExists(snapshotFile,false);
			ObjectOutputStream nullOut = null;
			try {
				nullOut = new ObjectOutputStream(new FileOutputStream(snapshotFile));
				nullOut.writeObject(new PersistencyHeader(MAIN_VERSION, ""));
				nullOut.close();
				// Cleared after a clean close, so the finally block closes the stream only after a
				// failure.
				nullOut = null;
			} catch (Exception e) {
				throw new ObjectPersistencyException("Failed to init repository." +
						snapshotFile.getName() + 
						". Failed to write main header", e);
			} finally {
				if (nullOut != null) {
					try {
						nullOut.close();
					} catch (IOException e) {
						logger.error("Failed to close the outputstream");
					}
				}
			}
			isInitialized = true;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void read(File workingFolder, boolean initNew) throws ObjectPersistencyException {
		synchronized (this) {
			if (isInitialized) {
				throw new ObjectPersistencyException("Can't init this storage. It is already intialized");
			}
			/*
			 * if the storage has no items, init a new empty storage
			 */
			if (initNew && !(workingFolder.isDirectory() && 
					workingFolder.listFiles(snapshotFilter).length > 0)) {
				initNew(workingFolder);
			}
			
			// Only the newest snapshot is loaded; older ones are superseded by it.
			File recentSnapshotFile = getRecentFile(workingFolder, snapshotFilter);
			if (recentSnapshotFile == null) {
				throw new ObjectPersistencyException("Folder " + 
						workingFolder.getPath() + " does not exists.");
			}
			
			
			boolean snapshotCorrupted;
			try {
				// readStorageFile returns true whenever it finishes, so failures arrive as
				// exceptions and are caught here.
				snapshotCorrupted = !readStorageFile(recentSnapshotFile,false);
			} catch (ObjectPersistencyException e) {
				snapshotCorrupted = true;
			}
					
			List<File> corruptedFiles = new LinkedList<File>(); 

			if (snapshotCorrupted) {
				/*
				 * in case of currupted main file we invalidate all the rest of the files
				 */
				corruptedFiles.add(recentSnapshotFile);
			}			

			/*
			 * read the dcfs that follow the snapshot. once a file is found corrupted,
			 * it and all the following dcfs are added to the corrupted files.
			 */
			List<File> deltaFiles = getRecentFiles(workingFolder, deltaFilter, getIDFromFile(recentSnapshotFile));
			
			// Deltas come in ascending id order. One failure marks the failing file and every
			// later one. Records from earlier deltas stay applied, and readers may already hold
			// records read from the failing file before it broke.
			for (File file: deltaFiles) {
				if (snapshotCorrupted) {
					/*
					 * after a corruption skip all of the remaining dcfs
					 */
					corruptedFiles.add(file);
				} else {
					try {
						/*
						 * read. if there are no readers throw an exception
						 */
						readStorageFile(file,false);
					} catch (ObjectPersistencyException e) {
						/*
						 * if any exception thrown add to the corrupted files for renaming 
						 */
						corruptedFiles.add(file);
						// Reuses the snapshot flag so the rest of the loop treats every later
						// delta as corrupted.
						snapshotCorrupted = true;
					}
				}
			}
			// Renaming takes corrupted files out of the filters, so the next read loads only the
			// files before the first failure.
			if (snapshotCorrupted) {
				logger.error("Failed to read these files: " + corruptedFiles + ". those files will be renamed");
				//now rename all of the corrupted files stored in the list to new filenames. only in case of corruption
				renameCorruptedFiles(corruptedFiles);
			}
			isInitialized = true;
			// Set here as well as in initNew, so the folder path is stored on both paths.
			this.workingFolder = workingFolder.getPath();
		}
	}
	
	/**
	 * expect to get the last persistency writers that need to be saved
	 * 
	 * @param persistencyWriters
	 * @throws ObjectPersistencyException 
	 */
	public synchronized void update(DataPersistencyWriter[] persistencyWriters) throws IllegalStateException, ObjectPersistencyException {

		if (!isInitialized ) {
			throw new IllegalStateException("this.repositoryFile was not initialized, can't continue");
		}
		
		// Appends to the open delta file; no snapshot is written here.
		writeToDeltaFile(persistencyWriters);
		
	}
	
	/**
	 * Order matters. The delta is closed first, so the next update starts a new file. The snapshot
	 * then takes a new id larger than every existing file, and only files with smaller ids are
	 * moved. Later updates therefore open deltas that sort after this snapshot.
	 */
	public synchronized void save(DataPersistencyWriter[] dataPersistencyWriters) throws ObjectPersistencyException {

		if (!isInitialized ) {
			throw new IllegalStateException("this.repositoryFile was not initialized, can't continue");
		}
		
		/*
		 * must assure that the last file is closed, since seeking is not possible 
		 */
		handsOffDeltaFile();

		/*
		 * create the new snapshot
		 */
		createSnapshot(workingFolder + File.separator + getNextStorageFileId() + SNAPSHOT_SUFFIX,
				dataPersistencyWriters);
		
		/*
		 * move the old files to history.
		 */
		moveOldFilesToHistory();
	}

	/**
	 * Writes a full snapshot in the storage format to the given path, which doImport can later
	 * read. createSnapshot still requires the manager to be initialized.
	 */
	public void doExport(File file, DataPersistencyWriter[] dataPersistencyWriters, boolean overwrite) throws ObjectPersistencyException {
		if (file.exists() && !overwrite) {
			throw new ObjectPersistencyException("Can't export file. File: " + file.getPath() + " already exist");
		}
		createSnapshot(file.getPath(), dataPersistencyWriters);
	}
	
	private void createSnapshot(String snapshotFileName,
			DataPersistencyWriter[] dataPersistencyWriters) 
		throws ObjectPersistencyException {
		if (!isInitialized ) {
			throw new IllegalStateException("this.repositoryFile was not initialized, can't continue");
		}
		
		// Written under a .tmp name that no filter matches and renamed only after the stream is
		// closed. An interrupted write therefore never leaves a file ending in .ssf.
		String filenameToSave = snapshotFileName + ".tmp";
		
		verifyFileExists(new File(filenameToSave), false);

		/*
		 * open for writing the snapshot file
		 */
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filenameToSave);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(new PersistencyHeader(MAIN_VERSION, ""));
			for (int i = 0; i < dataPersistencyWriters.length; i++) {
				writeToStorageFile(oos, dataPersistencyWriters[i]);
			}
		} catch (FileNotFoundException e) {
			throw new ObjectPersistencyException("Failed to write to storage file", e);
		} catch (IOException e) {
			throw new ObjectPersistencyException("Failed to write to storage file", e);
		} finally {
			// Closing the ObjectOutputStream also closes fos; fos is closed directly only when the
			// object stream was never built.
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					logger.error("Failed to close the outputstream");
				}
				oos = null;
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.error("Failed to close the outputstream");
				}
			}
		}
		new File(filenameToSave).renameTo(new File(snapshotFileName));
	}
	
	public void registerReaderHandler(DataPersistencyReader dataPersistencyReader) throws IllegalArgumentException {
		if (dataPersistencyReader == null) {
			throw new IllegalArgumentException("dataPersistencyReader argument can't be null");
		}
		
		List<DataPersistencyReader> lst = this.registeredReaders.get(dataPersistencyReader.getID());
		if (lst == null) {
			lst = new LinkedList<DataPersistencyReader>();
			this.registeredReaders.put(dataPersistencyReader.getID(), lst);
		}
		// Duplicates are kept, and lookup follows registration order.
		lst.add(dataPersistencyReader);
	}
	
	/**
	 * imports the supplied storage file, deleting it afterwards if doSafe is true
	 */
	public void doImport(File file, boolean doSafe) throws ObjectPersistencyException {
		if (!file.exists()) {
			throw new ObjectPersistencyException("File: " + file + " doesn't exist.");
		}
		try {
			// Passes true as toOverwrite, which ObjectPersistencyReader turns into onImportObject
			// calls.
			readStorageFile(file, true);
		} catch (ObjectPersistencyException e) {
			logger.error("failed to import file:" + file.getName(), e);
			throw e;
		}
		// The source file is deleted only after a full read; a failure leaves it in place.
		if (doSafe) {
			file.delete();
		}
	}

	
	public synchronized void close() throws ObjectPersistencyException {
		
		/*
		 * close the delta stream as well
		 */
		handsOffDeltaFile();

		// Clearing these lets initNew or read be called again on this instance.
		this.mainPersistencyHeader = null;
		this.workingFolder = null;
		this.isInitialized = false;
	}
	
	//	*****************************************************************************************************************	
	//	*************                             Type filters classes                                        ************	
	//	*****************************************************************************************************************	
	public static class FileFilter implements FilenameFilter {
		
		String[] suffixes;
		
		public FileFilter(String[] suffixes) {
			this.suffixes = suffixes;
		}
		
		/**
		 * True when the name ends in any suffix. '12.ssf' passes the snapshot filter, while
		 * '12.ssf.tmp' and '12.dcf.corrupted' pass none.
		 */
		public boolean accept(File dir, String name) {
			for (int i = 0; i < this.suffixes.length; i++) {
				if (name.endsWith(suffixes[i])) {
					return true;
				}
			}
			return false;
		}
		
	}

	
	//	*****************************************************************************************************************	
	//	*************                             Head Functions                                              ************	
	//	*****************************************************************************************************************	
	
	/**
	 * returns the files in the working folder filtered by the supplied fileFilter,
	 * starting from the first one whose ID is at least lastID.
	 * sorted by ID. The most recent is last.
	 * @param workingFolder folder to filter
	 * @param fileFilter file filter parser
	 * @return ordered list of the files that fullfils the filter.
	 */
	private  static List<File> getRecentFiles(File workingFolder, FilenameFilter fileFilter, long lastID) {
		List<File> filesToReturn;
		List<File> tmpFileList = getOrderedFiles(workingFolder, fileFilter);
		
		filesToReturn = new LinkedList<File>();
		
		/*
		 * select last IDs
		 */
		for (int i = 0; i < tmpFileList.size(); i++) {
			// Example: ids 100, 105 and 110 with lastID 103 give 105 and 110. If no id reaches
			// lastID, the list is empty.
			if (getIDFromFile(tmpFileList.get(i)) >= lastID) {
				filesToReturn.addAll(tmpFileList.subList(i, tmpFileList.size()));
				break;
			}
		}
		return filesToReturn;
	}

	
	/**
	 * returns the most recent file in that specifid folder that comply with the fileFilter.
	 * 
	 * @param workingFolder folder to filter
	 * @param fileFilter file filter parser
	 * @return theh most recent file in the working folder that comply with the fileFilter.
	 */
	private static File getRecentFile(File workingFolder, FilenameFilter fileFilter) {
		
		Vector<File> vec = getOrderedFiles(workingFolder, fileFilter);
		if (vec.size() > 0) {
			return vec.lastElement();
		}
		return null;
	}
	

	
	/**
	 * returns all the files in the working folder filtered by the supplied fileFilter.
	 * sorted by ID. The most recent is last.
	 * @param workingFolder folder to filter
	 * @param fileFilter file filter parser
	 * @return ordered list of the files that fullfils the filter.
	 */
	private static Vector<File> getOrderedFiles(File workingFolder, FilenameFilter fileFilter) {
		/*
		 * Get all the matching files
		 */
		
			// get a new Tree Map to store all the files in this folder
			TreeMap<Long,File> map = new TreeMap<Long,File>();
		
			// get list of files filtered by the fileFilter
			File[] files = workingFolder.listFiles(fileFilter);
			
			// add to the sorted list by their ID's
		for(int i=0; files != null && i < files.length; i++)
		{
			
			File f = files[i];
			if (f != null) {
					long newID = getIDFromFile(f);
					// Keyed by id, so files sharing a numeric id keep only the last one listed.
					// The values come back in ascending id order.
					map.put(new Long(newID), f);
			}
		}
		
			// convert back to vector
		return new Vector<File>(map.values());
	}

	/**
	 * return the id of the file. returns 0 if the file is null
	 * @param file
	 * @return
	 */
	private static long getIDFromFile(File file) {
		if (file == null) {
			return 0L;
		}
		
		/*
		 * extract the id
		 */
		String st = null;
		
		// Strips only the last suffix, so '1700.dcf' gives 1700. If the rest of the name is not a
		// number, parseLong throws NumberFormatException.
		int lastIndex = file.getName().lastIndexOf('.'); 
		if (lastIndex < 0) {
			st = file.getName();	
		} else {
			st = file.getName().substring(0, lastIndex);
		}
		
		return Long.parseLong(st);
	}
	
	
	/**
	 * move the old files in the workingFolder to the history subfolder.
	 * old files will be files which are older than the latest snapshot in the working folder.
	 */
	private void moveOldFilesToHistory() {
		/*
		 * create folder if necessary.
		 */
		File file = new File(this.workingFolder + File.separator + HISTORY_SUBDIR);
		verifyFileExists(file,true);
		
		
		List<File> files = getOrderedFiles(new File(this.workingFolder), storageFilter);
		// Deltas written before this snapshot have smaller ids and were applied before it was
		// written, so they can move.
		long lastSnapshotID = getIDFromFile(getRecentFile(new File(this.workingFolder), snapshotFilter));
		
		long currentFileID;
		String newFilename = null;
		
		/*
		 * go over all the files and rename/move them to new directory if they are prior to
		 * the last snapshot file
		 */
		for (File f: files) {
			currentFileID = getIDFromFile(f);
			/*
			 * if the file is not older than the last snapshot than quit.
			 */
			if (lastSnapshotID <= currentFileID) {
				// Files are in ascending id order, so the first one at or after the snapshot ends
				// the loop.
				break;
			}
			//build new file name
			newFilename = file.getPath() + File.separator + f.getName();
			//rename the file
			f.renameTo(new File(newFilename));
		}
		
		//handle history cleanup according to configuration (functionality thread).
		//the folder is passed on, since close() may clear workingFolder before the thread runs
		new Thread () {
			@Override
			public void run() {
				cleanHistory(file);
			}
		}.start();
	}
	
	
	/**
	 * delete the stak of files in history according to history limiters
	 */
	private void cleanHistory(File historyDir) {
		// Counts every file in the folder, whatever its suffix.
		File[] files = historyDir.listFiles();
		long size = 0;
		long numOfItems = 0;
		boolean toRemove = false;
		List<File> orderedFiles = new LinkedList<File>();
		for (int i = 0; i < files.length; i++) {
			orderedFiles.add(files[i]);
		}
		// Newest first, so the oldest files are the ones removed.
		Collections.sort(orderedFiles, new FileDateComparator());
		for (File file: orderedFiles) {
			if (toRemove) {
				file.delete();
				continue;
			}
			size += file.length();
			numOfItems++;
			// The file that pushes a total past its limit is kept; only the files after it are
			// deleted. Example: with a limit of 2 items, the third newest file is kept and the
			// fourth onward are removed.
			if (size > this.historyMaxSize ||
					numOfItems > this.historyMaxItems) {
				toRemove = true;
			}
		}
	}

	private class FileDateComparator implements Comparator<File> {
		/**
		 * Compares by last-modified time in reverse, so newer files sort first.
		 */
		public int compare(File first, File second) {
			long date0 = first.lastModified();
			long date1 = second.lastModified();
			/*
			 * latest date: first
			 */
			return (date0 > date1 ? -1 : (date0 == date1 ? 0 : 1));
		}
	}
	
	/**
	 * Synchronized so concurrent callers never get the same id.
	 */
	synchronized long getNextStorageFileId() {
		return nextStorageFileId++;
	}
	
	//	*****************************************************************************************************************	
	//	*************                             Write Functions                                              ************	
	//	*****************************************************************************************************************	
	/**
	 * write all the dataPersistencyWirters to delta file.
	 * 
	 * @param dataPersistencyWriters
	 * @throws ObjectPersistencyException if a writer could not be saved; the ones after it are not written
	 */
	private void writeToDeltaFile( 
			DataPersistencyWriter[] dataPersistencyWriters) throws ObjectPersistencyException {


		

		// Each writer counts as one record, and reaching maxDeltaCount closes the file mid-loop so
		// the next writer opens a new one. Example: with a limit of 30 and 4 records already
		// written, a batch of 28 puts 26 in this file and 2 in the next.
		for (int i = 0; i < dataPersistencyWriters.length; i++) {
			try {
				DataPersistencyWriter dataPersistencyWriter = dataPersistencyWriters[i]; 
				writeToStorageFile(getDeltaFileOutputStream(), dataPersistencyWriter);
				memDeltasNum++;
				if (memDeltasNum >= this.maxDeltaCount) {
					handsOffDeltaFile();
				}
			} catch (Exception e) {
				logger.error("Exception thrown while trying to save changes to delta file:", e);
				handsOffDeltaFile();
				throw new ObjectPersistencyException("Failed to save changes to delta file", e);
			}
		}
		
		flushDeltaFile();
	}
	
	/**
	 * write the supplied dataPersistencyWriter to the supplied stream
	 * @param oos
	 * @param dataPersistencyWriter
	 * @throws ObjectPersistencyException
	 */
	private void writeToStorageFile(ObjectOutputStream oos, 
			DataPersistencyWriter dataPersistencyWriter) throws ObjectPersistencyException {
		/*
		 * write the dataPersistencyWriter to the stream
		 */
		PersistencyHeader ph = new PersistencyHeader(dataPersistencyWriter
				.getVersion(), dataPersistencyWriter.getID());
		try {
			// Each record is a header carrying the writer's ID and version, followed by whatever
			// write puts on the stream. The reader must consume exactly that, so the next read
			// lands on a header.
			oos.writeObject(ph);
		} catch (IOException e) {
			logger.error("Failed to write data to file. Object ID:" + dataPersistencyWriter.getID(), e);
			throw new ObjectPersistencyException("Failed to write data to file. Object ID:" + dataPersistencyWriter.getID(), e);
		}
		dataPersistencyWriter.write(oos);
	}
	
	//	*****************************************************************************************************************	
	//	*************                             Read Functions                                              ************	
	//	*****************************************************************************************************************	

	/**
	 * rename all the files in the supplies list to the "filename.corruoted" convention.
	 * @param files
	 */
	private static void renameCorruptedFiles(List<File> files) {
		File corruptedFile = null;
		for (File f: files) {
			// Example: '1700.dcf' becomes '1700.dcf.corrupted'.
			corruptedFile = new File(f.getPath() + CORRUPTION_SUFFIX);
			logger.error("File: +" + f.getName() + " is corrapted. Rename it to:" + corruptedFile.getName());
			f.renameTo(corruptedFile);
		}
	}

	/**
	 * creates the supplied file, if missing
	 * @param file
	 * @param asFolder should be true to create the file as a folder
	 */
	private static void verifyFileExists(File file, boolean asFolder) {
		if (asFolder) {
			file.mkdirs();
		} else {
			// Parent folders are created first so createNewFile does not fail on a missing folder;
			// an existing file is left as it is.
			file.getAbsoluteFile().getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				logger.error("Failed to create new file" + file.getName(), e);
			} 
		}
	}
	
	/**
	 * Returns true when the file is read to its end. Any read, cast or reader failure is thrown as
	 * ObjectPersistencyException after the stream is closed.
	 */
	public boolean readStorageFile(File recentSnapshotFile, boolean toOverwrite) throws  ObjectPersistencyException {
		/*
		 * read the main header and then every header/data pair in the file
		 */
		ObjectInputStream recendSnapshotInputStream = null;
		FileInputStream fis = null;
		DataPersistencyReader dataPersistencyReader = null;
		PersistencyHeader nextPersistencyHeader = null;
		
		try {
			fis = new FileInputStream(recentSnapshotFile);
			recendSnapshotInputStream = new ObjectInputStream(fis);
			// The first object must be the main header; it is kept, but its version is not checked
			// here.
			mainPersistencyHeader = (PersistencyHeader)recendSnapshotInputStream.readObject();
			while (true) {
				Object nextObject = null;
				try {
					// A clean end of file ends the loop; any other read failure is wrapped and
					// escapes.
					nextObject = recendSnapshotInputStream.readObject();
				} catch (EOFException e) {
					break; 
				} catch (Exception e) {
					throw new ObjectPersistencyException("Failed to read the storage", e);
				}
			
				if (nextObject == null) {
					break;
				}
				// A data object found where a header is expected fails this cast, and the
				// RuntimeException is wrapped below.
				nextPersistencyHeader = (PersistencyHeader)nextObject;
				// The reader picks up the data that follows its header; no reader for the ID and
				// version fails the whole file.
				dataPersistencyReader = getDataReaderByVersion(nextPersistencyHeader.ID,
						nextPersistencyHeader.version);
				if (dataPersistencyReader == null) {
					throw new ObjectPersistencyException("Unable to read storage. There is no reader for type id:" + nextPersistencyHeader.ID);
				}
				/*
				 * read to data
				 */
				dataPersistencyReader.read(recendSnapshotInputStream, toOverwrite);
			}
		} catch (IOException e) {
			throw new ObjectPersistencyException("Failed to read delta file:" + recentSnapshotFile.getPath(), e);
		} catch (ClassNotFoundException e) {
			throw new ObjectPersistencyException("Failed to read delta file:" + recentSnapshotFile.getPath(), e);
		} catch (RuntimeException e) {
			throw new ObjectPersistencyException("Failed to read delta file:" + recentSnapshotFile.getPath(), e);
		} finally {
			/*
			 * close the stream 
			 */
			try {
				if (recendSnapshotInputStream != null) {
					recendSnapshotInputStream.close();
					recendSnapshotInputStream = null;
				} else if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				logger.error("Failed to close output stream", e);
			}
		}
		
		return true;
	}
	
	/**
	 * return the first matching dataPersistencyReader
	 * @param ID
	 * @param version
	 * @return
	 */
	private DataPersistencyReader getDataReaderByVersion(String ID, long version) {
		// Version ranges are inclusive: a reader for 1 to 3 accepts versions 1, 2 and 3. An
		// unknown ID or no match returns null.
		List<DataPersistencyReader> lst = this.registeredReaders.get(ID);
		
		if (lst == null) {
			return null;
		}
		
		for (DataPersistencyReader reader: lst) {
			if (reader.getFromVersion() <= version &&
					reader.getToVersion() >= version) {
				return reader;
			}
		}
		
		return null;
	}


	
	//	*****************************************************************************************************************	
	//	*************                             Data Holders                                             ************	
	//	*****************************************************************************************************************	

	public static class PersistencyHeader implements Serializable{
		
		/**
		 * Must stay fixed: stored headers deserialize only while this value matches.
		 */
		private static final long serialVersionUID = 653778795101450915L;
		
		/**
		 * Read directly by readStorageFile, since the outer class can reach a nested class's
		 * private fields.
		 */
		private long version;
		private String ID;

		public PersistencyHeader(long version, String ID) {
			
			this.version = version;
			this.ID = ID;
		}

		
	}

	

}

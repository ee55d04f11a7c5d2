/*
 * Adapts a ReaderHandler to the DataPersistencyReader contract. It claims one type ID and an
 * inclusive version range, reads one serialized object per record, and passes it to onImportObject
 * or onReadObject depending on importData.
 */
package COM.welnera.persistency.file;

import COM.welnera.persistency.DataPersistencyReader;
import COM.welnera.persistency.ObjectPersistencyException;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ObjectPersistencyReader implements DataPersistencyReader {

	private String ID;
	
	private long fromVersion;
	
	private long toVersion;
	
	ReaderHandler readerHandler;

	public ObjectPersistencyReader(String ID, long fromVersion, long toVersion, ReaderHandler handler) {
		super();
		this.ID = ID;
		this.fromVersion = fromVersion;
		this.toVersion = toVersion;
		this.readerHandler = handler;
	}
	
	public long getFromVersion() {
		return fromVersion;
	}

	public long getToVersion() {
		return toVersion;
	}

	public String getID() {
		return ID;
	}

	public void read(ObjectInputStream aStream, boolean importData) throws ObjectPersistencyException {
		Object object = null;
		try {
			// Reads exactly one object, matching the single object that
			// ObjectPersistencyWriter.write puts after each header.
			object = aStream.readObject();
		} catch (EOFException e) {
			// An end of stream here counts as no data: the handler is not called and no error is
			// raised.
			return;
		} catch (IOException e) {
			throw new ObjectPersistencyException("Failed to read Object:", e);
		} catch (ClassNotFoundException e) {
			throw new ObjectPersistencyException("Failed to read Object:", e);
		}

		if (importData) {
			readerHandler.onImportObject(object);
		} else {
			readerHandler.onReadObject(object);
		}
	}
	
	/**
	 * onImportObject receives records loaded through doImport; onReadObject receives those read
	 * from the working folder.
	 */
	public static interface ReaderHandler {
		public void onReadObject(Object object);
		public void onImportObject(Object object);
	}

}

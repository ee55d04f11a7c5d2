/*
 * Wraps one object with the type ID and version that the persistence manager writes in the record
 * header, and serializes the object itself as the record's data.
 */
package COM.welnera.persistency.file;

import COM.welnera.persistency.DataPersistencyWriter;
import COM.welnera.persistency.ObjectPersistencyException;

import java.io.IOException;
import java.io.ObjectOutputStream;

public class ObjectPersistencyWriter implements DataPersistencyWriter {

	private Object object;
	private String ID;
	private long version;
	
	public long getVersion() {
		return this.version;
	}
	public ObjectPersistencyWriter(Object object, String ID, long version) {
		super();
		this.object = object;
		this.ID = ID;
		this.version = version;
		
	}
	
	public void write(ObjectOutputStream aStream) throws ObjectPersistencyException {
		try {
			// Writes a single object, so a matching reader consumes the record with one
			// readObject.
			aStream.writeObject(this.object);
		} catch (IOException e) {
			throw new ObjectPersistencyException("Failed to write Object:", e);
		}
	}

	public String getID() {
		return this.ID;
	}
	
	/**
	 * Lets one writer be reused for a new value under the same ID and version.
	 */
	public void setObject(Object object) {
		this.object = object;
	}

}

/*
 * Checked exception for persistency read, write and file failures, offering Exception's four
 * message and cause constructors.
 */
package COM.welnera.persistency;

public class ObjectPersistencyException extends Exception
{
  public ObjectPersistencyException()
  {
    super();
  }

  public ObjectPersistencyException(String message)
  {
    super(message);
  }

  public ObjectPersistencyException(Throwable cause)
  {
    super(cause);
  }

  public ObjectPersistencyException(String message, Throwable cause)
  {
    super(message,cause);
  }
}

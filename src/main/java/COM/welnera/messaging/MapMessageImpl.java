/*
 * Holds a map message body as named values in a HashMap, on top of the properties and headers kept
 * by MessageImpl. Setters box each primitive into its wrapper, and typed getters cast the stored
 * object back to that exact wrapper, turning a ClassCastException into a MessageFormatException.
 * Chars and byte arrays are both stored as Strings, so getString, getChar and getBytes can each
 * read a value set by another of them.
 */
package COM.welnera.messaging;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;

public class MapMessageImpl extends MessageImpl implements MapMessage {
  /**
   * Maps each item name to its boxed value or String; setting a name twice keeps only the last
   * value, whatever its type.
   */
  protected HashMap map;

  public MapMessageImpl() {
    map = new HashMap();
  }

  // javax.jms.MapMessage Interface methods

  public void clearBody() {
    map.clear();
  }

  /**
   * super.copy copies the property and header maps, but the body map itself is shared, so after
   * a.copy(b) a setInt or clearBody on either message shows in both. m2 must be a MapMessageImpl
   * or a cast throws ClassCastException.
   */
  public void copy(Message m2) {
    super.copy(m2);
    map = ((MapMessageImpl)m2).map;
  }

  // Extract Bodies.  

  public boolean getBoolean(String name) throws MessageFormatException {
    // Typed getters need the exact wrapper: after setInt("n", 5), getLong("n") throws
    // MessageFormatException because an Integer is not a Long. A name that was never set gives
    // null, and unboxing it throws NullPointerException.
    boolean rc = false;
    try {
      rc = ((Boolean)map.get(name)).booleanValue();
    } catch (ClassCastException e) {
      throw new MessageFormatException("Property is not a boolean type");
    }
    return rc;
  }

  public byte getByte(String name) throws MessageFormatException {
    byte rc;
    try {
      rc = ((Byte)map.get(name)).byteValue();
    } catch (ClassCastException e) {
      throw new MessageFormatException("Property is not a byte type");
    }
    return rc;
  }

  public byte[] getBytes(String name) throws MessageFormatException {
    byte[] rc = null;
    try {
      // Byte arrays are held as Strings decoded as ISO-8859-1, one char a byte, and re-encoded
      // here, so every byte comes back unchanged. A value stored with setString is also readable
      // here.
      rc = ((String)map.get(name)).getBytes(StandardCharsets.ISO_8859_1);
    } catch (ClassCastException e) {
      throw new MessageFormatException("Property is not a byte[] type");
    }
    return rc;
  }

  public char getChar(String name) throws MessageFormatException {
    char rc = 'x';
    // The result is the first char of the stored String, so setString("c", "abc") reads back as
    // 'a', and an empty String throws StringIndexOutOfBoundsException.
    try {
      rc = ((String)map.get(name)).charAt(0);
    } catch (ClassCastException e) {
      throw new MessageFormatException("Property is not a char type");
    }
    return rc;
  }

  public double getDouble(String name) throws MessageFormatException {
    double rc;
    try {
      rc = ((Double)map.get(name)).doubleValue();
    } catch (ClassCastException e) {
      throw new MessageFormatException("Property is not a double type");
    }
    return rc;
  }

  public float getFloat(String name) throws MessageFormatException {
    float rc;
    try {
      rc = ((Float)map.get(name)).floatValue();
    } catch (ClassCastException e) {
      throw new MessageFormatException("Property is not a float type");
    }
    return rc;
  }

  public int getInt(String name) throws MessageFormatException {
    int rc;
    try {
      rc = ((Integer)map.get(name)).intValue();
    } catch (ClassCastException e) {
      throw new MessageFormatException("Property is not an int type");
    }
    return rc;
  }

  public long getLong(String name) throws MessageFormatException {
    long rc;
    try {
      rc = ((Long)map.get(name)).longValue();
    } catch (ClassCastException e) {
      throw new MessageFormatException("Property is not a long type");
    }
    return rc;
  }

  public Enumeration getMapNames() {
     // Copies the key set into a Vector first, so the Enumeration lists the names present at the
     // call and later puts or removes do not affect it.
     Set set = map.keySet();
     return (new Vector(set)).elements();
  }

  public Object getObject(String name) {
    return map.get(name);
  }

  public short getShort(String name) throws MessageFormatException {
    short rc;
    try {
      rc = ((Short)map.get(name)).shortValue();
    } catch (ClassCastException e) {
      throw new MessageFormatException("Property is not a short type");
    }
    return rc;
  }

  public String getString(String name) throws MessageFormatException {
    String rc;
    try {
      // A missing name yields null rather than an exception; a value of any other type fails the
      // cast and becomes a MessageFormatException.
      rc = (String)map.get(name);
    } catch (ClassCastException e) {
      throw new MessageFormatException("Property is not a String type");
    }
    return rc;
  }

  public boolean itemExists(String name) {
    return map.containsKey(name);
  }

  public void setBoolean(String name, boolean value) {
    map.put(name, new Boolean(value));
  }

  public void setByte(String name, byte value) {
    map.put(name, new Byte(value));
  }

  public void setBytes(String name, byte[] value) {
    map.put(name, new String(value, StandardCharsets.ISO_8859_1));
  }

  public void setBytes(String name, byte[] value, int offset, int length) {
    // Keeps only the slice from offset of the given length: bytes 65, 66, 67 with offset 1 and
    // length 2 store "BC", and getBytes then returns 66, 67. A range past the array's end throws
    // IndexOutOfBoundsException from the String constructor.
    map.put(name, new String(value, offset, length, StandardCharsets.ISO_8859_1));
  }

  public void setChar(String name, char value) {
    map.put(name, String.valueOf(value));
  }

  public void setDouble(String name, double value) {
    map.put(name, new Double(value));
  }

  public void setFloat(String name, float value) {
    map.put(name, new Float(value));
  }

  public void setInt(String name, int value) {
    map.put(name, new Integer(value));
  }

  public void setLong(String name, long value) {
    map.put(name, new Long(value));
  }

  public void setObject(String name, Object value) {
    // Stores the object with no type check; a typed getter reads it only if it is the wrapper or
    // String that getter casts to.
    map.put(name, value);
  }

  public void setShort(String name, short value) {
    map.put(name, new Short(value));
  }

  public void setString(String name, String value) {
    map.put(name, value);
  }
}

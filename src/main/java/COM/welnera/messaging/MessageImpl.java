/*
 * Supplies the header and property handling shared by message types, leaving only clearBody to
 * subclasses such as MapMessageImpl. Correlation ID, expiration, message ID, reply-to, timestamp
 * and type live in the headers map under fixed string keys, while delivery mode, destination,
 * priority and the redelivered flag are plain fields. Application properties live in a separate
 * map, boxed by the setters and cast back to the exact wrapper by the typed getters. copy
 * duplicates both maps so two messages stop sharing headers and properties.
 */
package COM.welnera.messaging;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageFormatException;

public abstract class MessageImpl implements Message {
  protected HashMap properties;
  protected HashMap headers;
  /**
   * Messages start non-persistent; setJMSDeliveryMode stores any int without checking it against
   * the DeliveryMode constants.
   */
  protected int deliveryMode = DeliveryMode.NON_PERSISTENT;
  protected Destination dest;
  /**
   * Read from LOWEST_PRIORITY when each message is built; since that field is public and not
   * final, reassigning it changes the default for later messages only.
   */
  protected int priority = LOWEST_PRIORITY;
  protected boolean redelivered = false;

  /**
   * Keys into headers, spelled as the JMS header names; each getter and setter pair uses the same
   * key, so changing one constant moves both.
   */
  private static String JMS_CORRELATION_ID = "JMSCorrelationID";
  private static String JMS_DESTINATION = "JMSDestination";
  private static String JMS_EXPIRATION = "JMSExpiration";
  private static String JMS_MESSAGE_ID = "JMSMessageID";
  private static String JMS_REPLY_TO = "JMSReplyTo";
  private static String JMS_TIMESTAMP = "JMSTimestamp";
  private static String JMS_TYPE = "JMSType";

  // Constants for Priority
  public static int LOWEST_PRIORITY = 0;
  public static int HIGHEST_PRIORITY = 9;

  public MessageImpl() {
    properties = new HashMap();
    headers = new HashMap();
  }

  /**
   * Does nothing; no acknowledgement state is kept.
   */
  public void acknowledge() {
  }

  public abstract void clearBody();

  public void clearProperties() {
    properties.clear();
  }

  public void copy(javax.jms.Message m2) {
    // Copies the other message's property and header maps, so later changes on either message do
    // not show in the other. m2 must be a MessageImpl or the cast throws ClassCastException.
    properties = new HashMap(((MessageImpl)m2).properties);
    headers =  new HashMap(((MessageImpl)m2).headers);
    deliveryMode =  ((MessageImpl)m2).deliveryMode;
    // The Destination is shared, not copied, as are the objects held inside the copied maps, such
    // as the reply-to.
    dest =  ((MessageImpl)m2).dest;
    priority =  ((MessageImpl)m2).priority;
    redelivered =  ((MessageImpl)m2).redelivered;
  }

  public boolean getBooleanProperty(String name) throws MessageFormatException {
    // Property getters accept only the wrapper their setter stores: setIntProperty("p", 3) then
    // getLongProperty("p") throws MessageFormatException, because an Integer fails the Long cast.
    // A missing name leaves null, so unboxing throws NullPointerException instead.
    boolean rc;
    try {
      rc = ((Boolean)properties.get(name)).booleanValue();
    } catch (ClassCastException e) {
        throw new MessageFormatException("Property is not a boolean type");
    }
    return rc;
  }

  public byte getByteProperty(String name) throws MessageFormatException {
    byte rc;
    try {
      rc = ((Byte)properties.get(name)).byteValue();
    } catch (ClassCastException e) {
        throw new MessageFormatException("Property is not a byte type");
    }
    return rc;
  }

  public double getDoubleProperty(String name) throws MessageFormatException {
    double rc;
    try {
      rc = ((Double)properties.get(name)).doubleValue();
    } catch (ClassCastException e) {
        throw new MessageFormatException("Property is not a double type");
    }
    return rc;
  }

  public float getFloatProperty(String name) throws MessageFormatException {
    float rc;
    try {
      rc = ((Float)properties.get(name)).floatValue();
    } catch (ClassCastException e) {
        throw new MessageFormatException("Property is not a float type");
    }
    return rc;
  }

  public int getIntProperty(String name) throws MessageFormatException {
    int rc;
    try {
      rc = ((Integer)properties.get(name)).intValue();
    } catch (ClassCastException e) {
        throw new MessageFormatException("Property is not an int type");
    }
    return rc;
  }

  public String getJMSCorrelationID() {
    return (String)headers.get(JMS_CORRELATION_ID);
  }

  public byte[] getJMSCorrelationIDAsBytes() {
    // A correlation ID set from bytes is kept as a String decoded as ISO-8859-1, so these bytes
    // match the input. No correlation ID gives null.
    String s = (String)headers.get(JMS_CORRELATION_ID);
    return s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1);
  }

  public int getJMSDeliveryMode() {
    return deliveryMode;
  }
  public Destination getJMSDestination() {
    return dest;
  }
  public long getJMSExpiration() {
    // No default is stored: until setJMSExpiration runs, the map returns null and unboxing throws
    // NullPointerException. getJMSTimestamp behaves the same way.
    return ((Long)headers.get(JMS_EXPIRATION)).longValue();
  }

  public String getJMSMessageID() {
    return (String)headers.get(JMS_MESSAGE_ID);
  }

  public int getJMSPriority() {
    return priority;
  }

  public boolean getJMSRedelivered() {
    return redelivered;
  }

  public Destination getJMSReplyTo() {
    return (Destination)headers.get(JMS_REPLY_TO);
  }

  public long getJMSTimestamp() {
    return ((Long)headers.get(JMS_TIMESTAMP)).longValue();
  }

  public String getJMSType() {
    return (String)headers.get(JMS_TYPE);
  }

  public long getLongProperty(String name) throws MessageFormatException {
    long rc;
    try {
      rc = ((Long)properties.get(name)).longValue();
    } catch (ClassCastException e) {
        throw new MessageFormatException("Property is not a long type");
    }
    return rc;
  }

  public Object getObjectProperty(String name) {
    return properties.get(name);
  }

  public Enumeration getPropertyNames() {
     // Snapshots the names into a Vector, so properties set after this call do not appear in the
     // returned Enumeration.
     Set set = properties.keySet();
     return (new Vector(set)).elements();
  }

  public short getShortProperty(String name) throws MessageFormatException {
    short rc;
    try {
      rc = ((Short)properties.get(name)).shortValue();
    } catch (ClassCastException e) {
        throw new MessageFormatException("Property is not a short type");
    }
    return rc;
  }

  public String getStringProperty(String name) throws MessageFormatException {
    String rc;
    try {
      // A missing name returns null; any non-String value fails the cast and is reported as
      // MessageFormatException.
      rc = (String)properties.get(name);
    } catch (ClassCastException e) {
        throw new MessageFormatException("Property is not a String type");
    }
    return rc;
  }

  public boolean propertyExists(String name) {
    return properties.containsKey(name);
  }

  public void setBooleanProperty(String name, boolean value) {
    // The wrapper chosen here fixes which getter can read the value back; a second set under the
    // same name replaces the first, even with a different type.
    properties.put(name, new Boolean(value));
  }

  public void setByteProperty(String name, byte value) {
    properties.put(name, new Byte(value));
  }

  public void setDoubleProperty(String name, double value) {
    properties.put(name, new Double(value));
  }

  public void setFloatProperty(String name, float value) {
    properties.put(name, new Float(value));
  }

  public void setIntProperty(String name, int value) {
    properties.put(name, new Integer(value));
  }

  public void setJMSCorrelationID(String correlationID) {
    headers.put(JMS_CORRELATION_ID, correlationID);
  }

  public void setJMSCorrelationIDAsBytes(byte[] correlationID) {
    // Decoded as ISO-8859-1, one char a byte; getJMSCorrelationIDAsBytes re-encodes the same way.
    headers.put(JMS_CORRELATION_ID, new String(correlationID, StandardCharsets.ISO_8859_1));
  }

  public void setJMSDeliveryMode(int deliveryMode) {
    this.deliveryMode = deliveryMode;
  }

  public void setJMSDestination(Destination destination) {
     dest = destination;
  }

  public void setJMSExpiration(long expiration) {
    headers.put(JMS_EXPIRATION, new Long(expiration));
  }

  public void setJMSMessageID(String id) {
    headers.put(JMS_MESSAGE_ID, id);
  }

  public void setJMSPriority(int priority) {
    // Kept as given: values outside LOWEST_PRIORITY to HIGHEST_PRIORITY, 0 to 9, are not rejected.
    this.priority = priority;
  }

  public void setJMSRedelivered(boolean redelivered) {
    this.redelivered = redelivered;
  }

  public void setJMSReplyTo(Destination replyTo) {
    headers.put(JMS_REPLY_TO, replyTo);
  }

  public void setJMSTimestamp(long timestamp) {
    headers.put(JMS_TIMESTAMP, new Long(timestamp));
  }

  public void setJMSType(String type) {
    headers.put(JMS_TYPE, type);
  }

  public void setLongProperty(String name, long value) {
    properties.put(name, new Long(value));
  }

  public void setObjectProperty(String name, Object value) {
     // Stores any object; a typed getter reads it only if it is the exact wrapper or String that
     // getter casts to.
     properties.put(name, value);
  }

  public void setShortProperty(String name, short value) {
     properties.put(name, new Short(value));
  }

  public void setStringProperty(String name, String value) {
    properties.put(name, value);
  }
}

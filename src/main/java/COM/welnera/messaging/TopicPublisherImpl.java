/*
 * Publishes JMS messages to topics through the Bus singleton and also serves as a generic producer
 * through the send overloads. Factory methods build map, object and text messages already stamped
 * with this publisher's delivery mode, priority, time-to-live and topic. Every publish path ends
 * in doPublish, which adds a message ID and a timestamp unless they are disabled and then hands
 * the message to Bus.publish. Overloads with explicit delivery settings first clone the message,
 * and the send overloads map any Destination onto a Topic.
 */
package COM.welnera.messaging;

import java.io.Serializable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class TopicPublisherImpl implements TopicPublisher
{
  protected Topic topic = null;
  /**
   * Defaults that init copies into each message created here: NON_PERSISTENT, priority 0 and
   * time-to-live 0.
   */
  protected int deliveryMode = DeliveryMode.NON_PERSISTENT;
  protected boolean disableMessageID = false;
  protected boolean disableMessageTimestamp = false;
  protected int priority = 0;
  protected long timeToLive = 0;
  /**
   * Per-publisher sequence appended to message IDs; it is read and incremented only under the
   * instance lock in getMessageCounter.
   */
  protected long messageCounter = 0l;
  public TopicPublisherImpl(String topicName)
  {
    topic = new TopicImpl(topicName);
  }
  public Topic getTopic() {return topic;}
    
  public void publish(Message message) throws JMSException
  {
    doPublish(topic,message);
  }
  
  public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
  {
		// Works on a copy so the caller's message keeps its own header values; the time-to-live is
		// written as the expiration exactly as passed.
		Message msg = getClone(message);
		msg.setJMSDeliveryMode(deliveryMode);
		msg.setJMSPriority(priority);
		msg.setJMSExpiration(timeToLive);
		doPublish(topic,msg);
  }
  
  public void publish(Topic topic, Message message) throws JMSException
  {
		doPublish(topic,message);
  }

  public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
  {
		Message msg = getClone(message);
		msg.setJMSDeliveryMode(deliveryMode);
		msg.setJMSPriority(priority);
		msg.setJMSExpiration(timeToLive);
		doPublish(topic,msg);
  }

  public void send(Message message) throws javax.jms.JMSException
	{
    publish(message);
	}

  public void send(Message message, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException
	{
    publish(message, deliveryMode, priority, timeToLive);
	}

	/**
	 * A Topic destination is published to as it is; for any other destination the topic name is
	 * whatever its toString() returns.
	 */
	public void send(Destination destination, Message message) throws javax.jms.JMSException
	{
    publish(destination instanceof Topic ? (Topic)destination : new TopicImpl(destination.toString()),message);
	}

  public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException
	{
    publish(destination instanceof Topic ? (Topic)destination : new TopicImpl(destination.toString()),message, deliveryMode, priority, timeToLive);
	}

  public void close() {}
  public int getDeliveryMode() {return deliveryMode;}
  public boolean getDisableMessageID() {return disableMessageID;}
  public boolean getDisableMessageTimestamp() {return disableMessageTimestamp;}
  public int getPriority() {return priority;}
  public long getTimeToLive() {return timeToLive;}
  public Destination getDestination() throws javax.jms.JMSException {return topic;}
  public void setDeliveryMode(int deliveryMode){this.deliveryMode = deliveryMode;}
  public void setDisableMessageID(boolean disableMessageID){this.disableMessageID = disableMessageID;}
  public void setDisableMessageTimestamp(boolean disableMessageTimestamp){this.disableMessageTimestamp = disableMessageTimestamp;}
  public void setPriority(int priority){this.priority = priority;}
  public void setTimeToLive(long timeToLive){this.timeToLive = timeToLive;}
  public MapMessage createMapMessage()
  {
    MapMessageImpl msg = new MapMessageImpl();
    init(msg);
    return msg;
  }

  public ObjectMessage createObjectMessage()
  {
    ObjectMessageImpl msg = new ObjectMessageImpl();
    init(msg);
    return msg;
  }
  public ObjectMessage createObjectMessage(Serializable obj) throws JMSException
  {
    ObjectMessageImpl msg = new ObjectMessageImpl();
    msg.setObject(obj);
    init(msg);
    return msg;
  }

  public TextMessage createTextMessage()
  {
    TextMessageImpl msg = new TextMessageImpl();
    init(msg);
    return msg;
  }
  public TextMessage createTextMessage(String text) throws JMSException
  {
    TextMessageImpl msg = new TextMessageImpl();
    msg.setText(text);
    init(msg);
    return msg;
  }

  private String getMessageCounter()
	{
	  long counter = 0l;
	  // Reading and incrementing under one lock gives concurrent publishers distinct values: the
	  // first call returns "0" and the next returns "1".
	  synchronized (this)
    {
      counter = messageCounter;
      messageCounter++;
    }
    return new Long(counter).toString();
  }
  
  protected void setMessageID(Message message) throws JMSException
  {
	  // The ID is the milliseconds, a colon, the current Thread's toString() and the counter with
	  // no separator; for example, millis 1000 and counter 5 give "1000:" + thread text + "5".
	  message.setJMSMessageID(new StringBuffer(new Long(System.currentTimeMillis()).toString()).append(":").append(Thread.currentThread()).append(getMessageCounter()).toString());
	}
  
  protected void doPublish(Topic topic, Message message) throws JMSException
  {
		// This stamps the message actually published, so the explicit-settings overloads stamp
		// their clone while the plain overloads stamp the caller's own message.
		if (!disableMessageID)
		  setMessageID(message);
		if (!disableMessageTimestamp)
			message.setJMSTimestamp(System.currentTimeMillis());
		Bus.getBus().publish(topic,message);
  }
  protected void init(Message message)
  {
    try
    {
      // Called by every factory method, this takes its header values from the publisher's fields
      // at creation time, so later setter calls do not change messages already created.
      message.setJMSDeliveryMode(deliveryMode);
      message.setJMSPriority(priority);
      message.setJMSExpiration(timeToLive);
      message.setJMSDestination(topic);
    }
    catch(JMSException e)
    {
      //shouldn't get here...
    }
  }

  protected Message getClone(Message message)
  {
    Message msg = null;
    // Only MapMessageImpl, ObjectMessageImpl and TextMessageImpl are recognized, tested in that
    // order; any other Message type leaves msg null.
    if (message instanceof MapMessageImpl)
    {
      msg = createMapMessage();
      ((MapMessageImpl) msg).copy(message);
    }
		else if (message instanceof ObjectMessageImpl)
    {
      msg = createObjectMessage();
      ((ObjectMessageImpl) msg).copy(message);
    }
  	else if (message instanceof TextMessageImpl)
    {
      msg = createTextMessage();
      ((TextMessageImpl) msg).copy(message);
    }
		return msg;
	}
}

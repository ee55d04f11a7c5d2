package COM.welnera.messaging;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class TopicSubscriberImpl implements TopicSubscriber
{
  protected Topic topic = null;
  protected boolean noLocal = false;
  protected MessageListener listener = null;
  public TopicSubscriberImpl(String topicName)
  {
    topic = new TopicImpl(topicName);
  }

  public boolean getNoLocal() {return noLocal;}

  public Topic getTopic() {return topic;}
  
  /** Unregisters the listener from the bus, as setMessageListener(null) does. */
  public void close() {setMessageListener(null);}
  
  public MessageListener getMessageListener() {return listener;}
  
  public String getMessageSelector() {return null;}
  
  /**
   * Synchronous receive is not supported; messages arrive only through the registered listener.
   */
  public Message receive() {return null;}
  
  public Message receive(long timeout) {return null;}

  public Message receiveNoWait() {return null;}
  
  /**
   * The current listener is unregistered from the bus; a non-null listener is registered on the
   * bus for this topic in its place.
   */
  public void setMessageListener(MessageListener listener)
  {
    if (this.listener != null)
      Bus.getBus().unregisterListener(this.listener,topic);
    this.listener = listener;
    if (listener != null)
      Bus.getBus().registerListener(listener,topic);
  }
}

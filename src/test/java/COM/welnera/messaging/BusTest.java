/*
 * Checks the in-process bus: publishers and subscribers bind to a topic by name, delivery happens
 * on the publishing thread, listeners can be swapped, removed or closed, and messages carry
 * publisher defaults, per-call values and typed properties. Each test publishes on its own topic
 * names, so subscribers left behind by other tests never see its messages.
 */
package COM.welnera.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.Test;

public class BusTest
{
  /** Records the text of each message it gets and the thread it got it on. */
  static class Recorder implements MessageListener
  {
    /**
     * The three lists grow together, one entry per delivered message.
     */
    final List<String> texts = new ArrayList<String>();
    final List<Thread> threads = new ArrayList<Thread>();
    final List<Message> messages = new ArrayList<Message>();

    public void onMessage(Message message)
    {
      try
      {
        texts.add(((TextMessage)message).getText());
      }
      catch (Exception e)
      {
        // A non-text message raises an unchecked exception, since onMessage cannot throw
        // JMSException.
        throw new RuntimeException(e);
      }
      threads.add(Thread.currentThread());
      messages.add(message);
    }
  }

  private static TopicPublisherImpl publisher(String topic)
  {
    return (TopicPublisherImpl)Bus.getBus().createPublisher(topic);
  }

  private static TopicSubscriberImpl subscribe(String topic, MessageListener listener)
  {
    TopicSubscriberImpl subscriber = (TopicSubscriberImpl)Bus.getBus().createSubscriber(topic);
    subscriber.setMessageListener(listener);
    return subscriber;
  }

  @Test
  public void busCreatesPublisherAndSubscriberForTopicByName() throws Exception
  {
    assertEquals("m1", ((TopicPublisherImpl)Bus.getBus().createPublisher("m1")).getTopic().getTopicName());
    assertEquals("m1", ((TopicSubscriberImpl)Bus.getBus().createSubscriber("m1")).getTopic().getTopicName());
  }

  @Test
  public void listenerGetsItsTopicOnPublishingThreadAndIsReplacedOrRemoved() throws Exception
  {
    Recorder first = new Recorder();
    Recorder second = new Recorder();
    Recorder other = new Recorder();
    TopicSubscriberImpl subscriber = subscribe("m2", first);
    subscribe("m2-other", other);
    TopicPublisherImpl publisher = publisher("m2");

    // Four publishes, each after one change: first listener, second listener, no listener, and
    // then a second subscriber that is closed before anything is published.
    publisher.publish(publisher.createTextMessage("one"));
    subscriber.setMessageListener(second);
    publisher.publish(publisher.createTextMessage("two"));
    subscriber.setMessageListener(null);
    publisher.publish(publisher.createTextMessage("three"));
    Recorder closed = new Recorder();
    subscribe("m2", closed).close();
    publisher.publish(publisher.createTextMessage("four"));

    assertEquals(Arrays.asList("one"), first.texts);
    // Delivery ran on the test's own thread, so the lists can be read right after publish without
    // waiting.
    assertSame(Thread.currentThread(), first.threads.get(0));
    assertEquals(Arrays.asList("two"), second.texts);
    assertTrue(closed.texts.isEmpty());
    // Nothing published on m2 reaches the subscriber of m2-other.
    assertTrue(other.texts.isEmpty());
  }

  /** Unsubscribes itself from inside onMessage. */
  static class Quitter implements MessageListener
  {
    TopicSubscriberImpl subscriber;
    int got = 0;

    public void onMessage(Message message)
    {
      got++;
      subscriber.setMessageListener(null);
    }
  }

  @Test
  public void listenerMayUnsubscribeInsideOnMessage() throws Exception
  {
    // Two quitters, so that whatever the set's order one of them leaves while others follow it.
    Quitter first = new Quitter();
    Quitter second = new Quitter();
    first.subscriber = subscribe("m2-quit", first);
    second.subscriber = subscribe("m2-quit", second);
    Recorder other = new Recorder();
    subscribe("m2-quit", other);
    TopicPublisherImpl publisher = publisher("m2-quit");

    // Each quitter gets only the first message, because it removes itself during that delivery;
    // the recorder subscribed after them must still get both.
    publisher.publish(publisher.createTextMessage("one"));
    publisher.publish(publisher.createTextMessage("two"));

    assertEquals(1, first.got);
    assertEquals(1, second.got);
    assertEquals(Arrays.asList("one", "two"), other.texts);
  }

  @Test
  public void publishWithValuesDeliversCloneAndSendReachesDestination() throws Exception
  {
    Recorder recorder = new Recorder();
    subscribe("m3", recorder);
    TopicPublisherImpl publisher = publisher("m3");
    TextMessage original = publisher.createTextMessage("hello");
    original.setStringProperty("colour", "red");
    original.setJMSExpiration(7);

    // PERSISTENT, priority 4 and time-to-live 5000 apply to this call only.
    publisher.publish(original, DeliveryMode.PERSISTENT, 4, 5000);
    publisher.send(new TopicImpl("m3"), publisher.createTextMessage("sent"));
    // A Topic from outside the bus, known only by its name, still reaches the m3 subscriber.
    Topic foreign = () -> "m3";
    publisher.send(foreign, publisher.createTextMessage("foreign"));

    assertEquals(Arrays.asList("hello", "sent", "foreign"), recorder.texts);
    Message clone = recorder.messages.get(0);
    // The listener gets a different message object. The per-call values land on it, while the
    // original keeps its defaults and has no message ID.
    assertNotEquals(original, clone);
    assertEquals(DeliveryMode.PERSISTENT, clone.getJMSDeliveryMode());
    assertEquals(4, clone.getJMSPriority());
    // The clone's expiration equals the 5000 passed, not a clock time plus 5000.
    assertEquals(5000, clone.getJMSExpiration());
    assertEquals("red", clone.getStringProperty("colour"));
    assertEquals(DeliveryMode.NON_PERSISTENT, original.getJMSDeliveryMode());
    assertEquals(0, original.getJMSPriority());
    assertEquals(7, original.getJMSExpiration());
    assertEquals(null, original.getJMSMessageID());
  }

  @Test
  public void messagesCarryPublisherDefaultsAndTypedValues() throws Exception
  {
    TopicPublisherImpl publisher = publisher("m4");
    // Priority and time-to-live set on the publisher are stamped onto each message it creates
    // afterwards, together with its topic as the destination.
    publisher.setPriority(6);
    publisher.setTimeToLive(100);
    ObjectMessage object = publisher.createObjectMessage("body");
    MapMessage map = publisher.createMapMessage();
    assertEquals(6, object.getJMSPriority());
    assertEquals(100, map.getJMSExpiration());
    assertEquals("m4", ((TopicImpl)map.getJMSDestination()).getTopicName());
    assertEquals("body", object.getObject());

    map.setInt("count", 3);
    map.setChar("letter", 'q');
    map.setBytes("raw", "abc".getBytes());
    map.setLongProperty("id", 9L);
    assertEquals(3, map.getInt("count"));
    assertEquals('q', map.getChar("letter"));
    assertEquals("abc", new String(map.getBytes("raw")));
    // Bytes above 0x7f and a zero byte must come back unchanged.
    byte[] binary = { (byte)0xff, (byte)0x80, 0, 65 };
    map.setBytes("binary", binary);
    assertArrayEquals(binary, map.getBytes("binary"));
    assertEquals(9L, map.getLongProperty("id"));
    // Typed getters do not widen: reading an int as a long, or a long property as an int, must
    // throw MessageFormatException.
    try
    {
      map.getLong("count");
      fail("an int read as a long");
    }
    catch (MessageFormatException expected)
    {
    }
    try
    {
      map.getIntProperty("id");
      fail("a long property read as an int");
    }
    catch (MessageFormatException expected)
    {
    }
  }
}

/*
 * Checks the two threaded listener kinds. A pooled listener runs handleMessage on threads of a
 * MessagingThreadPool, and a ThreadedMessageListener is itself a thread that handles its messages
 * in order. Because delivery leaves the publishing thread, both tests wait on a latch with a
 * five-second limit, then end the threads and check that they stop.
 */
package COM.welnera.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.Test;

public class ListenerThreadsTest
{
  /**
   * Returns the text body, with JMS failures turned unchecked so it can be called inside
   * listeners.
   */
  private static String text(Message message)
  {
    try
    {
      return ((TextMessage)message).getText();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void pooledListenerHandlesMessagesOnPoolThreadsUntilManagerEnds() throws Exception
  {
    final List<String> handled = Collections.synchronizedList(new ArrayList<String>());
    final CountDownLatch latch = new CountDownLatch(3);
    // One thread: the second and third message wait until it is handed back to the pool.
    MessagingThreadPool pool = new MessagingThreadPool("testPool", 1, null);
    Bus.getBus().createSubscriber("m5").setMessageListener(new PooledMessageListener(pool)
    {
      public void handleMessage(Message message)
      {
        handled.add(text(message) + "@" + Thread.currentThread().getName());
        latch.countDown();
      }
    });
    TopicPublisherImpl publisher = (TopicPublisherImpl)Bus.getBus().createPublisher("m5");
    for (int i = 1; i <= 3; i++)
      publisher.publish(publisher.createTextMessage("m" + i));

    assertTrue(latch.await(5, TimeUnit.SECONDS));
    // Sorting makes the check independent of handling order; every entry must name the pool's only
    // thread, testPool-1.
    Collections.sort(handled);
    assertEquals(Arrays.asList("m1@testPool-1", "m2@testPool-1", "m3@testPool-1"), handled);

    MessagingThreadManager manager = MessagingThreadManager.getMessagingThreadManager();
    // The manager is itself a thread, and after end() it must finish within two seconds.
    manager.end();
    manager.join(2000);
    assertFalse(manager.isAlive());
  }

  @Test
  public void threadedListenerHandlesInOrderOnItsThreadAndEndsWhenIdle() throws Exception
  {
    final List<String> handled = Collections.synchronizedList(new ArrayList<String>());
    final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
    final CountDownLatch latch = new CountDownLatch(3);
    ThreadedMessageListener listener = new ThreadedMessageListener()
    {
      protected void handleMessage(Message message)
      {
        handled.add(text(message));
        threads.add(Thread.currentThread());
        latch.countDown();
      }
    };
    Bus.getBus().createSubscriber("m6").setMessageListener(listener);
    TopicPublisherImpl publisher = (TopicPublisherImpl)Bus.getBus().createPublisher("m6");
    for (int i = 1; i <= 3; i++)
      publisher.publish(publisher.createTextMessage("m" + i));

    assertTrue(latch.await(5, TimeUnit.SECONDS));
    assertEquals(Arrays.asList("m1", "m2", "m3"), handled);
    // All three messages were handled on the listener's own thread, and in publish order.
    assertEquals(Arrays.asList(listener, listener, listener), threads);

    // Ending the idle listener must let its thread stop, checked the same way as the manager.
    listener.end();
    listener.join(2000);
    assertFalse(listener.isAlive());
  }
}

/*
 * Wires three listeners to one topic on the bus, publishes three text messages, waits on a latch,
 * stops the listener threads, and then prints NTLM handshake messages. The plain listener runs on
 * the publishing thread. The pooled and threaded listeners handle messages on other threads, so
 * main must wait for them before ending those threads. The NTLM part needs no server: with no
 * argument only the Type1 message is printed.
 */
package COM.welnera.example;

import COM.welnera.messaging.Bus;
import COM.welnera.messaging.MessagingThreadManager;
import COM.welnera.messaging.PooledMessageListener;
import COM.welnera.messaging.ThreadedMessageListener;
import COM.welnera.messaging.TopicPublisherImpl;
import COM.welnera.ntlm.NTLMAuthentication;

import java.util.concurrent.CountDownLatch;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * Publishes a few text messages to a plain, a pooled and a threaded listener, then prints the NTLM
 * Type1 message and, when a server's Type2 message (base64) is given as the argument, the Type3
 * answer.
 */
public class SecurityExample
{
  /**
   * Six counts, three messages each for the pooled and the threaded listener; the plain listener
   * never counts down.
   */
  private static final CountDownLatch handled = new CountDownLatch(6);

  private static void print(String listener, Message message)
  {
    try
    {
      System.out.println(listener + " got \"" + ((TextMessage)message).getText() + "\" on " + Thread.currentThread().getName());
    }
    catch (JMSException e)
    {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) throws Exception
  {
    Bus bus = Bus.getBus();
    bus.createSubscriber("news").setMessageListener(new MessageListener()
    {
      public void onMessage(Message message) { print("plain", message); }
    });
    bus.createSubscriber("news").setMessageListener(new PooledMessageListener()
    {
      public void handleMessage(Message message) { print("pooled", message); handled.countDown(); }
    });
    ThreadedMessageListener threaded = new ThreadedMessageListener()
    {
      protected void handleMessage(Message message) { print("threaded", message); handled.countDown(); }
    };
    bus.createSubscriber("news").setMessageListener(threaded);

    TopicPublisherImpl publisher = (TopicPublisherImpl)bus.createPublisher("news");
    for (int i = 1; i <= 3; i++)
      publisher.publish(publisher.createTextMessage("message " + i));
    // Blocks until both asynchronous listeners have printed all three messages, so the end calls
    // below do not stop their threads early.
    handled.await();
    threaded.end();
    MessagingThreadManager.getMessagingThreadManager().end();

    NTLMAuthentication ntlm = new NTLMAuthentication();
    System.out.println("Type1: " + ntlm.getResponseFor(null, "user", "SecREt01", "WORKSTATION", "DOMAIN", false));
    if (args.length > 0)
      System.out.println("Type3: " + ntlm.getResponseFor(args[0], "user", "SecREt01", "WORKSTATION", "DOMAIN", false));
  }
}

package COM.welnera.messaging;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

/** 
 * Class used to simulate an internal messaging bus to support listeners
 * registered to topics. This class does a push against the Topic for
 * the specific Message object. This is done by iterating through
 * all registered listeners which are registered against the specific
 * Topic that a message is published against. This is <b>NOT</b> the most
 * efficient mechanism, but it is a simple mechanism for the sake of this work.
 * As far as optimization goes, we could do a pull mechanism in the Topic style,
 * where as we would run a single thread to push the message to the topic, then
 * do a pull from the Topic for each of the listeners on that topic.
 */
public class Bus {
  /**
   * Both class names are resolved by reflection on every create call. Each must name a class with
   * a public constructor that takes the topic name as a String.
   */
  private static final String topicPublisherClass = "COM.welnera.messaging.TopicPublisherImpl";
  private static final String topicSubscriberClass = "COM.welnera.messaging.TopicSubscriberImpl";

  /** singleton **/
  private static Bus theBus = new Bus();
  /** list of listeners **/
  private Map listeners;

  /** default constructor **/
  private Bus() {
    // Registration and publishing can happen on different threads, so the topic map is
    // synchronized. Keys are topic names, so two Topic objects with the same name share one
    // listener set.
    listeners = Collections.synchronizedMap(new HashMap());
  }

  /**
   * singleton accessor for the Bus used by Publishers
   * and Subscribers to communicate.
   */
  public synchronized static Bus getBus() { return theBus; }

  /**
   * public accessor to create a TopicPublisher for the given Topic.
   */
  public TopicPublisher createPublisher(String topicName) {
    // Returns null if the class cannot be loaded, lacks the String constructor, or its constructor
    // throws. Callers must check for null.
    TopicPublisher pub = null;
    try {
      Class c = Class.forName(topicPublisherClass);
      Constructor con = c.getConstructor(new Class[] { String.class });
      Object[] args = { topicName };
      pub = (TopicPublisher)con.newInstance(args);
    } catch (Exception e) {
    }
    return pub;
  }

  /**
   * public accessor to create a TopicSubscriber for the given Topic.
   */
  public TopicSubscriber createSubscriber(String topicName) {
    TopicSubscriber sub = null;
    try {
      Class c = Class.forName(topicSubscriberClass);
      Constructor con = c.getConstructor(new Class[] { String.class });
      Object[] args = { topicName };
      sub = (TopicSubscriber)con.newInstance(args);
    } catch (Exception e) {
    }
    return sub;
  }

  /**
   * Method used internally to add a listener for a specific topic.
   * This method uses both the topic as well as the MessageListener since
   * the same listener could be registered against numerous different topics.
   * The listener can only be registered against a topic once.
   * Registration and unregistration hold the bus lock, so a set is never put or dropped while
   * another thread finds it.
   */
  synchronized boolean registerListener(MessageListener listener, Topic topic) {
    // The set is a HashSet, so registering the same listener twice on one topic leaves a single
    // entry and still returns true.
    Set curSet = findTopicListeners(topic);
    if (curSet == null) {
      curSet = Collections.synchronizedSet(new HashSet());
      try {
       // False is returned only when the topic name cannot be read; in that case the listener is
       // not registered anywhere.
       listeners.put(topic.getTopicName(), curSet);
      } catch (JMSException e) {
        /**
         * Should do some real handling here -- could blow the stack
         * trace out on stderr, or log using proper logging mechanism
         * or in catastrophic cases take down the VM. For the sake of
         * this silly app, just return false
         */
        return false;
      }
    } 
    curSet.add(listener);
    return true;
  }
  
  /**
   * Method used internally to unregister a listener from a topic.
   * The listener should no longer receive messages published against the
   * given topic.
   */
  synchronized void unregisterListener(MessageListener listener, Topic topic) {
    Set curSet = findTopicListeners(topic);
    if (curSet != null) {
      curSet.remove(listener);
      // Dropping the empty set lets the next registration for this name start a fresh set, and
      // publish then finds nothing to iterate.
      if (curSet.size() == 0) {
        try {
          listeners.remove(topic.getTopicName());
        } catch (JMSException e) {
          // leave the empty set registered
        }
      }
    }
  }
 
  /**
   * Method used internally by TopicPublisher objects to
   * publish a message to the given topic.
   */
  void publish(Topic topic, Message message) {
    Set curSet = findTopicListeners(topic);
    if (curSet != null) {
      // synchronize on the specific Set representing this
      // topic while it is copied. This allows threading and publishes to occur
      // against a single topic, but while a set of registrations
      // were being modified.
      Iterator iter;
      synchronized(curSet) {
        // Copying a synchronized set requires holding its lock. Delivery iterates the copy outside
        // it, so a listener that registers or unregisters on this topic from onMessage, or on
        // another thread, does not disturb it.
        iter = new HashSet(curSet).iterator();
      }
      while (iter.hasNext()) {
        MessageListener listener = (MessageListener)iter.next();
        if (listener != null) {
          // Listeners run one after another on the publishing thread, in HashSet order, which is
          // unspecified.
          listener.onMessage(message);
        }
      }
    }
  }

  /**
   * private convenience method to find the set of registered
   * listeners for the topic.
   */  
  private Set findTopicListeners(Topic topic) {
    // Null means either no listeners or an unreadable topic name. Callers treat both cases as no
    // listeners.
    Set rc = null;
    try {
      String topicName = topic.getTopicName();
      rc = (Set)listeners.get(topicName);
    } catch (JMSException e) {
      // ignored; no listeners are returned
    }
    return rc;
  }
}

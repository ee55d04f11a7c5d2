package COM.welnera.messaging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Single dispatch thread that hands queued messages to threads taken from each message's pool.
 * Callers of handleMessage therefore never run listeners themselves.
 */
public class MessagingThreadManager extends Thread {
  private List outstandingMessages;
  private boolean done;
  private boolean newMessagesWaiting;

  public class MessageSendingInfo {
    public MessageListener listener;
    public MessagingThreadPool pool;
    public Message message;

    public MessageSendingInfo(MessageListener listener, MessagingThreadPool pool, Message message) {
      this.listener = listener;
      this.pool = pool;
      this.message = message;
    }
  }

  /**
   * Created and started during class initialization; the thread keeps running until end() is
   * called.
   */
  public static MessagingThreadManager messagingThreadManager = new MessagingThreadManager();

  private MessagingThreadManager() {
    outstandingMessages = new LinkedList();
    done = false;
    newMessagesWaiting = false;
    start();
  }

  public static MessagingThreadManager getMessagingThreadManager() {
    return messagingThreadManager;
  }

  public void run() {
    while (!done) {
      try {
        handleOutstandingMessages();
        synchronized (this) {
          // The flag is set under the same lock as the queue, so a notify sent while the thread
          // was draining is not lost. The loop also covers spurious wakeups.
          while (newMessagesWaiting == false && !done) {
            wait();
          }
        }
      } catch (Exception e) {
        // Any exception is printed and the loop continues, so one failed dispatch does not stop
        // the thread.
        e.printStackTrace();
      }
    }
  }

  protected void handleOutstandingMessages() {
    // we need to make sure we handle ALL messages in the outstanding message
    // list in a way that we do not reacquire the lock within synch
    // and release it in part of order. Just run through list and until
    // it is totally clean
    boolean redoNeeded;
    do {
      redoNeeded = false;
      // do a quick copy of the list so we don't have to keep the list
      // locked here. We'll know outside of this block if we need to redo
      // the use of the list (in case it was modified after we looped through
      // it) and it will be something we can check outside the loop so we don't
      // have to reacquire the lock outside the loop to check something inside
      // the loop.
      List copyOfList = new ArrayList();
      synchronized (this) {
        // nothing to do if no messages to send!
        if (outstandingMessages.size() > 0) {
          // Takes the whole queue under the lock and dispatches outside it, so producers are not
          // blocked while pool threads are activated.
          copyOfList.addAll(outstandingMessages);
          outstandingMessages.clear();
          redoNeeded = true;
        }
      }
      Iterator iter = copyOfList.iterator();
      while (iter.hasNext()) {
        MessageSendingInfo msgInfo = (MessageSendingInfo)iter.next();
        MessagingThreadPool.SingleThread thread = (MessagingThreadPool.SingleThread)msgInfo.pool.getThread();
        thread.setMessage(msgInfo.message);
        // The listener must be a PooledMessageListener or this cast throws ClassCastException.
        thread.activate((PooledMessageListener)msgInfo.listener);
      }
    } while (redoNeeded == true);
    synchronized (this) {
      // Clears the flag only if nothing arrived since the last pass; otherwise run goes round
      // again without waiting.
      if (outstandingMessages.size() == 0) {
        newMessagesWaiting = false;
      }
    }
  }

  public void handleMessage(MessageListener listener, MessagingThreadPool pool, Message message) {
    MessageSendingInfo msgInfo = new MessageSendingInfo(listener, pool, message);
    synchronized (this) {
      outstandingMessages.add(msgInfo);
      newMessagesWaiting = true;
      notify();
    }
  }

  public void end() {
    // Set before notifying so the woken thread sees done and leaves its wait loop.
    done = true;
    synchronized (this) {
      notify();
    }
  }
}

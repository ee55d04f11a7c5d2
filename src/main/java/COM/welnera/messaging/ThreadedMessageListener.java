package COM.welnera.messaging;

import com.mercury.infra.utils.logger.Log;
import com.mercury.infra.utils.logger.LogFactory;

import java.util.Vector;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Message listener that queues incoming messages and handles them on its own thread.
 */
public abstract class ThreadedMessageListener extends Thread implements MessageListener
{
  private static Log logger = LogFactory.getEasyLog(ThreadedMessageListener.class);
  private Vector messages = new Vector();
  private boolean done = false;
  
  /**
   * The thread starts here, before any subclass constructor body has run.
   */
  public ThreadedMessageListener ()
  {
    start();
  }
  
  /**
   * Messages are handled one at a time in arrival order; a handler that throws is logged and the
   * loop goes on.
   */
  public void run ()
  {
    while (!done)
      try
      {
        synchronized (this)
        {
          while (messages.size() == 0 && !done)
            wait();
        }
        if (messages.size() == 0)
          continue;
        Message message = (Message)messages.remove(0);
        handleMessage(message);
      }
      catch (Throwable e)
      {
        logger.error("Exception in message handler loop: ",e);
      }
  }
  
  public void onMessage(Message message)
  {
    messages.add(message);
    synchronized (this)
    {
      notify();
    }
  }
  
  /**
   * The flag is checked between messages; an idle thread is woken to see it and ends.
   */
  public void end ()
  {
    done = true;
    synchronized (this)
    {
      notify();
    }
  }
  
  protected abstract void handleMessage(Message message);
  
}

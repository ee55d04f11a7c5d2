/*
 * JMS listener that does not handle a message on the delivering thread. Instead it passes itself,
 * its pool and the message to the MessagingThreadManager, and a pooled worker later calls
 * run(Message), which forwards to the subclass's handleMessage.
 */
package COM.welnera.messaging;

import javax.jms.Message;
import javax.jms.MessageListener;

public abstract class PooledMessageListener implements MessageListener,Runnable
{
  protected MessagingThreadPool pool = null;
  
  public PooledMessageListener() {
    pool = MessagingThreadPool.generalPurposeBusListenersPool;
  }
  
  public PooledMessageListener(MessagingThreadPool _pool) {
    pool = _pool;
  }
  
  public void onMessage(Message message)
  {
    MessagingThreadManager.getMessagingThreadManager().handleMessage(this,pool,message);
  }
  
  /** Not used; pooled threads call run(Message) instead. */
  public void run()
  {
    assert false;  //never suppose to get here!
  }  
  
  public void run(Message message)
  {
    handleMessage(message);
  }
  
  public abstract void  handleMessage(Message message);
}

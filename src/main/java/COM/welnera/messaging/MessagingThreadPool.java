/*
 * Specializes ThreadPool so that each pooled worker delivers one JMS Message to a
 * PooledMessageListener task. A caller sets the message on a worker, and runTask passes it to the
 * listener's run(Message) and then clears it. When a worker goes idle, it returns itself to its
 * pool and notifies the MessagingThreadManager singleton, which wakes a thread waiting on that
 * monitor.
 */
package COM.welnera.messaging;

import COM.welnera.ThreadUtils.ThreadPool;

import javax.jms.Message;

public class MessagingThreadPool extends ThreadPool
{
  /**
   * Shared pool for PooledMessageListener's no-argument constructor, built with a thread count of
   * 100 and no notifier.
   */
  protected static MessagingThreadPool generalPurposeBusListenersPool = new MessagingThreadPool("COM.welnera.messaging.MessagingThreadPool.generalPurposeBusListenersPool",100,null);
  public class SingleThread extends ThreadPool.SingleThread
  {
    Message message = null;
    public SingleThread(MessagingThreadPool pool) {
      super(pool);
    }
    
    /** Returns the thread to the pool and wakes the messaging thread manager. */
    protected void moveToIdle()
    {
      ((MessagingThreadPool)m_pool).moveToIdle(this);
      MessagingThreadManager messagingThreadManager = MessagingThreadManager.getMessagingThreadManager();
      // notify must run while holding the manager's monitor, or it throws
      // IllegalMonitorStateException.
      synchronized (messagingThreadManager) {
        messagingThreadManager.notify();
      }
    }
    
    public void setMessage(Message message) {
      this.message = message;
    }

    protected void runTask()
    {
      ((PooledMessageListener)m_taskToRun).run(message);
      message = null;
    }
  }
  public MessagingThreadPool (String name, ICreateThreadNotify notifyMe)
  {
    super (name,notifyMe);
  }
  
  public MessagingThreadPool (String name, int threadsNum, ICreateThreadNotify notifyMe)
  {
    super (name,threadsNum,notifyMe);
  }
    
  public MessagingThreadPool (String name, ICreateThreadNotify notifyMe, int threadsNum)
  {
    super (name,notifyMe,threadsNum);
  }

  protected ThreadPool.SingleThread createThread()
  {
    return new SingleThread(this);
  }
  
  public synchronized ThreadPool.SingleThread getThread()
  {
    return super.getThread();
  }
}

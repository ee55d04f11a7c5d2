/*
 * Each worker is started once and then loops: it waits on its own lock for a task, runs it, clears
 * it and puts itself back on the pool's idle list, which wakes callers blocked in getThread. A
 * caller must take a thread from getThread and then hand it work with activate. Idle threads are
 * reused first in, first out. The pool's lock guards the idle list and the created count, and the
 * threadCreated callback runs while that lock is held.
 */
package COM.welnera.ThreadUtils;

import java.util.LinkedList;

/**
 * Pool of daemon threads that each run one task at a time. getThread hands out an idle thread, or
 * a new one while the pool holds fewer than threadsNum, and otherwise waits until a thread is
 * moved back to idle.
 */
public class ThreadPool
{
  /** Told of each thread that the pool creates. */
  public interface ICreateThreadNotify
  {
    public void threadCreated(SingleThread thread);
  }

  private static final int DEFAULT_THREADS_NUM = 10;

  private String m_name;
  private int m_threadsNum;
  private ICreateThreadNotify m_notifyMe;
  private int m_createdNum = 0;
  private LinkedList m_idleThreads = new LinkedList();

  public static class SingleThread extends Thread
  {
    protected ThreadPool m_pool;
    protected Runnable m_taskToRun = null;

    public SingleThread(ThreadPool pool)
    {
      m_pool = pool;
    }

    /** Gives the waiting thread its task and wakes it. */
    public synchronized void activate(Runnable task)
    {
      m_taskToRun = task;
      notify();
    }

    protected void runTask()
    {
      m_taskToRun.run();
    }

    protected void moveToIdle()
    {
      m_pool.moveToIdle(this);
    }

    public void run()
    {
      while (true)
      {
        try
        {
          synchronized (this)
          {
            // The task is checked under the thread's lock in a loop, so an activate that arrives
            // before this wait is not lost and spurious wakeups are ignored.
            while (m_taskToRun == null)
              wait();
          }
          runTask();
        }
        catch (InterruptedException e)
        {
          // An interrupt while waiting ends the thread without returning it to the idle list.
          return;
        }
        catch (Throwable e)
        {
          // Any other failure of the task is printed, and the thread still goes back to idle.
          e.printStackTrace();
        }
        synchronized (this)
        {
          m_taskToRun = null;
        }
        moveToIdle();
      }
    }
  }

  public ThreadPool(String name, ICreateThreadNotify notifyMe)
  {
    this(name, DEFAULT_THREADS_NUM, notifyMe);
  }

  public ThreadPool(String name, int threadsNum, ICreateThreadNotify notifyMe)
  {
    m_name = name;
    m_threadsNum = threadsNum;
    m_notifyMe = notifyMe;
  }

  public ThreadPool(String name, ICreateThreadNotify notifyMe, int threadsNum)
  {
    this(name, threadsNum, notifyMe);
  }

  protected SingleThread createThread()
  {
    return new SingleThread(this);
  }

  public synchronized SingleThread getThread()
  {
    // Blocks only when all threadsNum threads exist and are busy; an interrupt here surfaces as
    // IllegalStateException.
    while (m_idleThreads.isEmpty() && m_createdNum >= m_threadsNum)
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        throw new IllegalStateException("Interrupted while waiting for a thread of " + m_name);
      }
    }
    if (!m_idleThreads.isEmpty())
      return (SingleThread)m_idleThreads.removeFirst();
    SingleThread thread = createThread();
    m_createdNum++;
    // Numbers count from 1, so a pool named testPool names its first thread testPool-1.
    thread.setName(m_name + "-" + m_createdNum);
    thread.setDaemon(true);
    thread.start();
    if (m_notifyMe != null)
      m_notifyMe.threadCreated(thread);
    return thread;
  }

  protected synchronized void moveToIdle(SingleThread thread)
  {
    m_idleThreads.add(thread);
    notifyAll();
  }
}

package cs.jdbc.driver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A thread that schedules wakeup-calls on behalf of all connection pools
 * that exist at the moment.
 */
class ConnectionPoolExpireThread extends Thread
{
    private HashMap poolMap;
    private boolean isShutdown;
    
    public ConnectionPoolExpireThread()
    {
        super("ConnectionPoolExpireThread");
        // As a daemon, this thread does not keep the JVM alive.
        setDaemon(true);
        poolMap = new HashMap();
    }
    
    public synchronized void run()
    {
        long waitTime = -1;
        while(!isShutdown)
        {
            try
            {
                // waitTime is -1 on the first pass and negative when a wakeup is already overdue;
                // both skip waiting. wait releases the monitor so scheduleWakeup and shutdown can
                // run.
                if(waitTime >= 0)
                    wait(waitTime);
            }
            catch(InterruptedException ex)
            {
                // ignore
            }
            
            // If this stays at Long.MAX_VALUE, no pool is scheduled, and waitTime 0 then makes
            // wait block until notify.
            long minWakeupTime = Long.MAX_VALUE;
            // The 100 ms added to the wait lets curTime pass the wakeup time, as the strict test
            // below requires. A wakeup 5000 ms away waits 5100 ms.
            long curTime = System.currentTimeMillis();
            
            for(Iterator iter = poolMap.entrySet().iterator();
                iter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)iter.next();
                CompositeConnectionPoolDataSource pool = (CompositeConnectionPoolDataSource)entry.getKey();
                long oldWakeupTime = ((Long)entry.getValue()).longValue();
                
                // if the end time has been reached
                if(curTime > oldWakeupTime)
                {
                    // A result of 0 drops the pool until it is scheduled again.
                    long newWakeupTime = pool.expireCheck();
                    // there are no more live connections for this time, drop it from the list
                    if(newWakeupTime == 0)
                    {
                        iter.remove();
                    }
                    // new wakeup time
                    else
                    {
                        // Replacing an existing key is not a structural change, so the iterator
                        // stays valid.
                        poolMap.put(pool, new Long(newWakeupTime));
                        minWakeupTime = Math.min(minWakeupTime, newWakeupTime);
                    }
                }
                // the wakeup time hasn't been reached, store the minimum of all of them
                else
                {
                    minWakeupTime = Math.min(minWakeupTime, oldWakeupTime);
                }
            }

            // if the list is empty
            if(minWakeupTime == Long.MAX_VALUE)
                waitTime = 0;
            // next wakeup time
            else
                waitTime = minWakeupTime - System.currentTimeMillis() + 100;
        }
    }

    public void scheduleWakeup(CompositeConnectionPoolDataSource pool, long expireTime)
    {
        // Only an earlier time replaces the stored one, so each pool keeps its earliest wakeup.
        synchronized(this)
        {
            Long t = (Long)poolMap.get(pool);
            // There was no mapping, or the mapping was at a later time. Update.
            if(t == null || t.longValue() > expireTime)
            {
                poolMap.put(pool, new Long(expireTime));
                notify();
            }
        }
    }
    
    public synchronized void shutdown()
    {
        isShutdown = true;
        notify();
    }
}

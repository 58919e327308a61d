/*
 * Drains a shared queue of byte arrays on its own thread and hands each one to a
 * SendBufferInterface writer. run counts down the latch as soon as it starts, so the creator can
 * wait until the consumer is up. It then polls until cancelled, interrupted, or given an empty
 * array, which acts as the end marker.
 */
package com.alnolix.pclservice;

import com.alnolix.pclutilities.PclLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class IpQueueThread extends ComThread 
{
    private SendBufferInterface mSendBufferInterface;
    private CountDownLatch mLatch;
    private BlockingQueue<byte[]> mIpQueue;
    
    
    public IpQueueThread(BlockingQueue<byte[]> ipQueue, SendBufferInterface sendBufferInterface, CountDownLatch latch) 
    {
        mIpQueue = ipQueue;
        mSendBufferInterface = sendBufferInterface;
        mLatch = latch;
    }

    @Override
    public void run() 
    {                
        PclLog.d(TAG, "IpQueueThread %d: Started", getId());

        mLatch.countDown();
        
        try 
        {
            PclLog.d(TAG, "IpQueueThread %d: " + " wait", getId());
            while (!checkInterruption(new InterruptedException())) 
            {
                // get next command
                byte[] cmd = mIpQueue.poll(100, TimeUnit.MILLISECONDS);
                if (cmd != null ) 
                {
                    // an empty command ends the thread
                    if (cmd.length == 0) 
                    {
                        break;
                    }
                    if (null != mSendBufferInterface) 
                    {                                
                        mSendBufferInterface.write(cmd);
                    }
                }
            }
        } catch (InterruptedException ex) 
        {
            PclLog.d(TAG, String.format("IpQueueThread %d: " +" Interrupted",getId()));
        }
        PclLog.d(TAG, String.format("IpQueueThread %d: " + " Ended",getId()));
    }

    @Override
    protected void cancel() 
    {
        super.cancel();
        // Interrupting as well as setting the flag wakes a thread blocked in poll at once, through
        // the InterruptedException caught in run.
        interrupt();
    }

    public static interface SendBufferInterface 
    {
        public void write(byte[] buffer) throws InterruptedException;
    };
}

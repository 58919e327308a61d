/*
 * Base for the communication threads, holding stop and idle flags that other threads set and each
 * subclass loop polls. The check helpers throw the passed exception when the thread is interrupted
 * or, for checkIdle, idle; otherwise they return the stop flag.
 */
package com.alnolix.pclservice;

import com.alnolix.pclutilities.PclLog;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ComThread extends Thread 
{

    protected static final String TAG = "PCLSERVICELIB_2.24.03";
    
    protected AtomicBoolean mStopping = new AtomicBoolean(false);
    protected AtomicBoolean mIdle = new AtomicBoolean(false);
 
    
    void cancel() 
    {
        PclLog.d(TAG,"%s %d: Cancelling...", this.getClass().getSimpleName(), getId());
        mStopping.set(true);
    }    
    
    // check if we switch to idle maode
    void setIdle(boolean idle) 
    {
        PclLog.d(TAG,"%s %d: idle %b", this.getClass().getSimpleName(), getId(), idle);
        mIdle.set(idle);
    }  
    
    /**
     * Typical use is a loop of the form while (!checkInterruption(new InterruptedException())).
     */
    protected boolean checkInterruption(InterruptedException ex) throws InterruptedException 
    {
        if (this.isInterrupted()) 
        {
            throw ex;
        }
        return mStopping.get();
    }    
    
    protected boolean checkIdle(InterruptedException ex) throws InterruptedException 
    {
        if (mIdle.get()) 
        {
            throw ex;
        }
        return checkInterruption(ex);
    }        
}

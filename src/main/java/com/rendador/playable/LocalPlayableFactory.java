/*
 * Hands out LocalAudioPlayable objects from a static array pool and takes them back when a play
 * queue is replaced, so refilling a large queue need not allocate one object per entry. The pool
 * works as a stack: live entries fill slots 0 to poolIndex, getFromPool pops the top or creates a
 * new object, and returnToPool either pushes reset entries or trims the array. Pool methods
 * synchronize on the class, and LocalRecPlayable objects bypass the pool entirely.
 */
package com.rendador.playable;

import com.rendador.ui.data.RecTrack;

public class LocalPlayableFactory
{
	
	/**
	 * Smallest growth step for the array, and the smallest size above which returnToPool trims the
	 * pool.
	 */
	private static final int POOL_INCREMENT = 1024;
	
    private static LocalAudioPlayable[] pool = null;
    private static int poolIndex = -1;	// we fill from the back, so an 
                            		// index of -1 means the pool is empty
    
    private static boolean poolDisabled = false;
	
	public static Playable getInstance()
	{
		// Yields an unassigned object with id -1, ready for restoreFromRecord.
		return (Playable) getFromPool(-1, (byte) -1);
	}


    public static Playable getInstance(int localTrackId, byte volumeID)
    {
        return (Playable) getFromPool(localTrackId, volumeID);
    }

		
    public static Playable getInstance(RecTrack track, byte volumeID, long plid)
	{
		return LocalRecPlayable.getInstance(track, volumeID, plid);
	}


    
//
//STATIC POOL MANAGEMENT METHODS
//

    private static  synchronized LocalAudioPlayable getFromPool(int localTrackId, byte volumeID)
    {
        LocalAudioPlayable result;

        // An empty or out-of-range pool state falls back to a new object.
        if (pool == null || poolIndex < 0 || poolIndex >= pool.length)
        {
            // pool empty
            result = new LocalAudioPlayable();
        }
        else
        {
            result = pool[poolIndex];
            // A pooled object should have been reset to -1. One that still holds an id is logged
            // and replaced, but its slot is still cleared below.
            if (result.localTrackId != -1)
            {
                LocalAudioPlayable.logInvalid("getFromPool");
                result = new LocalAudioPlayable();
            }
            pool[poolIndex] = null;
            --poolIndex;
        }

        result.localTrackId = localTrackId;
        result.volumeID = volumeID;

        return result;
    }


    public static synchronized void returnToPool(Playable[] currentQueue, int newSize) 
    {
    	// Only the first element's type decides whether the queue is treated as holding local
    	// playables.
    	if (poolDisabled || currentQueue == null || currentQueue.length == 0 || 
    		!(currentQueue[0] instanceof LocalAudioPlayable))
    	{
    		return;
    	}
    	
        int currPoolSize;
        if (pool == null)
            currPoolSize = 0;
        else
            currPoolSize = poolIndex + 1;
        int currPhysicalSize;
        if (pool == null)
            currPhysicalSize = 0;
        else
            currPhysicalSize = pool.length;
        // The pool is only topped up toward newSize, and it is trimmed only once it holds at least
        // max(newSize, 1024) objects. A pool of 60 with newSize 50 is left untouched.
        int initTargetSize = Math.max(newSize, POOL_INCREMENT);

        if (pool == null || currPoolSize < initTargetSize)
        {
            // ensure pool is large enough to provide enough
            // objects for upcoming queue
            int reqObjects = newSize - currPoolSize;
            // Example: with an empty pool, newSize 50 and a queue of 80 local entries, reqObjects
            // is 50 and counting stops at 50. A 1024-slot array is then allocated and 50 objects
            // are pooled.
            if (reqObjects > 0 && currentQueue != null && currentQueue.length > 0)
            {
                // count the number of local items in queue
                int numLocalObjects = 0;
                for (Playable p : currentQueue)
                {
                    if (p instanceof LocalAudioPlayable)
                    {
                        ++numLocalObjects;
                        if (numLocalObjects >= reqObjects)
                            break;
                    }
                }
                
                // see if we must increment pool
                int requiredPhysicalSize = numLocalObjects + currPoolSize;
                int objectsNeeded = requiredPhysicalSize - currPhysicalSize;
                if (objectsNeeded > 0)
                {
                    int incValue = objectsNeeded;
                    if (incValue < POOL_INCREMENT) 
                        incValue = POOL_INCREMENT;
                        // Copies only slots 0 to currPoolSize-1, which hold the live entries.
                        LocalAudioPlayable[] newPool = new LocalAudioPlayable[currPhysicalSize + incValue];
                    if (currPoolSize > 0)
                        System.arraycopy(pool, 0, newPool, 0, currPoolSize);
                    pool = newPool;
                }
                // now copy objects into pool
                for (int i = 0; i < currentQueue.length; ++i)
                {
                    Playable p = currentQueue[i];
                    // Rec playables are neither pooled nor removed from the queue.
                    if (!p.isRec() && p instanceof LocalAudioPlayable)
                    {
                        LocalAudioPlayable lap = (LocalAudioPlayable) p;
                        currentQueue[i] = null;		// remove reference to object
                        // The test uses the queue position, not a running count. Local entries at
                        // positions numLocalObjects and beyond are removed from the queue but not
                        // pooled.
                        if (i < numLocalObjects)  	
                        {
                            lap.reset();
                            ++poolIndex;
                            pool[poolIndex] = lap;
                        }
                    }
                }

            }
        }
        else
        {
        	// Trim example: with 1500 pooled and newSize 100 the target is 1024, so slots 1024 to
        	// 1499 are cleared and poolIndex becomes 1023.
        	int targetSize = initTargetSize;
            // shrink
            if (pool != null && currPoolSize >= targetSize)
            {
                // null out excess items
                for (int i = currPoolSize - 1; i >= targetSize; --i)
                    pool[i] = null;
                // reset size
                poolIndex = targetSize - 1;
            }
        }
    }

    
    /**
     * Deallocate pool array
     */
    public static synchronized void freePool()
    {
    	// Until returnToPool allocates a new array, getFromPool creates every object fresh.
    	pool = null;
    	poolIndex = -1;
    }
    
    /**
     * Disable pool use
     */
    public static void disablePool()
    {
    	// Not synchronized and never undone. Only returnToPool checks it, so getFromPool keeps
    	// draining objects that are already pooled.
    	poolDisabled = true;
    }
}

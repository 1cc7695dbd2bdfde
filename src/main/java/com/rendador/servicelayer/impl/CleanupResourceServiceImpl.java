/*
 * Runs two cleanup deletes through the DAO, each in its own transaction begun and ended while
 * holding the DatabaseManager class lock. Unused non-global song objects are deleted first, and
 * only when that transaction commits does a second transaction delete unreferenced global songs.
 * The method returns true only when the second commit succeeds. A failed begin, a failed delete
 * (which is rolled back) or a failed commit or rollback is logged and yields false.
 */
package com.rendador.servicelayer.impl;

import com.rendador.derby.DatabaseManager;
import com.rendador.musicobject.dao.CleanupResourceDAO;
import com.rendador.servicelayer.CleanupResourceService;

/**
 * This service class is used to execute a series of cleanup deletes on the CleanupResourceDAO.
 *
 */
public class CleanupResourceServiceImpl extends BaseServiceImpl implements CleanupResourceService
{

    protected CleanupResourceDAO clDao;

    public CleanupResourceServiceImpl(CleanupResourceDAO dao)
    {
        this.clDao = dao;
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.rendador.servicelayer.CleanupResourceService#cleanupResources()
     */
    public boolean cleanupResources()
    {
        boolean isDone = false;
        boolean isCommit = false;
        long startTime = System.currentTimeMillis();
        // Holding the class monitor keeps the begin, the delete and the commit or rollback
        // together, so other code that locks DatabaseManager.class cannot interleave its own
        // transaction calls.
        synchronized (DatabaseManager.class)
        {
            try
            {
                DatabaseManager.beginTransaction();
            }
            catch (Exception e)
            {
                lgr.error(e,e);
                // Nothing was begun, so the method gives up with false without rolling back or
                // trying the second delete.
                return isDone;
            }
            boolean isStarted = true;
            if (isStarted)
            {
                try
                {
                    clDao.deleteUnusedNonGlobalSongObjects();
                    // Set only after the delete returns normally; an exception leaves it false, so
                    // the finally block rolls back instead of committing.
                    isCommit = true;
                }
                catch (Exception e)
                {
                    lgr.error(e,e);
                }
                finally
                {
                    try
                    {
                        if (isCommit)
                        {
                            DatabaseManager.commitTransaction();
                        }
                        else
                        {
                            DatabaseManager.rollbackTransaction();
                        }
                    }
                    catch (Exception e)
                    {
                        lgr.error(e,e);
                        // Returning from finally means a failed commit or rollback ends the method
                        // with false and skips the second phase.
                        return isDone;
                    }
                }
            }
        }
        long endTime = System.currentTimeMillis();
        long deleteUnusedGlobalSongs = endTime - startTime;
        startTime = System.currentTimeMillis();
        if (isCommit)
        {
            // Reset so the flag now tracks only the second delete; the first phase's commit no
            // longer counts toward the result.
            isCommit = false;
            synchronized (DatabaseManager.class)
            {
                try
                {
                    DatabaseManager.beginTransaction();
                }
                catch (Exception e)
                {
                    lgr.error(e,e);
                    return isDone;
                }
                boolean isStarted = true;
                if (isStarted)
                {
                    try
                    {
                        clDao.deleteUnreferencedGlobalSongs();
                        isCommit = true;
                    }
                    catch (Exception e)
                    {
                        lgr.error(e,e);
                    }
                    finally
                    {
                        try
                        {
                            if (isCommit)
                            {
                                DatabaseManager.commitTransaction();
                                endTime = System.currentTimeMillis();
                                long deleteUnreferencedGlobalSongs = endTime - startTime;
                                // The sole path that returns true, reached once both deletes have
                                // committed.
                                return true;
                            }
                            else
                            {
                                DatabaseManager.rollbackTransaction();
                            }
                        }
                        catch (Exception e)
                        {
                            lgr.error(e,e);
                            return isDone;
                        }
                    }
                }
            }
        }
        return isDone;
    }
}

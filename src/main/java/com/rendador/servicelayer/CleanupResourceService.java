package com.rendador.servicelayer;

/**
 * Removes database rows that are no longer needed.
 */
public interface CleanupResourceService extends BaseService {
    /**
     * True when both cleanup steps committed.
     */
    public boolean cleanupResources();
}

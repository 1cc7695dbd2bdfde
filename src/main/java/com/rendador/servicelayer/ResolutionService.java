package com.rendador.servicelayer;

/**
 * Keeps the database in step with the device library; start runs the first pass and starts the
 * background thread, shutDown stops it.
 */
public interface ResolutionService extends BaseService {
}

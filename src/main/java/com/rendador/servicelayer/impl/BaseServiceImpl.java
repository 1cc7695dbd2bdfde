/*
 * Shared base for services, which hands every subclass the root logger and gives start and
 * shutDown empty default bodies.
 */
package com.rendador.servicelayer.impl;

import com.rendador.log.Logger;
import com.rendador.servicelayer.BaseService;

public abstract class BaseServiceImpl implements BaseService {
    protected final static Logger lgr = Logger.getRootLogger();
    protected Logger getLogger() {
        return lgr;
    }
    
    public void start() {
        
    }

    public void shutDown() {
        
    }
    
}

package com.rendador.servicelayer;

/**
 * Reports the installed packages to the server.
 */
public interface AndroidPackageService extends BaseService {
    public void resolve();
}

package com.rendador.servicelayer;

/**
 * Computes track signatures in the background between start and shutDown.
 */
public interface SignatureService extends BaseService {
}

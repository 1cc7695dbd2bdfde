package com.rendador.external;

/**
 * The manager's web-service face for outside programs. The Android build exposes none (the UI
 * talks to the manager through RendaDorService), so nothing implements it and
 * DatabaseDrivenStarter's field stays null.
 */
public interface RendadorExternalService {
}

package com.rendador;

/**
 * Connection callbacks; only the connect side receives the RendaDorClient.
 */
public interface RendaDorListener {
  void onServiceConnected(RendaDorClient servc);
  void  onServiceDisconnected(  );
}

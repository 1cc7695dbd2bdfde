/*
 * Receiver whose boot check calls AndroidUtil.checkAndQueueIntents.
 */
package com.rendador.android;

public class RendaDorMusicBroadcastReceiver extends MusicBroadcastReceiver{
    @Override
    protected void checkIfBootReceived() {
        AndroidUtil.checkAndQueueIntents();        
    }    
}

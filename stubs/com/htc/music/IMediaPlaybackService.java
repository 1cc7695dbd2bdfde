// Stand-in for the binder interface of HTC's music player playback service
// (com.htc.music.IMediaPlaybackService, part of that player, which no registry serves). Only the calls
// com.rendador.music.MusicData makes: the same calls as the stock player's
// (com.android.music.IMediaPlaybackService), under HTC's interface name.
package com.htc.music;

import android.os.IBinder;
import android.os.IInterface;

public interface IMediaPlaybackService extends com.android.music.IMediaPlaybackService {

    /** The player's binder: asInterface turns it into calls. */
    public static abstract class Stub extends com.android.music.IMediaPlaybackService.Stub
            implements IMediaPlaybackService {

        private static final String DESCRIPTOR = "com.htc.music.IMediaPlaybackService";

        /**
         * The service behind the binder: itself when it lives in this process, otherwise a proxy
         * that makes each call a transaction.
         */
        public static IMediaPlaybackService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMediaPlaybackService) {
                return (IMediaPlaybackService) iin;
            }
            return new Proxy(obj);
        }

        private static class Proxy extends com.android.music.IMediaPlaybackService.Stub.Proxy
                implements IMediaPlaybackService {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }
        }
    }
}

package com.rendador.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.rendador.log.Logger;
import com.rendador.message.transport.ServerTransport;

/**
 * Watches the device's connectivity for the manager's two transports (the message POST and the
 * file GET) from construction until shutdown. Changes are logged, so a failed send can be told
 * from a lost network in the debug log.
 */
public class RendadorNetworkStateListener extends BroadcastReceiver {

    private static final Logger log = Logger.getRootLogger();

    private final Context context;
    private final ServerTransport post;
    private final ServerTransport get;
    private volatile boolean connected;
    private boolean registered;

    public RendadorNetworkStateListener(Context context, ServerTransport post, ServerTransport get) {
        this.context = context;
        this.post = post;
        this.get = get;
        connected = AndroidUtil.hasNetwork();
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        boolean now = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            && AndroidUtil.hasNetwork();
        if (now != connected) {
            connected = now;
            log.debug("RendadorNetworkStateListener: network " + (now ? "up" : "down")
                + ", last server replies " + post.getResponseCode() + "/" + get.getResponseCode());
        }
    }

    public synchronized void shutdown() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(this);
        }
    }
}

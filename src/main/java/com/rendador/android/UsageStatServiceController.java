package com.rendador.android;

import android.app.Service;

/**
 * The controller of UsageStatService: it is the scrobble controller, which queues a ScrobbleTask
 * (sending the plays recorded from other players) once the library id is known and stops the
 * service otherwise.
 */
public class UsageStatServiceController extends ScrobbleServiceController {

    public UsageStatServiceController(Service svc) {
        super(svc);
    }
}

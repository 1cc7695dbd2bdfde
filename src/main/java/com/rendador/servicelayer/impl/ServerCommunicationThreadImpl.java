/*
 * Runs a background thread that takes queued outbound messages from the messaging service and
 * sends each one to the web or app server transport. It unmarshals each reply and hands it to the
 * interaction service, retrying until the reply is processed. Ping messages are paced by waiting
 * on this thread's own monitor for the ping delay. After a long enough run of new pings not broken
 * by a reco-possible message, the thread instead waits for up to five hours. wakeup and shutDown
 * both notify that monitor, so any of these waits can be cut short.
 */
package com.rendador.servicelayer.impl;

import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;
import com.rendador.message.messages.impl.ServerMessageEnvelope;
import com.rendador.message.transport.ServerTransport;
import com.rendador.musicobject.OutboundMsgQ;
import com.rendador.musicobject.dto.OutboundMsgQDTO;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.RendadorMarshaller;
import com.rendador.servicelayer.ServerCommunicationThread;
import com.rendador.servicelayer.ServerInteractionService;
import com.rendador.util.LowPriThread;

import java.io.InputStream;

public class ServerCommunicationThreadImpl extends LowPriThread implements
        ServerCommunicationThread {
    private static final boolean ENABLE_SERVER_COMM = true;
    /**
     * Five exceptions in a row in the run loop terminate the process; the count resets after each
     * successful fetch of a message.
     */
    private static final int FAIL_THRESHOLD = 5;

    /*
     * id of the previously handled message; a message with this id does not
     * count towards suspending communication
     */
    private long prevMsgId = -1;

    /*
     * contiguousPingMessages is used to determine when communication should be
     * suspended
     */
    private int contiguousPingMessages = 0;

    private MessagingService msgServiceQ;
    private ServerTransport appserver;

    private ServerTransport webserver;
    private ServerInteractionService serverMessageHandler;

    private RendadorMarshaller marshaller;

    private RendadorMarshaller serializing;

    private boolean isShuttingDown;

    /**
     * The ping counter must exceed 30 before a suspend happens; after a suspend it restarts at 28,
     * which allows two more pings.
     */
    private static final int MAX_PINGS_BEFORE_SUSPEND = 30;
    private static final int MAX_PINGS_AFTER_SUSPEND = 2;
    /**
     * 5 * 60 * 60 * 1000 = 18,000,000 ms, five hours; the int product fits without overflow.
     */
    private static final long MAX_SUSPEND_TIME = 5 * 60 * 60 * 1000;
    /**
     * Retry wait after a failed send or unusable reply; it is protected and non-final, so
     * subclasses can change it.
     */
    protected long WAIT_NOTIFY_TIMEOUT = 30 * 1000;

    public ServerCommunicationThreadImpl(MessagingService ms,
            ServerTransport st, ServerInteractionService si,
            RendadorMarshaller m, ServerTransport ws, RendadorMarshaller serial) {
        msgServiceQ = ms;
        appserver = st;
        webserver = ws;
        serverMessageHandler = si;
        // todo: should the marshallers be put in the transports?
        marshaller = m;
        serializing = serial;

        isShuttingDown = false;
        setName("Server Communicator");
        // initial waiting will wait until next ping
        numberOfDefaultPings(1);
    }

    /**
     * Sets the counter so the next new ping after num of them triggers a suspend: num = 1 gives
     * 29, the first new ping raises it to 30 and is sent normally, the second reaches 31 and
     * suspends.
     */
    public void numberOfDefaultPings(int num) {
        contiguousPingMessages = MAX_PINGS_BEFORE_SUSPEND - num; // contiguousPingMessages
                                                                    // is
                                                                    // weighted
                                                                    // towards
                                                                    // beginning
                                                                    // of
                                                                    // suspend,
                                                                    // so we
                                                                    // have to
                                                                    // start
                                                                    // this
                                                                    // higher
    }

    /**
     * The flag, transport shutdown, notifyAll and interrupt all happen under the monitor, so a
     * thread blocked in waitForNotifyTimeout wakes and sees the flag.
     */
    public void shutDown() {
        synchronized (this) {
            isShuttingDown = true;
            appserver.shutDown();
            webserver.shutDown();

            notifyAll();

            try {
                interrupt();
            } catch (Exception e) {
                lgr.trace("Attempting to interrrupt gave an exception: "
                        + e.getMessage());
            }
        }
        // The join is outside the synchronized block because the run thread must reacquire the
        // monitor to return from wait and exit; it gives up after ten seconds.
        try {
            join(10 * 1000);
        } catch (InterruptedException e3) {
            // shutting down
        }
    }

    /**
     * Ends the current wait early, whether it is a ping delay, a suspend or a retry back-off.
     */
    public synchronized void wakeup() {
        notifyAll();
    }

    private static Logger lgr = Logger.getRootLogger();
    /**
     * Used once at the end of a suspend to lower the counter further, granting that many extra
     * pings before the next suspend, then cleared.
     */
    public static int num_additional_pings = 0;

    /**
     * Returns true only when this call slept for the long suspend, telling run to skip the normal
     * ping delay; the message is sent either way.
     */
    private boolean suspendCommunicationIfIdle(OutboundMsgQ msg) {
        boolean suspended = false;
        if (msg.getId() != prevMsgId) {
            if (msg.isPingMessage()) {
                if (ENABLE_SERVER_COMM) {
                    contiguousPingMessages++;
                    if (contiguousPingMessages > MAX_PINGS_BEFORE_SUSPEND) {
                        waitForNotifyTimeout(MAX_SUSPEND_TIME);
                        // allow a few pings after the suspend before suspending again
                        contiguousPingMessages = MAX_PINGS_BEFORE_SUSPEND - MAX_PINGS_AFTER_SUSPEND;
                        if (num_additional_pings > 0) {
                            contiguousPingMessages -= num_additional_pings;
                            if (contiguousPingMessages < 0) {
                                contiguousPingMessages = 0;
                            }
                            num_additional_pings = 0;
                        }
                        suspended = true; // thread was put to sleep
                    }
                }
            } else {
                // a reco-possible message resets the idle count
                boolean isRecoPossible = msg.getMsgType().startsWith(
                        "RECOPOSSIBLE: ");
                if (isRecoPossible) {
                    contiguousPingMessages = 0;
                }
            }
        }

        return suspended;
    }

    public void run() {
        int contiguousFails = 0;
        while (isShuttingDown == false) {
            try {
                OutboundMsgQ msg = msgServiceQ.getNextQueuedMessage();
                contiguousFails = 0;
                boolean suspended = suspendCommunicationIfIdle(msg);
                if (!suspended) {
                    if (msg.isPingMessage()) {
                        long time = serverMessageHandler.getPingDelay();
                        // waits until woken up or the ping delay has passed
                        waitForNotifyTimeout(time);
                    }
                }
                // Checked again because the wait above may have ended through shutDown.
                if (!isShuttingDown) {
                    sendMessageAndProcessResponse(msg);
                }
            } catch (Exception e) {
                // sendMessageAndProcessResponse catches its own exceptions, so this count grows
                // from failures in fetching the message or in the suspend check.
                contiguousFails++;
                if (contiguousFails >= FAIL_THRESHOLD) {
                    AndroidUtil
                            .terminateProcess("Bug in code. getNextQueuedMessage failing repeatedly with exception. "
                                    + e.getMessage());
                }
                lgr.error(e, e);

                // Backs off 30 s, or until woken, before trying the queue again.
                waitForNotifyTimeout(30000);
            }
        }
    }

    /**
     * Synchronized because wait needs the monitor. It skips waiting once shutdown has begun, so a
     * late call cannot block shutdown. A timeout and a notify return the same way.
     */
    private synchronized void waitForNotifyTimeout(long time) {
        if (!isShuttingDown) {
            try {
                this.wait(time);
            } catch (InterruptedException e) {
                // either woken up early (OK) or shutting down (OK)
            }
        }
    }

    /**
     * Keeps resending the same message until processServerMessage returns true. A 500 code, a null
     * stream, a null envelope, a failed unmarshal or an unprocessed reply each wait and retry.
     * Only exceptions outside the inner try lead to erroredMessage.
     */
    protected void sendMessageAndProcessResponse(OutboundMsgQ msg) {
        try {
            int loopCount = 0;
            boolean processed = false;
            while (processed == false) {
                loopCount++;

                // Every 120 attempts, about an hour if each wait runs its full 30 s, an error is
                // logged to show the message is stuck.
                if ((loopCount % 120) == 0) {
                    lgr
                            .error("ServerCommunicationThreadImpl.sendMessageAndProcessResponse: stuck sending "
                                    + msg.getId() + ", loopCount = " + loopCount);
                }

                ServerTransport messageHandler;
                // Any target other than WEBSERVER goes to the app server.
                if (msg.getMsgTargetServer().equals(
                        OutboundMsgQDTO.TargetServer.WEBSERVER))
                    messageHandler = webserver;
                else
                    messageHandler = appserver;

                InputStream serverResponse = messageHandler.sendMessage(msg
                        .getMsg());

                // Shutting down leaves the message unprocessed.
                if (isShuttingDown) {
                    break;
                }

                if (messageHandler.getResponseCode() == 500
                        || serverResponse == null) {
                    if (!isShuttingDown) {
                        waitForNotifyTimeout(WAIT_NOTIFY_TIMEOUT);
                        continue;
                    }
                    break;
                }

                ServerMessageEnvelope sEnv;
                try {
                    sEnv = (ServerMessageEnvelope) marshaller
                            .unmarshall(serverResponse);
                    if (sEnv == null) {
                        waitForNotifyTimeout(WAIT_NOTIFY_TIMEOUT);
                        continue;
                    }
                } catch (Exception e) {
                    lgr.error("objectFromTransportStream failed", e);
                    waitForNotifyTimeout(WAIT_NOTIFY_TIMEOUT);
                    continue;
                }

                processed = serverMessageHandler.processServerMessage(sEnv, msg);
                if (!processed) {
                    waitForNotifyTimeout(WAIT_NOTIFY_TIMEOUT);
                }
            }

        } catch (Exception e) {
            lgr.error("sendMessageAndProcessResponse failed", e);
            erroredMessage(msg);
        }
    }

    /**
     * Hands the failed message to the interaction service and then pauses before the run loop
     * fetches the next message; this method does not retry it.
     */
    private void erroredMessage(OutboundMsgQ msg) {
        serverMessageHandler.processErroredMessage(msg);

        // service broken, which is not critical to sitting and listening
        // no need to tell listeners either
        waitForNotifyTimeout(WAIT_NOTIFY_TIMEOUT);
    }
}

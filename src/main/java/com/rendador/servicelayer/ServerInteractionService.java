package com.rendador.servicelayer;

import com.rendador.message.messages.impl.ServerMessageEnvelope;
import com.rendador.musicobject.OutboundMsgQ;

/**
 * Applies what the server answers to a sent message.
 */
public interface ServerInteractionService extends BaseService {
    public long getPingDelay();

    /**
     * True when the answer was processed and the message need not be sent again.
     */
    public boolean processServerMessage(ServerMessageEnvelope env, OutboundMsgQ msg);

    public void processErroredMessage(OutboundMsgQ msg);
}

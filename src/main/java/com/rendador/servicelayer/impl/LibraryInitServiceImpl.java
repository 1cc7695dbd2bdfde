package com.rendador.servicelayer.impl;

import com.rendador.message.messages.impl.ClientEvent;
import com.rendador.message.messages.impl.ClientMessageEnvelope;
import com.rendador.message.messages.impl.RendadorClientMessageFactoryImpl;
import com.rendador.message.messages.impl.ServerMessageEnvelope;
import com.rendador.message.transport.impl.ServerHttpPost;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.RendadorMarshaller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets this device's library id from the app server at start-up, before anything is queued: when
 * the library still has no id ("-1"), a NEW_LIBRARY message is posted right away and the id (and
 * any parameters) of the reply stored. When that fails (no network) the id stays "-1", and the
 * resolution service queues the request instead.
 */
public class LibraryInitServiceImpl extends BaseServiceImpl {
    private final LibraryService libService;
    private final MessagingService messService;
    private final RendadorMarshaller marshaller;
    private final ServerHttpPost transport;

    public LibraryInitServiceImpl(LibraryService libs, MessagingService ms, RendadorMarshaller marsh,
            ServerHttpPost transport) {
        this.libService = libs;
        this.messService = ms;
        this.marshaller = marsh;
        this.transport = transport;
    }

    public void ensureLibrary() {
        if (!"-1".equals(libService.getLibrary().getServerId())) {
            return;
        }
        List<ClientEvent> events = new ArrayList<ClientEvent>(1);
        events.add(new ClientEvent(ClientEvent.NEW_LIBRARY));
        ClientMessageEnvelope<List<ClientEvent>> env = new ClientMessageEnvelope<List<ClientEvent>>(
                RendadorClientMessageFactoryImpl.PROTOCOL_VERSION, events);
        env.setLib_id("-1");
        env.setMsg_type(ClientEvent.NEW_LIBRARY);
        byte[] body = marshaller.marshall(env);
        if (body == null) {
            return;
        }
        InputStream reply = transport.sendMessage(body);
        if (reply == null || transport.getResponseCode() != 200) {
            lgr.debug("LibraryInitServiceImpl: no library id from the server now");
            return;
        }
        Object o = marshaller.unmarshall(reply);
        if (o instanceof ServerMessageEnvelope) {
            ServerMessageEnvelope senv = (ServerMessageEnvelope) o;
            String libId = senv.getLib_id();
            if (libId != null && libId.length() > 0 && senv.getError() == null) {
                libService.updateLibraryId(libId);
            }
            if (!senv.getParameters().isEmpty()) {
                libService.setServerParameters(senv.getParameters());
                libService.parametersUpdated();
            }
        }
    }

    public void shutDown() {
        transport.shutDown();
    }
}

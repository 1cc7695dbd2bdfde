package com.rendador.servicelayer.impl;

import com.rendador.message.messages.impl.ClientEvent;
import com.rendador.message.messages.impl.ClientMessageEnvelope;
import com.rendador.message.messages.impl.ServerFileResponse;
import com.rendador.message.messages.impl.ServerMessageEnvelope;
import com.rendador.message.transport.SimulateServerMessage;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.RendadorMarshaller;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the file name out of a queued REQUEST_FILE message and makes the reply the app server would
 * send for the fetched file: a ServerMessageEnvelope with the file and the current library id,
 * marshalled with the same marshaller as the messages.
 */
public class SimulateServerMessageImpl implements SimulateServerMessage {
    private final LibraryService libService;
    private final RendadorMarshaller marshaller;

    public SimulateServerMessageImpl(LibraryService libs, RendadorMarshaller marsh) {
        this.libService = libs;
        this.marshaller = marsh;
    }

    public String getRequestedFile(byte[] message) {
        Object o = marshaller.unmarshall(message);
        if (o instanceof ClientMessageEnvelope) {
            Object payload = ((ClientMessageEnvelope<?>) o).getPayload();
            if (payload instanceof List) {
                for (Object ev : (List<?>) payload) {
                    if (ev instanceof ClientEvent
                            && ClientEvent.REQUEST_FILE.equals(((ClientEvent) ev).getKind())) {
                        return ((ClientEvent) ev).getName();
                    }
                }
            }
        }
        return null;
    }

    public InputStream createFileResponse(String name, byte[] data) {
        ServerMessageEnvelope env = new ServerMessageEnvelope();
        env.setLib_id(libService.getLibrary().getServerId());
        env.setFile(new ServerFileResponse(name, data));
        byte[] bytes = marshaller.marshall(env);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}

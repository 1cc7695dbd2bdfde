package com.rendador.servicelayer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rendador.message.messageobject.impl.GlobalSongSpec;
import com.rendador.message.messageobject.impl.MPXTags;
import com.rendador.message.messageobject.impl.TrackRecommendation;
import com.rendador.message.messages.impl.ClientEvent;
import com.rendador.message.messages.impl.ClientMessageEnvelope;
import com.rendador.message.messages.impl.ServerMessageEnvelope;
import com.rendador.message.messages.impl.ServerRecommendations;
import com.rendador.servicelayer.RendadorMarshaller;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * The manager's wire encoding, uuencode(gzip(JSON(message))), both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class UuencMarshallerTest {
    private final RendadorMarshaller wire = new UuencMarshaller(new GzipMarshaller(new JSONMarshaller()));

    @Test
    public void clientMessageGoesThroughTheWireFormatAndBack() throws Exception {
        ClientEvent track = new ClientEvent(ClientEvent.TRACK_ADDED);
        track.setLsid(7);
        track.setGsid(-7);
        MPXTags tags = new MPXTags();
        tags.setArtist("Artist");
        tags.setTitle("Title \u00e9");
        tags.setDuration(213.5f);
        track.setMpx_info(tags);
        ClientEvent recos = new ClientEvent(ClientEvent.REQUEST_RECOMMENDATIONS);
        recos.setPlids(Arrays.asList(-1L, 3L));
        List<ClientEvent> events = new ArrayList<ClientEvent>(Arrays.asList(track, recos));
        ClientMessageEnvelope<List<ClientEvent>> env = new ClientMessageEnvelope<List<ClientEvent>>(1L, events);
        env.setLib_id("42");

        byte[] bytes = wire.marshall(env);

        // plain ASCII uuencode around gzip around JSON that names the classes
        String text = new String(bytes, "US-ASCII");
        assertTrue(text.startsWith("begin 644 "));
        assertTrue(text.endsWith("`\nend\n"));
        byte[] gz = UuencMarshaller.decode(new ByteArrayInputStream(bytes));
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz));
        JSONObject json = new JSONObject(new String(readAll(in), "UTF-8"));
        assertEquals(ClientMessageEnvelope.class.getName(), json.getString("class"));
        assertEquals(ClientEvent.class.getName(),
                json.getJSONArray("payload").getJSONObject(0).getString("class"));

        ClientMessageEnvelope<?> back = (ClientMessageEnvelope<?>) wire.unmarshall(new ByteArrayInputStream(bytes));
        assertEquals("42", back.getLib_id());
        List<?> list = (List<?>) back.getPayload();
        ClientEvent t = (ClientEvent) list.get(0);
        assertEquals(7L, t.getLsid());
        assertEquals("Title \u00e9", t.getMpx_info().getTitle());
        assertEquals(213.5f, t.getMpx_info().getDuration(), 0f);
        assertEquals(Arrays.asList(-1L, 3L), ((ClientEvent) list.get(1)).getPlids());
    }

    @Test
    public void serverReplyKeepsTypedMapsAndBrokenInputGivesNull() {
        ServerMessageEnvelope env = new ServerMessageEnvelope();
        env.getGsid_map().put(7L, 9001L);
        TrackRecommendation tr = new TrackRecommendation();
        tr.setAsid(55);
        GlobalSongSpec alt = new GlobalSongSpec();
        alt.setGsid(9002);
        tr.getAlternates().add(alt);
        ServerRecommendations recos = new ServerRecommendations();
        recos.addServer_recommendation(3L, new ArrayList<TrackRecommendation>(Arrays.asList(tr)));
        env.setRecommendations(recos);
        env.getParameters().put("errdel", "3600000");

        ServerMessageEnvelope back = (ServerMessageEnvelope) wire.unmarshall(wire.marshall(env));

        assertEquals(Long.valueOf(9001L), back.getGsid_map().get(7L));
        TrackRecommendation trBack = back.getRecommendations().getServer_recommendations().get(3L).get(0);
        assertEquals(55L, trBack.getAsid());
        assertEquals(9002L, trBack.getAlternates().get(0).getGsid());
        assertEquals("3600000", back.getParameters().get("errdel"));

        assertNull(wire.unmarshall("no uuencoded data here".getBytes()));
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

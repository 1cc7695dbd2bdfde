package com.rendador.servicelayer.impl;

import com.rendador.android.SourceVideoHandler;
import com.rendador.message.messages.impl.ClientEvent;
import com.rendador.musicobject.SourceVideo;
import com.rendador.musicobject.Video;
import com.rendador.musicobject.dao.VideoDAO;
import com.rendador.musicobject.impl.VideoImpl;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.VideoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reports the device's videos to the server. Each resolve pass compares the videos on the device
 * (by location and modification time) with those already reported (table video): new or changed
 * ones are stored, removed ones deleted, and when anything changed the whole list is queued as
 * one VIDEOS event (items "title|artist|album|mimeType|duration|size").
 */
public class VideoServiceImpl extends BaseServiceImpl implements VideoService {
    private final SourceVideoHandler handler;
    private final MessagingService messService;
    private final VideoDAO vidDAO;

    public VideoServiceImpl(SourceVideoHandler handler, MessagingService ms, VideoDAO dao) {
        this.handler = handler;
        this.messService = ms;
        this.vidDAO = dao;
    }

    private static String key(SourceVideo v) {
        return v.getLocation() + "@" + v.getDateModified();
    }

    public void resolve() {
        List<SourceVideo> videos = handler.getVideos();
        if (videos == null) {
            return;
        }
        HashMap<String, Video> reported = new HashMap<String, Video>();
        for (Video v : vidDAO.readAll()) {
            reported.put(key(v), v);
        }
        boolean changed = false;
        ArrayList<String> items = new ArrayList<String>(videos.size());
        for (SourceVideo sv : videos) {
            items.add(sv.getTitle() + "|" + sv.getArtist() + "|" + sv.getAlbum() + "|"
                    + sv.getMimeType() + "|" + sv.getDuration() + "|" + sv.getSize());
            if (reported.remove(key(sv)) == null) {
                vidDAO.insert(toVideo(sv));
                changed = true;
            }
        }
        for (Video gone : reported.values()) {
            vidDAO.delete(gone.getId());
            changed = true;
        }
        if (changed) {
            messService.itemsChanged(ClientEvent.VIDEOS, items);
        }
    }

    private static Video toVideo(SourceVideo sv) {
        Video v = new VideoImpl();
        v.setTitle(sv.getTitle());
        v.setCategory(sv.getCategory());
        v.setArtist(sv.getArtist());
        v.setAlbum(sv.getAlbum());
        v.setDateTaken(sv.getDateTaken());
        v.setLanguage(sv.getLanguage());
        v.setTags(sv.getTags());
        v.setDescription(sv.getDescription());
        v.setLocation(sv.getLocation());
        v.setResolution(sv.getResolution());
        v.setDuration(sv.getDuration());
        v.setDateAdded(sv.getDateAdded());
        v.setDateModified(sv.getDateModified());
        v.setMimeType(sv.getMimeType());
        v.setLatitude(sv.getLatitude());
        v.setLongitude(sv.getLongitude());
        v.setSize(sv.getSize());
        return v;
    }
}

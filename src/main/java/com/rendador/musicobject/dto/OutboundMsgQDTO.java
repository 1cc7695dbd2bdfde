package com.rendador.musicobject.dto;

/**
 * A marshalled message waiting to be sent to a server (table outboundmsgq).
 */
public interface OutboundMsgQDTO {
    long getId();
    void setId(long id);
    byte[] getMsg();
    void setMsg(byte[] msg);
    String getMsgType();
    void setMsgType(String msgType);
    TargetServer getMsgTargetServer();
    void setMsgTargetServer(TargetServer msgTargetServer);

    /**
     * Server a queued message goes to: the app server (posted) or the web/file server (fetched).
     */
    public enum TargetServer {
        APPSERVER,
        WEBSERVER;
    }
}

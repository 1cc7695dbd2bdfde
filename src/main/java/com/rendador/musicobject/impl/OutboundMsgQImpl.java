package com.rendador.musicobject.impl;

import com.rendador.musicobject.OutboundMsgQ;
import com.rendador.musicobject.dto.impl.OutboundMsgQDTOImpl;

import java.sql.ResultSet;

/**
 * A queued outbound message. Pings are never stored; they carry the type PING_MSG_TYPE.
 */
public class OutboundMsgQImpl extends OutboundMsgQDTOImpl implements OutboundMsgQ {
    public static final String PING_MSG_TYPE = "PING";

    public OutboundMsgQImpl() {
        super();
        setMsgTargetServer(TargetServer.APPSERVER);
    }

    public OutboundMsgQImpl(ResultSet rs) {
        super(rs);
        if (getMsgTargetServer() == null) {
            setMsgTargetServer(TargetServer.APPSERVER);
        }
    }

    public boolean isPingMessage() {
        return PING_MSG_TYPE.equals(getMsgType());
    }
}

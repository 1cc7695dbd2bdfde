package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.OutboundMsgQDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind OutboundMsgQDTO; the ResultSet constructor loads the current row.
 */
public class OutboundMsgQDTOImpl implements OutboundMsgQDTO {
    private long id;
    private byte[] msg;
    private String msgType;
    private OutboundMsgQDTO.TargetServer msgTargetServer;

    public OutboundMsgQDTOImpl() {
    }

    public OutboundMsgQDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            msg = rs.getBytes("msg");
            msgType = rs.getString("msg_type");
            msgTargetServer = DTOColumns.toEnum(OutboundMsgQDTO.TargetServer.class, rs.getString("target_server"));
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "OutboundMsgQDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public byte[] getMsg() {
        return msg;
    }

    public void setMsg(byte[] msg) {
        this.msg = msg;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public OutboundMsgQDTO.TargetServer getMsgTargetServer() {
        return msgTargetServer;
    }

    public void setMsgTargetServer(OutboundMsgQDTO.TargetServer msgTargetServer) {
        this.msgTargetServer = msgTargetServer;
    }
}

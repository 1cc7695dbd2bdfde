package com.rendador.musicobject.dao;

import com.rendador.musicobject.OutboundMsgQ;
import com.rendador.musicobject.impl.OutboundMsgQImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * The persistent outbound message queue (table outboundmsgq), oldest message first.
 */
public class OutboundMsgQDAO extends BaseDAO<OutboundMsgQ> {

    protected OutboundMsgQ fromRow(ResultSet rs) {
        return new OutboundMsgQImpl(rs);
    }

    /**
     * Appends the message to the queue and sets its id.
     */
    public void insert(OutboundMsgQ msg) {
        msg.setId(insertRow("INSERT INTO outboundmsgq (msg, msg_type, target_server) VALUES (?, ?, ?)",
                msg.getMsg(), msg.getMsgType(), name(msg.getMsgTargetServer())));
    }

    /**
     * The oldest queued message, or null when the queue is empty.
     */
    public OutboundMsgQ readNext() {
        return queryFirst("SELECT * FROM outboundmsgq ORDER BY id LIMIT 1");
    }

    public ArrayList<OutboundMsgQ> readAll() {
        return query("SELECT * FROM outboundmsgq ORDER BY id");
    }

    public void delete(OutboundMsgQ msg) {
        delete(msg.getId());
    }

    public void delete(long id) {
        update("DELETE FROM outboundmsgq WHERE id = ?", id);
    }
}

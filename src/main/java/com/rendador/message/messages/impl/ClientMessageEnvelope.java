package com.rendador.message.messages.impl;

import com.rendador.android.AndroidUtil;
import com.rendador.SystemInfo;

/**
 * What the client sends: a protocol version, the library id the server gave this device ("-1"
 * before it has one), a message type, the environment string, and the payload (for the manager
 * a list of ClientEvent). Field names are the JSON keys.
 *
 * @param <T> payload type
 */
public class ClientMessageEnvelope<T> {
    private long version;
    private String lib_id = "-1";
    private String msg_type;
    private String environment;
    private T payload;

    public ClientMessageEnvelope() {
    }

    public ClientMessageEnvelope(long version, T payload) {
        this.version = version;
        this.payload = payload;
        this.environment = getEnvironMent();
    }

    /**
     * ";"-separated key=value pairs: device id, imei, platform, OS release and protocol version.
     */
    public String getEnvironMent() {
        return "device=" + AndroidUtil.getDeviceId()
                + ";imei=" + AndroidUtil.getImei()
                + ";platform=" + SystemInfo.OS()
                + ";os=" + android.os.Build.VERSION.RELEASE
                + ";version=" + version;
    }

    public long getVersion() {
        return version;
    }

    public String getLib_id() {
        return lib_id;
    }

    public void setLib_id(String lib_id) {
        this.lib_id = lib_id;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getEnvironment() {
        return environment;
    }

    public T getPayload() {
        return payload;
    }
}

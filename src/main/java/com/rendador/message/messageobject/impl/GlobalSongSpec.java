package com.rendador.message.messageobject.impl;

/**
 * A server song ("global song"): its server id (gsid), where it can be auditioned and bought,
 * and its tags. For local tracks the audition url is the file path and the purchase url "l".
 * Field names are the JSON keys.
 */
public class GlobalSongSpec {
    private long gsid;
    private String audition_url;
    private String purchase_url;
    private MPXTags mpx_info;

    public GlobalSongSpec() {
    }

    public long getGsid() {
        return gsid;
    }

    public void setGsid(long gsid) {
        this.gsid = gsid;
    }

    public String getAudition_url() {
        return audition_url;
    }

    public void setAudition_url(String audition_url) {
        this.audition_url = audition_url;
    }

    public String getPurchase_url() {
        return purchase_url;
    }

    public void setPurchase_url(String purchase_url) {
        this.purchase_url = purchase_url;
    }

    public MPXTags getMpx_info() {
        return mpx_info;
    }

    public void setMpx_info(MPXTags mpx_info) {
        this.mpx_info = mpx_info;
    }
}

/*
 * Holds a user id and a zip code; setDemo keeps the old zip on null.
 */
package com.rendador.data;

public class User {
    protected String id;
    private String zip;

    protected void setDemo(String zip) {
        if (zip != null) {
            this.zip = zip;
        }
    }
        
    public String getId() {
        return id;
    }
}

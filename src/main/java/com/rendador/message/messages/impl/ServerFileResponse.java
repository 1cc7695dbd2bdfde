package com.rendador.message.messages.impl;

/**
 * A file fetched from the web server for a REQUEST_FILE message: its name, whether it was found,
 * and its bytes (base64 text in JSON, as org.json has no byte type).
 */
public class ServerFileResponse {
    private String name;
    private boolean found;
    private String data;

    public ServerFileResponse() {
    }

    public ServerFileResponse(String name, byte[] bytes) {
        this.name = name;
        this.found = bytes != null;
        if (bytes != null) {
            this.data = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
        }
    }

    public String getName() {
        return name;
    }

    public boolean isFound() {
        return found;
    }

    /**
     * The file bytes, or null when the file was not found.
     */
    public byte[] getData() {
        return data == null ? null : android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
    }
}

package com.rendador.servicelayer;

import com.rendador.message.messages.impl.ServerFileResponse;

/**
 * Receives the file the server sent for a requested signature code upgrade.
 */
public interface SignatureCodeUpgradeService {
    public void handleDownloadComplete(ServerFileResponse response);
}

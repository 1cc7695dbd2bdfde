/*
 * Requests the newest signature-code jar from the server, throttled to at most one request per
 * hour. It also builds the timestamped local file names used to store such a jar. The constructor
 * registers the instance as a server-parameter listener with the library service. The update and
 * download-complete callbacks have empty bodies here.
 */
package com.rendador.servicelayer.impl;

import com.rendador.log.Logger;
import com.rendador.message.messages.impl.ServerFileResponse;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.ServerParameterUpdateListener;
import com.rendador.servicelayer.SignatureCodeUpgradeService;
import com.rendador.servicelayer.SignatureService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureCodeUpgradeServiceImpl implements
  ServerParameterUpdateListener, SignatureCodeUpgradeService {
    /**
     * Shared by all instances because it is static.
     */
    protected static Logger lgr = Logger.getRootLogger();

    protected SignatureService sigSvc;
    protected LibraryService libSvc;
    protected File rendadorAppDir;
    protected MessagingService mess;
    
    /**
     * Starts at 0 so the first scheduleDownload call always passes the throttle check.
     */
    protected long lastRequestedAt = 0;
    /**
     * 3,600,000 ms.
     */
    protected long ONE_HOUR = 1000 * 60 * 60;
    /**
     * 12 hours, or 43,200,000 ms.
     */
    protected long DELAY_MS_BETWEEN_CHECKS = 12 * ONE_HOUR;
    protected long DELAY_MS_BETWEEN_DOWNLOADS = 1 * ONE_HOUR;

    /**
     * The server file is requested as '<server code release>/latest_sig_code.jar'.
     * Files on the client are named 'sig' + System.currentTimeMillis() followed
     * by the extension .jar (or .tmp for temporary files).
     */
    protected String LATEST_SIG_CODE_VERSION_KEY = "sigvers";
    /**
     * Appended to the release string; for example, release "R" gives "R/latest_sig_code.jar".
     */
    protected String FILE_NAME_ON_SERVER = "latest_sig_code.jar";
    protected String BASE_NAME_PREFIX = "sig";
    protected String BASE_NAME_SUFFIX = ".jar";
    protected String TEMP_NAME_SUFFIX = ".tmp";

    protected String serverCodeRelease;
    
    public SignatureCodeUpgradeServiceImpl(SignatureService s, LibraryService l, MessagingService mess, File appDir, String buildRelease) {
        this.sigSvc = s;
        this.libSvc = l;
        this.rendadorAppDir = appDir;
        this.mess = mess;
        this.serverCodeRelease = buildRelease;
        // Registering from the constructor passes this before it is fully built; all fields are
        // assigned on the lines above.
        libSvc.registerUpdateListener(this);
    }

	public void processUpdate() {
	}
	
	protected void scheduleDownload(String serverVersion, String currentVersion) {
        // Fires only when more than an hour has passed since the last request. For example, a
        // request at t=0 blocks further requests until t is greater than 3,600,000. Neither
        // version argument is read.
        if ((this.lastRequestedAt + DELAY_MS_BETWEEN_DOWNLOADS) < System.currentTimeMillis()) {
            mess.requestFile(this.generateRequestFileName());
            // The timestamp is taken after the request, so the hour counts from when requestFile
            // returned.
            this.lastRequestedAt = System.currentTimeMillis();
        }
	}
	
	protected String generateRequestFileName() {
        return serverCodeRelease + "/" + FILE_NAME_ON_SERVER;
	}
	
	protected String generateBaseName() {
		// Produces names like "sig" + millis + ".jar"; two calls in the same millisecond give the
		// same name.
		return BASE_NAME_PREFIX + System.currentTimeMillis() + BASE_NAME_SUFFIX;
	}
	
	protected String generateTemporaryName() {
		return BASE_NAME_PREFIX + System.currentTimeMillis() + TEMP_NAME_SUFFIX;
	}
	
	public void handleDownloadComplete(ServerFileResponse response) {
	}
	
	/**
	 * Returns true after writing all bytes, and false if any IOException occurred, which is
	 * logged. The finally block closes the stream again so the file is closed even when the write
	 * fails.
	 */
	protected boolean savetoFile(File f, byte[] b) {
	    boolean suc = true;
        BufferedOutputStream bo = null;
        try {
            bo = new BufferedOutputStream( new FileOutputStream(f));
            bo.write(b);
            bo.close();
        } catch (IOException e) {
            lgr.error(e,e);
            suc = false;
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException ignored) {
                }
            }
        }

        return suc;
	}
	

}

package com.rendador.servicelayer.impl;

import com.rendador.musicobject.dao.SignatureRequestDAO;
import com.rendador.musicobject.dao.TrackSignatureValueDAO;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.SignatureService;
import com.rendador.servicelayer.TrackService;

/**
 * Stand-in for the track fingerprint (signature) service: the code that computed and uploaded
 * audio signatures is not part of this tree (it was loaded at run time, see
 * SignatureCodeUpgradeServiceImpl), so start and shutDown have nothing to run.
 */
public class SignatureServiceImpl extends BaseServiceImpl implements SignatureService {
    protected final SignatureRequestDAO sigDAO;
    protected final TrackSignatureValueDAO valDAO;
    protected final MessagingService messService;
    protected final TrackService trackService;

    public SignatureServiceImpl(SignatureRequestDAO sigDAO, TrackSignatureValueDAO valDAO,
            MessagingService ms, TrackService ts) {
        this.sigDAO = sigDAO;
        this.valDAO = valDAO;
        this.messService = ms;
        this.trackService = ts;
    }
}

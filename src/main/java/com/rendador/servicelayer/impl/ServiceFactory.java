/*
 * Builds the service-layer objects one at a time and keeps the most recent instance of each in a
 * field. Each create method constructs one implementation from the DAOs and handlers passed in,
 * plus whichever sibling services the factory already holds. Because those fields start as null
 * and are read at construction time, call order decides what each service receives. For example,
 * createMessagingService reads libSvc, so createLibraryService has to run first. Calling a create
 * method again replaces the stored instance, but services built earlier keep the instance they
 * were given.
 */
package com.rendador.servicelayer.impl;

import android.content.Context;

import com.pelmevan.ClientProcessingStarter;
import com.pelmevan.source.dao.SourceManager;
import com.rendador.android.RendadorLocationManager;
import com.rendador.android.PackageHandler;
import com.rendador.android.ServerParamHandler;
import com.rendador.android.SourceVideoHandler;
import com.rendador.message.messages.ClientMessageFactory;
import com.rendador.musicobject.dao.AndroidPackageDAO;
import com.rendador.musicobject.dao.CleanupResourceDAO;
import com.rendador.musicobject.dao.GlobalSongDAO;
import com.rendador.musicobject.dao.GlobalSongSourceDAO;
import com.rendador.musicobject.dao.LibraryDAO;
import com.rendador.musicobject.dao.OutboundMsgQDAO;
import com.rendador.musicobject.dao.PlaylistDAO;
import com.rendador.musicobject.dao.PlaylistTrackDAO;
import com.rendador.musicobject.dao.RatingArtistDAO;
import com.rendador.musicobject.dao.RatingSongDAO;
import com.rendador.musicobject.dao.RecoAlternateDAO;
import com.rendador.musicobject.dao.RecommendationDAO;
import com.rendador.musicobject.dao.SignatureRequestDAO;
import com.rendador.musicobject.dao.TrackDAO;
import com.rendador.musicobject.dao.TrackSignatureValueDAO;
import com.rendador.musicobject.dao.VideoDAO;
import com.rendador.musicobject.dao.WishlistDAO;
import com.rendador.osspecific.RendaDorIPC;
import com.rendador.servicelayer.AndroidPackageService;
import com.rendador.servicelayer.CleanupResourceService;
import com.rendador.servicelayer.GlobalSongService;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.RendadorMarshaller;
import com.rendador.servicelayer.PlaylistService;
import com.rendador.servicelayer.PresentationLayerService;
import com.rendador.servicelayer.RatingService;
import com.rendador.servicelayer.RecommendationService;
import com.rendador.servicelayer.ResolutionService;
import com.rendador.servicelayer.ServerInteractionService;
import com.rendador.servicelayer.ShoppingCartService;
import com.rendador.servicelayer.SignatureCodeUpgradeService;
import com.rendador.servicelayer.SignatureService;
import com.rendador.servicelayer.SourceService;
import com.rendador.servicelayer.StopService;
import com.rendador.servicelayer.TrackService;
import com.rendador.servicelayer.VideoService;

import java.util.Properties;

public class ServiceFactory {
    /**
     * Configuration passed through unchanged to the presentation-layer service.
     */
    protected Properties             props;
    /**
     * The fields below are each assigned only by their create method, and they stay null until
     * that method has run. Any create method that reads one of them before then passes null to the
     * constructor.
     */
    protected PlaylistService        playService;
    protected GlobalSongService      gsService;
    protected RecommendationService  recoService;
    protected ShoppingCartService    cartService;
    protected TrackService           trackService;
    protected ResolutionService      resolveService;
    protected SignatureService       sigService;
    protected SourceService          srcService;
    protected PresentationLayerService presoService;
    protected MessagingService       mesgService;
    protected CleanupResourceService clSvc;
    /**
     * Typed as the implementation class, because createPresoService passes it on as one.
     */
    protected StopServiceImpl        stopService;
    protected LibraryServiceImpl     libSvc;
    protected ServerInteractionService servInteractService;
    protected SignatureCodeUpgradeService sigCodeUpgradeService;
    protected RatingService ratingService;
    protected AndroidPackageService pkgService;
    protected VideoService vidService;
    
    protected com.rendador.ManagerStarter starter;
    
    /**
     * Only stores its arguments and builds no services, so every service field is still null
     * afterwards.
     */
    public ServiceFactory(Properties props, com.rendador.ManagerStarter starter ) {
        this.props=props;
        this.starter = starter;
    }


    public CleanupResourceService createCleanupResourceService(
    		CleanupResourceDAO cDao) {
        // Takes only its DAO and no sibling services, so it can be created at any point in the
        // sequence.
        clSvc = new CleanupResourceServiceImpl(cDao);
        return clSvc;
    }
    
    public GlobalSongService createGlobalSongService(GlobalSongDAO gsDAO, GlobalSongSourceDAO gssDAO) {
        // Many other services read gsService, so it should be created before rating,
        // recommendation, cart, track, playlist and presentation services.
        gsService = new GlobalSongServiceImpl(gsDAO,gssDAO);
        return gsService;
    }

    public PlaylistService createPlaylistService(PlaylistDAO plDAO, PlaylistTrackDAO pltrkDAO, RendaDorIPC _map) {
        // This service reads the most sibling fields: track, rating, recommendation, cart,
        // messaging, global song and source services. Each of these must already be created or it
        // is passed as null.
        playService = new PlaylistServiceImpl(
                plDAO,
                trackService,
                ratingService,
                recoService,
                cartService,
                mesgService,
                gsService,
                srcService,
                _map);
        return playService;
    }
    
    public RatingService createRatingService(RatingSongDAO rsDAO, RatingArtistDAO raDAO) {
    	// Needs gsService and mesgService to exist already.
    	ratingService = new RatingServiceImpl(rsDAO, raDAO, gsService, mesgService);
        return ratingService;
    }
    
    public RecommendationService createRecommendationService(RecommendationDAO recDAO, RecoAlternateDAO ralDAO) {
        // Reads ratingService and trackService, so it belongs after createRatingService and
        // createTrackService.
        recoService = new RecommendationServiceImpl(recDAO,ralDAO,gsService,ratingService, trackService);
        return recoService;
    }
    
    public ShoppingCartService createShoppingCartService(WishlistDAO wlDAO) {
        cartService = new ShoppingCartServiceImpl(wlDAO,gsService);
        return cartService;
    }
    
    public TrackService createTrackService(TrackDAO trDAO, PlaylistTrackDAO pldao) {
        // Reads mesgService at construction. Tracks built before createMessagingService are given
        // a null messaging service.
        trackService = new TrackServiceImpl(trDAO,gsService, pldao, mesgService);
        return trackService;
    }
    public ResolutionService createResolutionService() {
        // Takes no DAOs and is wired entirely from sibling fields. Its seven dependencies include
        // libSvc, pkgService and vidService.
        resolveService = new ResolutionServiceImpl(playService, trackService,srcService,mesgService,libSvc,pkgService, vidService);
        return resolveService;
    }
    
    public SignatureService createSignatureService(SignatureRequestDAO sigDAO, TrackSignatureValueDAO valDOA) {
        // Depends on mesgService and trackService being created first.
        sigService = new SignatureServiceImpl(sigDAO, valDOA, mesgService, trackService);
        return sigService;
    }

    
    /**
     * The marsh and serializing marshallers are separate parameters and are passed in that order.
     * The third constructor argument is libSvc, read from the field.
     */
    public MessagingService createMessagingService(OutboundMsgQDAO qDAO, ClientMessageFactory cf, RendadorMarshaller marsh, RendadorLocationManager locMgr, RendadorMarshaller serializing) {
        mesgService = new MessagingServiceImpl(qDAO, cf, libSvc, marsh, locMgr, serializing);
        return mesgService;
    }
    
    public ServerInteractionService createServerInteractionService() {
        // Wired from six stored services, including sigCodeUpgradeService, which no method in this
        // class assigns.
        servInteractService = new ServerInteractionServiceImpl(playService, trackService, mesgService, sigService, libSvc, sigCodeUpgradeService);
        return servInteractService;
    }
    
    public SourceService createSourceService(SourceManager srcManager) {
        srcService = new SourceServiceImpl(srcManager);
        return srcService;
    }
    
    public PresentationLayerService createPresoService(RendaDorIPC _map) {
        // Also receives the factory's Properties and the stored stopService, so createStopService
        // should precede it.
        presoService = new PresentationLayerServiceImpl(playService, gsService, srcService,_map, props, recoService,libSvc,trackService, stopService);
        return presoService;
    }

    public StopService createStopService(ClientProcessingStarter clientProcessStarter, String errorFile, String errorUrl, Context context) {
        // Reads libSvc from the field, and the library must be created before this.
        stopService = new StopServiceImpl(clientProcessStarter, errorFile, libSvc, errorUrl, context);
        return stopService;
    }
    
    public LibraryService createLibraryService(LibraryDAO libDAO, ServerParamHandler paramh) {
        // Other services read libSvc: messaging, stop, resolution, server interaction and
        // presentation services.
        libSvc = new LibraryServiceImpl(libDAO, paramh);
        return libSvc;
    }
    
    public AndroidPackageService createPackageService(PackageHandler handler, AndroidPackageDAO pkgDAO ){
    	// Captures mesgService at construction, so messaging should be created first.
    	pkgService = new AndroidPackageServiceImpl(handler, mesgService, pkgDAO);
    	return pkgService;
    }


	public VideoService createVideoService(SourceVideoHandler handler, VideoDAO vidDAO) {
		// Same ordering rule as the package service: mesgService must already exist.
		vidService = new VideoServiceImpl(handler, mesgService, vidDAO );
		return vidService;
	}


	
}

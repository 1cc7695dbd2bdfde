/*
 * Builds the app's DAOs and services in a fixed order and keeps them in fields for callers to
 * fetch through getters. init creates the service factory, the library service and the stop
 * service, and goes on only if the stop service's init returns true. It then builds the message
 * factory and marshallers, IPC, core services, source store, library-init service, presentation
 * layer and server communication thread, each step using objects made by earlier ones.
 * Synchronized start methods later launch the communication thread, signature service and
 * resolution services, each recording a flag that shutdown reads to stop only what was started.
 */
package com.rendador;

import android.content.Context;

import com.pelmevan.ClientProcessingStarter;
import com.pelmevan.source.dao.SourceManager;
import com.rendador.android.AndroidUtil;
import com.rendador.android.RendaDorServiceImpl;
import com.rendador.android.RendadorLocationManager;
import com.rendador.android.RendadorLocationManagerImpl;
import com.rendador.android.RendadorNetworkStateListener;
import com.rendador.android.PackageHandler;
import com.rendador.android.ServerParamHandler;
import com.rendador.android.SourceVideoHandler;
import com.rendador.external.RendadorExternalService;
import com.rendador.log.Logger;
import com.rendador.message.messages.ClientMessageFactory;
import com.rendador.message.messages.impl.RendadorClientMessageFactoryImpl;
import com.rendador.message.transport.ServerTransport;
import com.rendador.message.transport.SimulateServerMessage;
import com.rendador.message.transport.impl.ServerHttpGet;
import com.rendador.message.transport.impl.ServerHttpPost;
import com.rendador.musicobject.dao.AndroidPackageDAO;
import com.rendador.musicobject.dao.CleanupResourceDAO;
import com.rendador.musicobject.dao.DAOFactory;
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
import com.rendador.osspecific.IPCFactory;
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
import com.rendador.servicelayer.impl.GzipMarshaller;
import com.rendador.servicelayer.impl.JSONMarshaller;
import com.rendador.servicelayer.impl.LibraryInitServiceImpl;
import com.rendador.servicelayer.impl.SerializingMarshaller;
import com.rendador.servicelayer.impl.ServerCommunicationThreadImpl;
import com.rendador.servicelayer.impl.ServiceFactory;
import com.rendador.servicelayer.impl.SimulateServerMessageImpl;
import com.rendador.servicelayer.impl.UuencMarshaller;
import com.rendador.source.impl.android.SourceManagerImpl;
import com.rendador.source.impl.android.StoreUtilImpl;

import java.util.Properties;

public class DatabaseDrivenStarter  {
	
	/**
	 * Shared root logger; used here only to report an exception thrown from init.
	 */
	protected static final Logger lgr = Logger.getRootLogger();
	private ClientMessageFactory cmf;
	private MessagingService messService;
	private TrackService trackService;
	private GlobalSongService gsService;
	private PlaylistService plService;
	private RecommendationService recService;
	private RatingService rsService;
	private ShoppingCartService scService;
	private ResolutionService resolService;
	private SourceService srcService;
	private SourceManager srcManager;
	private RendadorExternalService rendadorWebService;
	private ServerCommunicationThreadImpl serverComThread; 
	private ClientProcessingStarter clientProcessStarter;
	private PresentationLayerService presoService;
	private CleanupResourceService cleanupResourceService;
	private LibraryService libService;
	private RendaDorIPC ipc;
	private ServiceFactory serviceFactory;
	private Properties appProperties;
	private ServerTransport serverTransport;
	private ServerHttpGet webserverTransport; 
	/**
	 * Uuencode over gzip over JSON; this and serializing stay null until createMarshallers runs
	 * from initFactories.
	 */
	private RendadorMarshaller marshaller;
	/**
	 * Same uuencode and gzip layers, but over the serializing marshaller instead of JSON.
	 */
	private RendadorMarshaller serializing;

	private LibraryInitServiceImpl libInitSvc;
	private StopService stopService;
	private RendadorNetworkStateListener listener;
	/**
	 * Set once initAndStartResolutionServices has run; blocks a second start and tells shutdown to
	 * stop the resolution and source services.
	 */
	private boolean isResolveInited = false;
	private ServerInteractionService serverInteractService;
	/**
	 * These flags record what was started so shutdown stops only those parts; each start or
	 * shutdown step sets or clears its flag.
	 */
	protected boolean isCommoThreadStarted = false;
	protected boolean isSigSvcStarted = false;
	protected boolean isStopStarted = false;
    private SignatureService sigService;
    private SignatureCodeUpgradeService sigCodeUpgradeService;
    private AndroidPackageService pkgService;
    private VideoService vidService;
    private StoreUtilImpl stru;
    private Context context;
    private RendadorLocationManager locationManager;
    
	public DatabaseDrivenStarter (Properties appProperties, ClientProcessingStarter cps, Context context) {
		this.appProperties = appProperties;
		this.clientProcessStarter = cps;
		this.context = context;
	}

	public StoreUtilImpl getStoreUtils() {
		return stru;
	}
	
	/**
	 * Any constructor exception is rethrown unchecked, so init's catch logs it and init returns
	 * false.
	 */
	protected void createMarshallers() {
		try {
			marshaller = new UuencMarshaller(new GzipMarshaller(new JSONMarshaller()));
			serializing = new UuencMarshaller(new GzipMarshaller(new SerializingMarshaller()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns true only when every step finishes; a false from the stop service skips the rest
	 * with no log entry, and any exception is logged and also yields false.
	 */
	public boolean init () {
		boolean retVal = false; //init logging must be the very first call in this method
		try {
			initLogging();
	
			// The factory must exist first, since initLibrary, initStop and every later service
			// creation go through it.
			serviceFactory = createServiceFactory(appProperties);
			
			initLibrary();	//init library first because other systems are dependent on it
				
			if (initStop()) {
				// Needs libService for the client message factory, and must precede
				// initCoreServices, which hands cmf and both marshallers to the messaging service.
				initFactories();
				
				// Runs before the core services because the playlist service is created with ipc.
				initIPC();
								
				// Creates messService, which createLibInitSvc and initServerCommunicationThread
				// both depend on.
				initCoreServices();
				
				initSource();
				
				createLibInitSvc();
																
				initPresentationLayerService();
				
				// Kept last because it needs messService, libService and both marshallers already
				// built.
				initServerCommunicationThread();		
				
				retVal = true;
			}	
		}
		catch (Exception e) {
			lgr.error("DatabaseDrivenStarter.init failed:", e);
		}	
		return retVal;
	}

	/**
	 * Uses its own POST transport to ServerURL, separate from the one the communication thread
	 * gets.
	 */
	protected void createLibInitSvc() {
		String server = appProperties.getProperty("ServerURL");
		ServerHttpPost serverTransportLoc = new ServerHttpPost(server, clientProcessStarter);
		libInitSvc = new LibraryInitServiceImpl(libService, messService, marshaller, serverTransportLoc);		
	}

	protected ServiceFactory createServiceFactory(Properties prop) {
		return new ServiceFactory(prop, clientProcessStarter);
	}

	/**
	 * isStopStarted is set before the init result is known, so shutdown tries to stop the stop
	 * service even when its init returned false.
	 */
	private boolean initStop() {
		stopService = serviceFactory.createStopService(
				clientProcessStarter, 
				AndroidUtil.getErrorLogFile(), 
				appProperties.getProperty("ErrorLogURL"),
				context);
				isStopStarted = true;
				return stopService.init();
	}

	/**
	 * Wires a POST transport to ServerURL and a GET transport on ServerFilePort, which answers
	 * through a simulated server message built on the library service and JSON marshaller. Both go
	 * to the network state listener and the thread. The thread is handed back to messService but
	 * not started; startCommunicationThread does that.
	 */
	private void initServerCommunicationThread() {
		assert(messService != null);
		serverInteractService = serviceFactory.createServerInteractionService();
		
		String server = appProperties.getProperty("ServerURL");
		serverTransport = new ServerHttpPost(server, clientProcessStarter);
		
		String webserverPort = appProperties.getProperty("ServerFilePort");
		SimulateServerMessage sim = new SimulateServerMessageImpl(libService, marshaller);
		webserverTransport = new ServerHttpGet(webserverPort, sim);
		
		listener = new RendadorNetworkStateListener(context, serverTransport, webserverTransport);
		
		serverComThread = new ServerCommunicationThreadImpl(messService, serverTransport, serverInteractService, 
				marshaller, webserverTransport, serializing);
		messService.setServerCommunicationThread(serverComThread);
	}
	
	/**
	 * Stops the library-init service, then each started part in turn. The signature and stop flags
	 * are cleared only if their shutDown returns normally, so a later call retries them; the
	 * resolution flag is cleared either way. Any other exception, such as from the communication
	 * thread, is swallowed and skips every step after it.
	 */
	public synchronized void shutdown () {
		try {
			if (libInitSvc != null) 
				libInitSvc.shutDown();
			if (isCommoThreadStarted) {
				getServerCommunicationThread().shutDown();
				isCommoThreadStarted = false;
			}
			if (isSigSvcStarted) { 
				try { getSignatureService().shutDown(); isSigSvcStarted = false; } catch (RuntimeException e) {}
			}
			if (isResolveInited) {
				try { resolService.shutDown(); } catch (RuntimeException e) {}
				try { getSourceService().shutdown(); } catch (RuntimeException e) {}
				isResolveInited = false;
			}
			if (isStopStarted) {
				try { getStopService().shutDown(); isStopStarted = false; } catch (RuntimeException e) { }
			}
			if(listener != null) {
				listener.shutdown();
				listener = null;
			}
		}
		catch (Exception e) {
			
		}
	}
	
    /**
     * On Android the IPC object is only fetched; on other systems it is also opened with its own
     * file name.
     */
    private void initIPC () {
        IPCFactory fact = new IPCFactory();
        if (SystemInfo.OS() == SupportedOS.Android) {
        	ipc = fact.getRendadorIPC();
        } else {
        	ipc = fact.getRendadorIPC();
        	ipc.open(ipc.getFileName());
        }
    }	

	/**
	 * On Android the IPC object is cast to RendaDorServiceImpl and given the presentation, track,
	 * global song, playlist and library services; the OSX branch does nothing.
	 */
	private void initPresentationLayerService () {
        presoService = serviceFactory.createPresoService(ipc);
        
		if(SystemInfo.OS()==SupportedOS.OSX) {
			//OSX ok
		}
		else if(SystemInfo.OS() == SupportedOS.Android) {
			((RendaDorServiceImpl) ipc).setServices(presoService, trackService, gsService, plService, libService);
		}
	}
	
	private void initFactories() {
		cmf = new RendadorClientMessageFactoryImpl(libService.getLibrary());
		createMarshallers();
	}
	
	private void logEnvironment() {
		String [] env = new String [] {
			"java.version",
			"java.vendor",
			"java.runtime.name",
			"java.runtime.version",
			"java.home",
			"os.name",
			"os.arch",
			"os.version",
			"user.language",
			"user.region",
			"java.endorsed.dirs",
		};
		for (String key : env) {
			System.getProperty(key);
		}
	}
	
	/**
	 * Called by init and again by initAndStartResolutionServices, so each call replaces stru and
	 * srcManager with new instances; it needs trackService, so it must follow initCoreServices.
	 */
	private void initSource() {
		stru = new StoreUtilImpl(context);
		srcManager = new SourceManagerImpl(appProperties, context, stru, trackService);

	}

	/**
	 * The library service built here feeds initFactories and the location manager created in
	 * initCoreServices.
	 */
	private void initLibrary() {
		LibraryDAO libDAO = DAOFactory.createLibraryDAO();
		ServerParamHandler spm = AndroidUtil.getParamHandler();
        libService = serviceFactory.createLibraryService(libDAO, spm);
	}

	/**
	 * A no-op while isResolveInited is true; after shutdown clears it, a call rebuilds the source
	 * objects and starts a new resolution service.
	 */
	public synchronized void initAndStartResolutionServices () {
		if (isResolveInited == false) {
			initSource();
			srcService = serviceFactory.createSourceService(srcManager);
			// The playlist service is null if init never reached initCoreServices; then no source
			// service is attached.
			if (plService != null) {
				plService.setSourceService(srcService);
			}

			resolService = serviceFactory.createResolutionService();
			resolService.start();
			isResolveInited = true;
		}
	}
	
	/**
	 * libInitSvc exists only after init got past createLibInitSvc, so init must have succeeded
	 * first.
	 */
	public synchronized void runLibraryInit () {
		libInitSvc.ensureLibrary();
	}

	/**
	 * Starts the thread at most once until shutdown clears the flag.
	 */
	public synchronized void startCommunicationThread () {
		if (isCommoThreadStarted == false) {
			getServerCommunicationThread().start();
			isCommoThreadStarted = true;
		}
	}
	
	/**
	 * Unlike startCommunicationThread this has no started check; each call starts the signature
	 * service and sets the flag shutdown reads.
	 */
	public synchronized void startSigSvc () {
		getSignatureService().start();
		isSigSvcStarted = true;
	}

	/**
	 * DAOs are local and reach only the services they are passed to. The global-song DAO is built
	 * on the global-song-source DAO, and the playlist-track DAO is shared by the track and
	 * playlist services.
	 */
	private void initCoreServices () {
		GlobalSongSourceDAO gssDAO = DAOFactory.createGlobalSongSourceDAO();
		GlobalSongDAO gsDAO = DAOFactory.createGlobalSongDAO(gssDAO);
		OutboundMsgQDAO outqDAO = DAOFactory.createOutboundMsgQDAO();
		PlaylistDAO plDAO = DAOFactory.createPlaylistDAO();
		PlaylistTrackDAO pltrkDAO = DAOFactory.createPlaylistTrackDAO();
		RatingArtistDAO raDAO = DAOFactory.createRatingArtistDAO();
		RatingSongDAO rsDAO = DAOFactory.createRatingSongDAO();
		RecoAlternateDAO ralDAO = DAOFactory.createRecoAlternateDAO();
		RecommendationDAO recDAO = DAOFactory.createRecommendationDAO();
		SignatureRequestDAO srDAO = DAOFactory.createSignatureRequestDAO();
		TrackSignatureValueDAO tsvalDAO = DAOFactory.createTrackSignatureValueDAO();
		TrackDAO trDAO = DAOFactory.createTrackDAO();
		WishlistDAO wlDAO = DAOFactory.createWishlistDAO();
		CleanupResourceDAO clDAO = DAOFactory.createCleanupResourceDAO();
		AndroidPackageDAO pkgDAO = DAOFactory.createPackageDAO();
		VideoDAO vidDAO = DAOFactory.createVideoDAO();
		
		
		cleanupResourceService = serviceFactory.createCleanupResourceService(clDAO);
		
		gsService = serviceFactory.createGlobalSongService(gsDAO, gssDAO);

		// Needs libService, so initLibrary must have run earlier in init.
		locationManager = new RendadorLocationManagerImpl(context, libService);
		
		// cmf and both marshallers come from initFactories; if it had not run, null values would
		// be passed here.
		messService = serviceFactory.createMessagingService(outqDAO, cmf, marshaller, locationManager, serializing);
		
		trackService = serviceFactory.createTrackService(trDAO, pltrkDAO);
		
		pkgService = serviceFactory.createPackageService(new PackageHandler(), pkgDAO);
		vidService = serviceFactory.createVideoService(new SourceVideoHandler(context), vidDAO);

		rsService = serviceFactory.createRatingService(rsDAO, raDAO);
		
		recService = serviceFactory.createRecommendationService(recDAO, ralDAO);

		scService = serviceFactory.createShoppingCartService(wlDAO);

		// ipc must already be set by initIPC.
		plService = serviceFactory.createPlaylistService(plDAO, pltrkDAO, ipc);
		
		sigService = serviceFactory.createSignatureService(srDAO, tsvalDAO);
		
	}
	
	public GlobalSongService getGlobalSongService() {
		return gsService;
	}

	public PlaylistService getPlaylistService() {
		return plService;
	}
	
	public RecommendationService getRecommendationService() {
		return recService;
	}
	
	public RatingService getRatingService() {
		return rsService;
	}

	public ShoppingCartService getShoppingCartService() {
		return scService;
	}
	
	public TrackService getTrackService() {
		return trackService;
	}

	/**
	 * Null until initAndStartResolutionServices has run.
	 */
	public ResolutionService getResolutionService() {
	    return resolService;
	}
	
	/**
	 * Null until initAndStartResolutionServices has run.
	 */
	public SourceService getSourceService() {
		return srcService;
	}
	
	/**
	 * Null until init reaches its last step; shutdown and startCommunicationThread call through
	 * this.
	 */
	public ServerCommunicationThreadImpl getServerCommunicationThread() {
		return serverComThread;
	}
	
	public RendadorExternalService getRendadorWebService() { return rendadorWebService; }
	
	public PresentationLayerService getPresoService()  {
		return presoService;
	}
	
	public CleanupResourceService getCleanupResourceService()  {
		return cleanupResourceService;
	}

   	public RendaDorIPC getIPC () {
   		return ipc;
   	}

    private void initLogging() {
    	appProperties.getProperty("com.rendador.appdatadir");
	    logEnvironment();
    	
    }
    
    public SignatureService getSignatureService() {
    	return sigService;
    }

	/**
	 * @return the stopService
	 */
	public StopService getStopService() {
		return stopService;
	}

	public RendadorLocationManager getLocationManager() {
		return locationManager;
	}
	
}

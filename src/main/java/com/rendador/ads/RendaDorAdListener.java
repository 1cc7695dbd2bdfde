package com.rendador.ads;

public interface RendaDorAdListener {

    void adClick(RendaDorAdInterface adInf, String mediaId, String requestId);
    void adDisplay(RendaDorAdInterface adInf, String requestId);
    void adFetch(RendaDorAdInterface adInf, String requestId);
    void adNoDisplay(RendaDorAdInterface adInf, String reason, String requestId);
    void cacheStart(RendaDorAdInterface adInf, String requestId);
    void fetchFailure(RendaDorAdInterface adInf, String reason, String requestId);
    void fetchSuccess(RendaDorAdInterface adInf, String requestId);
    void fetchTimeout(RendaDorAdInterface adInf, String requestId);
    void overlayLaunch(RendaDorAdInterface adInf, String requestId);

    /*     	
     	  reason - could be various thins, too dependent on library.  Abritrary string
     	  mediaId - what rendador thinks is the unique adId (could be null)
     	  
		adInf = ad provider that called back

        adFetch:
        - successfully request new ad from server.  Can take a long time and/ or or fail.
      
        fetchSuccess
        - new ad is cached and ready to be displayed
       
        fetchtimeout
        - fetch of a new ad did not complete in time

        fetchfailure
        - error in trying to fetch ad

        overlayLaunch
        - overlay actually on screen.  should be within ms of adDisplay
       
        adDisplay
        - overlay was displayed

        adNoDisplay
        - request to display interstitial failed
  
        adClick
        - ad was clicked

	 	cacheStart
	 	- start caching meida (if applicable - else call fetchSuccess directly)
	
	 */
}

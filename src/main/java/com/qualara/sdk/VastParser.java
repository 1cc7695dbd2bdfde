/*
 * Parses a VAST 2.0 XML response into per-depth tracking URL maps, ad metadata and an AdResult,
 * and follows Wrapper ads by fetching their tag URI with this same object as the response handler.
 * parseVast reads the first Ad in the document. A Wrapper adds its impression, error and tracking
 * URLs and its extensions, raises depth and passes VASTAdTagURI to a VastFetcher; parseStream is
 * the handler entry that runs parseVast again on this instance. An InLine ad supplies the title,
 * duration, click URLs and the media file that becomes an AdMedia. The URL maps are keyed by depth
 * as a string, and adId, requestId, the content id and maxWrapperDepth keep the value from the
 * first level that sets them.
 */
package com.qualara.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.qualara.sdk.VastFetcher.FetchError;
import com.qualara.sdk.VastFetcher.ResponseHandler;
import com.qualara.sdk.VastFetcher.TrackingUrl;

/*
 * Parser for VAST 2.0 responses. Wrapper ads are followed up to the allowed wrapper depth,
 * tracking urls are collected per depth.
 */
public final class VastParser implements ResponseHandler {
	
	/**
	 * Set only from the outermost Ad, so deeper wrapper levels and the AdMedia built from the
	 * inline ad all report the top-level id.
	 */
	public String adId;
	String adSystem;
	String sequence;
	String impressionId;
	String description;
	public String adTitle;

	public String mediaUrl;

	public ContentTracker contentTracker;
	
	public AdMedia adMedia;
	private final String defaultOverlayUrl = "http://ads.example/iphone/microsites/vast_overlay/vast_overlay.html";
	
	public boolean emptyAd= false;
	private String requestId; 
	private String requestSource;  
	public boolean invalidId;
	/**
	 * Current wrapper level: 0 for the first response, raised by one before each wrapper fetch.
	 * Its toString() value is the key into every per-depth map.
	 */
	public  Integer depth = 0;
	public int duration;
	/**
	 * Becomes true once an extension carries a contentId other than -1; after that, deeper levels
	 * skip the whole content block.
	 */
	private boolean contentIdSet = false;
	public Boolean overlayEnabled = false;
	public String overlayUrl = "";
	public Double videoFadeAlpha;

	private OverlayElement overlay;
	public HashMap<String,HashMap< String,List<TrackingUrl>>> nestedUrls = new HashMap<String,HashMap<String,List<TrackingUrl>>>();
	public HashMap<String, List<TrackingUrl>> creativeUrls 		= new HashMap<String, List<TrackingUrl>>();

	/**
	 * Each map goes from a depth string to the URLs collected at that level; for example, key "0"
	 * holds the outermost response's start pixels and "1" those of the first wrapped response.
	 */
	public HashMap<String,List<TrackingUrl>> startUrls 		= new HashMap<String, List<TrackingUrl>>();
	public HashMap<String,List<TrackingUrl>> firstQuartileUrls 	= new HashMap<String, List<TrackingUrl>>();
	public HashMap<String,List<TrackingUrl>> midpointUrls 		= new HashMap<String, List<TrackingUrl>>();

	public HashMap<String,List<TrackingUrl>> thirdQuartileUrls 	= new HashMap<String, List<TrackingUrl>>();
	public HashMap<String,List<TrackingUrl>> completeUrls = new HashMap<String, List<TrackingUrl>>();

	public HashMap<String,List<TrackingUrl>> pauseUrls 		= new HashMap<String, List<TrackingUrl>>();
	public HashMap<String,List<TrackingUrl>> resumeUrls 		= new HashMap<String, List<TrackingUrl>>();

	public HashMap<String, List<TrackingUrl>> impressionUrls 		= new HashMap<String, List<TrackingUrl>>();
	public HashMap<String, List<TrackingUrl>> completionUrls 		= new HashMap<String, List<TrackingUrl>>();
	public HashMap<String,List<TrackingUrl>> errorUrls 		= new HashMap<String, List<TrackingUrl>>();

	public HashMap<String,List<TrackingUrl>> clickThroughUrls 	= new HashMap<String, List<TrackingUrl>>();

	public HashMap<String,List<TrackingUrl>> clickTrackingUrls 	= new HashMap<String, List<TrackingUrl>>();
	public HashMap<String,List<TrackingUrl>> customClickUrls 	= new HashMap<String, List<TrackingUrl>>();

	public HashMap<String,HashMap< String,List<TrackingUrl>>> extensionUrls = new HashMap<String,HashMap<String,List<TrackingUrl>>>();
	/**
	 * Depth string mapped to a map holding the ad id under "id"; because adId is kept from the top
	 * level, every depth records that same id.
	 */
	public HashMap<String,HashMap< String,String>> idsByDepth = new HashMap<String,HashMap<String,String>>();

	/**
	 * Outcome passed back to callers: requestId, mediaUrl, content fields and valid. parse
	 * failures and empty ads set valid false only once a requestId is known.
	 */
	public AdResult adResult = new AdResult();
	
	/**
	 * Default of 1 allows one wrapper: the outer wrapper parses at depth 0, and its target is
	 * fetched at depth 1. A top-level WrapperLevels value above 0 replaces it.
	 */
	private int maxWrapperDepth= 1;

	/**
	 * Returns true when the stream parses as XML and contains at least one VAST element anywhere;
	 * any parse or read failure prints the stack trace and yields false. The stream is read in the
	 * process.
	 */
	public static boolean isVastDocument(InputStream vastXmlStream){
		Document xmldoc;
		boolean result=false;

		DocumentBuilderFactory factory; 
		DocumentBuilder builder; 

		try { 
			factory = newDocumentBuilderFactory();
			builder = factory.newDocumentBuilder(); 
			xmldoc = builder.parse(new InputSource(vastXmlStream)); 

			// Normalizing merges adjacent text nodes, so a plain-text element ends up with a
			// single child; the text helpers below depend on this when they read a child count
			// above 1 as CDATA content.
			xmldoc.getDocumentElement().normalize();

			NodeList nodeList = xmldoc.getElementsByTagName("VAST");
			if (nodeList.getLength() > 0) { 
				result=true;
			} 
			
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return result;
	}

	// Ad responses come from the network, so external entities and DTDs are not loaded.
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		// Each feature is switched off separately, so a parser that rejects one still gets the
		// others turned off.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
		disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		return factory;
	}

	private static void disableFeature(DocumentBuilderFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
	}

	/**
	 * Runs for the first response and again for each wrapped response, with depth showing the
	 * level. Every exception, including one from a non-2.0 version, an unparsable WrapperLevels
	 * number or a non-numeric contentId, ends in the catch block, which keeps whatever was
	 * collected before the failure.
	 */
	public final void parseVast(InputStream vastXmlStream, String requestSoure){

		Document xmldoc; 
		DocumentBuilderFactory factory; 
		DocumentBuilder builder; 
		
		// New for each call, so each depth gets its own id map in idsByDepth.
		HashMap<String, String> idsAtDepth =  new HashMap<String,String>();
		try { 

			this.requestSource=requestSoure;
			
			factory = newDocumentBuilderFactory();
			builder = factory.newDocumentBuilder(); 
			xmldoc = builder.parse(new InputSource(vastXmlStream)); 

			xmldoc.getDocumentElement().normalize();

			NodeList nodeListVAST = xmldoc.getElementsByTagName("VAST");

			// If no VAST element exists, item(0) is null and getAttribute throws; a missing
			// version attribute reads as an empty string and fails the check below.
			String version = ((Element) nodeListVAST.item(0)).getAttribute("version");
			
			if (version==null||!version.equals("2.0"))
			{
				throw new Exception();
			}
			
			NodeList adNodeList = xmldoc.getElementsByTagName("Ad");

			// A VAST document with no Ad is an empty response. For a wrapped response, a requestId
			// taken from an earlier wrapper's extension marks the result invalid; at the top level
			// requestId is normally still unset, so only emptyAd changes.
			if(nodeListVAST!=null && (adNodeList==null || adNodeList.getLength() <= 0))
			{
				emptyAd = true;
				if(adResult.requestId!=null && !adResult.requestId.isEmpty())
				{
					adResult.valid=false;
				}
				return;
			}

			// getElementsByTagName searches the whole document in order, so only the first Ad is
			// used even when several are present.
			Element adNode = (Element) adNodeList.item(0);

			// Load Ad id at the top level
			if(adId== null)
			{
				// getAttribute returns an empty string when id is absent, so adId is non-null from
				// here on and the trim below cannot hit null.
				adId = (String) adNode.getAttribute("id");
			}
			
			// Records the id under the depth before the wrapper branch raises it.
			idsAtDepth.put("id", adId);
			idsByDepth.put(depth.toString(), idsAtDepth);
			Logger2.info(">>>>>>>>>>>>>>>id<<<<<<<<<<<<<<<<="+adId);
			
			if(adId.trim().equals("-1")){
				// an id of -1 marks an invalid ad
					invalidId = true;
			}

			// Load Wrapper node or In Line Nodes
			NodeList wrapperNodeList = adNode.getElementsByTagName("Wrapper");
			
			// Only the first Wrapper under the Ad is read; otherwise the Ad is handled as InLine.
			if (wrapperNodeList.getLength() != 0) // There is wrapper, then move to the wrapper
			{
				Element wrapperElement = (Element) wrapperNodeList.item(0);
				
				// WrapperLevels is read only in the outermost response, so deeper wrappers cannot
				// raise or lower the limit.
				if (depth == 0){
				
					int maxDepth = maxWrapperDepth;
					// WrapperLevels may override the allowed wrapper depth
					String wrapperLevelText;
	
					NodeList nodeList = wrapperElement.getElementsByTagName("WrapperLevels");
					Element wrapperLevel;
					if (nodeList.getLength() > 0) {
						wrapperLevel = (Element) nodeList.item(0);
						// Example: number="3" sets maxDepth to 3. A non-numeric value makes
						// parseInt throw, which abandons this whole response in the outer catch.
						if ((wrapperLevel != null) && (wrapperLevelText = wrapperLevel.getAttribute("number")) != null && (wrapperLevelText != "")) {
							maxDepth = Integer.parseInt(wrapperLevelText);
						}
					}
					// Zero or a negative value keeps the current limit.
					if (maxDepth > 0) {
						maxWrapperDepth = maxDepth;
					}
				}
			
			// Wrapper impression and error URLs are filed under the wrapper's own depth, before
			// the increment, so each level's pixels stay apart from those of the ad it wraps.
			ArrayList<String> impressionsURLLinkedList = getTextList( wrapperElement,"Impression" );

			if(impressionsURLLinkedList!=null && impressionsURLLinkedList.size()>0){
				for(String impressionUrl:impressionsURLLinkedList){
					Logger2.info("ImpresisionsURL"+impressionUrl);
					addTrackingUrl("IMPRESSION", impressionUrl);					
				}
			}
			
			ArrayList<String> errorURLList = getTextList( wrapperElement,"Error" );

			if(errorURLList!=null && errorURLList.size()>0){
				for(String errorUrl:errorURLList){
					Logger2.info("ErrossURL"+errorURLList);
					addTrackingUrl("ERROR", errorUrl);					
				}
			}
			
			// Reads the first TrackingEvents anywhere under the wrapper; event names that
			// addTrackingUrl does not know are dropped.
			parseTrackingEvents(wrapperElement, "Tracking", "event");		
			
			String tagURI = getFirstText( wrapperElement,"VASTAdTagURI" );

			// Raised before the fetch so that URLs from the wrapped response are filed under the
			// next depth key.
			depth++;
			Logger2.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>depth="+depth);
			Logger2.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>WrapperDepth="+maxWrapperDepth);
			
			// Example with the default limit 1: outer wrapper at depth 0 → depth 1, fetched; a
			// second wrapper at depth 1 → depth 2 > 1, so the result is marked invalid and nothing
			// more is fetched.
			if(depth > maxWrapperDepth){
				//Invalid response as the depth exceeds the wrapper depth
				Logger2.info("Marking Invalid due to depth issue WrapperDepth=");
				adResult.valid=false;
			}else
			{
				// Extensions run before the fetch so that requestId is already in adResult when
				// the wrapped response arrives and may be marked invalid.
				parseExtensions(wrapperElement, "Extensions" );
				// The fetched response comes back through parseStream, which runs parseVast again
				// on this same instance.
				new VastFetcher().fetch(tagURI, this);				
			}
			
			
			}
			else {
				
				// There is no wrapper i.e. In-line format	
				
				Element inLineElement = (Element) adNode.getElementsByTagName("InLine").item(0);

				adSystem = getFirstText( inLineElement,"AdSystem" );
				
				adTitle = getFirstText( inLineElement,"AdTitle" );
				
				description = getFirstText( inLineElement,"Description" );
				
				ArrayList<String> impressionsURLLinkedList = getTextList( inLineElement,"Impression" );

				if(impressionsURLLinkedList!=null && impressionsURLLinkedList.size()>0){
					for(String impressionUrl:impressionsURLLinkedList){
						Logger2.info("ImpresisionsURL"+impressionUrl);
						addTrackingUrl("IMPRESSION", impressionUrl);					
					}
				}
				
				ArrayList<String> errorURLList = getTextList( inLineElement,"Error" );

				if(errorURLList!=null && errorURLList.size()>0){
					for(String errorUrl:errorURLList){
						Logger2.info("ErrossURL"+errorURLList);
						addTrackingUrl("ERROR", errorUrl);					
					}
				}

				// The impression id comes from the first Impression element only, even when
				// several were collected above.
				NodeList nodeListImpressions = inLineElement.getElementsByTagName("Impression");

				if(nodeListImpressions!= null && nodeListImpressions.getLength() > 0) {
					Element impressionElement = (Element) nodeListImpressions.item(0);

					impressionId = (String) impressionElement.getAttribute("id");

				}

				// Creatives, Creative and Linear are each taken as the first match; without a
				// Linear no duration, tracking, clicks or media are read.
				NodeList creativesNodeList = inLineElement.getElementsByTagName("Creatives");

				if(creativesNodeList != null && creativesNodeList.getLength() > 0) {

					Element creativesElement = (Element) creativesNodeList.item(0);

					NodeList nodeListCreative = creativesElement.getElementsByTagName("Creative");

					if(nodeListCreative != null && nodeListCreative.getLength() > 0) {
						// only the first creative is used
						Element creativeElement = (Element) nodeListCreative.item(0);

						sequence = creativeElement.getAttribute("sequence");

						NodeList linearNodeList = creativeElement.getElementsByTagName("Linear");

						if(linearNodeList != null && linearNodeList.getLength() > 0) {

							Element linearElement = (Element) linearNodeList.item(0);

							String durationString = getFirstText(linearElement,"Duration");

							// Stored in milliseconds, 0 when Duration is missing or malformed.
							duration = parseDuration(durationString);

							// Searches the whole InLine element, not just the Linear, for the
							// first TrackingEvents.
							parseTrackingEvents(inLineElement, "Tracking", "event");

							NodeList videoClicksNodeList = inLineElement.getElementsByTagName("VideoClicks");
							if(videoClicksNodeList != null && videoClicksNodeList.getLength() > 0)
							{
								Element videoClicksElement = (Element) videoClicksNodeList.item(0);

								// CLICK THROUGH
								String clickThroughUrl = getFirstText(videoClicksElement,"ClickThrough" );					

								// Click URLs are stored per depth with the flag true, unlike
								// tracking pixels; only the first ClickThrough, ClickTracking and
								// CustomClick count.
								if(clickThroughUrl != null && !clickThroughUrl.trim().isEmpty())
								{    
									
									ensureListForDepth(clickThroughUrls, depth);
									clickThroughUrls.get(depth.toString()).add( new TrackingUrl(clickThroughUrl, true));
								}

								// CLICK TRACKING
								String clickTracking = getFirstText(videoClicksElement,"ClickTracking" );					

								if(clickTracking != null && !clickTracking.trim().isEmpty())
								{
									ensureListForDepth(clickTrackingUrls, depth);
									clickTrackingUrls.get(depth.toString()).add(new TrackingUrl(clickTracking, true));

								}


								// CUSTOM CLICK
								String customClick = getFirstText(videoClicksElement,"CustomClick" );					
							 

								if(customClick != null && !customClick.trim().isEmpty())
								{
									ensureListForDepth(customClickUrls, depth);
									customClickUrls.get(depth.toString()).add(new TrackingUrl(  customClick, true));
									
								}
							}

							NodeList mediaFilesNodeList = inLineElement.getElementsByTagName("MediaFiles");
							if(mediaFilesNodeList != null && mediaFilesNodeList.getLength() > 0)
							{
								Element mediaFilesElement = (Element) mediaFilesNodeList.item(0);

								// Only the first MediaFile's text is used; its height, width, type
								// and delivery attributes are read below.
								mediaUrl = getFirstText(mediaFilesElement, "MediaFile");

								adResult.mediaUrl=mediaUrl;

								String height= getAttributeValue(mediaFilesElement, "MediaFile", "height");
								String width= getAttributeValue(mediaFilesElement, "MediaFile", "width");
								String type= getAttributeValue(mediaFilesElement, "MediaFile", "type");
								String delivery= getAttributeValue(mediaFilesElement, "MediaFile", "delivery");
								
								// Built only after duration and adTitle are set, so it receives
								// the parsed values; its existence also decides which overlay
								// branch parseExtensions takes.
								adMedia = new AdMedia(adId, mediaUrl, adTitle, duration);
					
								adMedia.load();

							}
						}
					}
				}
				// Runs even when no creative or media was found, so requestId, content and
				// completion data can still come from an InLine ad.
				parseExtensions(inLineElement, "Extensions" );
			}
		} catch (Exception e) { 
			Logger2.error("1Exception while Parsing VAST Response" + e.toString()+e.getMessage());
			e.printStackTrace();
			// Invalidation waits for a known requestId, so a failure before any extension was read
			// leaves valid untouched.
			if(adResult.requestId!=null && !adResult.requestId.isEmpty())
			{
				adResult.valid=false;
			}
		} 


	}
	
	@Override
	public final void parseStream(InputStream vastXmlStream) {
		
		// requestSource was saved by the first parseVast call, and parseExtensions sets it to null
		// once content is found, so wrapped responses get the latest value.
		this.parseVast(vastXmlStream,requestSource);
		try {
			vastXmlStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Fetch errors are not acted on; fields keep what earlier levels parsed.
	 */
	@Override
	public final void onError(FetchError error) {
	}

	private void parseExtensions(Element parentElement, String extensionTagName ){


		// Only the first Extensions block and its first Extension are read at each depth.
		NodeList extNodeList = parentElement.getElementsByTagName(extensionTagName);

		if(extNodeList!= null && extNodeList.getLength() > 0) {

			Element extNode = (Element) extNodeList.item(0);

			NodeList extensionNodeList = extNode.getElementsByTagName("Extension");
			if(extensionNodeList!= null && extensionNodeList.getLength() > 0) {
				// only the first extension is used
				Element extension = (Element) extensionNodeList.item(0);

				// The first level that provides a non-empty requestId wins; later levels cannot
				// replace it.
				if(requestId==null || requestId.isEmpty()){
					requestId = getFirstText( extension,"requestId" );
					if(requestId!=null&&!requestId.isEmpty()){
						adResult.requestId = requestId;
					}

				}
				if (!contentIdSet) {
				String contentId = getFirstText( extension,"contentId" );
				// A contentId that is not an integer makes parseInt throw, which ends the current
				// parseVast call in its catch block.
				if((contentId != null) && (Integer.parseInt(contentId) != -1))
				{					
					contentIdSet = true;
					adResult.hasContent=true;
					// Clearing the source blocks the ContentTracker below, so a tracker is built
					// only when this extension has no usable content id (absent or -1).
					requestSource=null;
					
				    String contentTrackingUrl = getFirstText( extension,"contentUrl" );
					adResult.contentId=contentId;
					adResult.contentUrl=contentTrackingUrl;
				}else{
					adResult.hasContent=false;
				}


				// Runs at each level until content is found, so a deeper level without content can
				// replace an earlier tracker.
				if (requestSource!=null) {
					String contentType = "";
					contentTracker = new ContentTracker(contentId, requestSource, contentType);
				}
				}

				// Completion pixels are kept per depth with the flag true, alongside the
				// event-based complete URLs.
				String completionPixelUrl = getFirstText( extension,"completion" );

				if(completionPixelUrl!=null&&completionPixelUrl.length()>0)					
				{
					ensureListForDepth(completionUrls, depth);
					completionUrls.get(depth.toString()).add(  new TrackingUrl(completionPixelUrl, true));
				}

				NodeList nodeListOverlay = extension.getElementsByTagName("overlay");
				if(nodeListOverlay != null && nodeListOverlay.getLength() > 0) {
					// At wrapper levels, and inline when no MediaFiles existed, adMedia is still
					// null, so the overlay only sets the fields on this parser; otherwise it is
					// applied to the AdMedia.
					if(adMedia==null){
						overlayEnabled = true;	
						NodeList nodeListOverlay2 = extension.getElementsByTagName("overlay");
						if(nodeListOverlay2 != null && nodeListOverlay2.getLength() > 0) {
							Element overlayElement = (Element) nodeListOverlay2.item(0);

							overlayUrl =  overlayElement.getAttribute("url");
							// getAttribute returns an empty string when videoFade is absent, so
							// Double.valueOf throws, the value is logged and videoFadeAlpha stays
							// as it was.
							String fadeAlpha = overlayElement.getAttribute("videoFade");
							if (fadeAlpha != null) {
								try {
									videoFadeAlpha = Double.valueOf(fadeAlpha);
								} catch (Exception e) {
									Logger2.info("ignoring fade alpha of %s", fadeAlpha);
								}
							}
						}
					}
					else
					{
						// legacy image overlays
						Element overlayElement = (Element) nodeListOverlay.item(0);

						// Same url and videoFade reading as above, but passed straight to the
						// AdMedia.
						adMedia.setOverlayUrl(overlayElement.getAttribute("url"));

						String fadeAlpha = overlayElement.getAttribute("videoFade");
						if (fadeAlpha != null) {
							try {
								double alpha = Double.valueOf(fadeAlpha);
								adMedia.setVideoFadeAlpha(alpha);
							} catch (Exception e) {
								Logger2.info("ignoring fade alpha of %s", fadeAlpha);
							}
						}
						// Each ad-element becomes one OverlayElement added to adMedia in document
						// order.
						NodeList nodeListAdElement = overlayElement.getElementsByTagName("ad-element");
						if(nodeListAdElement != null && nodeListAdElement.getLength() > 0) {
							for (int i=0;i<nodeListAdElement.getLength();i++){
								Element adElement = (Element) nodeListAdElement.item(i);

								// The type must match an OverlayType constant exactly; for example
								// "TEXT" and "text" are different names, and a mismatch makes
								// valueOf throw.
								try {
									overlay = new OverlayElement(); 
									overlay.type = OverlayElement.OverlayType.valueOf(adElement.getAttribute("type"));
								} catch (Exception e) {
									Logger2.info("ignoring unknown legacy overlay type: %s", adElement.getAttribute("type"));
									overlay = null;
								}

								// Elements with an unknown type are skipped entirely, so they
								// never reach addOverlay.
								if(overlay == null) {
									continue;
								}

								NodeList nodeListBounds = adElement.getElementsByTagName("bounds");
								if(nodeListBounds != null && nodeListBounds.getLength() > 0) {
									Element bounds = (Element) nodeListBounds.item(0);

									String x = bounds.getAttribute("x");
									String y = bounds.getAttribute("y");
									String height = bounds.getAttribute("height");
									String width = bounds.getAttribute("width");

									NodeList nodeListAnimation = adElement.getElementsByTagName("animation");
									if(nodeListAnimation != null && nodeListAnimation.getLength() > 0) {
										Element animation = (Element) nodeListAnimation.item(0);

										String entry = animation.getAttribute("entry");
										String exit = animation.getAttribute("exit");

										NodeList nodeListAction = adElement.getElementsByTagName("action");
										if(nodeListAction != null && nodeListAction.getLength() > 0) {
											Element action = (Element) nodeListAction.item(0);

											// Of the bounds, animation, action and pages values
											// read here, only the action's info is stored on the
											// overlay; an ad-element without bounds, animation or
											// action is still added without info.
											if(overlay != null) {
												overlay.info = action.getAttribute("info");
											}

											String type = action.getAttribute("type");

											NodeList nodeListPages = adElement.getElementsByTagName("pages");
											if(nodeListPages != null && nodeListPages.getLength() > 0) {
												Element pages = (Element) nodeListPages.item(0);

												NodeList nodeListPage = pages.getElementsByTagName("page");

												if(nodeListPage != null && nodeListPage.getLength() > 0) {
													// only the first page is read
													Element page = (Element) nodeListPage.item(0);
													String num = page.getAttribute("num");
												}
											}
										}
									}
								}

								// Reset after adding so the field never carries an element into
								// the next loop pass.
								adMedia.addOverlay( overlay);
								overlay = null;

							}//For
						}//If
					}
				}
			}
		}
	}

	// Converts an hh:mm:ss duration to milliseconds, 0 if it can't be parsed
	private static int parseDuration(String durationString) {
		// Example: "00:01:30" → 0·3600 + 1·60 + 30 = 90 s → 90000 ms. "30" alone counts as hours;
		// "00:00:30.5" makes parseInt throw, so the result is 0.
		int time = 0;
		try{
			// A limit of 3 keeps any further colons in the last part, where parseInt then fails.
			String[] hms = durationString.split(":",3);

			int length = hms.length;
			int seconds = 0;

			for(int i = 0; length > 0 && i < length; ++i){

				int curPoint = Integer.parseInt(hms[i]);
				if(i == 0){
					seconds += curPoint * 60 * 60;
				}else if(i == 1){
					seconds += curPoint * 60;
				}else if(i == 2){
					seconds += curPoint;
				}
			}

			// An int in milliseconds overflows beyond roughly 596 hours.
			time = seconds*1000;

		}catch(Throwable t){}

		return time;
	}

	/**
	 * Each matching element under the first TrackingEvents is filed by the value of the given
	 * attribute, for example event="start", at the current depth.
	 */
	private void parseTrackingEvents(Element parentElement, String trackingEventType, String attributeReference) {
		NodeList nodeListTrackingEvents = parentElement.getElementsByTagName("TrackingEvents");

		if(nodeListTrackingEvents!= null && nodeListTrackingEvents.getLength() > 0) {

			Element trackingEventsElement = (Element) nodeListTrackingEvents.item(0);

			NodeList nodeListTrackingEvent = trackingEventsElement.getElementsByTagName(trackingEventType);

			if(nodeListTrackingEvent!= null && nodeListTrackingEvent.getLength() > 0) {
				for(int i=0; i < nodeListTrackingEvent.getLength(); i++){
					Element trackingEventElement = (Element) nodeListTrackingEvent.item(i);

					String url ;

					// More than one child is read as whitespace around CDATA; a single child, text
					// or CDATA, is read directly, and an empty element gives null.
					int childCount =  trackingEventElement.getChildNodes().getLength();

					if(childCount > 1){
						// Expect this to be CDATA wrapped 
						url = getCdataText(trackingEventElement);
					} else {
						// Expect Plain Text
						url = trackingEventElement.getFirstChild() != null ? trackingEventElement.getFirstChild().getNodeValue() : null;
					}

					// A missing event attribute reads as an empty string and matches no category,
					// so the URL is dropped.
					addTrackingUrl(trackingEventElement.getAttribute(attributeReference), url);																				
				}
			} 
		} 
	}
	

 
	/**
	 * Sorts a URL into the category map named by the event type, under the current depth key.
	 * Tracking pixels use the flag false; names that match no branch are ignored.
	 */
	private void addTrackingUrl(String trackingEventType, String url)
	{
		
		Logger2.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>VASTResponseXML<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		Logger2.info(">>>>>>>>>>>>key=" + trackingEventType);
		Logger2.info(">>>>>>>>>>>>url=" + url);
		Logger2.info(">>>>>>>>>>>>depth=" + depth);
		Logger2.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>VASTResponseXML<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		
		// Empty or missing URLs are dropped here, so empty CDATA results never reach a map.
		if(url == null || url.length() <= 0)
		{
			return;
		}

		// Event types are compared with the AdMedia constants as given; IMPRESSION and ERROR are
		// fixed keys used only by parseVast.
		if(trackingEventType.equals(AdMedia.START))
		{
			ensureListForDepth(startUrls, depth);
			startUrls.get(depth.toString()).add( new TrackingUrl(url.trim(), false));
		}
		else if(trackingEventType.equals(AdMedia.FIRST_QUARTILE)){
			ensureListForDepth(firstQuartileUrls, depth);
			firstQuartileUrls.get(depth.toString()).add( new TrackingUrl(url.trim(),false));
		}else if(trackingEventType.equals(AdMedia.MIDPOINT)){

			ensureListForDepth(midpointUrls, depth);
			midpointUrls.get(depth.toString()).add( new TrackingUrl(url.trim(),false));
		}else if(trackingEventType.equals(AdMedia.THIRD_QUARTILE)){

			ensureListForDepth(thirdQuartileUrls, depth);
			thirdQuartileUrls.get(depth.toString()).add( new TrackingUrl(url.trim(),false));
		}else if(trackingEventType.equals(AdMedia.COMPLETE)){

			ensureListForDepth(completeUrls, depth);
			completeUrls.get(depth.toString()).add( new TrackingUrl(url.trim(),false));
		}else if(trackingEventType.equals(AdMedia.CREATIVE)){

			ensureListForDepth(creativeUrls, depth);
			creativeUrls.get(depth.toString()).add( new TrackingUrl(url.trim(), false));
		}
		else if(trackingEventType.equals(AdMedia.PAUSE)){

			ensureListForDepth(pauseUrls, depth);
			pauseUrls.get(depth.toString()).add( new TrackingUrl( url.trim(),false));
		}
		else if(trackingEventType.equals(AdMedia.RESUME)){

			ensureListForDepth(resumeUrls, depth);
			resumeUrls.get(depth.toString()).add( new TrackingUrl( url.trim(),false));
		}
		else if(trackingEventType.equals("IMPRESSION")){
			ensureListForDepth(impressionUrls, depth);
			impressionUrls.get(depth.toString()).add( new TrackingUrl( url.trim(),false));
		}
		else if(trackingEventType.equals("ERROR")){

			ensureListForDepth(errorUrls, depth);
			errorUrls.get(depth.toString()).add( new TrackingUrl( url.trim(),false));
		}
	}

	/**
	 * Creates the list only when the key is missing, so repeated calls at one depth add to the
	 * same list, and only depths with at least one URL appear as keys. Every caller passes the
	 * current depth.
	 */
	private void ensureListForDepth(HashMap<String,List<TrackingUrl>> urlCollection , Integer level) {		
		if (urlCollection.containsKey(level.toString())== false){
			urlCollection.put(depth.toString(), new ArrayList<TrackingUrl>());
		}
	}
	/**
	 * Collects the trimmed text of every matching descendant at any nesting level, with CDATA
	 * handled as in getFirstText. An empty element has no first child, so the exception is logged
	 * and that element is skipped.
	 */
	private static ArrayList<String> getTextList(Element parent, String nodeName ) {

		ArrayList<String> urlList = new ArrayList<String>();

		NodeList nodes = parent.getElementsByTagName( nodeName );
		if(nodes != null && nodes.getLength() > 0) {

			for(int i=0; i < nodes.getLength(); i++){

				Element trackingEventElement = (Element) nodes.item(i);				

				try{

					String url ;

					int childCount =  trackingEventElement.getChildNodes().getLength();

					if(childCount > 1){
						// Expect this to be CDATA wrapped
						url = getCdataText(trackingEventElement);
					} else {
						// Expect Plain Text
						url = trackingEventElement.getFirstChild().getNodeValue();
					}

					
					// An element whose children include no CDATA yields an empty string, which is
					// kept here and dropped later by addTrackingUrl.
					if(url != null){
						urlList.add(url.trim());
					}
				}catch(Exception e){
					Logger2.error("2Exception while parsing" , e.toString());
				}
			}	
		}

		return urlList;

	}
	/**
	 * Returns the trimmed text of the first matching descendant, or null when there is none or
	 * when the element is empty and the exception is caught.
	 */
	private static String getFirstText(Element parent, String nodeName ) {

		String text = null;
		NodeList nodes = parent.getElementsByTagName( nodeName );
		if(nodes != null && nodes.getLength() > 0) {
			Element element = (Element) nodes.item(0);

			try{
				int childCount = element.getChildNodes().getLength();

				if(childCount > 1){
					// Expect this to be CDATA wrapped 
					text = getCdataText(element);
				} else {
					// Expect Plain Text
					text = element.getFirstChild().getNodeValue();
				}
				if (text != null){
					text = text.trim();
				}

			}catch(Exception e){
				Logger2.error("3Exception while parsing"+nodeName , e.toString());
			}
		}
		return text;

	}
	/**
	 * Joins the trimmed content of every CDATA child and ignores text children; it returns an
	 * empty string when no CDATA exists.
	 */
	private static String getCdataText(Element node) {


		String result = "";
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node subNode = list.item(i);
			// Trimming each section means "<![CDATA[ a ]]> <![CDATA[b]]>" gives "ab".
			if (subNode.getNodeType() == Node.CDATA_SECTION_NODE) {
				result += subNode.getNodeValue().trim();
			}
		}
		return result;
	}
	/**
	 * Reads an attribute of the first matching descendant; a missing attribute gives an empty
	 * string and a missing element gives null.
	 */
	private static String getAttributeValue(Element parent, String nodeName, String attributeName) {

		String value = null;
		NodeList nodes = parent.getElementsByTagName( nodeName );
		if(nodes != null && nodes.getLength() > 0) {
			Element element = (Element) nodes.item(0);

			value = (String) element.getAttribute(attributeName);
			if(value != null)
			{
				value = value.trim();
			}
		}
		return value;
	}

}

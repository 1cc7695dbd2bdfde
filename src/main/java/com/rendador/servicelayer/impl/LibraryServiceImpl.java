/*
 * Keeps one in-memory Library, read from the DAO at construction, in step with the DAO and with a
 * server parameter handler. Status and resolved-song count changes go through the update methods,
 * which write to the DAO and then to the cached object, and skip both writes when the value is
 * unchanged. The other counts are set only on the cached object. Incoming server parameter maps
 * are parsed for a few known keys (state, tracks and the license values) before the whole map is
 * merged into the handler.
 */
package com.rendador.servicelayer.impl;

import com.rendador.android.AndroidUtil;
import com.rendador.android.ServerParamHandler;
import com.rendador.musicobject.EnumLibraryStatus;
import com.rendador.musicobject.Library;
import com.rendador.musicobject.dao.LibraryDAO;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.ServerParameterUpdateListener;
import com.rendador.util.License;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LibraryServiceImpl extends BaseServiceImpl implements LibraryService
{
    protected Library library;
    protected LibraryDAO libDAO;
    protected ServerParamHandler serverParamHandler;
    
    /**
     * Listeners are called in registration order by parametersUpdated; one registered twice is
     * called twice, and remove drops only its first occurrence.
     */
    protected ArrayList<ServerParameterUpdateListener> listeners = new ArrayList<ServerParameterUpdateListener>();
    
	/**
	 * The DAO is read once here, so the library field is set before the parameter seeding below
	 * reads its count and status.
	 */
	public LibraryServiceImpl(LibraryDAO dao, ServerParamHandler paramh) {
	    libDAO = dao;
	    library = libDAO.readLibrary();
	    serverParamHandler = paramh;   
	    
	    // Make sure there are default parameters set for resolved and status
	    HashMap<String, String> mergeMap = new HashMap<String, String>();
	    // The resolved count is written as decimal text, for example 120 becomes "120", the same
	    // form setServerParameters parses back for "tracks".
	    mergeMap.put("tracks", new StringBuilder().append(library.getResolvedSongCount()).toString());
        mergeMap.put("state", library.getLibraryStatus().toString());
        serverParamHandler.updateServerParams(mergeMap);
	}
	
	@Override
    public Library getLibrary() {
        return library;
    }

    @Override
    public void updateLibraryId(String serverId) {
        // The DAO is written before the cached copy, so a throwing DAO leaves the cached id
        // unchanged.
        libDAO.updateLibraryId(serverId);
        library.setServerId(serverId);
    }
    
    @Override
    public void updateResolvedSongCount(int newSongCount) 
    {
        // Integer.MAX_VALUE is taken as no value, so neither the DAO nor the cached count changes.
        if(newSongCount == Integer.MAX_VALUE)
            return;

        // With a cached count of 120, a new count of 120 writes nothing, while 121 updates the DAO
        // and then the cache.
        if(library.getResolvedSongCount() != newSongCount){
            libDAO.updateResolvedCount(newSongCount);
            library.setResolvedSongCount(newSongCount);
        }
    }

    @Override
    public void updateLibraryStatus(EnumLibraryStatus status) 
    {
        // A repeated status returns here, so the DAO is written only on a real change.
        if(library.getLibraryStatus().equals(status))
            return;
        
    	libDAO.updateLibraryStatus(status);
        library.setLibraryStatus(status);
    }
    
    @Override
    public int getGsidReceivedCount() {
        return library.getGsidReceivedCount();
    }

    @Override
    public EnumLibraryStatus getLibraryStatus() {
        return library.getLibraryStatus();
    }

    @Override
    public int getPlaylistWithMoreThanThreeSongCount() {
        return library.getPlaylistWithMoreThanThreeSongCount();
    }

    @Override
    public int getTotalSongCount() {
        return library.getTotalSongCount();
    }

    @Override
    public int getResolvedSongCount() {
        return library.getResolvedSongCount();
    }

    @Override
    public int getUserPlaylistCount() {
        return library.getUserPlaylistCount();
    }
    
    /**
     * Sets only the cached Library; no DAO write happens, unlike status and resolved count.
     */
    @Override
    public void setGsidReceivedCount(int c) {
        library.setGsidReceivedCount(c);  
    }

    @Override
    public void setLibraryStatus(EnumLibraryStatus status) {
        // Routed through updateLibraryStatus so that the setter also persists the status and skips
        // unchanged values.
        updateLibraryStatus(status);
    }

    @Override
    public void setPlaylistWithMoreThanThreeSongCount(int c) {
        library.setPlaylistWithMoreThanThreeSongCount(c);
    }

    @Override
    public void setTotalSongCount(int c) {
        library.setTotalSongCount(c);
    }

    @Override
    public void setResolvedSongCount(int c) {
        updateResolvedSongCount(c);
    }

    @Override
    public void setUserPlaylistCount(int c) {
        library.setUserPlaylistCount(c);
    }
    
    /**
     * Get the server parameter map
     */
    @Override
    public Map<String,String> getServerParameters() {
        return serverParamHandler.getServerParameters();
    }
    
    /**
     * Get a non-numeric param
     */
    @Override
    public String getServerParameterString(String name) {
        return serverParamHandler.getServerParam(name);
    }
    
    /**
     * Given a set of parameters merge them with our existing ones
     * Update the dao as part of doing this.
     * @param merges
     */
    @Override
    public void setServerParameters(Map<String, String> merges) {
        // Hardcoded ifs for library state because we are converting from a string to an enum
        String value = merges.get("state");
        if(value != null){
            // valueOf needs the exact constant name, so an unknown name throws, is logged, and the
            // keys after it are still processed.
            try{ updateLibraryStatus(EnumLibraryStatus.valueOf(value)); }
            catch(Exception ex){ lgr.error("Got a library state that we do not recognize: " + value , ex); }
        }
        
        // Hardcoded; server provides count and internal access is to the resolved song count
        value = merges.get("tracks");
        if(value != null){
            // For example "250" becomes 250, while "abc" throws NumberFormatException, which is
            // logged and skipped.
            try{ updateResolvedSongCount(Integer.valueOf(value)); }
            catch(Exception ex){ lgr.error("Got a resolved song count that we do not recognize: " + value , ex); }
        }
        
        String licmgd = merges.get("licmgd");
        if (licmgd != null) {
            try {
                // The package type is applied before the license-code check below, so that check
                // runs after any licmgd value from this same map has been set.
                License.setPackageTypeFromServer(Integer.parseInt(licmgd));
            } catch (Exception e) {
                lgr.error("LibraryServceImpl.setServerParameters:", e);
            }
        }
        
        if (License.canReceiveLicenseFromServer()) {
            String licval = merges.get("licval");
            if (licval != null) {
                try {
                    License.setLicenseCode(Integer.parseInt(licval));
                } catch (Exception e) {
                    lgr.error("LibraryServceImpl.setServerParameters:", e);
                }
            }
        }
        
        String licsta = merges.get("licsta");
        if (licsta != null) {
            try {
                License.setUpgradeStatusFromServer(licsta);
            } catch (Exception e) {
                lgr.error("LibraryServceImpl.setServerParameters: licsta", e);
            }
        }
        
        value = merges.get("lickey");
        if (value != null) {
            // Stored as a preference under licenseKey without parsing, unlike the other license
            // values.
            AndroidUtil.setStringPref(null, "licenseKey", value);
        }
        
        // The whole map, including the keys handled above, is merged last; listeners are only
        // notified when parametersUpdated is called.
        serverParamHandler.updateServerParams(merges);
    }
    
    @Override
    public void registerUpdateListener(ServerParameterUpdateListener l) {
        listeners.add(l);
    }
    
    @Override
    public void removeUpdateListener(ServerParameterUpdateListener l) {
        listeners.remove(l);
    }
    
    @Override
    public void parametersUpdated()
    {
        // The live list is iterated, so adding or removing listeners from inside processUpdate
        // would throw ConcurrentModificationException.
        for(ServerParameterUpdateListener l: listeners){
            l.processUpdate();
        }
    }

	@Override
	public long getServerParameterLong(String key) {
		return serverParamHandler.getLongValue(key);
	}
	
	@Override
    public long getLocationDelay()
	{
		// Reads the "locdel" key through the same long lookup that getServerParameterLong uses.
		return serverParamHandler.getLongValue("locdel");
	}
}

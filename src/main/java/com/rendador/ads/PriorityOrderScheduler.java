/*
 * Chooses which ad adapter to try next by walking a fixed priority list. The constructor indexes
 * adapters by type, and setPriorityList links each type to its successor. getNextAdServer either
 * starts at the head or follows that link, and returns null whenever AndroidUtil reports no
 * network.
 */
package com.rendador.ads;

import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;

import java.util.HashMap;
import java.util.List;

public class PriorityOrderScheduler implements AdScheduler {

    protected RendaDorAdInterface firstAdapter;
    protected HashMap<RendaDorAdInterface.AdapterType,RendaDorAdInterface> nextAdapter;
    protected HashMap<RendaDorAdInterface.AdapterType,RendaDorAdInterface> adapterMap;
    
    private final static Logger lgr = Logger.getRootLogger();
    
    public PriorityOrderScheduler(List<RendaDorAdInterface> priorityList) {
    	nextAdapter = new HashMap<RendaDorAdInterface.AdapterType,RendaDorAdInterface>();
    	adapterMap = new HashMap<RendaDorAdInterface.AdapterType,RendaDorAdInterface>();
    	for (RendaDorAdInterface adInf : priorityList) {
    		// If two adapters share a type, the later one in the list overwrites the earlier here.
    		adapterMap.put(adInf.getType(), adInf);
    	}
    	setPriorityList(priorityList);
    }
    
    
    // each adapter maps to the one after it; the last one maps to itself
	public void setPriorityList(List<RendaDorAdInterface> priorityList) {
    	
    	int len = priorityList.size();
        for (int i = 0; i < len; i++) {
            // For [A, B, C] this stores A→B, B→C and C→C, so once the end is reached every later
            // call keeps returning C. Entries left over from an earlier list stay for any type the
            // new list lacks.
            nextAdapter.put(priorityList.get(i).getType(), priorityList.get((i == len-1) ? i : i+1));
        }         
        // An empty list leaves firstAdapter null, so getNextAdServer(null) then returns null.
        firstAdapter = (len > 0) ? priorityList.get(0) : null;
    }

    @Override
	public RendaDorAdInterface getNextAdServer(RendaDorAdInterface lastAdapter) {
    	RendaDorAdInterface adInf = null;

    	if (AndroidUtil.hasNetwork()) {
    		if (lastAdapter == null) {
    			adInf = firstAdapter;
    		} else {
    			RendaDorAdInterface.AdapterType type = lastAdapter.getType();
    			// A lastAdapter whose type was never in any list gets null here.
    			adInf = nextAdapter.get(type);
    		}
		}
		return adInf;
    }
 
}

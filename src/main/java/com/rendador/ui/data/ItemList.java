/*
 * Keeps a persisted, size-capped list of Items that is read once on the shared thread pool when a
 * subclass instance is created. Until that read finishes the list is null: adds and removes are
 * queued and replayed afterwards, getItemList(listener) returns null and calls the listener later
 * on the main thread, and getItemList() blocks. Every change re-arms one delayed save message, so
 * a burst of edits ends in a single JSON write of the whole list. One lock guards the list and
 * both queues; the listener list has its own.
 */
package com.rendador.ui.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rendador.log.Logger;
import com.rendador.ui.RendaDorActivity;
import com.rendador.util.RendaDorPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemList {
	private static final int MSG_SAVE = 1;
	private static final int MSG_NOTIFY = 2;
	/**
	 * Each add or remove pushes the save back, so the file is written 15 seconds after the last
	 * change in a burst.
	 */
	private static final long SAVE_DELAY = 15*1000L;
	/**
	 * Adding a 201st entry drops the oldest one.
	 */
	private static final int MAX_SIZE = 200;
    private static final Logger log = Logger.getRootLogger();    
    private final Object lock = new Object();
    private ArrayList<Item> items;
	
    private final Runnable readItems = new Runnable() {
    	public void run() {
            ArrayList<Item> ret = null;
            try {
				JSONObject fileobj = RendaDorPrefs.readFromFile(itemsFile);
				if (fileobj != null)
				try {
					JSONArray items = fileobj.optJSONArray("items");
					if (items != null) {
						int length = items.length();
						// A failure partway through keeps the entries read so far, because ret is
						// already non-null.
						ret = new ArrayList<Item>(length);
						for (int i = 0; i < length; ++i) {
							JSONObject jitem = (JSONObject) items.get(i);
							Item item = Item.fromJson(jitem);
							if (item != null)
								ret.add(item);
						}
					}
				}
				catch (JSONException e) {
					try {
						// A malformed file is deleted so the next load starts empty. Other
						// exceptions, such as an unknown type tag, are only logged.
						new File(itemsFile).delete();
					}
					catch (Exception ignore) {
						// could throw SecurityException
					}
					log.error(getClass(), "readItems:", e);
					log.error(getClass(), "readItems: json = ", fileobj);
				}
				catch (Exception e) {
					log.error(getClass(), "readItems:", e);
				}
            }
            catch (Throwable t) {
            	log.error(getClass(), "readItems", t);                        
            }
            
            if (ret == null)
            	ret = new ArrayList<Item>(0);
            
            synchronized (lock) {
            	items = ret;
            	
            	// Handle any store/remove requests which arrived before we
            	// initialized from disk
            	for (Item item : itemsToAdd)
            		add(item);
            	for (Item item : itemsToRemove)
            		remove(item);
            	boolean needToWrite = itemsToAdd.size() + itemsToRemove.size() != 0;
            	itemsToAdd.clear();
            	itemsToRemove.clear();
            	
                if (needToWrite) {
                	handler.removeMessages(MSG_SAVE);
                	handler.sendEmptyMessageDelayed(MSG_SAVE, SAVE_DELAY);
                }

            	// Wakes threads blocked in getItemList().
            	lock.notifyAll();

            	handler.sendEmptyMessage(MSG_NOTIFY);
            }
    	}
    };

    private final Runnable writeItems = new Runnable() {
        public void run() {
        	try {
				JSONObject fileobj;
				JSONArray items = new JSONArray();
				synchronized (lock) {
					// The JSON is built under the lock, but the file is written after the lock is
					// released, so edits are not held up by disk I/O.
					for (Item item : ItemList.this.items) {
						items.put(item.toJson());
					}
					fileobj = new JSONObject();
					fileobj.put("items", items);	
				}
				
				if (!RendaDorPrefs.writeToFile(fileobj, itemsFile)) {
					if (Logger.shouldSelectivelyLog())
						log.error(ItemList.class, "writeItems: failed to write to " + itemsFile);
				}
        	}
	        catch (Exception e) {
	        	log.error(ItemList.class, e);
	        }
	    }
    };

    private final Handler handler;
    {
	    // Bound to the main looper, so saves are scheduled and listeners are called on the main
	    // thread, whichever thread made the change.
	    handler = new Handler(Looper.getMainLooper()) {
		    @Override
		    public void handleMessage(Message msg) {
		        if (msg.what == MSG_SAVE) {
					threadPool.execute(writeItems);
		        } else {
        			ArrayList<ItemListListener> tocall;
        			synchronized (listeners) {
        				// The listeners are copied and then cleared, so each is called only once.
        				// They are called outside the lock.
        				tocall = (ArrayList<ItemListListener>)listeners.clone();
        				listeners.clear();
        			}
    				if (tocall.size() != 0) {
    					List<Item> list = getItemList(null);
    					for (ItemListListener l : tocall) {
    						l.onItemListAvailable(list);
    					}
    				}         			
		        }
		    }
	    };
    }

    protected abstract String getItemsFile();
	protected abstract boolean getAddToEnd();
	/**
	 * Set through a virtual call after the handler but before the constructor body. The subclass
	 * must therefore have its file name ready in a static field before the instance exists.
	 */
	private final String itemsFile = getItemsFile();
	private final boolean addToEnd = getAddToEnd();
    private final ArrayList<ItemListListener> listeners = new ArrayList<ItemListListener>();
    private final ArrayList<Item> itemsToAdd = new ArrayList<Item>();
    private final ArrayList<Item> itemsToRemove = new ArrayList<Item>();
    private final ExecutorService threadPool = RendaDorActivity.getThreadPool();

    protected ItemList() {
		// Runs only after all field initializers above, so the queues, lock and handler exist when
		// the read completes.
		threadPool.execute(readItems);
    }

    public static interface ItemListListener {
        void onItemListAvailable(List<Item>items);
    }
    
    /**
     * Returns a copy that is safe to iterate, or null while loading. A listener is registered at
     * most once and is dropped after its one call.
     */
    public List<Item>getItemList(ItemListListener l) {
        List<Item>ret = null;
        
        synchronized(lock) {
        	if (items != null)
                ret = (List<Item>)items.clone();
        }
                
        if (ret == null && l != null) {
        	synchronized (listeners) {
	            if (!listeners.contains(l)) {
	                listeners.add(l);	        
	            }
        	}
        }        
        return ret;
    }
    
    /**
     * Blocks until loading ends, ignoring interrupts, and returns the internal list itself rather
     * than a copy.
     */
    public List<Item> getItemList() {
    	synchronized (lock) {
    		while (true) {
	    		if (items != null)
	    			return items;
	        	try {
	        		lock.wait();
	        	}
	        	catch (InterruptedException e) {}
    		}
    	}
    }
    
    public void addItem(Item item) {
		synchronized (lock) {
			if (items == null) {
				itemsToAdd.add(item);
			} else {
    			add(item);
			}
		}
		handler.removeMessages(MSG_SAVE);
    	handler.sendEmptyMessageDelayed(MSG_SAVE, SAVE_DELAY);	        
	}
	
	/**
	 * The caller must hold the lock. Removing any entry with the same type and id first turns a
	 * re-add into a move: in History the entry jumps to index 0, in Favorites to the end.
	 */
	private void add(Item item) {
		remove(item);

		if (addToEnd) 
			items.add(item);
		else
			items.add(0, item);
		
		// drop the oldest entry, which sits at the opposite end from new ones
		if (items.size() > MAX_SIZE)
			items.remove(addToEnd ? 0 : items.size() - 1);
	}
    
    public void removeItem(Item item) {
		synchronized (lock) {
			if (items == null) {
				itemsToRemove.add(item);
			} else {
				remove(item);
			}
		}
		handler.removeMessages(MSG_SAVE);
    	handler.sendEmptyMessageDelayed(MSG_SAVE, SAVE_DELAY);
	}
    
    private boolean remove(Item item) {
    	boolean ret = false;
		ArrayList<Item> items = this.items;
		Item.ItemType type = item.getType();
		long id = item.getId();
		// Walks backwards so that removing index i does not shift entries still to be checked.
		// Every match is removed, not just the first.
		for (int i = items.size() - 1; i >= 0; i--) {
			Item old = items.get(i);
			if (old.getId() == id && old.getType() == type) {
				items.remove(i);
				ret = true;
			}
		}
		return ret;
	}
    
    /**
     * Returns false while the list is still loading, even for an item queued to be added.
     */
    public boolean isInList(Item item) {
        synchronized(lock) {
        	ArrayList<Item> items = this.items;
            if (items != null) {
        		Item.ItemType type = item.getType();
        		long id = item.getId();
    			for (Item i : items) {
    				if (i.getId() == id && i.getType() == type)
    					return true;
    			}
            }
        }
        return false;
    }
    
	/**
	 * Searches the given list, not this one, and takes no lock.
	 */
	public Item findItem(List<Item> items, Item.ItemType type, long id) {
		if (items != null) {
			for (Item item : items) {
				if (item.getId()==id && item.getType()==type) {	
					return item;
				}
			}
		}
		return null;
	}
}

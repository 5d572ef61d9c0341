/*
 * Keeps a process-wide map from a key to an array of server names. The single instance fills the
 * map once from child nodes of the user Preferences failover node, splitting each "serverlist"
 * value on commas, and stop writes every entry back in the same comma-joined form. put, get and
 * stop share one fair lock. Preference errors are swallowed, which leaves the map partly filled or
 * unsaved.
 */
package cs.jdbc.driver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ClusterCache {
	
    private static final String FAILOVER_NODE = "/com/compositesw/jdbcfailover";

	private static final String SERVER_LIST = "serverlist";
	
	/**
	 * Built eagerly during class initialization, so load has run before any caller can reach the
	 * map.
	 */
	private static final ClusterCache instance = new ClusterCache(); 

	public static ClusterCache getInstance() {
		return instance;
	}
	
	HashMap<String, String[]> cache = new HashMap<String, String[]>();
	
	Lock lock = new ReentrantLock(true); // fair lock
	
	private ClusterCache() {
		load();
	}

	private void load() {
		try{
			Preferences prefs = Preferences.userRoot();
			
			// A missing node counts as an empty cache, and the node is not created on read.
			if(!prefs.nodeExists(FAILOVER_NODE)){
				return;
			}
			
			prefs = prefs.node(FAILOVER_NODE);
			String keys[] = prefs.childrenNames();
			
			if(keys == null || keys.length <= 0){
				return;
			}
			
			String value;
			String clusters[];
			Preferences subPref=null;
			String key =null;
			for(int i = 0; i < keys.length; i++){
				try{
					key = keys[i];
					if(prefs.nodeExists(key)){
						subPref = prefs.node(key);
						value = subPref.get(SERVER_LIST, null);
						if(value != null){
							// "a,b,c" becomes {"a","b","c"}, and an empty value gives a
							// one-element array holding "".
							clusters = value.split(",");
							if(clusters != null && clusters.length > 0){
								cache.put(key, clusters);
							}
						} 
					} 
				} catch (Throwable t){
					// Ignore. Nothing to do.
				}
			}
		} catch(Throwable ex) {
			// Ignore. Nothing to do.
		}
	}
	
	/**
	 * Each entry goes under its own child node, and each child is flushed and then the root. A
	 * failed flush is ignored and the loop goes on.
	 */
	public void stop(){
		lock.lock();
		try{
			Preferences rootPrefs = Preferences.userRoot().node(FAILOVER_NODE);
			String key, clusters[];
			Preferences subPref = null;
			Iterator<String> ite = cache.keySet().iterator();
			while(ite.hasNext()){
				key = ite.next();
				clusters = cache.get(key);
				subPref = rootPrefs.node(key);
				subPref.put(SERVER_LIST, join(clusters, ","));
				try {
					subPref.flush();
				} catch (BackingStoreException ex) {
					// Ignore
				}
			} 
			try{
				rootPrefs.flush();
			} catch (BackingStoreException ex){
				// Ignore
			}
		} catch(Throwable t){
			// Ignore
		} finally {
			lock.unlock();
		}
	}
	
	public void put(String key, String[] newClusters){
		lock.lock();
		try {
			cache.put(key, newClusters);
		} finally {
			lock.unlock();
		}
	}
		
	/**
	 * Returns a new array of new String objects, so replacing elements of the result leaves the
	 * cached array unchanged. An unknown key gives null.
	 */
	public String[] get(String key){
		lock.lock();
		try {
			String[] clusters = cache.get(key);
			if(clusters == null){
				return null;
			} else {
				String clones[] = new String[clusters.length];
				for(int i = 0; i < clusters.length; i++){
					clones[i] = new String(clusters[i]);
				}
				return clones;
			}
			
		} finally {
			lock.unlock();
		}			
	}
			
   /**
    * {"a","b"} with "," gives "a,b", and an empty array gives "".
    */
   private static String join(String[] arr, String sep)
    {
       if (arr.length == 0)
      return "";

       StringBuilder buf = new StringBuilder(arr[0]);
       for (int i = 1; i < arr.length; i++)
      buf.append(sep).append(arr[i]);

       return buf.toString();
   }

}

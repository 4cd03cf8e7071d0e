/*
 * Spring component that shares one NioSelector per thread-pool name and counts its users under a
 * single map lock. initialize publishes the instance to a static field so the static
 * getNioSelector can reach it, so it must run before any lookup. When the count drops to zero, the
 * selector leaves the map and is shut down.
 */
package com.quaredex.igate.nio;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.thread.ThreadPoolManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NioSelectorManager {
	private static NioSelectorManager SINGLETON;
	
	@Autowired protected ThreadPoolManager threadPoolManager;
	
	protected String defaultThreadPoolName;
	protected Map<String, NioSelector> nioSelectorMap;
	
	public static NioSelector getNioSelector(String threadPoolName) throws IGateException {
		return SINGLETON.doGetNioSelector(threadPoolName);
	}
	
	@PostConstruct
	public void initialize() throws IGateException, IOException {
		nioSelectorMap = new HashMap<String, NioSelector>();
		SINGLETON = this;
	}
	
	protected NioSelector doGetNioSelector(String threadPoolName) throws IGateException {
		// A null name becomes "selector", used both as map key and as pool name.
		if (null == threadPoolName) threadPoolName = "selector";
		
		NioSelector nioSelector;
		
		// Lookup, creation and increment share one lock, so two callers with the same name get the
		// same selector.
		synchronized (nioSelectorMap) {
			nioSelector = nioSelectorMap.get(threadPoolName);
		
			if (null == nioSelector) {
				try {
					nioSelector = new NioSelector(this, threadPoolName, threadPoolManager.getThreadPoolExecutor(threadPoolName));
				} catch (Throwable th) {
					// On failure nothing is put in the map and no count changes.
					throw new IGateException(th, "EGRT0013", "[EGRT0013] Fail to create a selector : {0}", new Object[] { th.getMessage() });
				}
				
				nioSelectorMap.put(threadPoolName, nioSelector);
			}
			
			nioSelector.referenceCount++;
		}
		
		return nioSelector;
	}
	
	protected void releaseNioSelector(NioSelector nioSelector) {
		boolean removed = false;
		
		synchronized (nioSelectorMap) {
			nioSelector.referenceCount--;
			
			// Example: two lookups then two releases take the count 2, 1, 0; the second release
			// removes it, and a later lookup builds a new selector.
			if (0 >= nioSelector.referenceCount) {
				nioSelectorMap.remove(nioSelector.threadPoolName);
				removed = true;
			}
		}
		
		if (removed) nioSelector.shutdown();
	}
}

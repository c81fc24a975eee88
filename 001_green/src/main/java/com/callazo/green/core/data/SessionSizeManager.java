package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Manages the size of data in session, and will reduce it as needed, by computing the
 * overrides of delta masters and serializing the children of blob masters.
 */

public class SessionSizeManager {
	/**
	 * Number of nodes to be in session where we initially start reducing 
	 */
	private static int THRESHOLD_INIT;
	/**
	 * Number of nodes that will grow the threshold if we are calling reduce size often. Larger numbers
	 * mean calling reduce less often, but larger number also increase memory needs.
	 */
	private static int THRESHOLD_GROWTH_RATE;
	
	private int maxThreshold;
	private int minThreshold;
	private CoreDataSession session;
	private boolean reducing;
	private Set<BaseNode> disallowedMasters = new HashSet<BaseNode>();
	
	public static void init(){
		// Upgrade mode uses fixed larger thresholds and ignores the properties. init must run
		// before any SessionSizeManager is built, or THRESHOLD_INIT stays 0.
		if(CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE){
			THRESHOLD_INIT = 200000;
			THRESHOLD_GROWTH_RATE = 50000;
		}else{
			THRESHOLD_INIT = CJProduct.getIntProperty("memory.sizemanager.init", 40000);
			THRESHOLD_GROWTH_RATE = CJProduct.getIntProperty("memory.sizemanager.growth", 10000);
		}
	}
	
	public SessionSizeManager(CoreDataSession session) {
		this.session = session;
		this.maxThreshold = THRESHOLD_INIT;
		this.minThreshold = 0;
	}

	/**
	 * Called right after the session size has increased. If the currentSize is greater than or equal
	 * to current size threshold, we may elect to reduce session size.
	 * @param currentSize
	 */
	public void sizeIncreased(int currentSize){
		// The reducing flag blocks re-entry: reduceSize itself can grow the session.
		// THRESHOLD_INIT of -1 turns reduction off.
		if(reducing || THRESHOLD_INIT == -1) return;
		if(currentSize >= maxThreshold){
			// After a reduction, the window becomes [current cache size, current cache size +
			// growth]. With 45000 cached and growth 10000, the next reduction happens at 55000.
			this.minThreshold = session.countNodesInCache(); 
			this.maxThreshold = session.countNodesInCache() + THRESHOLD_GROWTH_RATE;
			reduceSize();
		}else if(currentSize <= minThreshold){
			this.minThreshold = currentSize;
			this.maxThreshold = Math.max(currentSize + THRESHOLD_GROWTH_RATE, THRESHOLD_INIT);
		}
	}
	
	/**
	 * Disallow size reduction for specified master. Every call to this method must be
	 * matched by a call to clearReductionDisabled or an IllegalStateException is thrown.
	 * @param forMaster master for which size change is disallowed
	 * @throws IllegalStateException if setReductionDisabled called twice without an intervening call to clearReductionDisabled
	 */
	public void setReductionDisabled(BaseNode forMaster){
		// Nesting on the same master is rejected. A clear for a master that was never set is a
		// no-op.
		if(!disallowedMasters.add(forMaster))
			throw new IllegalStateException("Reduction disabled must always be cleared");
	}
	
	/**
	 * Enable size reduction for specified master.
	 * @param forMaster master for which size change is enabled
	 */
	public void clearReductionDisabled(BaseNode forMaster){
		disallowedMasters.remove(forMaster);
	}
	
	private void reduceSize(){
		reducing = true;
		try{
			for(Iterator newNodeIt = session.newNodes.iterator(); newNodeIt.hasNext(); ){
				BaseNode baseNode = (BaseNode)newNodeIt.next();
				if(!baseNode.getIsDeltaMaster() && !baseNode.getIsBlobMaster()) continue;
				if(disallowedMasters.contains(baseNode)) continue;
				if(baseNode.getIsDeltaMaster()){
					// New delta masters need a definition to be reduced. Copy-on-write nodes are
					// reduced without this check.
					if(baseNode.hasAttribute(CoreNode.DEFINITION) //must be an instance
						&& canReduceInstance(baseNode))
					{
						baseNode.computeOverrides();
					}
				}else
					session.serializePrecommit(baseNode);
			}
			for(Iterator cowIt = session.cows.iterator(); cowIt.hasNext();){
				BaseNode baseNode = (BaseNode)cowIt.next();
				if(!baseNode.getIsDeltaMaster() && !baseNode.getIsBlobMaster()) continue;
				if(disallowedMasters.contains(baseNode)) continue;
				if(baseNode.getIsDeltaMaster()){
					if(canReduceInstance(baseNode))
						baseNode.computeOverrides();
				}else
					session.serializePrecommit(baseNode);
			}
		}catch(CoreNotFoundException e){
			throw new CoreIntegrityException("Exception while computing overrides", e);
		}finally{
			reducing = false;
		}
	}

	/**
	 * An instance is skipped while its definition is protected from reduction.
	 */
	private boolean canReduceInstance(CoreNode instance) throws CoreNotFoundException {
		if(disallowedMasters.isEmpty()) return true;
		CoreNode defn = instance.getCoreNodeAttribute(CoreNode.DEFINITION);
		return !disallowedMasters.contains(defn);
	}
	
	public int getMinThreshold(){
		return minThreshold;
	}
	
	public int getMaxThreshold(){
		return maxThreshold;
	}

	/**
	 * @exclude should only be called from test code
	 */
	public void ztest_reduceSize() {
		reduceSize();
	}
}

package com.galvetix.net.loadbalance;

/**
 * The loadbalace stat data, this object must implement in the object what handles with LoadbalanceManager
 * @see com.galvetix.net.loadbalance.LoadbalanceManager
 *
 */
public class LoadbalanceStat {
	/**priority: priority=Lower value has higher priority*/
	public int priority = 0;
	/** weight: 0(zero) weight is OK*/
	public int weight = 0;
	/**
	 * Set by LoadbalanceManager.updateList: cumulative weight from the group's end, or the
	 * position from the end when all weights are zero.
	 */
	public int range = 0; //loadbalance selecting range
	/** evaluate counter. Incremented when it was chosen cadidate */
	public int cntEval = 0;
	/** matched counter */
	public int cntMatched = 0;
	/**error counter*/
	public int cntError = 0;//error counter

	//internal
	/** total weight in the same priority*/
	public int totalWeight = 0; 
	/** flag: true(all weight of the same priority is zero)*/
	public boolean flagAllZero = false;
	/** error suspended limit time / millisecond */
	public long timeSuspend = -1;
	/** error suspending time (millisecond) */
	public long lenSuspend = -1;
	
	public LoadbalanceStat(int priority, int weight) {
		this.priority = priority;
		this.weight = weight;
	}

	/**
	 * 
	 * @param priority the priority
	 */
	public LoadbalanceStat(int priority) {
		this.priority = priority;
	}

	/** sets suspend length(milli-second) when error reported
	 * @param lenSuspend suspend length(milli-second) when error reported. 0: disable
	 */
	public void setSuspendLength(long lenSuspend) {
		this.lenSuspend = lenSuspend;
	}

	/**
	 * reports error
	 */
	public void reportError() {
		// Any positive cntError excludes this entry from selection. Without a positive lenSuspend,
		// timeSuspend stays -1 and the entry never resumes by itself.
		cntError ++;
		if (lenSuspend > 0) {
			timeSuspend = System.currentTimeMillis() + lenSuspend;
		}
	}

	/** retuns weight rate.
	 * @return weight rate
	 */
	public int getWeightRate() {
		if (totalWeight == 0) {
			return 0;
		}
		// Truncates: weight 1 of total 3 gives 33.
		return weight * 100 / totalWeight;
	}
}

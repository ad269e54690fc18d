package com.galvetix.net.loadbalance;

import com.galvetix.common.MathUtil;

import java.util.ArrayList;

/**<p>
LoadbalanceInterface is the interface class for loadbalancing
<p>
example
<blockquote><pre>
LoadbalanceManager lb;
ArrayList al = new ArrayList<LoadbalanceInterface>();
al.add(new Object1: implements LoadbalanceInterface);
al.add(new Object2: implements LoadbalanceInterface);
al.add(new Object3: implements LoadbalanceInterface);
lb.updateList(al);
LoadbalanceInterface lbi = lb.getBestSync();
if (lbi != null) {
    do communication with lbi....
	if (connection successed) {
		// nothing to do
	} else {
	    ((LoadbalanceStat)lbi.getLBstat()).cntError = 1;
	}
} 
</pre></blockquote>
<p>
 */
public class LoadbalanceManager {
	//ArrayList<Object &LoadbalanceInterface>
	ArrayList list = null;
	//counts
	int cntTry = 0;
	int cntHit = 0;
	int algorithm = 0;

	/**
	 * constructor
	 * @param alist balancing list: ArrayList<Object which implements LoadbalanceInterface>
	 * @param algorithm loadbalance algorithm 0: Random-Selection / 1:Synchronize 
	 * @throws Exception if ArrayList alist is null
	 */
	public LoadbalanceManager(ArrayList alist, int algorithm) {
		this.algorithm = algorithm;
		updateList(alist);
	}
	
	/**
	 * to update list
	 * @param newlist balancing list: ArrayList<Object which implements LoadbalanceInterface>
	 */
	public void updateList(ArrayList newlist) {
		list = newlist;
		updateList();
	}
	/**
	 * to update list<BR>
	 * this method will be used when lbi.status is modified 
	 * @throws Exception if ArrayList newlist is null
	 */
	public void updateList() {
		// Locks the list so the getBest methods never see half-updated ranges; a null list throws
		// NullPointerException here.
		synchronized(list) {
		//sort
			int siz = list.size();
			LoadbalanceInterface lbi;
			LoadbalanceStat lbsPrev;
			LoadbalanceStat lbs;
			// Bubble sort, repeated until a pass makes no swap: ascending priority, and descending
			// weight within one priority. An entry whose stat is null is never compared, so no
			// entry moves across it.
			for (;;) {
				
				//sort by priority/weight, bubble-sorting
				lbi = null;
				for (int i = 0; i < siz - 1; i++) {
					lbsPrev = ((LoadbalanceInterface)list.get(i)).getLBstat();
					lbs = ((LoadbalanceInterface)list.get(i+1)).getLBstat();
					
					if (lbsPrev != null && lbs != null &&
						(lbsPrev.priority > lbs.priority ||
						 (lbsPrev.priority == lbs.priority &&
						  lbsPrev.weight < lbs.weight))) {
						lbi = ((LoadbalanceInterface)list.get(i));
						list.set(i, list.get(i+1));
						list.set(i+1, lbi);
					}
				} // for (i)
				// lbi is non-null only if this pass swapped something.
				if (lbi == null) break;
				
			} // for ();
			
			//set same priority value 
			int wi = 0;
			int priLast = -1;
			int idxLastPri = 0;
			// Walks backwards so range accumulates weight from the end of each priority group. For
			// example, weights 5,3,2 get ranges 10,5,2 and totalWeight 10.
			for (int i = siz - 1; i >= 0; i--) {
				lbs = ((LoadbalanceInterface)list.get(i)).getLBstat();
				if (lbs == null) continue;
				if (lbs.priority != priLast) {
					// priLast of -1 means no group has been seen yet. The finished group spans
					// i+1..idxLastPri.
					if (priLast >= 0) {
						//update each total-weight
						for (int j = i + 1; j <= idxLastPri; j++) { 
							LoadbalanceStat lbsj = ((LoadbalanceInterface)list.get(j)).getLBstat();
							if (lbsj != null) {
								// In an all-zero group, range is the position counted from the
								// group's end and totalWeight is the group size. For example,
								// three entries get ranges 3,2,1 and total 3.
								if (wi == 0) {
									lbsj.range = idxLastPri - j + 1;
									lbsj.totalWeight = idxLastPri - i;
									lbsj.flagAllZero = true;
								} else {
									lbsj.totalWeight = wi;
									lbsj.flagAllZero = false;
								}
							}
						}
					}
					idxLastPri = i;
					wi = 0;
					priLast = lbs.priority;
				}
				if (lbs != null) {
					wi += lbs.weight;
					lbs.range = wi;
				}
			} // for (i)
			//update last priority
			if (priLast >= 0) {
				// The first group starts at index 0, so its size is idxLastPri+1.
				for (int j = 0; j <= idxLastPri; j++) { 
					lbs = ((LoadbalanceInterface)list.get(j)).getLBstat();
					if (lbs != null) {
						if (wi == 0) {
							lbs.range = idxLastPri - j + 1;
							lbs.totalWeight = idxLastPri + 1;
							lbs.flagAllZero = true;
						} else {
							lbs.totalWeight = wi;
							lbs.flagAllZero = false;
						}
					}
				}
			}

		} // sycn
	} // updateList()
	
	/**
	* returns next loadbalance LoadbalanceInterface object
	* @return the best next LoadbalanceInterface object. it does return null if no any LoadbalanceInterface is usable
	* @see com.galvetix.net.loadbalance.LoadbalanceInterface
	*/
	public LoadbalanceInterface getBest() {
		if (algorithm == 0) {
			return getBestRandom();
		}
		return getBestSync();
	}
	
	/**
	* returns next loadbalance LoadbalanceInterface object with Random-Selection algorithm
	* @return the best next LoadbalanceInterface object. it does return null if no any LoadbalanceInterface is usable
	* @see com.galvetix.net.loadbalance.LoadbalanceInterface
	*/
	public LoadbalanceInterface getBestRandom() {
		int r0;
		LoadbalanceInterface lbi = null;
		
		synchronized(list) {
			cntTry ++;
			int siz = list.size();
			LoadbalanceStat lbs;
			int priCurrent = -1;
			int r0over = 0;

			long cur = System.currentTimeMillis();
			if (siz > 0) {
				for (int idx = 0; idx < siz; idx++) {
					lbi = (LoadbalanceInterface)list.get(idx);
					lbs = lbi.getLBstat();
					if (lbs == null) continue;
	
					//provides range by weight and modules in the same priority
					if ((lbs.priority != priCurrent) && (lbs.totalWeight != 0)) {
						priCurrent = lbs.priority;
						r0 = MathUtil.randInt();
	
						r0over = r0 % lbs.totalWeight;
					}
					
					//if error suspend is set, then if check resumes or not
					if (lbs.cntError > 0) {
						// error suspended
						if (lbs.timeSuspend > 0 && lbs.timeSuspend < cur) {
							//resume
							lbs.cntError = 0;
							lbs.timeSuspend = -1;
						}
					}

					if (lbs.cntError == 0) {
						// Counts every evaluation of a healthy entry, chosen or not.
						lbs.cntEval ++;
						//use counting loadbalance
						if (lbs.flagAllZero) {
							// Equal shares: ranges 3,2,1 match r0over >= 2, >= 1 and >= 0.
							if (lbs.range - 1 <= r0over) {
								lbs.cntMatched ++;
								cntHit ++;
								return lbi;
							}
						} else {
							// Each entry owns the slice [range-weight, range). For example, ranges
							// 10,5,2 with weights 5,3,2 own 5..9, 2..4 and 0..1. A suspended
							// entry's slice falls through to the next entry.
							if (lbs.range - lbs.weight <= r0over) {
								lbs.cntMatched ++;
								cntHit ++;
								return lbi;
							}
						}
					}
				}
			}
		} // sycn
		return null;
	}



	/**
	* returns next loadbalance LoadbalanceInterface object with Synchronize algorithm
	* @return the best next LoadbalanceInterface object. it does return null if no any LoadbalanceInterface is usable
	* @see com.galvetix.net.loadbalance.LoadbalanceInterface
	*/
	public synchronized LoadbalanceInterface getBestSync() {
		LoadbalanceInterface lbi = null;
		
		synchronized(list) {
			cntTry ++;
			int siz = list.size();
			LoadbalanceStat lbs;
			int r = 0;

			long cur = System.currentTimeMillis();
			if (siz > 0) {
				for (int idx = 0; idx < siz; idx++) {
					lbi = (LoadbalanceInterface)list.get(idx);
					lbs = lbi.getLBstat();
					if (lbs == null) continue;
					
					//if error suspend is set, then if check resumes or not
					if (lbs.cntError > 0 && lbs.timeSuspend > 0) {
						// error suspended
						if (lbs.timeSuspend < cur) {
							//resume
							lbs.cntError = 0;
							lbs.timeSuspend = -1;
						}
					}

					if (lbs.cntError == 0) {
						lbs.cntEval ++;
						//use integer division loadbalance
						if (lbs.weight > 0) {
							// Deterministic spread: a weight/range share of evaluations returns
							// this entry. For example, weight 3 and range 5 match at cntEval 1, 2
							// and 4 out of 1..5.
							r = (int)(((long)lbs.cntEval * lbs.weight)/lbs.range);
							if (lbs.cntEval - ((long)r * lbs.range / lbs.weight) == 1 ||
								lbs.weight == lbs.range) {
								lbs.cntMatched ++;
								cntHit ++;
								return lbi;
							}
						} else {
							if (lbs.flagAllZero) {
								// Round robin: an entry with range n matches every n-th
								// evaluation, and range 1 always matches. flagAllZero guarantees
								// range >= 1.
								r = (lbs.cntEval / lbs.range);
								if (lbs.cntEval - (r * lbs.range) == 1 ||
								   lbs.range == 1) {
									lbs.cntMatched ++;
									cntHit ++;
									return lbi;
								}
							}
						}
					}
				}
			}
		} // sycn
		return null;
	}




	/**
	* clear error string
	*/
	public void clearError() {
		synchronized(list) {
			int siz = list.size();
			LoadbalanceInterface lbi;
			LoadbalanceStat lbs;
			for (int idx = 0; idx < siz; idx++) {
				lbi = (LoadbalanceInterface)list.get(idx);
				lbs = lbi.getLBstat();
				if (lbs == null) continue;
				// Makes every entry selectable again at once.
				lbs.cntError = 0;
				lbs.timeSuspend = -1;
			}
		}
	}

	/**
	* toString.<br>
	* detailed format in US-ASCII
	* @return String representation of this class by US-ASCII
	*/
	public String toString() {
		StringBuilder ret = new StringBuilder();
		//format detail
		
		synchronized(list) {
			int siz = list.size();
			LoadbalanceStat lbs;
			LoadbalanceInterface lbi;
			int priCurrent = -1;
			long cur = System.currentTimeMillis();
			
			for (int idx = 0; idx < siz; idx++) {
				lbi = (LoadbalanceInterface)list.get(idx);
				lbs = lbi.getLBstat();
				if (lbs == null) continue;

				if (lbs.priority != priCurrent) {
					priCurrent = lbs.priority;
					ret.append("\n");
					ret.append("priority=").append(priCurrent)
						.append("  algorithm=").append(algorithm)
						.append("  total-weight=").append(lbs.totalWeight).append("\n");
					ret.append("----------------------------------------------------------------\n Weight, Matched, Error, Weight-Range, Record-stat, Suspending\n");
				} //priCurrent != lbs.priority
				ret.append("  ").append(lbs.weight).append('(');
				if (lbs.weight == 0 || lbs.totalWeight == 0) {
					ret.append('0');
				} else {
					// Integer percentages truncate.
					ret.append(lbs.weight * 100 / lbs.totalWeight);
				}
				ret.append("%), ").append(lbs.cntMatched).append('(');
				if (cntHit == 0) {
					ret.append('0');
				} else {
					ret.append(lbs.cntMatched * 100 / cntHit);
				}
				ret.append("%), ").append(lbs.cntError)
				.append(", ").append(lbs.range)
				.append(", ").append(lbi.toString())
				.append(", ");
				
				// A timeSuspend of -1 gives a negative remainder and prints '-'.
				long timeRemain = lbs.timeSuspend - cur;
				if (timeRemain > 0) {
					ret.append(timeRemain);
				} else {
					ret.append('-');
				}
				ret.append('\n');
			}
		} // sycn

		return ret.toString();
	}
}

/*
 * Copies list into retList rotated to begin at nextStartIndex, taking that index to the end and
 * then the elements before it; main turns 111,222,333 with index 2 into 333,111,222.
 */
package com.galvetix.lite;

import com.galvetix.util.StringUtil;

import java.util.List;

public class Utl {

	public static void shiftStartIndex(List list,int nextStartIndex,List retList){
		for(int i=nextStartIndex;i<list.size();i++){
			retList.add(list.get(i));
		}
		for(int i=0;i<nextStartIndex;i++){
			retList.add(list.get(i));
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		AryLst lst = new AryLst(3);
		lst.add("111");
		lst.add("222");
		lst.add("333");

		AryLst ret = new AryLst(3);
		shiftStartIndex(lst, 2,ret);
		System.out.println(StringUtil.join(lst,","));
		System.out.println(StringUtil.join(ret,","));
		
		
		
	}
	
	
	
}

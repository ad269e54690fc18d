package com.galvetix.net.sip.sv.rule;

/**
* Syntax Error for SIP rule 
*/
public class RuleSyntaxException extends Exception {

	/**
	* Set an String object as information of the exception
	* @param strInfo Information of the exception
	*/
	public RuleSyntaxException(String strInfo)
	{
		// Used for an invalid mode or a non-numeric network number.
		super(strInfo);
	}

}

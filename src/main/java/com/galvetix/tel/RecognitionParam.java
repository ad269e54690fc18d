package com.galvetix.tel;

/**
 * Parameters of a speech recognition started by TelephoneInterface.startRecognition: the
 * grammar file and the grammar name in it.
 */
public class RecognitionParam {

	protected String strGrammarFileName;
	protected String strGrammarName;

	public RecognitionParam(String grammarFileName, String grammarName) {
		this.strGrammarFileName = grammarFileName;
		this.strGrammarName = grammarName;
	}

	public String getGrammarFileName() {
		return strGrammarFileName;
	}

	public String getGrammarName() {
		return strGrammarName;
	}

	/**
	 * @return true when a grammar file is named
	 */
	public boolean available() {
		return strGrammarFileName != null && strGrammarFileName.length() > 0;
	}
}

package com.galvetix.net.content;

/** Unknown content
 */
public class UnkownContent extends BinaryContent {
		// ---- fields
		String contentType = null;

		
//------------------------------------------------------------------------------------------
// for construction
//------------------------------------------------------------------------------------------
	/** constructor */
	public UnkownContent(String contentType) {
		this.contentType = contentType;
	}

	
//------------------------------------------------------------------------------------------
// for Content type name
//------------------------------------------------------------------------------------------
	/** get media type */
	public String getContentType() {
		return contentType;
	}

	/** get media type code */
	public int getContentCode() {
		// Hashes the type exactly as given, so matching depends on letter case, unlike RawContent.
		// A null type throws.
		return contentType.hashCode();
	}


}

package com.galvetix.net.content;

/** Raw content
 */
public class RawContent extends BinaryContent {
		// ---- fields
		String contentType = null;

		
//------------------------------------------------------------------------------------------
// for construction
//------------------------------------------------------------------------------------------
	/** constructor */
	public RawContent(String contentType) {
		// A null contentType makes getContentCode() throw.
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
		// Lowercased, so the code does not depend on letter case, unlike UnkownContent.
		return contentType.toLowerCase().hashCode();
	}


//------------------------------------------------------------------------------------------
// for sub Content (multipart)
//------------------------------------------------------------------------------------------
	/**
	 * raw content never matches a requested content type
	 * @param contenttype
	 * @return always null
	 */
	public Content getContent(String contenttype) {
		// Overrides Content.getContent so a raw content never matches, even when the type is
		// equal.
		return null;
	}


}

package com.galvetix.net.content;

import com.galvetix.net.content.application.Sdp;

/**ContentLoader<br>
 */
public class ContentLoader {
	
	/**
	 * Load instance of content.<br> 
	 * non error cause return Unkown Content<br> 
	 * @return instance of content
	 */
	public static Content load(String contentType) throws Exception {
		// Defaults to typed loading, which maps the media type to a class.
		return load(contentType, true);
	}
	
	/**
	 * Load instance of content.<br> 
	 * non error cause return Unkown Content<br> 
	 * @return instance of content
	 */
	public static Content load(String contentType, boolean typeContent) throws Exception {
		return load(contentType, null, typeContent);
	}
	
	/**
	 * Load instance of content.<br> 
	 * non error cause return Unkown Content<br> 
	 * @return instance of content
	 */
	public static Content load(String contentType, String mediaparam, boolean typeContent) throws Exception {
		String media = contentType;
		try {
			String param = mediaparam;
			
			// Splits at the first ';'. commax > 0 means a leading ';' is not split. Parameters are
			// taken from contentType only when none are passed and the ';' is not the last
			// character. For example, "text/plain; charset=utf-8" gives media "text/plain" and
			// param "charset=utf-8".
			int commax = media.indexOf(';');
			if (commax > 0) {
				if (commax < media.length()-1 && param == null) {
					param = media.substring(commax + 1).trim();
				}
				media = media.substring(0, commax).trim();
			}
			else {
				media = media.trim();
			}
			
			Content obj;
			if (typeContent) {
				// strip after comma
				commax = media.indexOf(',');
				if (commax > 0) media = media.substring(0, commax).trim();
				
				String mediacls = media.toLowerCase();
				if (mediacls.equals("application/sdp")) {
					obj	= new Sdp();
				}
				else {
					// map media type to class name, e.g. "text/plain" -> "text.Plain"
					mediacls = mediacls.replace('+','_').replace('.','_').replace('-','_').replace('/','.');
					// For example, "application/pidf+xml" becomes "application.Pidf_xml". Without
					// a '/', p is -1 and the first character is capitalised. An empty media makes
					// charAt throw, which ends in ContentCanNotLoadException.
					int p = mediacls.lastIndexOf('.');
					StringBuilder cn = new StringBuilder(mediacls.length());
					cn.append(mediacls.substring(0, p + 1));
					cn.append(Character.toUpperCase(mediacls.charAt(p + 1)));
					cn.append(mediacls.substring(p + 2));
					mediacls = cn.toString();
					
					try {
						// Any load, instantiation or cast failure falls back to UnkownContent,
						// keeping the media type in its original case.
						obj = (Content) (Class.forName("com.galvetix.net.content." + mediacls).newInstance());
					} catch (Throwable e) {
						obj = new UnkownContent(media);
					}
				}
			}
			else {
				obj	= new RawContent(media);
			}
			// setParam must come before init(), because init() reads parameters such as charset.
			obj.setParam(param);
			obj.init();
			return obj;
		} catch (Throwable e) {
			// Every failure, including a null contentType, is reported as this one exception type.
			// A null media is reported as "".
			throw new ContentCanNotLoadException(media!=null?media:"");
		}
	}
	

}

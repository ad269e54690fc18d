/*
 * Parses and builds multipart/mixed bodies as an ordered list of Content parts separated by a
 * "--"-prefixed boundary. setData splits raw bytes at the boundary, creates each part from its
 * Content-Type header through ContentLoader, and hands the part its body. toString and getData
 * write the list back out, and getSize computes the same length without building the string. The
 * boundary comes from the boundary media parameter when parsing, or from setBoundary when
 * building.
 */
package com.galvetix.net.content.multipart;

import com.galvetix.net.content.Content;
import com.galvetix.net.content.ContentLoader;

import java.util.ArrayList;

public class Mixed extends Content
{
  public static final String CONTENT_TYPE = "multipart/mixed";

  public static final int CONTENT_TYPE_HASH = CONTENT_TYPE.hashCode();

  public static final String PARAM_BOUNDARY = "boundary";

  
  public ArrayList listContent = new ArrayList();

  public String strBoundary = "--";


  public void clear()
  {
    listContent.clear();
  }

  public String getContentType() { return CONTENT_TYPE; }

  public int getContentCode() { return CONTENT_TYPE_HASH; }


  public void setData( byte dat[] )
  {
    setData( dat, 0, dat.length );
  }

  public void setData( byte dat[], int off, int len )
  {
    // The boundary parameter must already be set on this object; without it, parts are split on
    // bare "--". Each segment is scanned line by line up to its first empty line.
    clear();

    strBoundary = getParam( PARAM_BOUNDARY );
    if( strBoundary != null ) strBoundary = "--" + strBoundary;
    else strBoundary = "--";

    int len_strB = strBoundary.length();
    int len_strB2 = len_strB + 2;

    String str = new String( dat, off, len );
    int index1 = 0;
    int index2, index3, index4;
    String str_1, str_2;

    while( (index2 = str.indexOf( strBoundary, index1 )) >= 0 ) {
      // Empty segments are skipped, such as the one before a body that starts with the boundary.
      if( index2 > index1 ) {
	Content item = null;
	index3 = index1;

	// Only CR positions before the next boundary count, and each line is taken to end in CRLF
	// because the next line is read two characters later.
	while( ((index4 = str.indexOf( '\r', index3 )) >= 0) && (index4 < index2) ) {
	  // An empty line ends the headers. The body runs from after its CRLF up to the next boundary,
	  // and the header text is kept in reserve so toString can replay it. If no Content-Type was
	  // seen, item is null and the segment yields nothing.
	  if( index3 == index4 ) {
	    if( item != null ) {
	      item.setData( str.substring( index4 + 2, index2 ).getBytes() );
	      item.reserve = str.substring( index1, index3 );
	    }
	    break;
	  }

	  str_1 = str.substring( index3, index4 );

	  // Header names match case-insensitively. A type ContentLoader cannot load is ignored. A
	  // loaded part is listed at once, even if no blank line follows before the boundary.
	  if( str_1.toLowerCase().startsWith( "content-type:" ) ) {
	    str_2 = str_1.substring( "content-type:".length() ).trim();
	    try {
	      item = ContentLoader.load( str_2 );
	      listContent.add( item );
	    }
	    catch (Exception e) {
	    }
	  }
	  index3 = index4 + 2;
	}
      }
      // Skips the boundary plus the two characters after it, which are CRLF, or "--" on the
      // closing delimiter.
      index1 = index2 + len_strB2;
    }
  }

  public byte[] getData()
  {
    return toString().getBytes();
  }

  /**
   * Writes each part as the boundary and CRLF, then either its stored header block or a generated
   * Content-Type line followed by a blank line, then its data. The output ends with the boundary,
   * "--" and CRLF.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder( 256 );
    int len = listContent.size();
    for( int idx = 0; idx < len; idx++ ) {
      sb.append( strBoundary );
      sb.append( "\r\n" );

      Content item = (Content)listContent.get( idx );

      // The reserve of a parsed part already ends with its last header's CRLF, so the CRLF
      // appended here forms the blank line.
      if( item.reserve != null ) {
	sb.append( item.reserve );
	sb.append( "\r\n" );
      }
      else {
	sb.append( "Content-Type" );
	sb.append( ": " );
	sb.append( item.getContentType() );
	
	if( item.mediaparam != null ) {
	  sb.append( ';' );
	  sb.append( item.mediaparam );
	}
	
	sb.append( "\r\n" );
	sb.append( "\r\n" );
      }

      byte dat[] = item.getData();
      if( dat != null )
	sb.append( new String( dat ) );
    }
    sb.append( strBoundary );
    sb.append( "--" );
    sb.append( "\r\n" );
    return sb.toString();
  }

  /**
   * Must equal the length of toString. Each of the n parts, plus the closing delimiter, adds the
   * boundary and two characters, and the final CRLF adds two more. Example: boundary "--b" with
   * one generated text/plain part and no mediaparam gives 2*5+2 = 12, then 6+12+10 = 28 for the
   * header lines, making 40 plus the data size.
   */
  public int getSize()
  {
    int sz_strB2 = strBoundary.length() + 2;
    int len = listContent.size();
    int size = len + 1;
    size *= sz_strB2;
    size += 2;

    for( int idx = 0; idx < len; idx++ ) {
      Content item = (Content)listContent.get( idx );
      size += item.getSize();

      if( item.reserve != null )
	size += ((String)item.reserve).length() + 2/*CR,LF*/;
      else {
	size += ( 2/*":"+" "*/ + 2/*CR,LF*/ + 2/*CR,LF*/ );
	size += "Content-Type".length();
	size += item.getContentType().length();

	if( item.mediaparam != null )
	  size += item.mediaparam.length() + 1;
      }
    }
    return size;
  }

  public void setBoundary( String boundary )
  {
    // Keeps the media parameter and the delimiter in step; null removes the parameter and falls
    // back to bare "--".
    if( boundary != null ) {
      mediaparam = PARAM_BOUNDARY + '=' + boundary;
      strBoundary = "--" + boundary;
    }
    else {
      mediaparam = null;
      strBoundary = "--";
    }
  }

  public void addContent( Content content )
  {
    listContent.add( content );
  }
  
  /**
   * @param last the last content of the list
   * @return null if the content is last.
   */
  public Content getNextContent( Content last )
  {
    // A part not in the list gets index -1 here, so the first part is returned, or null if the
    // list is empty.
    int idx = listContent.indexOf( last ) + 1;
    if( idx < listContent.size() )
      return (Content)listContent.get( idx );
    else return null;
  }
  
  public Content getContent( String contentType )
  {
    int len = listContent.size();
    Content ret;
    
    for( int idx = 0; idx < len; idx++ ) {
      ret = (Content)listContent.get( idx );
      // A part matches when its content code equals the argument's hash. For the types shown, that
      // code is the hash of CONTENT_TYPE, so the type string must match exactly, including case.
      if( ret.getContentCode() == contentType.hashCode() ) return ret;
    }
    return null;
  }
  
  public int getCount()
  {
    return listContent.size();
  }
}

package ralroto.http;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Cookies set by a peer's responses, by name, with the path each applies to.
 */
class CookieList {

  /**
   * name to { "name=value", path }
   */
  LinkedHashMap cookies = new LinkedHashMap();

  /**
   * Takes a Set-Cookie value such as "sid=42; Path=/; HttpOnly"; a cookie of the same name is
   * replaced. Without a Path attribute the cookie applies to "/".
   */
  void setCookie( String header ) {
    String[] attrs = header.split( ";" );
    String path = "/";

    for( int ai = 1; ai < attrs.length; ai++ ) {
      String attr = attrs[ai].trim();
      if( attr.regionMatches( true, 0, "Path=", 0, 5 )) {
        path = attr.substring( 5 );
      }
    }
    String pair = attrs[0].trim();
    cookies.put( pair.split( "=" )[0], new String[] { pair, path } );
  }

  /**
   * The Cookie header value for a request path: every cookie whose path begins it.
   */
  String getCookieHeader( String path ) {
    String ret = "";
    Iterator iter = cookies.values().iterator();

    while( iter.hasNext() ) {
      String[] cookie = (String[])iter.next();
      if( path.startsWith( cookie[1] )) {
        ret += ( ret.length() > 0 ? "; " : "" ) + cookie[0];
      }
    }
    return ret;
  }
}

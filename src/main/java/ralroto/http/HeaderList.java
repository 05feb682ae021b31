/*
 * Keeps HTTP header fields as an ordered list of keys with US-ASCII byte values, allowing repeated
 * keys. Lookups by key ignore case. Values can be found by exact or prefix match, read as strings,
 * or Base64-decoded after a leading prefix such as an authentication scheme. read fills the list
 * from an input stream up to the blank line that ends the header block, and write emits each field
 * in order as "key: value" followed by CRLF.
 */
package ralroto.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jcifs.util.Base64;

import ralroto.util.RFC822;

class HeaderList extends ArrayList {

  class Header {

    String key;
    /**
     * Raw value bytes; set replaces this array in place, and the change is visible through every
     * list sharing this Header.
     */
    byte[] val;

    Header( String key, byte[] val ) {
      this.key = key;
      this.val = val;
    }
    Header( String key, String val ) {
      this( key, toAsciiBytes( val ));
    }
    public String toString() {
      return key + ": " + toAsciiString( val );
    }
  }

  /**
   * US-ASCII is a charset that every Java platform must support, so the null result is not reached
   * in practice.
   */
  static byte[] toAsciiBytes( String str ) {
    try {
      return str.getBytes( "US-ASCII" );
    } catch( UnsupportedEncodingException uee ) {}
    return null;
  }

  static String toAsciiString( byte[] bytes, int off, int len ) {
    try {
      return new String( bytes, off, len, "US-ASCII" );
    } catch( UnsupportedEncodingException uee ) {}
    return null;
  }

  static String toAsciiString( byte[] bytes ) {
    return toAsciiString( bytes, 0, bytes.length );
  }

  void append( String key, String val ) {
    add( new Header( key, val ));
  }

  void append( String key, byte[] val ) {
    add( new Header( key, val ));
  }

  /**
   * Only the first header with a matching key is changed; later duplicates keep their values.
   */
  void set( String key, String val ) {
    Header              header;

    if(( header = getHeader( key )) == null ) {
      add( new Header( key, val ));
    } else {
      header.val = toAsciiBytes( val );
    }
  }

  Header getHeader( String key ) {
    Iterator            iter;
    Header              header;

    iter = iterator();
    while( iter.hasNext() ) {
      header = (Header)iter.next();
      if( header.key != null && header.key.equalsIgnoreCase( key )) {
        return header;
      }
    }
    return null;
  }

  /**
   * Returns the first header whose key matches and whose value begins with the first len bytes of
   * val; a len of -1 requires the whole value to match.
   */
  Header getHeader( String key, byte[] val, int len, boolean ignoreCase ) {
    Iterator            iter;
    Header              header;
    String              hval, sval;
    int                 n;

    iter = iterator();
    while( iter.hasNext() ) {
      header = (Header)iter.next();
      if( header.key != null && header.key.equalsIgnoreCase( key )) {
        // A len of -1 becomes the full length only when the lengths are equal; otherwise the
        // header cannot match. It is worked out again for each header.
        n = len;
        if( n == -1 && header.val.length == val.length ) {
          n = header.val.length;
        }
        // A header value shorter than n cannot match, and the check also keeps the substring in
        // range.
        if( n != -1 && n <= header.val.length ) {
          hval = toAsciiString( header.val, 0, n );
          sval = toAsciiString( val, 0, n );
          if( hval.regionMatches( ignoreCase, 0, sval, 0, n )) {
            return header;
          }
        }
      }
    }
    return null;
  }

  Header getHeader( String key, String val, int vlen, boolean ignoreCase ) {
    Iterator            iter;
    Header              header;
    String              hval;
    int                 n;

    iter = iterator();
    while( iter.hasNext() ) {
      header = (Header)iter.next();
      if( header.key != null && header.key.equalsIgnoreCase( key )) {
        n = vlen;
        if( n == -1 && header.val.length == val.length() ) {
          n = header.val.length;
        }
        if( n != -1 && n <= header.val.length ) {
          hval = toAsciiString( header.val, 0, n );
          // regionMatches returns false rather than throwing when val is shorter than n.
          if( hval.regionMatches( ignoreCase, 0, val, 0, n )) {
            return header;
          }
        }
      }
    }
    return null;
  }

  byte[] getHeaderBytes( String key ) {
    Header              header;

    if(( header = getHeader( key )) != null ) {
      return header.val;
    }
    return null;
  }

  /**
   * Finds the header whose value begins with startsWith, skips the spaces after that prefix and
   * Base64-decodes the rest. For "Negotiate abcd" with startsWith "Negotiate", off moves from 9 to
   * 10 and "abcd" is decoded. Returns null when no header matches or nothing follows the prefix.
   */
  byte[] getHeaderBytesBase64( String key, String startsWith, boolean ignoreCase ) {
    Header              header;
    int                 off;

    off = startsWith == null ? 0 : startsWith.length();
    if( startsWith == null ) {
      header = getHeader( key );
    } else {
      header = getHeader( key, startsWith, off, ignoreCase );
    }
    if( header != null ) {
      while(( header.val.length > off ) && ( header.val[off] == ' ' )) {
        off++;
      }
      if( header.val.length > off ) {
        return Base64.decode( toAsciiString( header.val, off, header.val.length - off ));
      }
    }
    return null;
  }

  String getHeaderString( String key ) {
    Header              header;

    if(( header = getHeader( key )) != null ) {
      return toAsciiString( header.val );
    }
    return null;
  }

  /**
   * Unlike getHeader, this compares the decoded string and returns the whole value rather than the
   * Header.
   */
  String getHeaderString( String key, String val, int vlen, boolean ignoreCase ) {
    Iterator            iter;
    Header              header;
    String              hval;
    int                 n;

    iter = iterator();
    while( iter.hasNext() ) {
      header = (Header)iter.next();
      if( header.key != null && header.key.equalsIgnoreCase( key )) {
        hval = toAsciiString( header.val );
        n = vlen;
        if( n == -1 && hval.length() == val.length() ) {
          n = hval.length();
        }
        if( n != -1 && hval.regionMatches( ignoreCase, 0, val, 0, n )) {
          return hval;
        }
      }
    }
    return null;
  }

  String getHeaderString( String key, String val, boolean ignoreCase ) {
    return getHeaderString( key, val, -1, ignoreCase );
  }

  String getHeaderString( int i ) {
    Header header;

    if( i < size() && ( header = (Header)get( i )) != null ) {
      return toAsciiString( header.val );
    }
    return null;
  }

  String getHeaderKeyString( int i ) {
    Header header;

    if( i < size() && ( header = (Header)get( i )) != null ) {
      return header.key;
    }
    return null;
  }

  /**
   * For repeated keys only the last value survives, because later puts overwrite earlier ones;
   * callers cannot modify the returned map.
   */
  Map getAllHeaderStrings() {
    HashMap map;
    Iterator iter;
    Header   header;

    map = new HashMap();
    iter = iterator();
    while( iter.hasNext() ) {
      header = (Header)iter.next();
      map.put( header.key, toAsciiString( header.val ));
    }
    return Collections.unmodifiableMap( map );
  }

  /**
   * Fields with a null key are skipped, and the blank line that ends the header block is not
   * written here.
   */
  void write( HttpOutputStream out ) throws IOException {
    Iterator            iter;
    Header              header;

    iter = iterator();
    while( iter.hasNext() ) {
      header = (Header)iter.next();
      if( header.key == null ) {
        continue;
      }
      out.write( header.key.getBytes( "US-ASCII" ));
      out.write( ':' );
      out.write( ' ' );
      out.write( header.val );
      out.write( '\r' );
      out.write( '\n' );
    }
  }

  void read( HttpInputStream in ) throws IOException {
    String              line;
    byte[][]            header;

    // Stops at the first empty line or at end of stream; RFC822.parseHeader splits each line into
    // key and value bytes, and append keeps repeated fields.
    while(( line = in.readLine() ) != null ) {
      if( line.equals( "" )) {
        break;
      }
      header = RFC822.parseHeader( line );
      append( new String( header[0], "US-ASCII" ), header[1] );
    }
  }

  /**
   * The copy is a new list over the same Header objects. A set on either list changes a value seen
   * by both, while adding or removing fields affects only one list.
   */
  public Object clone() {
    HeaderList      copy;
    Iterator        iter;

    copy = new HeaderList();
    iter = iterator();
    while( iter.hasNext() ) {
      copy.add( iter.next() );
    }
    return copy;
  }

  /**
   * Fields are joined with ", "; an empty list yields null rather than an empty string.
   */
  public String toString() {
    String              ret;
    Iterator            iter;
    Header              header;

    ret = null;
    iter = iterator();
    while( iter.hasNext() ) {
      header = (Header)iter.next();
      if( ret == null ) {
        ret = "";
      } else {
        ret += ", ";
      }
      ret += header.toString();
    }
    return ret;
  }
}

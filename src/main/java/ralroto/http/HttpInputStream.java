package ralroto.http;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of one response: Content-Length bytes, the chunked body, or up to the end of the stream
 * when neither is set. No byte past the response is read, so the peer can build another wrapper on
 * the same socket for the next response.
 */
class HttpInputStream extends FilterInputStream {

  HttpRequest request = null;
  /**
   * Bytes left in the body, or in the current chunk; -1 reads up to the end of the stream.
   */
  long remaining = -1;
  boolean isChunked = false;
  byte[] b1 = new byte[1];

  HttpInputStream( InputStream in ) {
    super( in );
  }

  void setRemaining( long remaining ) {
    this.remaining = remaining;
  }

  void setChunked( boolean isChunked ) {
    this.isChunked = isChunked;
    this.remaining = 0;
  }

  /**
   * One line without its CRLF, read a byte at a time; null at the end of the stream.
   */
  String readLine() throws IOException {
    StringBuilder line = new StringBuilder();
    int c;

    while(( c = in.read() ) != '\n' ) {
      if( c < 0 ) {
        return line.length() > 0 ? line.toString() : null;
      }
      line.append( (char)c );
    }
    int len = line.length();
    if( len > 0 && line.charAt( len - 1 ) == '\r' ) {
      line.setLength( len - 1 );
    }
    return line.toString();
  }

  /**
   * Reads the next chunk size line; the last chunk (size 0) is followed by trailer lines up to an
   * empty line.
   */
  void nextChunk() throws IOException {
    String line = readLine();
    if( line == null ) {
      throw new EOFException( "Chunked body ended early" );
    }
    int semi = line.indexOf( ';' );
    remaining = Long.parseLong(( semi < 0 ? line : line.substring( 0, semi )).trim(), 16 );
    if( remaining == 0 ) {
      isChunked = false;
      while(( line = readLine() ) != null && line.length() > 0 );
    }
  }

  public int read() throws IOException {
    return read( b1, 0, 1 ) == 1 ? b1[0] & 0xFF : -1;
  }

  public int read( byte b[], int off, int len ) throws IOException {
    if( remaining == 0 && isChunked ) {
      nextChunk();
    }
    if( remaining == 0 ) {
      return -1;
    }
    if( remaining > 0 && len > remaining ) {
      len = (int)remaining;
    }
    int n = in.read( b, off, len );
    if( n > 0 && remaining > 0 ) {
      remaining -= n;
      // the CRLF that ends each chunk's data
      if( remaining == 0 && isChunked ) {
        readLine();
      }
    }
    return n;
  }

  public long skip( long n ) throws IOException {
    byte[] buf = new byte[512];
    long skipped = 0;
    int k;

    while( skipped < n && ( k = read( buf, 0, (int)Math.min( buf.length, n - skipped ))) > 0 ) {
      skipped += k;
    }
    return skipped;
  }

  /**
   * Reads off what is left of the body, leaving the socket open, and completes the request once.
   */
  public void close() throws IOException {
    if( request != null ) {
      skip( Long.MAX_VALUE );
      HttpRequest request = this.request;
      this.request = null;
      request.requestComplete();
    }
  }
}

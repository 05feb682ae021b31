/*
 * Collects all output in a memory buffer until the first flush. That flush either hands the buffer
 * to the request's peer or writes it to the wrapped stream, and later writes go straight through.
 */
package ralroto.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ralroto.io.ByteBuffer;

class HttpOutputStream extends FilterOutputStream {

  static final int DEFAULT_BSIZE = 512;

  ByteBuffer bb;
  byte[] b2;
  boolean isChunked;
  HttpRequest request = null;

  HttpOutputStream( OutputStream out ) {
    super( out );
    this.bb = new ByteBuffer( new byte[DEFAULT_BSIZE], 0, 0 );
    this.b2 = new byte[2];
    this.isChunked = false;
  }

  void setChunked( boolean isChunked ) {
    this.isChunked = isChunked;
  }

  public void write( int b ) throws IOException {
    b2[0] = (byte)b;
    write( b2, 0, 1 );
  }

  public void write( byte b[] ) throws IOException {
    write( b, 0, b.length );
  }

  public void write( byte b[], int off, int len ) throws IOException {
    if( bb != null ) {
      bb.encodeBytes( b, off, len );
    } else {
      out.write( b, off, len );
    }
  }

  public void writeLine( String line ) throws IOException {
    byte[] bytes;

    bytes = line.getBytes( "US-ASCII" );
    write( bytes, 0, bytes.length );
    b2[0] = '\r';
    b2[1] = '\n';
    write( b2, 0, 2 );
  }

  public void flush() throws IOException {
    if( bb != null ) {
      // A request in a state below 1 is sent through its peer with the buffered bytes as the body.
      // Unless chunked, Content-Length is set first to the buffered size, for example "42" for 42
      // bytes.
      if( request != null && request.state < 1 ) {
        if( !isChunked ) {
          request.getHeaderList().set( "Content-Length", "" + bb.getLength() );
        }
        request.getPeer().sendrecv( request, bb, 0 );
      } else {
        bb.write( out, bb.getIndex(), true );
      }
      // Dropping the buffer makes later flushes only flush the wrapped stream and lets later
      // writes bypass buffering.
      bb = null;
    }
    out.flush();
  }

  /**
   * Closing only flushes; the wrapped stream stays open.
   */
  public void close() throws IOException {
    flush();
  }
}

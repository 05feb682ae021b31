/*
 * Holds one HTTP exchange: the request line and headers to send, and the status and headers parsed
 * from the response. state tracks progress as the peer writes and reads: 0 new, 1 sending, 2 sent,
 * 3 reading, then 4 or 5 once read, with 5 when the server will close. The first write snapshots
 * the headers so reset can restore them for a retry.
 */
package ralroto.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class HttpRequest {

String version;
String method;
String uri;
HeaderList headers = null;
/**
 * Copy of the headers as first written; reset clones it, so each retry starts from the same
 * headers.
 */
HeaderList originalHeaders = null;
HttpPeer peer = null;
int status;
String statusMessage;
int state;
HttpCallback requestCompleteCallback = null;

HttpRequest ( String method, String uri ) {
   this.method = method;
   this.uri = uri;
   reset();
}

void setPeer ( HttpPeer peer ) {
   this.peer = peer;
}

HttpPeer getPeer ( ) {
   return peer;
}

void setHeaderList ( HeaderList headers ) {
   this.headers = headers;
}

HeaderList getHeaderList ( ) {
   return headers;
}

void reset ( ) {
   version = "HTTP/1.1";
   if ( originalHeaders != null ) {
      headers = (HeaderList)originalHeaders.clone();
   } else {
      headers = new HeaderList ( );
   }
   status = -1;
   statusMessage = null;
   state = 0;
}

void setRequestCompleteCallback ( HttpCallback requestCompleteCallback ) {
   this.requestCompleteCallback = requestCompleteCallback;
}

void requestComplete ( ) throws IOException {
   if ( peer != null && requestCompleteCallback != null ) {
      requestCompleteCallback.requestComplete ( peer, this );
   }
}

void write ( HttpOutputStream out ) throws IOException {
   out.writeLine ( method + ' ' + uri + ' ' + version );
   headers.write ( out );
   // Only the first write takes the snapshot, so headers added after a reset, such as
   // Authorization, never enter it.
   if ( originalHeaders == null ) {
      originalHeaders = (HeaderList)headers.clone();
   }
   out.writeLine ( "" );
}

void read ( HttpInputStream in ) throws IOException {
   String command = in.readLine ( );
   if ( command == null ) {
      throw new IOException ( "The input stream has closed" );
   }
   // For "HTTP/1.1 401 Unauthorized", end0 is 8, so version is "HTTP/1.1" and end0 becomes 9. end1
   // is 12, giving status 401, then becomes 13, giving statusMessage "Unauthorized". A line with
   // no second space, such as "HTTP/1.1 200", throws HttpException.
   int end0 = command.indexOf( ' ' );
   if ( end0 > 0 ) {
      version = command.substring ( 0, end0++ );
      int end1 = command.indexOf( ' ', end0 );
      if ( end1 > end0 ) {
         status = Integer.parseInt ( command.substring ( end0, end1++ ));
         if ( command.length() > end1 ) {
            statusMessage = command.substring ( end1 );
         }
         headers = new HeaderList ( );
         // The status line is kept as a header with a null key at index 0, ahead of the real
         // headers.
         headers.append ( null, command );
         headers.read( in );
         return;
      }
   }
   throw new HttpException ( 0, "Invalid HTTP response" );
}

OutputStream getOutputStream ( ) throws IOException {
   if ( peer == null ) {
      throw new IOException ( "HttpPeer must be set before OutputStream can be retrieved" );
   }
   HttpOutputStream out = peer.getHttpOutputStream ( );
   out.request = this;
   return out;
}

InputStream getInputStream ( ) throws IOException {
   if ( peer == null ) {
      throw new IOException ( "HttpPeer must be set before InputStream can be retrieved" );
   }
   // Reads the response first if the peer has not yet started doing so.
   if ( state < 3 ) {
      peer.recv ( this );
   }
   HttpInputStream in = peer.getHttpInputStream ( );
   in.request = this;
   String value = getHeaderList ( ).getHeaderString ( "Content-Length" );
   // A response to HEAD has no body. Content-Length takes precedence over chunked encoding. With
   // neither, no body length is set.
   if ( method.equals ( "HEAD" )) {
      in.setRemaining ( 0 );
   } else
   if ( value != null ) {
      in.setRemaining ( Long.parseLong ( value ));
   } else
   if ( getHeaderList ( ).getHeaderString ( "Transfer-Encoding", "chunked", true ) != null ) {
      in.setChunked ( true );
   }
   return in;
}

public String toString ( ) {
   String ret = "";
   if ( status > 0 ) {
      ret += version + ' ' + status;
      if ( statusMessage != null ) {
         ret += ' ' + statusMessage;
      }
      ret += ' ';
   }
   ret += method + ' ' + uri + " [" + headers.toString ( ) + "]";
   return ret;
}

}

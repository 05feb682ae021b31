package ralroto.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

/**
 * A java.net.HttpURLConnection backed by a pooled HttpPeer that answers NTLM challenges.
 */
public class HttpURLConnection extends java.net.HttpURLConnection
    implements HttpCallback {

  HttpPeer			peer;
  HeaderList		headers = null;
  HttpRequest		request = null;
  private InputStream	inputStream = null;
  private OutputStream	outputStream = null;

  public HttpURLConnection( URL url) {
    super( url );
  }

	/**
	 * Returns the value of the named header field
	 * @param   name       the name of a header field
	 */
  public String getHeaderField(String name) {
    // Each header accessor sends the request first if needed; an IOException is reported as null.
    try {
      getInputStream();

      if (request == null)
        return null;
      else
        return request.getHeaderList().getHeaderString( name );
    } catch( IOException ioe ) {
      return null;
    }
  }

	/**
	 * Returns a Map of the header fields.
	 */
  public Map getHeaderFields() {
    try {
      getInputStream();

      if (request == null)
        return null;
      else
        return request.getHeaderList().getAllHeaderStrings();
    } catch( IOException ioe ) {
      return null;
    }
  }

	/**
	 * Returns the value of the nth header field.
	 */
  public String getHeaderField(int n) {
    try {
      getInputStream();

      if (request == null)
        return null;
      else
        return request.getHeaderList().getHeaderString( n );
    } catch( IOException ioe ) {
      return null;
    }
  }

	/**
	 * Returns the name of the nth header field.
	 */
  public String getHeaderFieldKey(int n) {
    try {
      getInputStream();

      if (request == null)
        return null;
      else
        return request.getHeaderList().getHeaderKeyString( n );
    } catch( IOException ioe ) {
      return null;
    }
  }

  /**
   * Called when a request finishes, returning the peer to the pool.
   */
  public void requestComplete( HttpPeer p, HttpRequest r) throws IOException {
    HttpPeer.releaseInstance( p );
  }

  /**
   * This only acquires a peer; the socket opens on the first send.
   */
  public void connect() throws IOException {
    peer = HttpPeer.acquireInstance( 
        url.getProtocol(), url.getHost(), url.getPort());
    connected = true;
  }

  /**
   * Releases the peer. A pooled peer with an open socket stays pooled for reuse.
   */
  public void disconnect() {
    if( this.peer == null) {
			return;
		}
		// close() reads off an open body, so the socket goes back clean, and releases the peer once only.
		// Without a body stream the request failed, so its socket does not go back to the pool.
		try {
			if( inputStream != null ) {
				inputStream.close();
			} else {
				peer.disconnect();
				HttpPeer.releaseInstance( peer );
			}
		} catch( IOException ioe ) {
			peer.disconnect();
			HttpPeer.releaseInstance( peer );
		}
		peer = null;
		connected = false;
		this.inputStream = null;
		this.outputStream = null;
    this.request = null;
  }

  public boolean usingProxy() {
    return false;
  }

	HeaderList getHeaderList() {
		if( headers == null) {
			headers = new HeaderList();
		}
		return headers;
	}

  public void setRequestProperty( String key, String value) {
    // Headers are fixed once connect has run, which getInputStream and getOutputStream both
    // trigger. A key set again takes the newer value.
    if( connected) {
      throw new IllegalStateException( "Already connected" );
    }
    getHeaderList().set( key, value );
  }

	public InputStream getInputStream() throws IOException {
		if( this.inputStream == null) {
			// A request that getOutputStream did not create, such as a GET, HEAD or DELETE, is sent
			// here without a body. Otherwise the request created by getOutputStream is read.
			if( request == null ) {
				if( peer == null) {
					connect();
				}
	      // The query string is kept, for example "/a?b=1"; a URL without a path asks for "/".
	      String path = url.getPath();
	      if( path.length() == 0 ) {
	        path = "/";
	      }
	      String query = url.getQuery();
        if( query != null) {
	        path += '?' + query;
        }
		    HttpRequest req = new HttpRequest( method, path );
        req.setPeer( peer );
        req.setRequestCompleteCallback( this );
        req.setHeaderList( getHeaderList() );
        peer.sendrecv( req, null, 0 );
        request = req;
      }
      this.inputStream = request.getInputStream();
		}
		return this.inputStream;
  }

	public OutputStream getOutputStream() throws IOException {
		if( this.outputStream == null) {
			if( this.inputStream == null) {
				if( peer == null) {
					connect();
				}
				// Writing a body turns GET into POST, with a form content type unless one was
				// already set. The request URI is the path with the query, "/" without a path.
				if( method.equals( "GET" )) {
					method = "POST";
				}
				String file = url.getFile();
		    request = new HttpRequest( method, file.startsWith( "/" ) ? file : "/" + file );
        request.setPeer( peer );
        request.setRequestCompleteCallback( this );
        request.setHeaderList( getHeaderList());
        if( method.equals( "POST" )) {
          if( headers.getHeader( "Content-Type" ) == null) {
            headers.set( "Content-Type", "application/x-www-form-urlencoded" );
          }
        }
      }
      this.outputStream = request.getOutputStream();
		}
		return this.outputStream;
  }

}

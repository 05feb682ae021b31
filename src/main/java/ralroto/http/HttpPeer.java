/*
 * Keeps a pool of connections to HTTP and HTTPS hosts and runs request and response exchanges over
 * them. acquireInstance hands out the pooled peer for a protocol, host and port, or a fresh
 * unpooled one when the pooled one is busy. releaseInstance either keeps a peer connected in the
 * pool or disconnects it. The socket opens lazily on the first send or stream request. send writes
 * the request line, headers and body; recv parses the response and records cookies and whether the
 * server will close; sendrecv repeats both, answering 401 NTLM challenges, until a 200 arrives.
 */
package ralroto.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jcifs.util.Base64;

import ralroto.io.ByteBuffer;
import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;

class HttpPeer {

static final int FLAGS_NO_WAIT = (1 << 0);
/**
 * Shared pool keyed by "proto:host:port" with at most one instance per key; every read or write of
 * it is done while synchronized on the map itself.
 */
static HashMap PEERS = new HashMap();

static HttpPeer acquireInstance( String proto, String host, int port) {
  synchronized( PEERS) {
    // A port below 1 means none was given, so the scheme default is used: acquireInstance("https",
    // "h", -1) gets key "https:h:443".
    if( port < 1) {
      port = proto.equals( "https" ) ? 443 : 80;
    }
    String key = proto + ":" + host + ":" + port;
    HttpPeer pooled = (HttpPeer)PEERS.get( key );
    if( pooled == null) {
      pooled = new HttpPeer( proto, host, port );
      PEERS.put( key, pooled );
    } else
    if( pooled.isAcquired) {
      // the pooled instance is in use, hand out a fresh unpooled one
      pooled = new HttpPeer( proto, host, port );
    }
    // Clears the stream wrappers and close flag left by the previous user before marking the
    // instance taken; an open socket is kept for reuse.
    pooled.reset();
    pooled.isAcquired = true;
    return pooled;
  }
}

/**
 * A pooled instance with an open socket stays in the pool, connected, for reuse. A pooled instance
 * without a socket, or whose last response asked to close the connection, leaves the pool. Any
 * instance not in the pool is disconnected.
 */
static void releaseInstance( HttpPeer peer) {
  synchronized( PEERS) {
    peer.isAcquired = false;
    // The key is rebuilt from the peer's own fields, and only the exact instance stored under it
    // can stay pooled, so an unpooled extra from acquireInstance falls through to disconnect.
    String key = peer.proto + ":" + peer.host + ":" + peer.port;
    HttpPeer pooled = (HttpPeer)PEERS.get( key );
    if( peer == pooled) {
      if( peer.socket != null && !peer.connectionClose) {
        return;
      }
      PEERS.remove( key );
    }
    peer.disconnect();
  }
}

String proto;
String host;
int port;
/**
 * Set while a caller holds this instance; acquireInstance checks it so the pooled peer is not
 * handed to two callers at once.
 */
boolean isAcquired;

Socket socket = null;
OutputStream outputStream = null;
InputStream inputStream = null;
HttpOutputStream httpOutputStream;
HttpInputStream httpInputStream;
CookieList cookieList = null;
/**
 * Set by recv when the last response carried Connection: close; send then refuses further
 * requests, and releaseInstance drops the peer from the pool.
 */
boolean connectionClose;

HttpPeer( String proto, String host, int port) {
  this.proto = proto.toLowerCase();
  this.host = host;
  // Ports below 1 become 80 here; acquireInstance has already turned them into 80 or 443 by
  // scheme.
  this.port = port < 1 ? 80 : port;

  this.httpOutputStream = null;
  this.httpInputStream = null;
  this.connectionClose = false;
}

/**
 * Hash and equality both use only host and port, so they stay consistent with each other; the
 * protocol takes no part.
 */
public int hashCode() {
  return host.hashCode() + port;
}

public boolean equals( Object obj) {
  if( obj != null && obj instanceof HttpPeer) {
    HttpPeer p = (HttpPeer)obj;
    return p.host.equals( this.host ) && p.port == this.port;
  }
  return false;
}

void connect() throws IOException {
  if( this.socket != null) {
    return;
  }
  if( proto.equals( "http" )) {
    socket = new Socket( host, port );
  } else
  if( proto.equals( "https" )) {
    SSLSocketFactory factory = 
        (SSLSocketFactory)SSLSocketFactory.getDefault();
    SSLSocket sslSocket = (SSLSocket)factory.createSocket( host, port );
    // the handshake checks the certificate against the host name, as HTTPS requires
    SSLParameters params = sslSocket.getSSLParameters();
    params.setEndpointIdentificationAlgorithm( "HTTPS" );
    sslSocket.setSSLParameters( params );
    socket = sslSocket;
  } else {
    throw new IOException( "Protocol not supported: "+ proto);
  }
  outputStream = socket.getOutputStream();
  inputStream = socket.getInputStream();
  reset();
}

/**
 * Retrieve the local port number being used for this connection.
 */
int getLocalPort() {
  try {
    // Connects on demand; a failed connect yields -1 instead of an exception.
    connect();
    return socket.getLocalPort();
  } catch( IOException ioe ) {
    return -1;
  }
}

/**
 * Reset this instance so it can be reused.
 */
void reset() {
  this.httpOutputStream = null;
  this.httpInputStream = null;
  this.connectionClose = false;
}

/**
 * Release this instance back to the pool.
 */
void requestComplete() {
  releaseInstance( this );
}

/**
 * Disconnect from the host and release resources acquired by this class.
 */
void disconnect() {
  if( socket == null ) {
    return;
  }
  // Close errors are ignored, and the finally blocks null the fields and close the socket even if
  // a stream close throws, so a later connect opens a new socket.
  try {
    if( outputStream != null )
      outputStream.close();
    if( inputStream != null )
      inputStream.close();
  } catch( IOException ioe ) {
  } finally {
    outputStream = null;
    inputStream = null;
    try {
      socket.close();
    } catch( IOException ioe ) {
    } finally {
      socket = null;
      reset();
    }
  }
}

HttpOutputStream getHttpOutputStream() throws IOException {
  if( socket == null ) {
    connect();
  }
  if( httpOutputStream == null ) {
    httpOutputStream = new HttpOutputStream( outputStream );
  }
  return httpOutputStream;
}

HttpInputStream getHttpInputStream() throws IOException {
  if( socket == null ) {
    connect();
  }
  if( httpInputStream == null ) {
    httpInputStream = new HttpInputStream( inputStream );
  }
  return httpInputStream;
}

void send( HttpRequest req, ByteBuffer body) throws IOException {
  if( socket == null ) {
    connect();
  }
  // A state above 1 means this request was already written, and a peer whose last response said
  // close cannot carry another request.
  if( req.state > 1 ) {
    throw new IOException( "Request already sent" );
  }
  if( this.connectionClose) {
    throw new IOException( "Connect is set to close" );
  }
  HeaderList	headers;

  headers = req.getHeaderList();
  // Host omits the port only when it is 80: port 8080 gives "host:8080".
  headers.set( "Host", host + (port == 80 ? "" : ":" + port));
  // A caller's own Connection header is kept; otherwise keep-alive is asked so the socket can go
  // back to the pool.
  if( headers.getHeader( "Connection" ) == null) {
    headers.append( "Connection", "keep-alive" );
  }
  if( cookieList != null) {
    headers.set( "Cookie", cookieList.getCookieHeader( "/" ));
  }
  req.state = 1;

  // A fresh wrapper, separate from the cached getHttpOutputStream one, carries the head and body;
  // it is closed and the raw stream flushed before the state becomes 2.
  HttpOutputStream eout = new HttpOutputStream( outputStream );
  req.write( eout );
    
  if( body != null ) {
    body.write( eout, body.getIndex(), false );
  }
  eout.close();

  outputStream.flush();
  req.state = 2;
}

void recv( HttpRequest req) throws IOException {
  // recv needs a connected socket and a request that send has at least started, that is, state 1
  // or more.
  if( socket == null || req.state < 1 ) {
    throw new IOException( "Request must first be sent before it can be received" );
  }
  HttpInputStream	hin = getHttpInputStream();
  HeaderList        headers;

  // State 3 marks the response as being read, which stops HttpRequest.getInputStream from calling
  // recv again.
  req.state = 3;
  req.read( hin );

  // A response without Set-Cookie leaves the stored cookies unchanged; each Set-Cookie header is
  // stored. Stored cookies are sent on later requests for path "/".
  headers = req.getHeaderList();
  for( int hi = 0; hi < headers.size(); hi++ ) {
    if( "Set-Cookie".equalsIgnoreCase( headers.getHeaderKeyString( hi ))) {
      if( cookieList == null) {
        cookieList = new CookieList();
      }
      cookieList.setCookie( headers.getHeaderString( hi ));
    }
  }

  // The final state is 5 when the server will close the connection and 4 when it stays open.
  connectionClose = req.getHeaderList().getHeaderString(
      "Connection", "close", true ) != null;
  req.state = connectionClose ? 5 : 4;
}

NtlmSecurityProvider getNtlmSecurityProvider() throws IOException {
  HashMap p = new HashMap();
  // ralroto.domain.dns.name takes precedence over http.auth.ntlm.domain. With neither set, the
  // provider gets an empty map.
  String s = System.getProperty( "ralroto.domain.dns.name" );
  if( s == null) {
    s = System.getProperty( "http.auth.ntlm.domain" );
  }
  if( s != null) {
    p.put( "domain.dns.name", s );
  }
  return new NtlmSecurityProvider( p );
}

void sendrecv( HttpRequest req, ByteBuffer content, int flags)
      throws IOException {
  HeaderList		headerList;
  
  headerList = req.getHeaderList();
  // A caller's User-Agent is kept. Content-Length comes from the buffer, so the same length goes
  // out on each NTLM retry.
  if( headerList.getHeader( "User-Agent" ) == null) {
    headerList.set( "User-Agent", "Java/" +
        System.getProperty( "java.version" ) + " Ralroto/1.0");
  }
  if( content != null) {
    headerList.set( "Content-Length", "" + content.getLength());
  }

  // The provider is created on the first 401 and kept, so each later round continues the same NTLM
  // handshake.
  SecurityProvider sp = null;
  boolean again = false;

  // The loop ends only on a 200 or by exception: any status other than 200 or 401 throws
  // HttpException, and a 401 feeds the next NTLM round.
  do {
    send( req, content );
    recv( req );
    if( req.status == 200 ) {
      break;
    }
    req.getInputStream().skip( Long.MAX_VALUE ); /* clear input stream; close() would release this peer */
    if( req.status != 401 ) {
      throw new HttpException( req.status, req.statusMessage );
    }
    /* 401 - unauthorized: answer the NTLM challenge and retry
     */

    String mech = "NTLM";
    byte[] token = req.getHeaderList().getHeaderBytesBase64(
                      "WWW-Authenticate", mech, true );
    // The first 401 with no NTLM token starts the handshake with an empty token; a later 401 with
    // none throws, ending the attempt.
    if( token == null) {
      if( again) {
        throw new HttpException( req.status, req.statusMessage );
      }
      token = new byte[0];
    }

    // NTLM rounds must stay on one socket, so a response saying close ends the attempt.
    if( req.getHeaderList().getHeaderString( "Connection",
        "close", true ) != null) {
      throw new IOException( "NTLM requires keep-alive" );
    }

    if( sp == null) {
      sp = getNtlmSecurityProvider();
    }

    try {
      token = sp.initSecContext( token, 0, token.length );
    } catch( SecurityProviderException spe) {
      throw new HttpException( req.status, req.statusMessage, spe );
    }
    // req.reset restores the headers as first sent, so only the newest Authorization header is
    // added; this.reset drops the stream wrappers from the last response.
    req.reset();
    this.reset();
    // An empty output token sends no Authorization header, and the request is retried without one.
    if( token.length > 0) {
      req.getHeaderList().append( "Authorization",
          mech + ' ' + Base64.encode( token ));
    }
    again = true;
  } while( again );
}

}

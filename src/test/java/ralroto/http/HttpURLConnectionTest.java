package ralroto.http;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.PrivilegedActionException;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ralroto.security.PasswordCredential;

/**
 * Against the stand-in NTLM web server, started for each test on an ephemeral 127.0.0.1 port.
 */
public class HttpURLConnectionTest {

  static final String USER = "EXAMPLE\\alice";
  static final String PASSWORD = "Alice!Pass123";
  static final String HELLO = "Hello EXAMPLE\\alice\nport ";

  NtlmWebServer server;

  @Before
  public void start() throws IOException {
    server = new NtlmWebServer( 0, USER, PASSWORD );
  }

  @After
  public void stop() {
    server.stop();
  }

  HttpURLConnection open( String path ) throws IOException {
    return new HttpURLConnection( new URL( "http://127.0.0.1:" + server.getPort() + path ));
  }

  static void as( String name, String password, PrivilegedExceptionAction action ) throws Exception {
    Subject subject = new Subject();
    subject.getPrivateCredentials().add( new PasswordCredential( name, password.toCharArray() ));
    try {
      Subject.doAs( subject, action );
    } catch( PrivilegedActionException pae ) {
      throw pae.getException();
    }
  }

  static String read( InputStream in, boolean close ) throws IOException {
    String text = new String( in.readAllBytes(), "ISO-8859-1" );
    if( close ) {
      in.close();
    }
    return text;
  }

  static String port( String body ) {
    assertTrue( body, body.startsWith( HELLO ));
    return body.split( "\n" )[1];
  }

  String get( String path ) throws IOException {
    return read( open( path ).getInputStream(), true );
  }

  @Test
  public void getWithNtlmAndHeaders() throws Exception {
    as( USER, PASSWORD, () -> {
      HttpURLConnection conn = open( "/" );
      port( read( conn.getInputStream(), true ));
      assertEquals( 200, conn.getResponseCode() );
      assertEquals( "HTTP/1.1 200 OK", conn.getHeaderField( 0 ));
      assertEquals( "text/plain", conn.getHeaderField( "Content-Type" ));
      // field n runs out with null, and the map holds the same fields, the status line under null
      Map fields = conn.getHeaderFields();
      int n = 0;
      for( ; conn.getHeaderField( n ) != null; n++ ) {
        assertEquals( fields.get( conn.getHeaderFieldKey( n )), conn.getHeaderField( n ));
      }
      assertNull( conn.getHeaderFieldKey( n ));
      assertEquals( fields.size(), n );
      return null;
    });
  }

  @Test
  public void ntlmFailures() throws Exception {
    as( USER, "wrong", () -> {
      HttpURLConnection conn = open( "/" );
      assertThrows( IOException.class, conn::getInputStream );
      assertNull( conn.getHeaderField( 0 ));
      assertNull( conn.getHeaderField( "Content-Type" ));
      return null;
    });
    // no Subject, no credential
    assertThrows( IOException.class, () -> get( "/" ));
  }

  @Test
  public void domainFromSystemProperties() throws Exception {
    try {
      as( "alice", PASSWORD, () -> {
        System.setProperty( "http.auth.ntlm.domain", "EXAMPLE" );
        port( get( "/" ));
        // ralroto.domain.dns.name comes first
        System.setProperty( "ralroto.domain.dns.name", "OTHER" );
        assertThrows( IOException.class, () -> get( "/" ));
        return null;
      });
    } finally {
      System.clearProperty( "http.auth.ntlm.domain" );
      System.clearProperty( "ralroto.domain.dns.name" );
    }
  }

  @Test
  public void post() throws Exception {
    as( USER, PASSWORD, () -> {
      // longer than HttpOutputStream's first buffer, sent again on each NTLM leg
      String form = "a=" + "x".repeat( 1000 );
      HttpURLConnection conn = open( "/p" );
      OutputStream out = conn.getOutputStream();
      out.write( form.getBytes( "US-ASCII" ));
      out.close();
      assertTrue( read( conn.getInputStream(), true ).endsWith(
          "\nContent-Type application/x-www-form-urlencoded\nContent-Length 1002\n" + form ));
      assertThrows( IllegalStateException.class, () -> conn.setRequestProperty( "X-A", "1" ));

      HttpURLConnection typed = open( "/p" );
      typed.setRequestProperty( "Content-Type", "text/plain" );
      typed.getOutputStream().write( 'z' );
      typed.getOutputStream().close();
      assertTrue( read( typed.getInputStream(), true ).endsWith( "\nContent-Type text/plain\nContent-Length 1\nz" ));
      return null;
    });
  }

  @Test
  public void pooledSocketCookieAndChunkedBody() throws Exception {
    as( USER, PASSWORD, () -> {
      String first = get( "/" );
      assertTrue( first.contains( "\nCookie null\n" ));
      String second = get( "/" );
      assertEquals( port( first ), port( second ));
      // one Cookie header on the final leg, not one per leg
      assertTrue( second, second.contains( "\nCookie [sid=42]\n" ));
      // sent in two chunks; the socket then serves the next response
      String chunked = get( "/chunked" );
      assertEquals( second, chunked );
      assertEquals( port( first ), port( get( "/" )));
      return null;
    });
  }

  @Test
  public void chunkExtensionAndTrailerThenNoMore() throws IOException {
    ByteArrayInputStream raw = new ByteArrayInputStream(
        "5;x=1\r\nhello\r\n1\r\n!\r\n0\r\nT: 1\r\n\r\nNEXT".getBytes( "US-ASCII" ));
    HttpInputStream in = new HttpInputStream( raw );
    in.setChunked( true );
    assertEquals( "hello!", read( in, false ));
    assertEquals( "NEXT", read( raw, false ));
  }

  @Test
  public void connectionInUseNotHandedOutTwice() throws Exception {
    as( USER, PASSWORD, () -> {
      HttpURLConnection done = open( "/" );
      read( done.getInputStream(), true );
      InputStream inUse = open( "/" ).getInputStream();
      // released once by close(); releasing again would free the peer inUse holds
      done.disconnect();
      // gets its own, unpooled peer and does NTLM on its own socket
      String other = get( "/" );
      assertNotEquals( port( other ), port( read( inUse, true )));
      return null;
    });
  }

  @Test
  public void disconnectReleasesPeer() throws Exception {
    as( USER, PASSWORD, () -> {
      HttpURLConnection conn = open( "/" );
      conn.getInputStream();
      int port = conn.peer.getLocalPort();
      // with the body unread
      conn.disconnect();
      assertEquals( "port " + port, port( get( "/" )));
      return null;
    });
  }

  /**
   * A plain keep-alive server, a thread for each connection: /missing gets a 404 with a body; after
   * /gone the server closes the socket without saying so, as at an idle timeout, and after /close it
   * says so; any other path gets itself and the request's body as the body. Each response sets two
   * cookies and echoes the method and the X-A and Cookie headers received in X-Echo; HEAD gets no
   * body.
   */
  static ServerSocket plainServer( ServerSocket ss ) {
    Thread t = new Thread( () -> {
      try {
        while( true ) {
          Socket s = ss.accept();
          Thread c = new Thread( () -> serve( s ));
          c.setDaemon( true );
          c.start();
        }
      } catch( IOException ioe ) {
      }
    });
    t.setDaemon( true );
    t.start();
    return ss;
  }

  static void serve( Socket s ) {
    try( s ) {
      BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), "ISO-8859-1" ));
      String line, header;
      while(( line = in.readLine()) != null ) {
        String method = line.split( " " )[0], path = line.split( " " )[1], echo = "X-Echo: " + method;
        int length = 0;
        while( !( header = in.readLine()).isEmpty() ) {
          if( header.regionMatches( true, 0, "Content-Length:", 0, 15 ))
            length = Integer.parseInt( header.substring( 15 ).trim() );
          if( header.regionMatches( true, 0, "X-A:", 0, 4 ) || header.regionMatches( true, 0, "Cookie:", 0, 7 ))
            echo += " " + header;
        }
        char[] posted = new char[length];
        for( int n = 0; n < length; n += in.read( posted, n, length - n ));
        String body = path.equals( "/missing" ) ? "no such page\r\n" : path + new String( posted );
        s.getOutputStream().write(( "HTTP/1.1 " + ( path.equals( "/missing" ) ? "404 Not Found" : "200 OK" ) +
            "\r\nContent-Length: " + body.length() + "\r\nSet-Cookie: a=1\r\nSet-Cookie: b=2; Path=/\r\n" + echo +
            ( path.equals( "/close" ) ? "\r\nConnection: close" : "" ) + "\r\n\r\n" +
            ( method.equals( "HEAD" ) ? "" : body )).getBytes( "ISO-8859-1" ));
        if( path.equals( "/gone" ) || path.equals( "/close" ))
          break;
      }
    } catch( IOException ioe ) {
    }
  }

  static String fetch( String url ) throws IOException {
    return read( new HttpURLConnection( new URL( url )).getInputStream(), true );
  }

  @Test
  public void failedRequestsLeaveNoSocketInPool() throws Exception {
    ServerSocket ss = plainServer( new ServerSocket( 0, 0, InetAddress.getLoopbackAddress() ));
    try {
      String base = "http://127.0.0.1:" + ss.getLocalPort();
      HttpURLConnection missing = new HttpURLConnection( new URL( base + "/missing" ));
      assertThrows( HttpException.class, missing::getResponseCode );
      missing.disconnect();
      assertEquals( "/again", read( new HttpURLConnection( new URL( base + "/again" )).getInputStream(), true ));
      assertEquals( "/gone", read( new HttpURLConnection( new URL( base + "/gone" )).getInputStream(), true ));
      HttpURLConnection closed = new HttpURLConnection( new URL( base + "/closed" ));
      assertThrows( IOException.class, closed::getInputStream );
      closed.disconnect();
      assertEquals( "/next", read( new HttpURLConnection( new URL( base + "/next" )).getInputStream(), true ));
    } finally {
      ss.close();
    }
  }

  // a body read past the end of a response would wait for the server
  @Test( timeout = 20000 )
  public void methodsTargetsAndRequestProperties() throws Exception {
    ServerSocket ss = plainServer( new ServerSocket( 0, 0, InetAddress.getLoopbackAddress() ));
    try {
      String base = "http://127.0.0.1:" + ss.getLocalPort();
      // a URL without a path asks for "/"; a property set again is sent once, with its newer value
      HttpURLConnection conn = new HttpURLConnection( new URL( base ));
      conn.setRequestProperty( "X-A", "1" );
      conn.setRequestProperty( "X-A", "2" );
      assertEquals( "/", read( conn.getInputStream(), true ));
      assertEquals( "GET X-A: 2", conn.getHeaderField( "X-Echo" ));
      // HEAD and DELETE without a body; HEAD's response has none, and the socket serves the next one
      HttpURLConnection head = new HttpURLConnection( new URL( base + "/h" ));
      head.setRequestMethod( "HEAD" );
      assertEquals( "", read( head.getInputStream(), true ));
      assertTrue( head.getHeaderField( "X-Echo" ).startsWith( "HEAD " ));
      HttpURLConnection delete = new HttpURLConnection( new URL( base + "/d" ));
      delete.setRequestMethod( "DELETE" );
      assertEquals( "/d", read( delete.getInputStream(), true ));
      // a body keeps the query
      HttpURLConnection post = new HttpURLConnection( new URL( base + "/p?q=1" ));
      post.getOutputStream().write( 'x' );
      post.getOutputStream().close();
      assertEquals( "/p?q=1x", read( post.getInputStream(), true ));
    } finally {
      ss.close();
    }
  }

  @Test
  public void cookiesAndConnectionClose() throws Exception {
    ServerSocket ss = plainServer( new ServerSocket( 0, 0, InetAddress.getLoopbackAddress() ));
    try {
      String base = "http://127.0.0.1:" + ss.getLocalPort();
      fetch( base + "/a" );
      // both cookies the last response set
      HttpURLConnection next = new HttpURLConnection( new URL( base + "/b" ));
      read( next.getInputStream(), true );
      assertEquals( "GET Cookie: a=1; b=2", next.getHeaderField( "X-Echo" ));
      // the server closes the connection after saying so, so the next request takes a new socket
      assertEquals( "/close", fetch( base + "/close" ));
      assertEquals( "/after", fetch( base + "/after" ));
    } finally {
      ss.close();
    }
  }

  @Test
  public void tlsChecksTheHostName() throws Exception {
    File file = File.createTempFile( "tls", ".p12" );
    file.delete();
    file.deleteOnExit();
    char[] pw = "secret".toCharArray();
    // a certificate for localhost alone, trusted by this JVM for the test
    assertEquals( 0, new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair",
        "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-storetype", "PKCS12",
        "-keystore", file.getPath(), "-storepass", "secret" ).inheritIO().start().waitFor());
    KeyStore store = KeyStore.getInstance( file, pw );
    KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
    kmf.init( store, pw );
    TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
    tmf.init( store );
    SSLContext ctx = SSLContext.getInstance( "TLS" ), def = SSLContext.getDefault();
    ctx.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null );
    ServerSocket ss = plainServer( ctx.getServerSocketFactory().createServerSocket( 0, 0, InetAddress.getLoopbackAddress() ));
    SSLContext.setDefault( ctx );
    try {
      assertEquals( "/ok", fetch( "https://localhost:" + ss.getLocalPort() + "/ok" ));
      // the same server under a name that the certificate does not hold
      assertThrows( SSLHandshakeException.class, () -> fetch( "https://127.0.0.1:" + ss.getLocalPort() + "/ok" ));
    } finally {
      SSLContext.setDefault( def );
      ss.close();
    }
  }
}

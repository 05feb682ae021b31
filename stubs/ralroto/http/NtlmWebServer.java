package ralroto.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.Base64;
import jcifs.util.HMACT64;

/**
 * STAND-IN for a web server that demands NTLM, as IIS does, for the HTTP client's tests and the
 * example. It listens on 127.0.0.1 only and knows one user, DOMAIN\name, and its password. A
 * request without Authorization gets 401 "WWW-Authenticate: NTLM"; a Type 1 gets 401 with a Type 2
 * (fresh challenge, target information); a Type 3 whose NTLMv2, NTLM or NTLM2 session response
 * matches gets 200, anything else 401. Every 401 keeps the connection alive and has a body. A 200
 * sets the cookie sid=42 and shows the user, the client's port, the Cookie headers received and a
 * POST's Content-Type, Content-Length and body; under /chunked it is sent chunked.
 *
 * java -cp jcifs-1.3.17.jar stubs/ralroto/http/NtlmWebServer.java PORT 'EXAMPLE\alice' 'Alice!Pass123'
 */
public class NtlmWebServer implements HttpHandler {

  String domain;
  String username;
  String password;
  /**
   * NTLM authenticates a connection: the challenge sent to each client address and port.
   */
  HashMap challenges = new HashMap();
  SecureRandom random = new SecureRandom();
  HttpServer server;

  public NtlmWebServer( int port, String user, String password ) throws IOException {
    int i = user.indexOf( '\\' );
    this.domain = user.substring( 0, i );
    this.username = user.substring( i + 1 );
    this.password = password;
    server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
    server.createContext( "/", this );
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop( 0 );
  }

  public void handle( HttpExchange ex ) throws IOException {
    Headers headers = ex.getRequestHeaders();
    // read before any answer: the JDK's server closes a connection with much of a body unread
    byte[] body = ex.getRequestBody().readAllBytes();
    String auth = headers.getFirst( "Authorization" );
    byte[] token = auth != null && auth.startsWith( "NTLM " ) ? Base64.decode( auth.substring( 5 )) : null;

    if( token != null && token[8] == 1 ) {
      Type1Message msg1 = new Type1Message( token );
      byte[] challenge = new byte[8];
      random.nextBytes( challenge );
      Type2Message msg2 = new Type2Message( Type2Message.getDefaultFlags( msg1 ) |
          ( msg1.getFlags() & NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 ) |
          NtlmFlags.NTLMSSP_NEGOTIATE_TARGET_INFO, challenge, domain );
      // target information: the NetBIOS domain name (AV pair 2), then the end of the list
      byte[] name = domain.getBytes( "UTF-16LE" );
      byte[] info = new byte[name.length + 8];
      info[0] = 2;
      info[2] = (byte)name.length;
      System.arraycopy( name, 0, info, 4, name.length );
      msg2.setTargetInformation( info );
      challenges.put( ex.getRemoteAddress(), challenge );
      send( ex, 401, "NTLM " + Base64.encode( msg2.toByteArray() ), "Unauthorized\n".getBytes() );
      return;
    }
    byte[] challenge = (byte[])challenges.remove( ex.getRemoteAddress() );
    Type3Message msg3 = token == null || challenge == null ? null : new Type3Message( token );
    if( msg3 == null || !check( msg3, challenge )) {
      send( ex, 401, "NTLM", "Unauthorized\n".getBytes() );
      return;
    }
    String text = "Hello " + msg3.getDomain() + '\\' + msg3.getUser() +
        "\nport " + ex.getRemoteAddress().getPort() +
        "\nCookie " + headers.get( "Cookie" ) +
        "\nContent-Type " + headers.getFirst( "Content-Type" ) +
        "\nContent-Length " + headers.getFirst( "Content-Length" ) + "\n";
    byte[] reply = ( text + new String( body, "ISO-8859-1" )).getBytes( "ISO-8859-1" );
    ex.getResponseHeaders().set( "Set-Cookie", "sid=42; Path=/" );
    ex.getResponseHeaders().set( "Content-Type", "text/plain" );
    if( ex.getRequestURI().getPath().equals( "/chunked" )) {
      // length 0 makes the JDK's server send chunks, one per flush
      ex.sendResponseHeaders( 200, 0 );
      ex.getResponseBody().write( reply, 0, 10 );
      ex.getResponseBody().flush();
      ex.getResponseBody().write( reply, 10, reply.length - 10 );
      ex.close();
    } else {
      send( ex, 200, null, reply );
    }
  }

  boolean check( Type3Message msg3, byte[] challenge ) throws IOException {
    if( !username.equalsIgnoreCase( msg3.getUser() ) || !domain.equalsIgnoreCase( msg3.getDomain() )) {
      return false;
    }
    byte[] nt = msg3.getNTResponse();
    if( nt.length > 24 ) {
      // NTLMv2: HMAC-MD5 keyed with NTOWFv2 over the challenge and the client's blob
      HMACT64 hmac = new HMACT64( NtlmPasswordAuthentication.nTOWFv2( msg3.getDomain(), msg3.getUser(), password ));
      hmac.update( challenge );
      hmac.update( nt, 16, nt.length - 16 );
      return Arrays.equals( hmac.digest(), Arrays.copyOf( nt, 16 ));
    }
    // NTLM, or the NTLM2 session response with the client challenge in the LM response
    return Arrays.equals( nt, NtlmPasswordAuthentication.getNTLMResponse( password, challenge )) ||
        Arrays.equals( nt, NtlmPasswordAuthentication.getNTLM2Response(
            NtlmPasswordAuthentication.nTOWFv1( password ), challenge, msg3.getLMResponse() ));
  }

  void send( HttpExchange ex, int status, String authenticate, byte[] body ) throws IOException {
    if( authenticate != null ) {
      ex.getResponseHeaders().set( "WWW-Authenticate", authenticate );
    }
    ex.sendResponseHeaders( status, body.length );
    ex.getResponseBody().write( body );
    ex.close();
  }

  public static void main( String[] args ) throws IOException {
    NtlmWebServer server = new NtlmWebServer( Integer.parseInt( args[0] ), args[1], args[2] );
    System.out.println( "NtlmWebServer: http://127.0.0.1:" + server.getPort() + "/ (NTLM as " + args[1] + ")" );
  }
}

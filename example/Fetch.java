import java.io.InputStream;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import ralroto.http.HttpURLConnection;
import ralroto.security.PasswordCredential;

/**
 * Fetches a URL with NTLM and prints the status line, the headers and the body:
 * java -cp target/classes:jcifs-1.3.17.jar example/Fetch.java URL 'EXAMPLE\alice' 'Alice!Pass123'
 */
public class Fetch {

  public static void main( String[] args ) throws Exception {
    Subject subject = new Subject();
    subject.getPrivateCredentials().add( new PasswordCredential( args[1], args[2].toCharArray() ));
    Subject.doAs( subject, (PrivilegedExceptionAction<Object>)() -> {
      HttpURLConnection conn = new HttpURLConnection( new URL( args[0] ));
      InputStream in = conn.getInputStream();
      String value;
      // field 0 is the status line, which has no name
      for( int i = 0; ( value = conn.getHeaderField( i )) != null; i++ ) {
        String key = conn.getHeaderFieldKey( i );
        System.out.println( key == null ? value : key + ": " + value );
      }
      System.out.println();
      in.transferTo( System.out );
      in.close();
      System.out.flush();
      return null;
    });
  }
}

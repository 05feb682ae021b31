package ralroto.http;

import java.io.IOException;

/**
 * An HTTP status that ends a request, such as a 401 that NTLM could not answer.
 */
public class HttpException extends IOException {

  public HttpException( int status, String message ) {
    super( status + " " + message );
  }

  public HttpException( int status, String message, Throwable cause ) {
    super( status + " " + message, cause );
  }
}

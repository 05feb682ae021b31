package ralroto.http;

import java.io.IOException;

/**
 * Told when a request's response has been read, so its peer can go back to the pool.
 */
interface HttpCallback {

  void requestComplete( HttpPeer peer, HttpRequest request ) throws IOException;
}

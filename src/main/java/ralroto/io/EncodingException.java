/*
 * Checked failure raised when bytes cannot be encoded or decoded.
 */
package ralroto.io;

public class EncodingException extends Exception {

    public EncodingException( String msg ) {
        super( msg );
    }
}

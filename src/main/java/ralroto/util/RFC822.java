package ralroto.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class RFC822 {

    /**
     * Splits a header line such as "Content-Type: text/html" into its name and its value, in
     * US-ASCII, the value without its leading blanks.
     */
    public static byte[][] parseHeader( String line ) throws IOException {
        int colon = line.indexOf( ':' );
        if( colon < 1 ) {
            throw new IOException( "Invalid header: " + line );
        }
        int vi = colon + 1;
        while( vi < line.length() && ( line.charAt( vi ) == ' ' || line.charAt( vi ) == '\t' )) {
            vi++;
        }
        return new byte[][] {
            line.substring( 0, colon ).trim().getBytes( StandardCharsets.US_ASCII ),
            line.substring( vi ).getBytes( StandardCharsets.US_ASCII ) };
    }
}

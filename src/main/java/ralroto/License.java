package ralroto;

import java.io.IOException;

/**
 * STAND-IN. The licence key's format and the key that signs it are not part of these sources, so
 * no licence can be verified here: this class refuses every one, and NETLOGON connections never get
 * past it.
 */
public class License {

    public int userLimit = 0;

    public License( String path ) throws IOException {
        throw new IOException( "No valid license key: licenses cannot be verified by this build" );
    }
}

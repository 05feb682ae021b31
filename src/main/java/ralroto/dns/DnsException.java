package ralroto.dns;

import java.io.IOException;

/**
 * Code 3: the name does not exist. Code 0: any other failure.
 */
public class DnsException extends IOException {

    int code;

    public DnsException( int code, String msg ) {
        super( msg );
        this.code = code;
    }

    public DnsException( int code, String msg, Throwable cause ) {
        super( msg, cause );
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

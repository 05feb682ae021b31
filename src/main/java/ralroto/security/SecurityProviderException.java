package ralroto.security;

/**
 * Codes: 0 failure, 1 unknown or invalid account, 2 bad credentials, 3 authenticator check failed.
 */
public class SecurityProviderException extends Exception {

    int code;

    public SecurityProviderException( int code, String msg ) {
        super( msg );
        this.code = code;
    }

    public SecurityProviderException( int code, String msg, Throwable cause ) {
        super( msg, cause );
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package ralroto.security;

/**
 * An account name: "DOMAIN\\user", "user@domain" or a bare "user", which has no domain.
 */
public class SecurityPrincipal {

    String domain;
    String username;

    public SecurityPrincipal( String name ) {
        int i;
        if(( i = name.indexOf( '\\' )) >= 0 ) {
            domain = name.substring( 0, i );
            username = name.substring( i + 1 );
        } else if(( i = name.lastIndexOf( '@' )) >= 0 ) {
            username = name.substring( 0, i );
            domain = name.substring( i + 1 );
        } else {
            username = name;
        }
        if( domain != null && domain.length() == 0 )
            domain = null;
    }

    public SecurityPrincipal( String domain, String username ) {
        this.domain = domain != null && domain.length() > 0 ? domain : null;
        this.username = username;
    }

    public String getDomain() {
        return domain;
    }

    public String getUsername() {
        return username;
    }

    /**
     * "DOMAIN\\user", or the user name alone when there is no domain.
     */
    public String getName() {
        return domain == null ? username : domain + '\\' + username;
    }

    public String toString() {
        return getName();
    }
}

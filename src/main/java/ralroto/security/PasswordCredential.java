package ralroto.security;

import java.util.Arrays;

/**
 * A name and password, put among the private credentials of a JAAS Subject or handed to
 * {@link SecurityProvider#authenticate(Object) authenticate}.
 */
public class PasswordCredential {

    SecurityPrincipal principal;
    char[] password;

    public PasswordCredential( String name, char[] password ) {
        this.principal = new SecurityPrincipal( name );
        this.password = password;
    }

    public SecurityPrincipal getSecurityPrincipal() {
        return principal;
    }

    /**
     * Null once destroyed.
     */
    public char[] getPassword() {
        return password;
    }

    /**
     * Wipes the password.
     */
    public void destroy() {
        if( password != null ) {
            Arrays.fill( password, '\0' );
            password = null;
        }
    }
}

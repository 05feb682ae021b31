/*
 * Builds NTLM security providers for tests against a domain controller on the loopback address,
 * and runs actions as a given user. provider() configures one through props() and then passes it
 * to bound(), which opens and binds the Netlogon pipe handle with the service account's
 * credentials. as() runs an action under a Subject that carries a password credential.
 */
package ralroto.ntlm;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import jcifs.dcerpc.DcerpcHandle;
import jcifs.smb.NtlmPasswordAuthentication;

import ralroto.security.PasswordCredential;

/**
 * The domain controller that src/test/dc/testdc.sh runs on 127.0.0.1, and providers whose Netlogon
 * is bound to it as Netlogon.connect does once past the licence.
 */
class TestDc {

    static final String ALICE_PW = "Alice!Pass123";

    static Map props() {
        Map p = new HashMap();
        p.put( "bindstr", "ncacn_np:example.test" );
        p.put( "dns.servers", "127.0.0.1" );
        // Fails with a NullPointerException if /dc.records is not on the test classpath.
        p.put( "dns.records.path", TestDc.class.getResource( "/dc.records" ).getPath() );
        p.put( "service.acctname", "HOST1$@example.test" );
        p.put( "service.password", "Host1Pass!2024" );
        return p;
    }

    static NtlmSecurityProvider provider() throws Exception {
        return bound( new NtlmSecurityProvider( props() ));
    }

    static NtlmSecurityProvider bound( NtlmSecurityProvider provider ) throws Exception {
        // Holding the provider lock and checking for a null handle means repeated calls reuse an
        // existing bind instead of opening a second pipe.
        synchronized( NtlmSecurityProvider.LOCK ) {
            Netlogon nl = provider.getNetlogonInstance();
            if( nl.handle == null ) {
                // The service account name and password are read back through the Netlogon
                // instance, from the properties the provider was built with.
                nl.handle = DcerpcHandle.getHandle( "ncacn_np:127.0.0.1[\\PIPE\\NETLOGON]",
                        new NtlmPasswordAuthentication( null,
                            (String)nl.get( "service.acctname" ), (String)nl.get( "service.password" )));
                nl.handle.bind();
                nl.server_name = "127.0.0.1";
            }
        }
        return provider;
    }

    static Object as( String name, String password, PrivilegedExceptionAction action ) throws Exception {
        Subject subject = new Subject();
        // Subject.doAs returns whatever the action returns, and rethrows its checked exception
        // wrapped in a PrivilegedActionException.
        subject.getPrivateCredentials().add( new PasswordCredential( name, password.toCharArray() ));
        return Subject.doAs( subject, action );
    }
}

/*
 * Tests NtlmSecurityProvider's NETLOGON and LSA work against the test domain controller through
 * TestDc's helpers: NTLM exchanges as acceptor, direct authentication in canonical forms, domain
 * lookup, the trust cache, group membership, controller discovery, the licence and the user limit.
 * Failures are checked by the code of the SecurityProviderException thrown. Providers from
 * TestDc.provider() share one Netlogon instance, so a test that changes its fields either restores
 * them or leaves it reconnectable. Closing the Netlogon handle forces a reconnect, which the tests
 * show ends at the License class.
 */
package ralroto.ntlm;

import static org.junit.Assert.*;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Map;

import jcifs.dcerpc.UUID;
import jcifs.smb.SID;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import ralroto.License;
import ralroto.security.Domain;
import ralroto.security.PasswordCredential;
import ralroto.security.SecurityProviderException;

/**
 * NETLOGON and LSA against the test domain controller, behind the licence (see TestDc).
 */
public class NetlogonTest {

    /**
     * assertThrows fails the test when call throws nothing; the exception is returned so a caller
     * can also check its message and cause.
     */
    static SecurityProviderException fails( int code, ThrowingRunnable call ) {
        SecurityProviderException spe = assertThrows( SecurityProviderException.class, call );
        assertEquals( code, spe.getCode() );
        return spe;
    }

    static PasswordCredential credential( String name, String password ) {
        return new PasswordCredential( name, password.toCharArray() );
    }

    /**
     * A client initiator with name's credential in its Subject and the acceptor exchange tokens
     * until both are complete.
     */
    static void exchange( NtlmSecurityProvider acceptor, String name, String password ) throws Throwable {
        // An empty property map: the initiator's credential comes only from the Subject that
        // TestDc.as builds.
        NtlmSecurityProvider initiator = new NtlmSecurityProvider( new HashMap() );
        try {
            TestDc.as( name, password, () -> {
                // The initiator starts from an empty token; each pass hands its output to the
                // acceptor and the acceptor's reply back, until both sides report complete.
                byte[] token = new byte[0];
                while( !( initiator.isComplete() && acceptor.isComplete() )) {
                    token = initiator.initSecContext( token, 0, token.length );
                    token = acceptor.acceptSecContext( token, 0, token.length );
                }
                return null;
            });
        } catch( PrivilegedActionException pae ) {
            // Unwrapped so fails() sees the SecurityProviderException itself rather than its
            // wrapper.
            throw pae.getException();
        }
    }

    /**
     * A provider whose Netlogon nobody bound: its domain names are set, so the NTLM exchange itself
     * needs no NETLOGON.
     */
    static NtlmSecurityProvider unbound() {
        // Both domain names are set here, so the provider need not ask NETLOGON for them before
        // the exchange.
        Map props = TestDc.props();
        props.put( "domain.netbios.name", "EXAMPLE" );
        props.put( "domain.dns.name", "unbound.test" );
        return new NtlmSecurityProvider( props );
    }

    @Test
    public void acceptor() throws Throwable {
        NtlmSecurityProvider acceptor = TestDc.provider();
        exchange( acceptor, "EXAMPLE\\alice", TestDc.ALICE_PW );
        // The acceptor checked alice's response over a secure channel to the controller.
        assertTrue( acceptor.getNetlogonInstance().isSecureChannel );
        assertEquals( "EXAMPLE\\alice", acceptor.getIdentity() );
        NtlmAccount acct = (NtlmAccount)acceptor.getAccount( null, null );
        SID domainSid = (SID)acceptor.getDomain( null, null ).get( "objectSid" );
        assertEquals( "alice", acct.get( "sAMAccountName" ));
        // The account SID must be the domain SID with one more part appended, i.e. domainSid
        // followed by "-" and a number.
        assertTrue( acct.get( "objectSid" ).toString().startsWith( domainSid + "-" ));
        // Domain Users, alice's primary group
        assertTrue( ((Map)acct.get( "tokenGroups" )).containsKey( new SID( domainSid, 513 )));
        assertEquals( "0x00000010", acct.get( "userAccountControl" ));
        // Each case uses a fresh provider: a wrong password fails with code 2, an unknown user
        // with code 1.
        fails( 2, () -> exchange( TestDc.provider(), "EXAMPLE\\alice", "wrong" ));
        fails( 1, () -> exchange( TestDc.provider(), "EXAMPLE\\nobody", "x" ));
    }

    @Test
    public void authenticateInCanonicalForms() throws Exception {
        Map props = TestDc.props();
        props.put( "account.canonicalForm", "4" );
        NtlmSecurityProvider provider = TestDc.bound( new NtlmSecurityProvider( props ));
        provider.authenticate( credential( "EXAMPLE\\alice", TestDc.ALICE_PW ));
        assertEquals( "alice@example.test", provider.getIdentity() );
        assertEquals( "alice", ((NtlmAccount)provider.getAccount( null, null )).get( "sAMAccountName" ));
        props.put( "account.canonicalForm", "3" );
        provider = TestDc.bound( new NtlmSecurityProvider( props ));
        provider.authenticate( credential( "alice@example.test", TestDc.ALICE_PW ));
        assertEquals( "EXAMPLE\\alice", provider.getIdentity() );
    }

    @Test
    public void domains() throws Exception {
        NtlmSecurityProvider provider = TestDc.provider();
        Domain domain = provider.getDomain( null, null );
        assertEquals( "example.test", domain.get( "domain.dns.name" ));
        assertEquals( "EXAMPLE", domain.get( "domain.netbios.name" ));
        assertTrue( domain.get( "objectSid" ) instanceof SID );
        assertTrue( domain.get( "objectGUID" ) instanceof UUID );
        // The NetBIOS name and the DNS name, in any case, return the same cached Domain object,
        // even when only some attributes are asked for.
        assertSame( domain, provider.getDomain( "example", null ));
        assertSame( domain, provider.getDomain( "EXAMPLE.TEST", new String[] { "objectSid" } ));
        assertEquals( "EXAMPLE", provider.getProperty( "domain.netbios.name" ));
        // A domain that matches neither name fails with code 0.
        fails( 0, () -> provider.getDomain( "OTHER", null ));
    }

    @Test
    public void trustCache() throws Exception {
        Map props = TestDc.props();
        props.put( "bindstr", "ncacn_np:localhost" );
        props.put( "authority.dns.names.resolve", "false" );
        // The 250 ms sleeps below outlast this expiration, so each one makes the next
        // getDomainTrusts refresh.
        props.put( "domain.trust.cache.expiration", "200" );
        Netlogon nl = TestDc.bound( new NtlmSecurityProvider( props )).getNetlogonInstance();
        Map trusts = nl.getDomainTrusts();
        // Before expiry the very same map is returned, not a copy.
        assertSame( trusts, nl.getDomainTrusts() );
        Thread.sleep( 250 );
        Map refreshed = nl.getDomainTrusts();
        assertNotSame( trusts, refreshed );
        // the refresh fails: its reconnect ends at the licence
        nl.handle.close();
        Thread.sleep( 250 );
        // After a failed refresh the previous map is still returned instead of an exception, and
        // the handle is left null.
        assertSame( refreshed, nl.getDomainTrusts() );
        assertNull( nl.handle );
    }

    @Test
    public void secureChannelAfterFailedTrustRefresh() throws Exception {
        // the DC keeps one credential chain for HOST1$, so this is the instance the other tests use
        NtlmSecurityProvider provider = TestDc.provider();
        Netlogon nl = provider.getNetlogonInstance();
        // Disconnects and rebinds first so this test starts from a fresh session on the shared
        // instance.
        nl.disconnect();
        TestDc.bound( provider );
        nl.getDomainTrusts();
        nl.connect( true, false );
        // the trusts expire and their refresh fails, dropping the session: setup redoes it, and its
        // reconnect ends at the licence
        nl.trustsCacheExpiration = 0;
        nl.handle.close();
        // The topmost frame of the cause lies in License, which shows the reconnect got as far as
        // the licence check.
        IOException ioe = assertThrows( IOException.class, () -> nl.connect( true, true ));
        assertEquals( License.class.getName(), ioe.getCause().getStackTrace()[0].getClassName() );
        assertFalse( nl.isSecureChannel );
    }

    @Test
    public void groups() throws Exception {
        NtlmSecurityProvider provider = TestDc.provider();
        provider.authenticate( credential( "EXAMPLE\\alice", TestDc.ALICE_PW ));
        NtlmAccount acct = (NtlmAccount)provider.getAccount( null, null );
        assertTrue( acct.isMemberOf( "Staff" ));
        assertFalse( acct.isMemberOf( "Domain Admins" ));
        // a cached name is not looked up again: here the cache alone makes alice a Domain Guest
        Map cache = NtlmSecurityProvider.sidCache;
        cache.put( "DOMAIN GUESTS", cache.get( "STAFF" ));
        // The name is trimmed and uppercased before the cache lookup, so " domain guests " finds
        // the entry just added.
        assertTrue( acct.isMemberOf( " domain guests " ));
        // Removed again because the static cache would carry the false entry into other tests.
        cache.remove( "DOMAIN GUESTS" );
        // A name that is blank once trimmed fails with code 0.
        fails( 0, () -> acct.isMemberOf( " " ));
    }

    @Test
    public void controllers() throws Exception {
        Netlogon nl = TestDc.provider().getNetlogonInstance();
        Map props = TestDc.props();
        // Without the records file the controller name is found through DNS: dc1.example.test.
        props.remove( "dns.records.path" );
        NtlmSecurityProvider provider = new NtlmSecurityProvider( props );
        assertArrayEquals( new String[] { "dc1.example.test" }, (String[])provider.getProperty( "authority.dns.names" ));
        // Equal properties yield the same shared Netlogon instance, although the records file's
        // entry differs between the two.
        assertSame( nl, provider.getNetlogonInstance() );
        // the records file overrides DNS
        assertArrayEquals( new String[] { "127.0.0.1" }, (String[])nl.getProperty( "authority.dns.names" ));
    }

    @Test
    public void licence() throws Exception {
        SecurityProviderException spe = fails( 0, () -> unbound().authenticate(
                credential( "EXAMPLE\\alice", TestDc.ALICE_PW )));
        assertEquals( "NETLOGON failure", spe.getMessage() );
        // The licence refusal sits two causes deep under the "NETLOGON failure" exception.
        assertEquals( License.class.getName(), spe.getCause().getCause().getStackTrace()[0].getClassName() );
        // a blank user name is refused before any NETLOGON call, which would end at the licence
        fails( 1, () -> unbound().authenticate( credential( "EXAMPLE\\ ", "x" )));
    }

    @Test
    public void userLimit() throws Exception {
        Netlogon nl = TestDc.provider().getNetlogonInstance();
        // A limit of 1 admits one distinct user; the second call differs only in case and still
        // counts as alice, while Administrator is refused with code 0.
        nl.userLimit = 1;
        try {
            TestDc.provider().authenticate( credential( "EXAMPLE\\alice", TestDc.ALICE_PW ));
            TestDc.provider().authenticate( credential( "example\\ALICE", TestDc.ALICE_PW ));
            fails( 0, () -> TestDc.provider().authenticate( credential( "EXAMPLE\\Administrator", "Passw0rd!Admin" )));
        } finally {
            // Reset because every provider from TestDc.provider() shares this Netlogon instance.
            nl.userLimit = 0;
        }
    }
}

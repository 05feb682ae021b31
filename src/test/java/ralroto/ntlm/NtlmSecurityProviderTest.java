/*
 * Tests NtlmSecurityProvider as an initiator against hand-built jcifs challenges, its flag
 * properties, message wrapping between a completed initiator and acceptor, wrapping under three
 * fixed flag values, and export and import of an acceptor's state. Initiators get alice's
 * credential from a Subject set up by TestDc.as; acceptors come from TestDc.provider() and check
 * responses with the test controller.
 */
package ralroto.ntlm;

import static org.junit.Assert.*;

import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.junit.Test;

import ralroto.io.ByteBuffer;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;

public class NtlmSecurityProviderTest {

    /**
     * A Runnable that may throw checked exceptions, so lambdas can call initSecContext, wrap and
     * the like.
     */
    interface Call { void run() throws Exception; }

    /**
     * Only SecurityProviderException is caught: fail()'s AssertionError and any other exception
     * escape and fail the test.
     */
    static void fails( int code, Call call ) throws Exception {
        try {
            call.run();
            fail();
        } catch( SecurityProviderException spe ) {
            assertEquals( code, spe.getCode() );
        }
    }

    static NtlmSecurityProvider initiator( String canonicalForm ) {
        Map p = new HashMap();
        p.put( "domain.dns.name", "example.test" );
        // The canonical form decides the identity reported after completion: "0" gives
        // EXAMPLE\alice, "2" gives alice.
        p.put( "account.canonicalForm", canonicalForm );
        return new NtlmSecurityProvider( p );
    }

    static byte[] init( SecurityProvider sp, byte[] token ) throws Exception {
        try {
            // Runs initSecContext inside a Subject holding alice's password; the action's own
            // exception is rethrown unwrapped.
            return (byte[])TestDc.as( "EXAMPLE\\alice", TestDc.ALICE_PW, () -> sp.initSecContext( token, 0, token.length ));
        } catch( PrivilegedActionException pae ) {
            throw pae.getException();
        }
    }

    /**
     * jcifs parses an all-zero challenge as none, and needs target information for NTLMv2.
     */
    static byte[] type2( byte[] type1, int without ) throws Exception {
        // Flags named in without are cleared from those the Type 1 message asked for, so a test
        // controls which options the peer seems to offer.
        Type2Message msg2 = new Type2Message( new Type1Message( type1 ).getFlags() & ~without, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "EXAMPLE" );
        msg2.setTargetInformation( new byte[4] );
        return msg2.toByteArray();
    }

    @Test
    public void initiator() throws Exception {
        for( String form : new String[] { "0", "2" } ) {
            NtlmSecurityProvider sp = initiator( form );
            byte[] type1 = init( sp, new byte[0] );
            // the peer offers no sealing and no key exchange: the flags narrow to signing
            Type3Message msg3 = new Type3Message( init( sp, type2( type1, 0x40000020 )));
            assertEquals( "alice", msg3.getUser() );
            assertEquals( "EXAMPLE", msg3.getDomain() );
            // The Type 3 workstation is the provider's own localhost.netbios.name property.
            assertEquals( sp.getProperty( "localhost.netbios.name" ), msg3.getWorkstation() );
            assertTrue( sp.isComplete() );
            assertEquals( form.equals( "0" ) ? "EXAMPLE\\alice" : "alice", sp.getIdentity() );
            assertFalse( sp.getFlag( "confidentiality" ));
            assertTrue( sp.getFlag( "integrity" ));
            // The provider keeps the same session key that the Type 3 message carries.
            assertArrayEquals( msg3.getSessionKey(), sp.sessionKey );
            // A completed initiator refuses a further token with code 2.
            fails( 2, () -> init( sp, new byte[0] ));
        }
    }

    @Test
    public void initiatorFailures() throws Exception {
        NtlmSecurityProvider sp = initiator( "0" );
        // The Type 1 message needs no credential, so it is made outside any Subject.
        byte[] type1 = sp.initSecContext( new byte[0], 0, 0 ), type2 = type2( type1, 0 );
        // Without a Subject there is no credential to answer the challenge, giving code 0.
        fails( 0, () -> sp.initSecContext( type2, 0, type2.length ));
        fails( 0, () -> init( sp, type1 ));
        // After these failures even the valid challenge, inside alice's Subject, fails and the
        // context never completes.
        fails( 0, () -> init( sp, type2 ));
        assertFalse( sp.isComplete() );
    }

    @Test
    public void flags() throws Exception {
        Map p = new HashMap();
        p.put( "flags.confidentiality", "no" );
        NtlmSecurityProvider sp = new NtlmSecurityProvider( p );
        // Turning confidentiality off in the properties yields this flags property value.
        assertEquals( 0xe2888297L, sp.getPropertyAsLong( "ntlmssp.flags", 0 ));
        assertFalse( sp.getFlag( "confidentiality" ));
        assertTrue( sp.getFlag( "sequenceDetection" ));
        // Setting confidentiality also sets integrity; clearing confidentiality leaves integrity
        // set, but clearing integrity clears confidentiality as well.
        sp.setFlag( "confidentiality", true );
        assertTrue( sp.getFlag( "confidentiality" ) && sp.getFlag( "integrity" ));
        sp.setFlag( "confidentiality", false );
        assertTrue( !sp.getFlag( "confidentiality" ) && sp.getFlag( "integrity" ));
        sp.setFlag( "confidentiality", true );
        sp.setFlag( "integrity", false );
        assertFalse( sp.getFlag( "confidentiality" ) || sp.getFlag( "integrity" ));
        // p is the map the first provider was built from; the new provider sees both flags off.
        p.put( "flags.integrity", "0" );
        assertEquals( 0xa2880287L, new NtlmSecurityProvider( p ).getPropertyAsLong( "ntlmssp.flags", 0 ));
    }

    /**
     * An initiator and an acceptor that completed against the test DC.
     */
    static NtlmSecurityProvider[] complete( boolean keyExch ) throws Exception {
        NtlmSecurityProvider ini = initiator( "0" ), acc = TestDc.provider();
        // Clearing bit 0x40000000 from the acceptor's flags before the exchange; the last
        // assertion shows the negotiated flags keep that bit only when keyExch is true.
        if( !keyExch )
            acc.put( "ntlmssp.flags", "0x" + Long.toHexString( acc.getPropertyAsLong( "ntlmssp.flags", 0 ) & ~0x40000000 ));
        byte[] token = acc.acceptSecContext( init( ini, new byte[0] ), 0, 0 );
        // The Type 3 message completes the acceptor, which has no further token to send and
        // returns null.
        assertNull( acc.acceptSecContext( init( ini, token ), 0, 0 ));
        assertTrue( acc.isComplete() );
        assertEquals( keyExch, ( acc.getPropertyAsLong( "ntlmssp.flags", 0 ) & 0x40000000 ) != 0 );
        return new NtlmSecurityProvider[] { ini, acc };
    }

    static ByteBuffer wrap( SecurityProvider sp, String message ) throws Exception {
        byte[] b = message.getBytes( "UTF-8" );
        ByteBuffer bb = new ByteBuffer( b, 0, b.length );
        sp.wrap( bb );
        return bb;
    }

    static void pass( SecurityProvider from, SecurityProvider to, String message ) throws Exception {
        ByteBuffer bb = wrap( from, message );
        // Wrapping adds exactly 16 bytes to the message, and the plaintext no longer appears in
        // the buffer.
        assertEquals( 16 + message.length(), bb.getLength() );
        assertFalse( new String( bb.getBuffer(), "UTF-8" ).contains( message ));
        to.unwrap( bb );
        // Unwrap leaves exactly the original bytes as the buffer.
        assertEquals( message, new String( bb.getBuffer(), "UTF-8" ));
    }

    @Test
    public void sessionSecurity() throws Exception {
        for( boolean keyExch : new boolean[] { true, false } ) {
            NtlmSecurityProvider[] sp = complete( keyExch );
            // Three messages each way, so both directions keep their own running sequence.
            for( int i = 0; i < 3; i++ ) {
                pass( sp[0], sp[1], "request " + i );
                pass( sp[1], sp[0], "response " + i );
            }
            ByteBuffer changed = wrap( sp[0], "request" );
            // A single flipped bit in the 23-byte wrapped "request" makes unwrap fail with code 0.
            changed.getBuffer()[20] ^= 1;
            fails( 0, () -> sp[1].unwrap( changed ));
            ByteBuffer bb = wrap( sp[1], "response" );
            // Copies the wrapped bytes before unwrapping; the copy, offered a second time, is
            // refused with code 0.
            byte[] replay = bb.getBuffer().clone();
            sp[0].unwrap( bb );
            fails( 0, () -> sp[0].unwrap( new ByteBuffer( replay, 0, replay.length )));
        }
    }

    /**
     * MS-NLMP 4.2.4.4's session key and message; its signature and data with 128-bit, then the
     * same section's SEALKEY, SIGNKEY and MAC computed outside this library for 56-bit and 40-bit.
     */
    @Test
    public void sealKeyStrength() throws Exception {
        // Each case pairs a flags value with the hex expected for the wrapped text; the flags also
        // serve as the assertion message to name a failing case.
        String[][] cases = {
            { "0xe28882b7", "010000007fb38ec5c55d49760000000054e50165bf1936dc996020c1811b0f06fb5f" },
            { "0xc28882b7", "01000000233d79ae80a7160c000000003ed8592ded01e9633dbd84c159a15ba98ed3" },
            { "0x428882b7", "01000000f89c516851fbc5d4000000004cbc1cb161a9aaedb1c3a66e896c2302010e" } };
        for( String[] c : cases ) {
            NtlmSecurityProvider sp = initiator( "0" );
            // A fixed session key instead of a negotiated one makes the wrapped output the same on
            // every run.
            sp.sessionKey = new byte[16];
            Arrays.fill( sp.sessionKey, (byte)0x55 );
            sp.put( "ntlmssp.flags", c[0] );
            // Eighteen bytes of UTF-16LE text, so each expected result is 34 bytes.
            byte[] b = "Plaintext".getBytes( "UTF-16LE" );
            ByteBuffer bb = new ByteBuffer( b, 0, b.length );
            sp.wrap( bb );
            assertEquals( c[0], c[1], HexFormat.of().formatHex( bb.getBuffer(), 0, bb.getLength() ));
        }
    }

    @Test
    public void exportImport() throws Exception {
        NtlmSecurityProvider[] sp = complete( true );
        byte[] state = (byte[])sp[1].exportState();
        NtlmSecurityProvider imported = TestDc.provider();
        // A fresh acceptor takes over the exported state: the same identity, completion and
        // account attributes, and it can unwrap the initiator's messages.
        imported.importState( state );
        assertEquals( sp[1].getIdentity(), imported.getIdentity() );
        assertTrue( imported.isComplete() );
        NtlmAccount a = sp[1].account, b = imported.account;
        for( String key : new String[] { "sAMAccountName", "objectSid", "tokenGroups" } ) {
            assertNotNull( a.get( key ));
            assertEquals( a.get( key ), b.get( key ));
        }
        assertTrue( b.isMemberOf( "Staff" ));
        pass( sp[0], imported, "request" );
        // The imported provider refuses to export, and importState refuses null, both with code 0.
        fails( 0, () -> imported.exportState() );
        fails( 0, () -> imported.importState( null ));
    }
}

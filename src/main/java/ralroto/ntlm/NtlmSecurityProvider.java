/*
 * Implements both sides of the NTLMSSP handshake as a state machine. As initiator, initSecContext
 * builds Type 1 and Type 3 messages. As acceptor, acceptSecContext answers with a Type 2 challenge
 * and checks the Type 3 reply through a Netlogon instance. Negotiated flags live in the
 * "ntlmssp.flags" property as a hex string; each received message narrows them and they are
 * written back on success, where getSessionSecurity later reads them with the session key to build
 * per-direction objects for wrap and unwrap. All providers share the local host names, one
 * Netlogon per domain and a name-to-SID cache, and LOCK guards the Netlogon paths.
 */
package ralroto.ntlm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;

import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.UnicodeString;
import jcifs.dcerpc.msrpc.LsaPolicyHandle;
import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SID;
import jcifs.smb.SmbException;
import jcifs.util.Encdec;
import jcifs.util.Hexdump;

import ralroto.dcerpc.msrpc.MsrpcLsarLookupNames;
import ralroto.dcerpc.msrpc.lsarpc;
import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.security.Account;
import ralroto.security.Domain;
import ralroto.security.PasswordCredential;
import ralroto.security.Properties;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;

/**
 * The <code>NtlmSecurityProvider</code> is an implementation of the
 * Microsoft NTLM Security Support Provider (NTLMSSP).
 * 
 * <p>
 * Clients initiate NTLM authentication through the 
 * {@link #initSecContext(byte[], int, int) initSecContext} method and
 * servers process the resulting tokens with the
 * {@link #acceptSecContext(byte[], int, int) acceptSecContext} method.
 * Tokens are exchanged until {@link #isComplete()} returns
 * <code>true</code>.
 * 
 * <pre>
 * provider1 = new NtlmSecurityProvider(properties);
 * provider2 = new NtlmSecurityProvider(properties);
 * nullToken = new byte[0];
 * serverAuthInToken = nullToken;
 * while( provider1.isComplete() == false ) {
 *     clientAuthToken = provider1.initSecContext(serverAuthInToken,
 *                                                0,
 *                                                serverAuthInToken.length);
 *     serverAuthInToken = provider2.acceptSecContext( clientAuthToken,
 *                                                     0,
 *                                                     clientAuthToken.length );
 * }
 * </pre>
 * 
 * Once NTLMSSP authentication has completed and session security was
 * negotiated, messages can be protected with {@link #wrap(ByteBuffer) wrap}
 * and {@link #unwrap(ByteBuffer) unwrap}.
 */
public class NtlmSecurityProvider extends SecurityProvider {

    /**
     * Ground state for both roles. The first context call moves it to that role's first state, so
     * whichever of initSecContext or acceptSecContext runs first fixes the role.
     */
    static final int ST_GROUND = 0x00;

    // Initiator states
    static final int ST_INIT_TYPE1    = 0x01;
    static final int ST_INIT_TYPE2    = 0x02;
    /**
     * In both roles a low nibble of 3 means complete and 4 means failed; importState relies on
     * this to rebuild isComplete.
     */
    static final int ST_INIT_COMPLETE = 0x03;
    static final int ST_INIT_FAILED   = 0x04;

    // Acceptor states
    static final int ST_ACCEPT_TYPE1    = 0x11;
    static final int ST_ACCEPT_TYPE3    = 0x12;
    static final int ST_ACCEPT_COMPLETE = 0x13;
    static final int ST_ACCEPT_FAILED   = 0x14;

    /**
     * Set by dispose. Neither context method has a case for it, so both fall to their default case
     * and throw.
     */
    static final int ST_DISPOSED = 0xff;

    static final long MILLISECONDS_BETWEEN_1970_AND_1601 = 11644473600000L;

    /**
     * Shared by every instance and reassigned by each constructor; the static initializer does not
     * use it.
     */
    static LogStream log = null;
    /**
     * Monitor around the Netlogon-backed work. getProperty, authenticate and getDomain hold it
     * around every call to getNetlogonInstance, and the static initializer holds it while setting
     * the host names.
     */
    static Object LOCK = null;
    static String DEFAULT_LOCALHOST_NETBIOS_NAME = null;
    static String DEFAULT_LOCALHOST_DNS_NAME = null;
    /**
     * Created lazily; maps a lowercased domain name to its Netlogon instance and is shared by all
     * providers.
     */
    static Map netlogonInstances = null;
    /**
     * Maps an uppercased account name to its SID and is filled by translateNamesToSids. The
     * synchronized wrapper allows access without LOCK.
     */
    static Map sidCache = Collections.synchronizedMap(new HashMap());

    static {
        // Initialize localhost names
        LOCK = new Object();
        synchronized( LOCK ) {
            InetAddress laddr = null;
            String hostname = null;
            int dot = -1;
            try {
                // If the local host cannot be resolved, laddr stays null, the DNS name stays null,
                // and the NetBIOS name comes from the fallback below.
                laddr = InetAddress.getLocalHost();
            } catch( UnknownHostException uhe ) {
            }
            if( laddr != null ) {
                hostname = laddr.getHostName();
                DEFAULT_LOCALHOST_DNS_NAME = hostname;
                // The NetBIOS name is the first DNS label, cut to 15 characters and uppercased.
                // "appserver.corp" becomes "APPSERVER", and a 20-letter host name keeps its first
                // 15 letters.
                if( ( dot = hostname.indexOf( '.' ) ) > 0 ) {
                    hostname = hostname.substring( 0, dot );
                }
                if( hostname.length() > 15 )
                    hostname = hostname.substring( 0, 15 );
                hostname = hostname.toUpperCase();
            }
            // Fallback when the local host cannot be resolved: "RALROTO_" plus two hex digits from
            // 00 to FE.
            if( hostname == null ) {
                hostname = "RALROTO_";
                if( laddr != null ) {
                    byte addr[] = laddr.getAddress( );
                    hostname += ( addr[addr.length - 1] & 0xFF ) + "_";
                }
                hostname += Hexdump.toHexString( (int)(Math.random()*255), 2 );
            }
            DEFAULT_LOCALHOST_NETBIOS_NAME = hostname;
        }
    } 


    /**
     * Handshake position taken from the ST_ constants. Its high nibble gives the role, which wrap
     * and unwrap use to choose a direction.
     */
    int state = ST_GROUND;
    /**
     * 8-byte challenge. The acceptor generates it and the initiator takes it from the Type 2
     * message; it is cleared once the handshake completes.
     */
    byte[] serverChallenge = null;
    /**
     * Encoded target-information list. getTargetInformation builds it once and it is reused until
     * the handshake completes and clears it.
     */
    byte[] targetInformation = null;
    /**
     * Key that session security is built from; a handshake sets it only when NTLM2 and SIGN are
     * both negotiated.
     */
    byte[] sessionKey = null;
    /**
     * Credential passed to authenticate for a local handshake. It is checked before the Subject's
     * credentials and destroyed by dispose if still held.
     */
    private PasswordCredential currentCredential = null;
    /**
     * Created on the first wrap and the first unwrap respectively; once either exists, exportState
     * refuses.
     */
    NtlmSessionSecurity sessionSecurityWrap = null;
    NtlmSessionSecurity sessionSecurityUnwrap = null;
    /**
     * Account filled in by Netlogon validation and returned by getAccount.
     */
    NtlmAccount account = null;


    /**
     * Construct an <code>NtlmSecurityProvider</code> with a 
     * <code>java.util.Map</code> containing property values accessible using 
     * {@link #getProperty(java.lang.String, java.lang.Object) getProperty}. 
     */
    public NtlmSecurityProvider( Map properties ) {
        super( properties );
        log = LogStream.getInstance();
    }

    public NtlmSecurityProvider( Map properties, String[] keys ) {
        this( getFilteredProperties( properties, keys ) );
    }

    /**
     * Get properties from the SecurityProvider instance. In
     * addition a number of "calculated" values such as 
     * <code>domain.dns.name</code>, <code>domain.netbios.name</code>,
     * <code>localhost.dns.name</code> and 
     * <code>localhost.netbios.name</code>.
     * @param name The property name.
     * @throws SecurityProviderException If the value could not be retrieved or calculated.
     */
    @Override
    public Object getProperty( String name, Object def ) throws SecurityProviderException {
        Domain domain;
        // A stored value always wins; a calculated value is only tried when no stored value
        // exists.
        Object ret = super.getProperty( name, null );

        if( ret == null ) {
            // Both domain names are read from the Domain that getDomain returns when given no
            // name.
            if( name.equals( "domain.netbios.name" ) ||
                name.equals( "domain.dns.name" )) {
                try {
                    domain = getDomain( null, null );
                    ret = domain.get( name );
                } catch(SecurityProviderException spe ) {
                    // Any failure while resolving a domain is rethrown with the property name
                    // attached.
                    throw new SecurityProviderException( 0, "Failed to retrieve property: " + name, spe );
                }
            
            } else if( name.equals( "localhost.dns.name" ) ) {
                ret = DEFAULT_LOCALHOST_DNS_NAME;

            } else if( name.equals( "localhost.netbios.name" ) ) {
                // A service account username whose only '$' is its last character gives the
                // NetBIOS name without that '$', and the result is cached. "WEB01$" yields
                // "WEB01", while "A$B$" or a lone "$" fall back to the default name.
                ret = getProperty( "service.acctname", null );
                if( ret != null ) {
                    String username = ( new SecurityPrincipal((String)ret) ).getUsername();
                    ret = null;
                    int len = username.length();
                    if( len > 1 && username.indexOf( '$' ) == len - 1 ) {
                        ret = username.substring( 0, len - 1 );
                        put( name, ret );
                    }
                }
                if( ret == null ) {
                    ret = DEFAULT_LOCALHOST_NETBIOS_NAME;
                }

            } else if( name.equals( "ntlmssp.flags" ) ) {
                // Base flag set. Confidentiality and integrity each add their mask unless their
                // setting is present and is not "true", "1" or "yes", so a missing setting counts
                // as enabled.
                int flags = 0xa2880287;
                String value = (String)get( "flags.confidentiality" );
                if( value == null || "true".equalsIgnoreCase( value ) ||
                        "1".equals( value ) || "yes".equalsIgnoreCase( value )) {
                    flags |= 0x40008030;
                }
                value = (String)get( "flags.integrity" );
                if( value == null || "true".equalsIgnoreCase( value ) ||
                        "1".equals( value ) || "yes".equalsIgnoreCase( value )) {
                    flags |= 0x40008010;
                }
                // Cached as "0x" plus 8 hex digits, the same form setFlag and the context methods
                // write, so later reads see this computed set.
                ret = "0x" + Hexdump.toHexString( flags, 8 );
                put( name, ret );

            } else if( name.equals( "authority.dns.name" ) ) {
                // Runs under LOCK because getNetlogonInstance reads and fills the shared Netlogon
                // map.
                synchronized( LOCK ) {
                    try {
                        ret = getNetlogonInstance().getProperty( name );
                    } catch(IOException ioe ) {
                        if( log.level >= 1 )
                            ioe.printStackTrace( log );
                        throw new SecurityProviderException( 0,
                                "Failed to retrieve authority name for: " + name,
                                ioe );
                    }
                    put( name, ret );
                }
            }
        }

        // Unknown names, and calculated values that come out null, both return def.
        if( ret == null ) {
            return def;
        }
        return ret;
    }

    @Override
    public boolean getFlag( String name ) throws SecurityProviderException {
        // A flag is reported only when every bit of its mask is set in the current flags.
        // sequenceDetection shares the integrity mask, and any other name returns false without
        // reading the flags.
        int flags = 0;
        if( name.equals( "confidentiality" ) ) {
            flags = 0x80030;
        } else if( name.equals( "integrity" ) ||
                   name.equals( "sequenceDetection" )) {
            flags = 0x80010;
        }
        if( flags != 0 ) {
            int current = (int)getPropertyAsLong( "ntlmssp.flags", 0 );
            if( (current & flags) == flags ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setFlag( String name, boolean value ) throws SecurityProviderException {
        // Flags are read first so unrelated bits survive. Names other than confidentiality and
        // integrity leave flags at 0, and the property is not rewritten.
        int current = (int)getPropertyAsLong( "ntlmssp.flags", 0 );
        int flags = 0;
        if( value ) {
            if( name.equals( "confidentiality" ) ) {
                flags = 0x40080030;
            } else if( name.equals( "integrity" ) ) {
                flags = 0x40080010;
            }
            current = current | flags;
        } else {
            // Disabling is asymmetric. Clearing confidentiality removes only the seal bit and leaves
            // signing on. Clearing integrity removes 0x40080030, which also clears the
            // confidentiality bits.
            if( name.equals( "confidentiality" ) ) {
                flags = NtlmFlags.NTLMSSP_NEGOTIATE_SEAL;
            } else if( name.equals( "integrity" ) ) {
                flags = 0x40080030;
            }
            current = current & ~flags;
        }
        if( flags != 0 ) {
            put( "ntlmssp.flags", "0x" + Hexdump.toHexString( current, 8 ));
        }
    }

    @Override
    protected void encodeObject( ByteBuffer bb, Object obj ) throws EncodingException {
        // Tag 10 marks an NtlmAccount: a uint16 entry count, then each key and value encoded
        // recursively through this same method.
        if( obj instanceof NtlmAccount ) {
            NtlmAccount acct = (NtlmAccount)obj;
            bb.encodeUint16le( 10 );
            bb.encodeUint16le( acct.size() );
            Iterator iter = acct.keySet().iterator();
            while( iter.hasNext() ) {
                Object key = iter.next();
                Object val = acct.get( key );
                // A value that is the same object as its key is written as the DUPLICATE_REFERENCE
                // marker instead of a second copy; decodeObject restores it to the key.
                if( key == val )
                    val = DUPLICATE_REFERENCE;
                encodeObject( bb, key );
                encodeObject( bb, val );
            }
        } else {
            super.encodeObject( bb, obj );
        }
    }

    @Override
    protected Object decodeObject( ByteBuffer bb ) throws EncodingException {
        int len;
        int start = bb.getIndex(),
            type = bb.decodeUint16le();
        // The tag is read only to test for 10. Any other tag rewinds to start so the superclass
        // decoder reads the tag itself.
        if( type == 10 ) {
            len = bb.decodeUint16le();
            NtlmAccount acct = new NtlmAccount( this );
            for( int i = 0; i < len; i++ ) {
                Object key = decodeObject( bb ),
                       val = decodeObject( bb );
                if( val == DUPLICATE_REFERENCE )
                    val = key;
                acct.put( key, val );
            }
            return acct;
        } else {
            bb.setIndex( start );
        }
        return super.decodeObject( bb );
    }

    @Override
    public Object exportState() throws SecurityProviderException {
        // The session security objects are not part of the encoding, so export is only allowed
        // before the first wrap or unwrap.
        if( sessionSecurityWrap != null || sessionSecurityUnwrap != null ) {
            throw new SecurityProviderException( 0, "Provider state cannot be exported after session security has been initialized." );
        }
        try {
            ByteBuffer bb = new ByteBuffer();
            // Layout: uint32 flags, uint16 state, a uint16 zero, then seven encoded objects in the
            // order importState reads them back.
            bb.encodeUint32le( (int)getPropertyAsLong( "ntlmssp.flags", 0 ));
            bb.encodeUint16le( state );
            bb.encodeUint16le( 0 ); // unused
            encodeObject( bb, serverChallenge );
            encodeObject( bb, targetInformation );
            encodeObject( bb, sessionKey );
            encodeObject( bb, identity );
            encodeObject( bb, account );
            encodeObject( bb, getProperty( "ntlmssp.workstation.name", null ));
            encodeObject( bb, getProperty( "anonymous", null ));
            return bb.getBuffer();
        } catch( EncodingException ee ) {
            throw new SecurityProviderException( 0, "Failed to export state", ee );
        }
    }

    @Override
    public void importState( Object ostate ) throws SecurityProviderException {
        // Accepts only the non-empty byte array from exportState, and reads fields in exactly the
        // export order.
        if( ostate == null ||
            ((byte[])ostate).length <= 0 ) {
            throw new SecurityProviderException( 0, "Failed to import state" );
        }

        try {
            byte[] bytes = (byte[])ostate;
            ByteBuffer bb = new ByteBuffer( bytes, 0, bytes.length );
            put( "ntlmssp.flags", "0x" + Hexdump.toHexString( bb.decodeUint32le(), 8 ));
            state = bb.decodeUint16le();
            // Completion is rebuilt from the low nibble. 0x03 and 0x13 give 3, and 0x04 and 0x14
            // give 4, all at least ST_INIT_COMPLETE; ground and waiting states give less, and
            // ST_DISPOSED gives 15, so it also counts as complete.
            isComplete = (state & 0x0f) >= ST_INIT_COMPLETE;
            // Skips the zero uint16 written after the state.
            bb.decodeUint16le();
            serverChallenge = (byte[])decodeObject( bb );
            targetInformation = (byte[])decodeObject( bb );
            sessionKey = (byte[])decodeObject( bb );
            identity = (String)decodeObject( bb );
            account = (NtlmAccount)decodeObject( bb );
            // Workstation name and anonymous are only put when present, so missing values leave
            // existing properties alone.
            String workstationName = (String)decodeObject( bb );
            if( workstationName != null )
                put( "ntlmssp.workstation.name", workstationName );
            String anonymous = (String)decodeObject( bb );
            if( anonymous != null )
                put( "anonymous", anonymous );
        } catch( EncodingException ee ) {
            throw new SecurityProviderException( 0, "Failed to import state", ee );
        }
    }

    /**
     * One entry of a singly linked target-information list; toByteArray serializes the whole chain
     * into one array.
     */
    static class NtlmsspListElem {

        int type;
        String name;
        NtlmsspListElem next;

        NtlmsspListElem( int type, String name, NtlmsspListElem next ) {
            this.type = type;
            this.name = name;
            this.next = next;
        }

        /**
         * Recurses to the tail first. The last element allocates off + 4 bytes and writes a
         * terminator with type 0 and length 0, ignoring its own fields. Each earlier element then
         * writes its uint16 type, uint16 byte length and UTF-16LE name at its offset. A
         * two-character name takes 4 bytes, so an entry at 0 ends at 8 and the next one starts
         * there.
         */
        byte[] toByteArray( int off ) throws java.io.UnsupportedEncodingException {
            byte[] data, ret;
            if( next == null ) {
                type = 0x0000;
                data = new byte[0];
                ret = new byte[off + 4];
            } else {
                // UnicodeLittleUnmarked is Java's UTF-16 little-endian charset without a
                // byte-order mark.
                data = name.getBytes("UnicodeLittleUnmarked");
                ret = next.toByteArray( off + 4 + data.length );
            }

            Encdec.enc_uint16le( (short)type, ret, off );
            Encdec.enc_uint16le( (short)data.length, ret, off + 2 );
            System.arraycopy( data, 0, ret, off + 4, data.length );

            return ret;
        }
    }

    /**
     * Built on first use from the domain NetBIOS, host NetBIOS, domain DNS and host DNS names,
     * with types 2, 1, 4 and 3. The trailing element only marks the end, and later calls reuse the
     * cached bytes.
     */
    protected byte[] getTargetInformation() throws SecurityProviderException {
        if( targetInformation == null || targetInformation.length == 0 ) {
            NtlmsspListElem addressList =
                new NtlmsspListElem( 0x02, (String)getProperty( "domain.netbios.name"),
                    new NtlmsspListElem( 0x01, (String)getProperty( "localhost.netbios.name"),
                        new NtlmsspListElem( 0x04, (String)getProperty( "domain.dns.name" ),
                            new NtlmsspListElem( 0x03, (String)getProperty( "localhost.dns.name" ),
                                new NtlmsspListElem( 0x0000, "", null )))));
            try {
                targetInformation = addressList.toByteArray(0);
            } catch( java.io.UnsupportedEncodingException uee ) {
                throw new SecurityProviderException( 0, uee.getMessage() );
            }
        }
        return targetInformation;
    }

    /**
     * Prefers the credential set by authenticate. Otherwise it returns the first private
     * credential of the requested class on the Subject bound to the current access-control
     * context, or null if there is none.
     */
    Object getCurrentCredential( Class credentialClass ) {
        if( credentialClass.isInstance( currentCredential )) {
            return currentCredential;
        }
        Subject subject = Subject.getSubject( AccessController.getContext() );
        if( subject != null ) {
            Iterator iter = subject.getPrivateCredentials( credentialClass ).iterator();
            if( iter.hasNext() ) {
                return iter.next();
            }
        }
        return null;
    }

    /**
     * Reads stored values only, with no calculation. A blank domain.dns.name counts as absent, and
     * the domain part of service.acctname is used instead; the result is null when neither gives a
     * domain.
     */
    String getDefaultServiceDomain() throws SecurityProviderException {
        String domain = (String)get( "domain.dns.name" );
        if( domain == null || domain.trim().length() == 0 ) {
            domain = null;
            String acctname = (String)get( "service.acctname" );
            if( acctname != null ) {
                domain = (new SecurityPrincipal( acctname )).getDomain();
            }
        }
        return domain;
    }

    @Override
    public byte[] initSecContext( byte[] token, int off, int len )
                throws SecurityProviderException {
        SecurityPrincipal principal;
        String domainName = null;
        char[] passwordChars = null;
        int flags;
        PasswordCredential credential = null;

        // Configured flags. The Type 2 step narrows them to the server's set, and the result is
        // written back only if the step succeeds.
        flags = (int)getPropertyAsLong( "ntlmssp.flags", 0 );

        // A token at a non-zero offset is copied into its own array, since the message parsers
        // take whole arrays; at offset 0 the array is passed on as given.
        if( off != 0 ) {
            byte tmp[] = new byte[len];
            System.arraycopy( token, off, tmp, 0, len );
            token = tmp;
        }

        try {
            switch( state ){
                // Falls through into ST_INIT_TYPE1 with no break, so the first call produces the
                // Type 1 message.
                case ST_GROUND: {
                    state = ST_INIT_TYPE1;
                }

                case ST_INIT_TYPE1: {
                    // The Type 1 domain comes from the service configuration, else from the
                    // credential, which is required only in that case.
                    domainName = getDefaultServiceDomain();
                    if( domainName == null ) {
                        credential = (PasswordCredential)getCurrentCredential( PasswordCredential.class );
                        if( credential == null ) {
                            throw new SecurityProviderException( 0, "Failed to acquire credentials for authentication" );
                        }
                        domainName = credential.getSecurityPrincipal().getDomain();
                    }
                    Type1Message msg1 =
                        new Type1Message( flags,
                                          domainName,
                                          (String)getProperty( "localhost.netbios.name" ));
                    token = msg1.toByteArray();
                    state = ST_INIT_TYPE2;
                    break;
                }

                case ST_INIT_TYPE2: {
                    Type2Message msg2 = new Type2Message( token );
                    serverChallenge = msg2.getChallenge();
                    // Keeps only bits both sides offered; this narrowed set governs the Type 3
                    // message and session security.
                    flags &= msg2.getFlags();

                    credential = (PasswordCredential)getCurrentCredential( PasswordCredential.class );
                    if( credential == null ) {
                        throw new SecurityProviderException( 0, "Failed to acquire credentials for authentication" );
                    }

                    principal = credential.getSecurityPrincipal();
                    domainName = principal.getDomain();
                    // Fallback order for the domain: the credential's principal, then the service
                    // domain, then an empty string.
                    if( domainName == null ) {
                        domainName = getDefaultServiceDomain();
                        if( domainName == null ) {
                            domainName = "";
                        }
                    }
                    passwordChars = credential.getPassword();
                    if( passwordChars == null ) {
                        throw new SecurityProviderException( 2, "A password is required" );
                    }

                    Type3Message msg3 =
                        new Type3Message( msg2,
                                          new String( passwordChars ),
                                          domainName,
                                          principal.getUsername(),
                                          (String)getProperty( "localhost.netbios.name" ),
                                          flags );

                    token = msg3.toByteArray();

                    // The master key is kept only when NTLM2 and SIGN both survived negotiation.
                    // Otherwise this step leaves sessionKey unset, and getSessionSecurity will
                    // refuse.
                    if( ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 ) != 0 &&
                            ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_SIGN ) != 0 ) {
                        sessionKey = msg3.getMasterKey();
                        if( sessionKey == null ) {
                            throw new SecurityProviderException( 0, "Cannot perform signing or sealing if an NTLMSSP sessionKey is not established" );
                        }
                        if( log.level >= 4 ) {
                            log.println( "NtlmSecurityProvider: NTLM2 Session Security key negotiated successfully" );
                        }
                    } else {
                        if( log.level >= 5 ) {
                            log.println( "NtlmSecurityProvider: NTLM2 Session Security was not negotiated" );
                        }
                    }

                    // The identity uses the principal's own domain, which may be null here, not
                    // the fallback sent in the message; account.canonicalForm defaults to 0.
                    int canonicalForm = (int)getPropertyAsLong( "account.canonicalForm", 0 );
                    identity = canonicalizeAccountName( principal.getDomain(), principal.getUsername(), canonicalForm );
                    // The challenge and target information are dropped once the handshake ends.
                    serverChallenge = null;
                    targetInformation = null;
                    isComplete = true;
                    state = ST_INIT_COMPLETE;
                    break;
                }

                // A further call after completion is treated as a rejected round: the state
                // becomes failed and the call throws.
                case ST_INIT_COMPLETE: {
                    state = ST_INIT_FAILED;
                    throw new SecurityProviderException( 2, "Authentication failed" );
                }

                default: {
                    throw new IOException( "Invalid state" );
                }
            }
            // Written only after a successful step, because any exception skips this line.
            put( "ntlmssp.flags", "0x" + Hexdump.toHexString( flags, 8 ));
        } catch( IOException ioe ) {
            // I/O or parse failures mark the initiator failed, so a later call reaches the default
            // case.
            state = ST_INIT_FAILED;
            throw new SecurityProviderException( 0, ioe.getMessage(), ioe );
        }
        return token;
    }

    @Override
    public byte[] acceptSecContext( byte[] token, int off, int len )
                throws SecurityProviderException {
        NtlmResponse response;
        SecurityPrincipal princ;
        String workstationName = null;
        String username = null;
        int flags;

        // Configured flags, narrowed first by the Type 1 flags and then by the Type 3 flags.
        flags = (int)getPropertyAsLong( "ntlmssp.flags", 0 );

        if( off != 0 ) {
            byte tmp[] = new byte[len];
            System.arraycopy( token, off, tmp, 0, len );
            token = tmp;
        }

        try {
            switch( state ) {
                // Falls through into ST_ACCEPT_TYPE1, so the first token must be a Type 1 message.
                case ST_GROUND: {
                    state = ST_ACCEPT_TYPE1;
                }
    
                case ST_ACCEPT_TYPE1: {
                    Type1Message msg1 = new Type1Message( token );
                    flags &= msg1.getFlags();
                    // Non-blank domain and workstation names offered by the client are stored
                    // trimmed; blank ones leave earlier values in place.
                    String domainName = msg1.getSuppliedDomain();
                    if( domainName != null ) {
                        domainName = domainName.trim();
                        if( domainName.length() > 0 )
                            put( "ntlmssp.domain.name", domainName );
                    }
                    workstationName = msg1.getSuppliedWorkstation();
                    if( workstationName != null ) {
                        workstationName = workstationName.trim();
                        if( workstationName.length() > 0)
                            put( "ntlmssp.workstation.name", workstationName );
                    }
    
                    // A fresh random 8-byte challenge for each handshake, kept until the Type 3
                    // message is checked.
                    SecureRandom random = new SecureRandom();
                    serverChallenge = new byte[8];
                    random.nextBytes( serverChallenge );
                    String netbiosDomain = (String)getProperty( "domain.netbios.name" );
    
                    // When the NTLM2 bit survives negotiation, TARGET_INFO is forced on. That bit
                    // decides below whether the Type 2 message carries target information.
                    if( (flags & NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2) != 0 ) {
                        flags |= NtlmFlags.NTLMSSP_NEGOTIATE_TARGET_INFO;
                    }

                    // The Type 2 message names the domain by its NetBIOS name. Target information
                    // is attached only when TARGET_INFO is set, and the list is built on demand.
                    Type2Message msg2 = new Type2Message( flags, serverChallenge, netbiosDomain );
                    if( ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_TARGET_INFO ) == 0 ) {
                        msg2.setTargetInformation( null );
                    } else {
                        msg2.setTargetInformation( getTargetInformation() );
                    }

                    token = msg2.toByteArray();
                    state = ST_ACCEPT_TYPE3;
                    break;
                }
    
                case ST_ACCEPT_TYPE3: {
                    Type3Message msg3 = new Type3Message( token );
                    flags &= msg3.getFlags();
    
                    workstationName = msg3.getWorkstation();
                    if( workstationName != null ) {
                        workstationName = workstationName.trim();
                        if( workstationName.length() > 0)
                            put( "ntlmssp.workstation.name", workstationName );
                    }
    
                    // Nothing is sent back after Type 3, so a null token is returned.
                    token = null;
    
                    if( log.level >= 4 ) {
                        log.println( "NtlmSecurityProvider: Negotiated NTLMSSP flags: 0x" + Hexdump.toHexString( flags, 8 ) );
                    }
    
                    // 16-byte nonce: the 8-byte server challenge followed by the first 8 bytes of
                    // the client's LM response.
                    byte sessionNonce[] = new byte[16];
                    System.arraycopy( serverChallenge, 0, sessionNonce, 0, 8 );
                    System.arraycopy( msg3.getLMResponse(), 0, sessionNonce, 8, 8 );
    
                    // Marked failed before validation, so any exception below leaves the acceptor
                    // failed; only the end of this case sets it complete.
                    state = ST_ACCEPT_FAILED;
                    username = msg3.getUser();
                    if( username != null ) {
                        username = username.trim();
                    }
                    // A blank user name is rejected with code 1 before Netlogon is contacted.
                    if( username == null || username.length() == 0 ) {
                        throw new SecurityProviderException( 1, "Invalid account name" );
                    }
                    princ = new SecurityPrincipal( msg3.getDomain(), username );
                    if( log.level >= 4 ) {
                        log.println( "NtlmSecurityProvider: NTLMSSP principal: domain=" + princ.getDomain() + " username=" + princ.getUsername() );
                    }
    
                    // targetInformation is the list cached when the Type 2 message was built, if
                    // one was built.
                    response =
                        new NtlmResponse( princ.getDomain(), princ.getUsername(),
                            serverChallenge,
                            sessionNonce,
                            targetInformation, msg3.getLMResponse(), msg3.getNTResponse(), flags );

                    // Validates through Netlogon and fills response.sessionKey with the user
                    // session key and this.account with the account.
                    authenticate( response );

                    if( ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 ) != 0 &&
                            ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_SIGN ) != 0 ) {
                        byte sessionKey[] = response.sessionKey;

                        if( log.level >= 5 ) {
                            log.println( "NtlmSecurityProvider: Generating NTLM2 Session Security keys" );
                        }
                        this.sessionKey = sessionKey;
                        if( sessionKey == null ) {
                            throw new SecurityProviderException( 0, "Cannot perform signing or sealing if an NTLMSSP sessionKey is not established" );
                        }
                        // With key exchange, the client's 16-byte encrypted key is RC4-decrypted
                        // with the user session key, and the result replaces sessionKey.
                        if( ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_KEY_EXCH ) != 0 ) {
                            byte[] exchangedKey = msg3.getSessionKey(),
                                   masterKey = new byte[16];
    
                            if( log.level >= 5 ) {
                                log.println( "NtlmSecurityProvider: Decrypting Key Exchange session key" );
                            }
                            try {
                                Cipher rc4 = Cipher.getInstance( "RC4" );
                                rc4.init( Cipher.DECRYPT_MODE, new SecretKeySpec( sessionKey, "RC4" ));
                                rc4.update( exchangedKey, 0, 16, masterKey, 0 );
                            } catch( GeneralSecurityException gse ) {
                                throw new SecurityProviderException( 0, "Failed to decrypt exchange key", gse );
                            }
                            this.sessionKey = masterKey;
                        }
                       
                        if( log.level >= 4 ) {
                            log.println( "NtlmSecurityProvider: NTLM2 Session Security key negotiated successfully" );
                        }
                    } else {
                        if( log.level >= 5 ) {
                            log.println( "NtlmSecurityProvider: NTLM2 Session Security was not negotiated" );
                        }
                    }

                    int canonicalForm = (int)getPropertyAsLong( "account.canonicalForm", 0 );
                    identity = canonicalizeAccountName( princ.getDomain(), princ.getUsername(), canonicalForm );
                    serverChallenge = null;
                    targetInformation = null;
                    isComplete = true;
                    state = ST_ACCEPT_COMPLETE;
                    break;
                }

                default: {
                    throw new IOException( "Invalid state" );
                }
            }

            put( "ntlmssp.flags", "0x" + Hexdump.toHexString( flags, 8 ));
        } catch( IOException ioe ) {
            // This catch leaves state as it was. A Type 3 failure has already set
            // ST_ACCEPT_FAILED, but a Type 1 parse failure stays in ST_ACCEPT_TYPE1, so another
            // Type 1 token can be tried.
            if( log.level >= 1 ) {
                ioe.printStackTrace( log );
            }
            throw new SecurityProviderException( 0, ioe.getMessage(), ioe );
        }
        return token;
    }

    @Override
    public boolean isComplete() {
        try {
            // A true anonymous property counts as complete without a handshake. An error reading
            // it is ignored, and the handshake flag decides instead.
            if( getPropertyAsBoolean( "anonymous", false )) {
                return true;
            }
        } catch( SecurityProviderException spe ) {
        }
        return isComplete;
    }

    /**
     * Form 3 returns the domain's NetBIOS name and form 4 its DNS name, both from the Domain found
     * by getDomain; other forms throw.
     */
    String canonicalizeDomainName( String dname, int canonicalForm ) throws SecurityProviderException {
        Domain domain = getDomain( dname, null );
        if( canonicalForm == 3 ) {
            return (String)domain.get( "domain.netbios.name" );
        } else if( canonicalForm == 4 ) {
            return (String)domain.get( "domain.dns.name" );
        }
        throw new SecurityProviderException( 0, "Unsupported domain name canonical form: " + canonicalForm );
    }

    String canonicalizeAccountName( String dname, String uname, int canonicalForm ) throws SecurityProviderException {
        SecurityPrincipal securityPrincipal = new SecurityPrincipal( dname, uname );
        if( canonicalForm == 0 ) {
            return securityPrincipal.getName();
        } else if( canonicalForm == 1 ) {
            throw new SecurityProviderException( 0, "DN account name canonicalization currently not supported" );
        } else if( canonicalForm == 2 ) {
            return securityPrincipal.getUsername();
        } else if( canonicalForm == 3 ||
                    canonicalForm == 4 ) {
            dname = canonicalizeDomainName( securityPrincipal.getDomain(), canonicalForm );
            if( canonicalForm == 3 ) {
                return dname + '\\' + securityPrincipal.getUsername();
            } else if( canonicalForm == 4 ){
                return securityPrincipal.getUsername() + '@' + dname;
            }
        }
        throw new SecurityProviderException( 0, "Unsupported account name canonical form: " + canonicalForm );
    }

    /**
     * Returns one Netlogon per domain name, created on first request and never removed here. The
     * key is domain.dns.name when stored, else bindstr.host, lowercased so case variants share an
     * instance. Every caller in this class holds LOCK, since the map is a plain HashMap.
     */
    Netlogon getNetlogonInstance() throws IOException, SecurityProviderException {
        Netlogon nl = null;
        if( netlogonInstances == null ) {
            netlogonInstances = new HashMap();
        }

        String dname = (String)getProperty( "bindstr.host" );
        if( containsKey( "domain.dns.name" )) {
            dname = (String)get( "domain.dns.name" );

        } else {
            getProperty( "authority.dns.names" );
            if( containsKey( "domain.dns.name" )) {
                dname = (String)get( "domain.dns.name" );
            }
        }
        dname = dname.toLowerCase();

        if( log.level >= 4 ) {
            log.println( "NtlmSecurityProvider: dname=" + dname );
        }

        nl = (Netlogon)netlogonInstances.get( dname );
        if( nl == null ) {
            // Only these keys are copied into the new instance's properties, so other provider
            // settings do not reach Netlogon.
            String[] keys =
                new String[] { "bindstr",
                               "service.acctname",
                               "service.password",
                               "dns.servers",
                               "dns.site",
                               "dns.records.path",
                               "authority.dns.names.resolve",
                               "localhost.netbios.name",
                               "domain.trust.cache.expiration",
                               "netlogon.useSecureChannel" };
            Map _properties = Properties.getFilteredProperties( this, keys );
            nl = new Netlogon( _properties );
            netlogonInstances.put( dname, nl );
        }
        return nl;
    }

    @Override
    public void authenticate( Object credential ) throws SecurityProviderException {
        // A server-side NTLM response is checked through Netlogon under LOCK; the session key and
        // account are set only on success.
        if( credential instanceof NtlmResponse ) {
            synchronized( LOCK ) {
                NtlmResponse resp = (NtlmResponse)credential;
                if( resp.username == null ||
                    resp.username.trim().length() == 0 ) {
                    throw new SecurityProviderException( 1, "A username was not supplied" );
                }
                try {
                    byte[] userSessionKey = new byte[16];
                    NtlmAccount acct = new NtlmAccount( this );
                    getNetlogonInstance().validate( resp, userSessionKey, acct );
                    resp.sessionKey = userSessionKey;
                    this.account = acct;
                } catch( IOException ioe ) {
                    if( log.level >= 1 )
                        ioe.printStackTrace( log );
                    throw new SecurityProviderException( 0, "NETLOGON failure", ioe );
                }
            }
        } else if(credential instanceof PasswordCredential ) {
            byte[] token = null;
            // A password is checked by running a full handshake, with this provider as initiator,
            // against a second provider built over this one's properties; the acceptor's Netlogon
            // validation decides the outcome.
            NtlmSecurityProvider acceptor = new NtlmSecurityProvider( this );
            this.currentCredential = (PasswordCredential)credential;
            token = new byte[0];
            try {
                // The loop ends when the acceptor completes; any failure propagates after the
                // finally block runs.
                while( acceptor.isComplete() == false ) {
                    token = initSecContext( token, 0, token.length );
                    token = acceptor.acceptSecContext( token, 0, token.length );
                }
                // The account moves to this provider and is detached from the acceptor before the
                // acceptor is disposed.
                this.account = acceptor.account;
                acceptor.account = null;
            } finally {
                // Runs on success and on failure. The acceptor is disposed, the credential
                // reference is dropped without being destroyed, so the caller's credential stays
                // usable, and the last token is zeroed.
                acceptor.dispose();
                this.currentCredential = null;
                if( token != null )
                    for( int i = 0; i < token.length; i++ )
                        token[i] = 0;
            }
        } else {
            throw new SecurityProviderException( 0, "Unsupported credential type" );
        }
    }

    @Override
    public void dispose() throws SecurityProviderException {
        // Moves to ST_DISPOSED so further context calls throw, and drops key material. A
        // credential still held is destroyed, not just dereferenced.
        state = ST_DISPOSED;
        serverChallenge = null;
        targetInformation = null;
        sessionKey = null;
        if( currentCredential != null ) {
            currentCredential.destroy();
            currentCredential = null;
        }
        sessionSecurityWrap = null;
        sessionSecurityUnwrap = null;
    }

    /**
     * Needs the session key from a completed handshake; the direction flag is passed on to
     * NtlmSessionSecurity.
     */
    NtlmSessionSecurity getSessionSecurity( boolean isClientToServer ) throws SecurityProviderException {
        if( sessionKey != null ) {
            // Both NTLM2 and SIGN must be in the current flags, which hold the negotiated set
            // written back at the end of each context step.
            int flags = (int)getPropertyAsLong( "ntlmssp.flags", 0 );
            if( ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 ) != 0 &&
                    ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_SIGN ) != 0 ) {
                boolean doSealing = ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_SEAL ) != 0,
                        doKeyExch = ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_KEY_EXCH ) != 0;
                // the sealing key takes 16 bytes with 128-bit, 7 with 56-bit, else 5 (MS-NLMP 3.4.5.3)
                int sealKeyLength = ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_128 ) != 0 ? 16 : ( flags & NtlmFlags.NTLMSSP_NEGOTIATE_56 ) != 0 ? 7 : 5;
                return new NtlmSessionSecurity( this, isClientToServer, doSealing, doKeyExch, sealKeyLength );
            }
        }
        throw new SecurityProviderException( 0, "Session security is not available" );
    }

    // Acceptor states carry 0x10 in the high nibble of the state
    @Override
    public void wrap( ByteBuffer outgoing ) throws SecurityProviderException {
        if( sessionSecurityWrap == null ) {
            // Created once and then reused so its state carries across calls. State 0x03 gives
            // (state & 0xf0) of 0, so an initiator wraps client-to-server; 0x13 gives 0x10, so an
            // acceptor wraps server-to-client.
            sessionSecurityWrap = getSessionSecurity( (state & 0xf0) != 0x10 );
        }
        sessionSecurityWrap.wrap( outgoing );
    }

    @Override
    public void unwrap( ByteBuffer incoming ) throws SecurityProviderException {
        if( sessionSecurityUnwrap == null ) {
            // The opposite direction from wrap: an acceptor unwraps client-to-server traffic and
            // an initiator unwraps server-to-client traffic.
            sessionSecurityUnwrap = getSessionSecurity( (state & 0xf0) == 0x10 );
        }
        sessionSecurityUnwrap.unwrap( incoming );
    }

    /**
     * True when every entry of subset equals some entry of attrSet. An empty subset always passes,
     * and repeated entries are allowed.
     */
    private boolean isSubsetOf( String[] attrSet, String[] subset ) {
        for( int si = 0; si < subset.length; si++ ) {
            int ai;
            for( ai = 0; ai < attrSet.length && !subset[si].equals( attrSet[ai] ); ai++ );
            if( ai == attrSet.length )
                return false;
        }
        return true;
    }

    private static String[] _DOMAIN_ATTRS = new String[] {
        "domain.dns.name",
        "domain.netbios.name",
        "objectSid",
        "objectGUID" };
    @Override
    public Domain getDomain( String dname, String[] attrs ) throws SecurityProviderException {

        // attrs may only name the four default attributes, and the Domain from the trust map is
        // returned whatever was asked.
        if( attrs != null && !isSubsetOf( _DOMAIN_ATTRS, attrs )) {
            throw new SecurityProviderException( 0, "Currently not supported, attrs must be null or default set" );
        }

        Domain ret = null;
        synchronized( LOCK ) {
            Netlogon netlogon = null;
            Map domains = null;
            try {
                netlogon = getNetlogonInstance();
                domains = netlogon.getDomainTrusts();
            } catch( IOException ioe ) {
                if( log.level >= 1 )
                    ioe.printStackTrace( log );
                throw new SecurityProviderException( 0, "Failed to retrieve NETLOGON domain trusts information.", ioe );
            }

            // A null name is looked up as "~" followed by the authority's DNS name, and all keys
            // are matched in upper case.
            if( dname == null ) {
                dname = "~" + netlogon.getProperty( "authority.dns.name" );
            }
            dname = dname.toUpperCase();

            // The map comes from Netlogon's domain trust information; a missing entry throws
            // rather than returning null.
            ret = (Domain)domains.get( dname );
            if( ret == null )
                throw new SecurityProviderException( 0, "Domain not found: " + dname );
        }
        return ret;
    }

    private static String[] _ACCOUNT_ATTRS = new String[] {
        "sAMAccountName",
        "objectSid" };
    @Override
    public Account getAccount( String acctname, String[] attrs ) throws SecurityProviderException {
        // Only the account from the last successful authentication is available, and it is null
        // until then.
        if( acctname != null ) {
            throw new SecurityProviderException( 0, "Currently not implemented, acctname must be null" );
        }
        if( attrs != null && !isSubsetOf( _ACCOUNT_ATTRS, attrs )) {
            throw new SecurityProviderException( 0, "Currently not supported, attrs must be null or default set" );
        }
        return account;
    }

    void translateNamesToSids( String[] names, SID[] sids ) throws SecurityProviderException {
        // Fills sids by position, so sids must be at least as long as names. Cached SIDs are
        // filled first, and the method returns early if all were cached. Otherwise every name,
        // cached or not, goes out in one LSA LookupNames call on the authority's lsarpc pipe using
        // the service account.
        int cacheCount = 0;
        for( int i = 0; i < names.length; i++ ) {
            sids[i] = (SID)sidCache.get( names[i].toUpperCase() );
            if( sids[i] != null )
                cacheCount++;
        }

        if( cacheCount == names.length )
            return;

        String authority = (String)getProperty( "authority.dns.name" );
        if( log.level >= 4 ) {
            log.println( "translateNamesToSids: Translating names to SIDs with " + authority );
        }
        try {
            String endpoint = "ncacn_np:" + authority + "[\\PIPE\\lsarpc]";
            NtlmPasswordAuthentication serviceAuth =
                new NtlmPasswordAuthentication( null,
                    (String)getProperty( "service.acctname" ),
                    (String)getProperty( "service.password" ));
            DcerpcHandle lhandle = null;
            LsaPolicyHandle phandle = null;
            UnicodeString[] unames = new UnicodeString[names.length];
            for( int ni = 0; ni < names.length; ni++ ) {
                unames[ni] = new UnicodeString( names[ni], false );
            }

            try {
                lhandle = DcerpcHandle.getHandle( endpoint, serviceAuth );
                phandle = new LsaPolicyHandle( lhandle, null, 0x02000000 );
                MsrpcLsarLookupNames rpc = new MsrpcLsarLookupNames( phandle, unames );
                lhandle.sendrecv( rpc );
                // When no name maps, the method returns with only the cached SIDs filled in.
                if( rpc.retval == NtStatus.NT_STATUS_NONE_MAPPED ) {
                    if( log.level >= 2 ) {
                        log.println( "translateNamesToSids: Failed to resolve name: " + names[0] );
                    }
                    return;
                }
                // Statuses 0 and 0x107 are both accepted. Any other status becomes an
                // SmbException, which is rethrown below as a SecurityProviderException.
                if( rpc.retval != 0 && rpc.retval != 0x107 ) {
                    throw new SmbException( rpc.retval, false );
                }
                // Each translated SID is built from the referenced domain SID at sid_index plus
                // the RID; an index outside the domain list leaves null for that name.
                SID[] domain_sids = new SID[rpc.referenced_domains.count];
                for( int di = 0; di < domain_sids.length; di++ ) {
                    domain_sids[di] = new SID( rpc.referenced_domains.domains[di].sid, SID.SID_TYPE_DOMAIN, null, null, false );
                }
                for( int si = 0; si < rpc.translated_sids.count; si++ ) {
                    lsarpc.LsarTranslatedSid tsid = rpc.translated_sids.sids[si];
                    if( tsid.sid_index < 0 || tsid.sid_index >= domain_sids.length ) {
                        sids[si] = null;
                        if( log.level >= 2 ) {
                            log.println( "translateNamesToSids: Failed to resolve name: " + names[si] );
                        }
                    } else {
                        sids[si] = new SID( domain_sids[tsid.sid_index], tsid.rid );
                        // Successful results are cached by uppercased name for later calls by any
                        // provider.
                        sidCache.put( names[si].toUpperCase(), sids[si] );
                    }
                }
            } finally {
                // The policy handle is closed before the pipe it runs over.
                if( lhandle != null ) {
                    if( phandle != null )
                        phandle.close();
                    lhandle.close();
                }
            }
        } catch( IOException ioe ) {
            throw new SecurityProviderException( 0, "Failed to translate names to SIDs.", ioe );
        }
    }
}

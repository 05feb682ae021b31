/*
 * Validates NTLM responses against a domain controller over the NETLOGON named pipe, using DCERPC
 * through jcifs. connect() binds a handle to the first reachable name in authority.dns.names. On
 * request it also sets up a session key through a challenge exchange, and can rebind the pipe with
 * a secure channel security provider. validate() and validate0() send the logon request, check the
 * returned authenticator, and fill in the caller's session key and account properties.
 * getDomainTrusts() lists trusted domains and caches them. The handle, session key, running client
 * credential and trust cache are instance state shared by these methods; disconnect() resets the
 * connection part so the next call rebuilds it.
 */
package ralroto.ntlm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jcifs.Config;
import jcifs.dcerpc.DcerpcBinding;
import jcifs.dcerpc.DcerpcException;
import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.UnicodeString;
import jcifs.dcerpc.UUID;
import jcifs.dcerpc.msrpc.samr;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.ntlmssp.NtlmFlags;
import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SID;
import jcifs.smb.SmbException;
import jcifs.util.DES;
import jcifs.util.Encdec;
import jcifs.util.HMACT64;
import jcifs.util.Hexdump;

import ralroto.License;
import ralroto.dcerpc.SecureChannelDcerpcSecurityProvider;
import ralroto.dcerpc.msrpc.MsrpcNetrDsEnumerateDomainTrusts;
import ralroto.dcerpc.msrpc.MsrpcNetrLogonSamLogon;
import ralroto.dcerpc.msrpc.MsrpcNetrServerAuthenticate2;
import ralroto.dcerpc.msrpc.MsrpcNetrServerReqChallenge;
import ralroto.dcerpc.msrpc.NetrAuthenticatorX;
import ralroto.dcerpc.msrpc.netlogon;
import ralroto.security.Domain;
import ralroto.security.Properties;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;

/**
 * Property lookups, containsKey and get are inherited from Properties; lookups that are not stored
 * locally fall through to the getProperty override below.
 */
class Netlogon extends Properties {

    private static HashMap userMap = null;

    /**
     * Four zero bytes that prefix the MD5 input when the session key is derived.
     */
    static final byte[] ZEROS = new byte[] { 0, 0, 0, 0 };
    /**
     * 5 * 60 * 1000 = 300000 ms, so trust lists are reused for five minutes unless
     * domain.trust.cache.expiration says otherwise.
     */
    static final long DEFAULT_DOMAIN_TRUST_CACHE_EXPIRATION = 5 * 60 * 1000L;
    static final SecureRandom RANDOM = new SecureRandom();
    static LogStream log = LogStream.getInstance();

    /**
     * Gets the key by hashing 4 zero bytes, then exactly 8 bytes of each challenge, with MD5, and
     * running HMACT64 over that digest keyed by the NT one-way function of the password. Both
     * challenges must hold at least 8 bytes.
     */
    static byte[] computeSessionKey( byte[] nTOWFv1, byte[] clientChallenge, byte[] serverChallenge ) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(ZEROS, 0, 4);
            md5.update(clientChallenge, 0, 8);
            md5.update(serverChallenge, 0, 8);
            HMACT64 hmac = new HMACT64(nTOWFv1);
            hmac.update(md5.digest());
            return hmac.digest();
        }
        catch( GeneralSecurityException gse ) {
            if( log.level > 0 ) gse.printStackTrace( log );
            throw new RuntimeException( "MD5", gse );
        }
    }
    /**
     * Bytes 0-6 and 7-13 of the session key become two DES keys, so sessionKey needs at least 14
     * bytes. The first 8 bytes of input are encrypted with the first key, and that result with the
     * second. The same function makes the initial credentials and every per-call authenticator, so
     * both sides must agree on the key.
     */
    static byte[] computeNetlogonCredential( byte[] input, byte[] sessionKey ) {
        byte[] k1 = new byte[ 7 ];
        byte[] k2 = new byte[ 7 ];
        System.arraycopy( sessionKey, 0, k1, 0, 7 );
        System.arraycopy( sessionKey, 7, k2, 0, 7 );
        DES des1 = new DES( k1 );
        DES des2 = new DES( k2 );
        byte[] output1 = new byte[ 8 ];
        byte[] output2 = new byte[ 8 ];
        des1.encrypt( input, output1 );
        des2.encrypt( output1, output2 );
        return output2;
    }

    /**
     * Null until connect() binds; disconnect() sets it back to null, and that is what makes
     * connect() bind again.
     */
    DcerpcHandle handle = null;
    /**
     * Holds the name that bound last; on reconnect, connect() tries that name first among
     * authority.dns.names.
     */
    String server_name = null;
    /**
     * Non-null only after a challenge exchange whose server credential matched. disconnect()
     * clears it, which forces a new exchange.
     */
    byte[] sessionKey;
    /**
     * Changed in place by validate0() on every logon, so its value depends on every call since the
     * session was made.
     */
    byte[] client_credential;
    byte[] server_credential;
    /**
     * Filled from the license in connect(); 0 turns off per-user counting in validate0().
     */
    int userLimit = 0;

    /**
     * Maps uppercased DNS names, NetBIOS names and "~" + server name to Domain objects. It
     * survives disconnect() so it can serve as a fallback.
     */
    Map trustsCache = null;
    long trustsCacheExpiration = 0L;

    /**
     * Set only after the encrypted handle has replaced the plain one.
     */
    boolean isSecureChannel = false;

    /**
     * Registers the netlogon interface syntax with DcerpcBinding, so "netlogon" endpoints can be
     * bound.
     */
    Netlogon( Map properties ) {
        super( properties );
        DcerpcBinding.addInterface( "netlogon", netlogon.getSyntax() );
    }

    /**
     * Locally stored properties take priority. authority.dns.name is worked out by connecting, so
     * it gives the server that actually bound. authority.dns.names is handed to a new
     * NtlmSecurityProvider that wraps this object.
     */
    public Object getProperty( String name, Object def ) throws SecurityProviderException {
        if( containsKey( name )) return get( name );
        if( name.equals( "authority.dns.name" )) {
            try {
                connect( false, false );
                return server_name;
            }
            catch( IOException ioe ) {
                throw new SecurityProviderException( 0, ioe.getMessage(), ioe );
            }
        }
        if( name.equals( "authority.dns.names" )) {
            NtlmSecurityProvider nsp = new NtlmSecurityProvider( this );
            return nsp.getProperty( name, def );
        }
        return def;
    }

    /**
     * Runs in up to three stages, each done once and skipped after that: bind a plain handle, then
     * if useSession set up a session key, then if useSecureChannel swap in an encrypted handle.
     * Each stage after the first relies on the state left by the one before it.
     */
    void connect( boolean useSession, boolean useSecureChannel ) throws IOException, SecurityProviderException {
        // Re-fetches the shared LogStream so a later change to its level takes effect.
        log = LogStream.getInstance();
        if( handle == null ) {
            if( log.level >= 5 ) Config.store( log, "JCIFS PROPERTIES" );
            try {
                // The license is read on the first bind; any failure is wrapped in an IOException,
                // so no connection is made without it.
                License lic = new License( null );
                userLimit = lic.userLimit;
            }
            catch( Exception e ) {
                e.printStackTrace( log );
                IOException ioe = new IOException( e.getMessage() );
                ioe.initCause( e );
                throw ioe;
            }
            String acctname = (String)getProperty( "service.acctname" );
            String password = (String)getProperty( "service.password" );
            NtlmPasswordAuthentication serviceAuth = new NtlmPasswordAuthentication(
                                            null, acctname, password );
            DcerpcHandle _handle = null;
            String name = null;
            String[] names = (String[])getProperty( "authority.dns.names" );
            int si = 0;
            // Example: with names {a, b, c} and a previous server_name of "B", si is 1, so the
            // loop tries b, c, a in that order. If server_name matches nothing, si stays 0.
            if( server_name != null ) {
                for( int ni = 0; ni < names.length; ni++ ) {
                    if( names[ni].equalsIgnoreCase( server_name )) {
                        si = ni;
                        break;
                    }
                }
                // Cleared so that a failure to bind anywhere leaves no server name behind.
                server_name = null;
            }
            for( int ni = 0; ni < names.length; ni++ ) {
                try {
                    name = names[(si + ni) % names.length];
                    String endpoint = "ncacn_np:" + name + "[\\PIPE\\NETLOGON]";
                    if( log.level >= 4 ) log.println(
                            "NETLOGON: Connecting DCERPC handle to " + endpoint );
                    _handle = DcerpcHandle.getHandle( endpoint, serviceAuth );
                    _handle.bind();
                    break;
                }
                catch( IOException ioe ) {
                    // A failed bind may leave its pipe open.
                    if( _handle != null ) {
                        try { _handle.close(); } catch( IOException ioe2 ) {}
                        _handle = null;
                    }
                    // True only on the last name of the rotation. With three names and si = 1, ni
                    // = 2 gives (2+1+1)%3 = 1, so the last error is thrown only once every name
                    // has failed.
                    if(((ni + si + 1) % names.length ) == si ) {
                        throw ioe;
                    }
                    if( log.level >= 2 ) ioe.printStackTrace( log );
                }
            }
            handle = _handle;
            server_name = name;
            if( log.level >= 3 )
                log.println("NETLOGON: Bind successful");
        }

        // Challenge exchange: the server's challenge and our random one give the session key. Each
        // side's credential is that side's challenge encrypted under the key. The server must send
        // back exactly our computed server_credential before the key is kept.
        if( useSession && sessionKey == null ) {
            String acctname = (String)getProperty("service.acctname");
            String hostname = (String)getProperty("localhost.netbios.name");
            byte[] client_challenge = new byte[8];
            RANDOM.nextBytes( client_challenge );
            MsrpcNetrServerReqChallenge rpc1 = new MsrpcNetrServerReqChallenge(
                                    server_name, hostname, client_challenge );
            handle.sendrecv( rpc1 );
            if( rpc1.retval != 0 )
                throw new SmbException( rpc1.retval, false );
            String password = (String)getProperty("service.password");
            byte[] nTOWFv1 = NtlmPasswordAuthentication.nTOWFv1( password );
            byte[] _sessionKey = computeSessionKey(
                                    nTOWFv1, client_challenge, rpc1.server_challenge );
            // client_credential is kept as the seed that validate0() then advances for each logon.
            client_credential = computeNetlogonCredential( client_challenge, _sessionKey );
            server_credential = computeNetlogonCredential( rpc1.server_challenge, _sessionKey );
            MsrpcNetrServerAuthenticate2 rpc2 = new MsrpcNetrServerAuthenticate2(
                    server_name,
                    new SecurityPrincipal( acctname ).getUsername(),
                    hostname,
                    client_credential,
                    0x600fffff);
            handle.sendrecv( rpc2 );
            if( rpc2.retval != 0 )
                throw new SmbException( rpc2.retval, false );
            if( !Arrays.equals( server_credential, rpc2.server_credential )) {
                throw new SecurityProviderException(0,
                    "NetrServerAuthenticate2 server_credential check failed");
            }
            // Assigned only after the credential check passes, so a failed exchange leaves
            // sessionKey null and the next call tries again.
            sessionKey = _sessionKey;
            if( log.level >= 4 ) log.println(
                "NETLOGON: Session authenticated" );
        }
        // getDomainTrusts() runs while handle is set, so it does not disconnect on return. A failed
        // refresh in it disconnects, though, so the bind and the session are redone after it.
        if( useSecureChannel && !isSecureChannel ) {
            String endpoint = "ncacn_np:" + server_name + "[\\PIPE\\NETLOGON]";
            String hostname = (String)getProperty( "localhost.netbios.name" );
            String acctname = (String)getProperty( "service.acctname" );
            String password = (String)getProperty( "service.password" );
            NtlmPasswordAuthentication serviceAuth = new NtlmPasswordAuthentication(
                                            null, acctname, password );
            // A second handle to the same server, with the same service credentials, is made
            // before the trust lookup.
            DcerpcHandle _handle = DcerpcHandle.getHandle( endpoint, serviceAuth );
            // The secure channel needs the server's domain NetBIOS name, which is read from the
            // trust list entry stored under "~" + server name.
            NtlmDomain _domain = (NtlmDomain)getDomainTrusts().get( "~" +
                                            server_name.toUpperCase());
            if( _domain == null ) {
                throw new SecurityProviderException(0, "Failed to determine NetBIOS domain name" );
            }
            connect( true, false );
            // Session key, domain NetBIOS name and host name are the settings given to the secure
            // channel provider.
            HashMap _properties = new HashMap();
            _properties.put( "sessionKey", sessionKey );
            _properties.put(
                    "domain.netbios.name",
                    _domain.getProperty( "domain.netbios.name" ));
            _properties.put( "localhost.netbios.name", hostname );
            _handle.setDcerpcSecurityProvider(
                    new SecureChannelDcerpcSecurityProvider( _properties ));
            // The new handle is bound before the old one is closed, so a failed bind leaves the
            // old handle in place, and closes the new one. A failed close is only logged.
            try {
                _handle.bind();
            }
            catch( IOException ioe ) {
                try { _handle.close(); } catch( IOException ioe2 ) {}
                throw ioe;
            }
            try {
                handle.close();
            }
            catch( IOException ioe ) {
                if( log.level >= 2 ) ioe.printStackTrace( log );
            }
            handle = _handle;
            isSecureChannel = true;
            if( log.level >= 4 ) log.println(
                    "NETLOGON: Secure Channel encryption installed" );
        }
    }

    /**
     * The field is cleared before close, so a close error still leaves the object reset. The
     * session key and secure channel flag are reset as well, so the next connect() redoes every
     * stage.
     */
    void disconnect() {
        if( handle != null ) {
            DcerpcHandle tmp = handle;
            handle = null;
            sessionKey = null;
            isSecureChannel = false;
            try { tmp.close(); } catch( IOException ioe ) {}
        }
    }

    /**
     * Asks for the domain trusts with level argument 3 and builds a map in which one Domain object
     * can sit under several keys: its uppercased DNS name, its uppercased NetBIOS name, and "~" +
     * server name when flag bit 8 is set. A non-zero return value becomes an SmbException.
     */
    Map getDomainTrusts0() throws IOException, SecurityProviderException {
        connect( false, false );
        MsrpcNetrDsEnumerateDomainTrusts rpc =
                new MsrpcNetrDsEnumerateDomainTrusts( server_name, 3 );
        handle.sendrecv( rpc );
        if( rpc.retval != 0 ) {
            throw new SmbException( rpc.retval, false );
        }

        HashMap ret = new HashMap();
        netlogon.NetrTrustedDomainArray domains = rpc.domains;
        for( int di = 0; di < domains.domain_count; di++ ) {
            Domain d = new NtlmDomain();
            netlogon.NetrDomainTrust domain = domains.domains[di];

            // For trust type 3 the netbios_domain_name field is stored as the DNS name, and no
            // domain.netbios.name is set.
            if( domain.trust_type == 3 ) {
                d.put( "domain.dns.name", domain.netbios_domain_name );
            }
            else {
                d.put( "domain.netbios.name", domain.netbios_domain_name );
                d.put( "domain.dns.name", domain.dns_domain_name );
            }
            // Flags and attributes are kept as 8-digit hex strings with "0x", and the trust type
            // as a decimal string.
            d.put( "domain.flags", "0x" + Hexdump.toHexString( domain.flags, 8 ));
            d.put( "domain.trust.type", "" + domain.trust_type );
            d.put( "domain.trust.attributes", "0x" +
                    Hexdump.toHexString( domain.trust_attributes, 8 ));

            if( domain.domain_sid != null ) {
                d.put( "objectSid", new SID( domain.domain_sid,
                        SID.SID_TYPE_DOMAIN, domain.netbios_domain_name, null, false ));
            }
            d.put( "objectGUID", new UUID( domain.domain_guid ));

            // the server's own domain is also kept under "~" + server name
            if(( domain.flags & 8 ) == 8 ) {
                ret.put( "~" + server_name.toUpperCase(), d );
            }
            if( domain.dns_domain_name != null )
                ret.put( domain.dns_domain_name.toUpperCase(), d );
            if( domain.netbios_domain_name != null )
                ret.put( domain.netbios_domain_name.toUpperCase(), d );
        }

        return ret;
    }

    /**
     * Returns the cached map while it is still fresh. Otherwise it makes up to two tries,
     * disconnecting after each failure. If both fail it falls back to a stale cache, and throws
     * only when there is none. SecurityProviderException is not caught, so it passes straight out.
     */
    Map getDomainTrusts() throws IOException, SecurityProviderException {
        if( trustsCache != null && trustsCacheExpiration > System.currentTimeMillis() ) {
            return trustsCache;
        }
        // Only when this call opened the connection does it close it in finally; a caller that was
        // already connected keeps its handle.
        boolean discoOnReturn = handle == null;

        if( log.level >= 3 ) log.println( "getDomainTrusts: Retrieving list of domains" );
        try {
            IOException e = null;
            for( int retry = 2; retry > 0; retry-- ) {
                try {
                    Map ret = getDomainTrusts0();
                    if( log.level >= 4 ) log.println( "getDomainTrusts: List of domains retrieved successfully: " + ret );
                    trustsCache = ret;
                    trustsCacheExpiration = System.currentTimeMillis()
                            + getPropertyAsLong( "domain.trust.cache.expiration",
                            DEFAULT_DOMAIN_TRUST_CACHE_EXPIRATION );
                    return ret;
                }
                catch( IOException ioe ) {
                    if( log.level >= 1 ) {
                        String msg = ioe.getMessage();
                        if(msg != null && msg.equals("DCERPC pipe is no longer open")) {
                            if( log.level >= 4 ) log.println( ioe.getMessage() );
                        }
                        else {
                            ioe.printStackTrace( log );
                        }
                    }
                    e = ioe;
                    // DcerpcException and NdrException end the loop at once; other IOExceptions
                    // get one more try on a new connection.
                    if(!( e instanceof DcerpcException || e instanceof NdrException )) {
                        /* Reconnect and try again. */
                    }
                    else {
                        /* Bomb out. */
                        retry = 0;
                    }
                }
                disconnect();
            }
            if( trustsCache != null ) {
                if( log.level >= 2 ) {
                    e.printStackTrace( log );
                    log.println( "getDomainTrusts: Failed to retrieve domain trust information - using cached data" );
                }
                return trustsCache;
            }
            throw e;
        }
        finally {
            if( discoOnReturn ) disconnect();
        }
    }

    void validate0( NtlmResponse resp, byte[] challenge, byte[] userSessionKey, NtlmAccount acct ) throws IOException, SecurityProviderException {
        // Secure channel use is on unless netlogon.useSecureChannel turns it off.
        connect( true, getPropertyAsBoolean( "netlogon.useSecureChannel", true ));
        // The authenticator is the stored client credential with its first 32-bit little-endian
        // word raised by the current Unix time in seconds, then encrypted. Example: a word of 0x10
        // and a timestamp of 0x100 give 0x110.
        int timestamp = (int)(System.currentTimeMillis() / 1000L) & 0xFFFFffff;
        Encdec.enc_uint32le( Encdec.dec_uint32le( client_credential, 0 ) + timestamp, client_credential, 0 );
        byte[] cred = computeNetlogonCredential( client_credential, sessionKey );
        netlogon.NetrSamInfo2 samInfo2 = new netlogon.NetrSamInfo2();
        MsrpcNetrLogonSamLogon rpc1 = new MsrpcNetrLogonSamLogon(
                server_name,
                (String)getProperty( "localhost.netbios.name" ),
                new NetrAuthenticatorX( cred, timestamp ),
                resp.domain, resp.username, challenge, resp.ntResponse, resp.lmResponse,
                3, samInfo2 );
        handle.sendrecv( rpc1 );
        // The reply is checked against the credential advanced by one more, such as 0x111 in the
        // example above. That value stays in client_credential for the next call.
        Encdec.enc_uint32le( Encdec.dec_uint32le( client_credential, 0 ) + 1, client_credential, 0 );
        cred = computeNetlogonCredential( client_credential, sessionKey );
        if( !Arrays.equals( cred, rpc1.return_authenticator.cred )) {
            // Code 3 marks an authenticator mismatch; validate() treats it as retryable.
            throw new SecurityProviderException( 3,
                "NetrLogonSamLogon return authenticator check failed" );
        }
        switch( rpc1.retval ) {
            case NtStatus.NT_STATUS_NO_SUCH_USER:
                throw new SecurityProviderException( 1,
                        "The account is not found: " + resp.domain + "\\" + resp.username );
            case NtStatus.NT_STATUS_WRONG_PASSWORD:
                throw new SecurityProviderException( 2,
                        "The supplied credentials are invalid" );
            case NtStatus.NT_STATUS_OK:
                if( userLimit > 0 ) {
                    if( userMap == null ) {
                        userMap = new HashMap();
                    }
                    // userMap is not synchronized, so simultaneous logons near
                    // the user limit may race.
                    String key = ( resp.domain + "\\" + resp.username ).toLowerCase();
                    if( userMap.get( key ) == null ) {
                        if( userMap.size() >= userLimit ) {
                            throw new IOException( "Ralroto license.key " +
                                    userLimit + " user limit exceeded" );
                        }
                        userMap.put( key, key );
                    }
                }
                // userSessionKey must hold at least 16 bytes. The key comes back encrypted, so it
                // is decrypted in place with RC4 keyed by the session key.
                System.arraycopy( samInfo2.key.key, 0, userSessionKey, 0, 16 );
                try {
                    Cipher rc4 = Cipher.getInstance("RC4");
                    rc4.init( Cipher.DECRYPT_MODE, new SecretKeySpec( sessionKey, "RC4" ));
                    rc4.update( samInfo2.key.key, 0, 16, userSessionKey, 0 );
                }
                catch( GeneralSecurityException gse ) {
                    throw new SecurityProviderException(0, "Failed to decrypt userSessionKey key", gse );
                }
                // Without an account object, only the session key is returned.
                if( acct != null ) {
                    String domainName = new UnicodeString( samInfo2.domain, false ).toString();
                    SID domainSid = new SID( samInfo2.logon_domain,
                            SID.SID_TYPE_DOMAIN, domainName, null, false );
                    // Group relative IDs are joined to the logon domain SID, and extra SIDs are
                    // added as given. The map's keys and values are the same SIDs, so it acts as a
                    // set for membership checks.
                    samr.SamrRidWithAttributeArray sids = samInfo2.groups;
                    HashMap groups = new HashMap();
                    for( int si = 0; si < sids.count; si++ ) {
                        SID sid = new SID( domainSid, sids.rids[si].rid );
                        groups.put( sid, sid );
                    }
                    for( int si = 0; si < samInfo2.sid_count; si++ ) {
                        SID sid = new SID( samInfo2.extra_sids[si].sid,
                                SID.SID_TYPE_USE_NONE, null, null, false );
                        groups.put( sid, sid );
                    }
                    acct.put( "tokenGroups", groups );
                    acct.put( "sAMAccountName",
                            new UnicodeString( samInfo2.account_name, false ).toString());
                    acct.put( "objectSid", new SID( domainSid, samInfo2.rid ));
                    acct.put( "userAccountControl",
                            "0x" + Hexdump.toHexString( samInfo2.acct_flags, 8 ));
                    if( samInfo2.full_name != null && samInfo2.full_name.buffer != null ) {
                        acct.put( "displayName",
                                new UnicodeString( samInfo2.full_name, false ).toString());
                    }
                    if( samInfo2.home_directory != null && samInfo2.home_directory.buffer != null ) {
                        acct.put( "homeDirectory",
                                new UnicodeString( samInfo2.home_directory, false ).toString());
                    }
                    if( samInfo2.home_drive != null && samInfo2.home_drive.buffer != null ) {
                        acct.put( "homeDrive",
                                new UnicodeString( samInfo2.home_drive, false ).toString());
                    }
                }
                break;
            default:
                throw new SmbException( rpc1.retval, false );
        }
    }

    /**
     * Makes up to two attempts. Code 3 and non-DCERPC IOExceptions disconnect and retry, so the
     * second try starts with a new session. Codes 1 and 2 are thrown without a stack trace, and
     * any other SecurityProviderException is thrown after logging.
     */
    void validate( NtlmResponse resp, byte[] userSessionKey, NtlmAccount acct ) throws IOException, SecurityProviderException {
        Exception e = null;
        int retry = 2;
        byte[] challenge = resp.challenge;

        // With the NTLM2 flag and a 24-byte NT response, the challenge passed on is MD5 of the
        // session nonce.
        if(( resp.flags & NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 ) != 0 && resp.ntResponse.length == 24 ) {
            try {
                MessageDigest md5 = MessageDigest.getInstance( "MD5" );
                md5.update( resp.sessionNonce );
                challenge = md5.digest();
            }
            catch( GeneralSecurityException gse ) {
                throw new SecurityProviderException( 0, "Failed to compute NTLM2 serverChallenge", gse );
            }
        }

        while( retry-- > 0 ) {
            try {
                validate0( resp, challenge, userSessionKey, acct );
                if(( resp.flags & NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 ) != 0 && resp.ntResponse.length == 24 ) {
                    // In that case the returned key is replaced by HMACT64 of the session nonce,
                    // keyed by the key validate0() gave.
                    HMACT64 hmac = new HMACT64( userSessionKey );
                    hmac.update( resp.sessionNonce );
                    System.arraycopy( hmac.digest(), 0, userSessionKey, 0, userSessionKey.length );
                }
                return;
            }
            catch( SecurityProviderException spe ) {
                if(!( spe.getCode() == 1 ||
                        spe.getCode() == 2 )) {
                    if( log.level >= 1 ) spe.printStackTrace( log );
                }
                if( spe.getCode() != 3 ) throw spe;
                e = spe;
            }
            catch( IOException ioe ) {
                if( log.level >= 1 ) {
                    String msg = ioe.getMessage();
                    if( msg != null && msg.equals("DCERPC pipe is no longer open")) {
                        if( log.level >= 4 ) log.println( ioe.getMessage() );
                    }
                    else {
                        ioe.printStackTrace( log );
                    }
                }
                e = ioe;
                if(!( e instanceof DcerpcException || e instanceof NdrException )) {
                    /* Reconnect and try again. */
                }
                else {
                    /* Bomb out. */
                    retry = 0;
                }
            }
            disconnect();
        }
        // e is the last failure once both tries are used up; only the two caught types are ever
        // stored in it.
        if( e instanceof SecurityProviderException ) {
            throw (SecurityProviderException)e;
        }
        throw (IOException)e;
    }
}

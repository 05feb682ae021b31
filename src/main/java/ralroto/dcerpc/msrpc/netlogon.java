/*
 * Marshals the NETLOGON calls by hand as NDR. Each call class extends DcerpcMessage with an opnum,
 * writes its in-arguments in encode_in and reads its out-arguments in decode_out. Results land in
 * the holder objects and arrays passed to each call's constructor, which decode_out fills in
 * place. Top-level pointer targets follow their referent at once, while data behind embedded
 * pointers goes through the deferred buffer.
 */
package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.rpc;
import jcifs.dcerpc.msrpc.samr;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.ndr.NdrObject;

/**
 * The NETLOGON structures and calls of MS-NRPC that Netlogon uses. A structure that travels one way
 * only has an empty encode or decode.
 *
 * Where a structure holds other structures with pointers, encode and decode go over its fixed part
 * through a buffer derived at its start, as jcifs does for array elements, so that the nested
 * structures reach the data their pointers refer to at deferred: after the fixed part, in field
 * order, as NDR places it.
 */
public class netlogon {

    /**
     * The NETLOGON interface UUID and its version 1.0, in uuid:major.minor form.
     */
    public static String getSyntax() {
        return "12345678-1234-abcd-ef00-01234567cffb:1.0";
    }

    /**
     * NETLOGON_AUTHENTICATOR: an 8-byte credential then a 32-bit timestamp, 12 bytes aligned to 4.
     */
    public static class NetrAuthenticator extends NdrObject {

        public byte[] cred;
        public int timestamp;

        public void encode( NdrBuffer _dst ) throws NdrException {
            _dst.align( 4 );
            // cred must hold at least 8 bytes, and only its first 8 are sent.
            _dst.writeOctetArray( cred, 0, 8 );
            _dst.enc_ndr_long( timestamp );
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            _src.align( 4 );
            // decode replaces cred with a new array instead of writing into the old one, so an
            // array shared with the caller keeps its prior bytes.
            cred = new byte[8];
            _src.readOctetArray( cred, 0, 8 );
            timestamp = _src.dec_ndr_long();
        }
    }

    /**
     * NETLOGON_NETWORK_INFO: NETLOGON_LOGON_IDENTITY_INFO, LmChallenge and the two responses as
     * counted byte strings.
     */
    public static class NetrNetworkInfo extends NdrObject {

        public rpc.unicode_string logon_domain_name;
        public int parameter_control;
        public rpc.unicode_string user_name;
        public rpc.unicode_string workstation;
        /**
         * Only the first 8 bytes are written as LmChallenge, so the array needs at least 8.
         */
        public byte[] lm_challenge;
        /**
         * Both responses must be non-null; an empty one still goes as a pointer to a zero-length
         * array.
         */
        public byte[] nt_response;
        public byte[] lm_response;

        public void encode( NdrBuffer _dst ) throws NdrException {
            _dst.align( 4 );
            int _start = _dst.index;
            // The fixed part is 60 bytes: three strings of 8, ParameterControl 4, the 64-bit field
            // 8, LmChallenge 8 and two counted responses of 8. The buffer derived at the start
            // writes it, and deferred data goes after those 60 bytes.
            _dst.advance( 60 );
            _dst = _dst.derive( _start );
            logon_domain_name.encode( _dst );
            _dst.enc_ndr_long( parameter_control );
            // The 64-bit field between ParameterControl and UserName goes as two zero longs.
            _dst.enc_ndr_long( 0 );
            _dst.enc_ndr_long( 0 );
            user_name.encode( _dst );
            workstation.encode( _dst );
            _dst.writeOctetArray( lm_challenge, 0, 8 );
            byte[][] responses = { nt_response, lm_response };
            // The NT response comes first, then the LM one, each written as two equal shorts, a
            // referent, and in deferred a conformant varying array of maximum count, offset 0,
            // actual count and the bytes; a 24-byte response writes 24, 24, the referent, then 24,
            // 0, 24 and its 24 bytes.
            for( int ri = 0; ri < 2; ri++ ) {
                int length = responses[ri].length;
                _dst.enc_ndr_short( length );
                _dst.enc_ndr_short( length );
                _dst.enc_ndr_referent( responses[ri], 1 );
                NdrBuffer _deferred = _dst.deferred;
                _deferred.enc_ndr_long( length );
                _deferred.enc_ndr_long( 0 );
                _deferred.enc_ndr_long( length );
                _deferred.writeOctetArray( responses[ri], 0, length );
            }
        }
        public void decode( NdrBuffer _src ) throws NdrException {
        }
    }

    /**
     * USER_SESSION_KEY: 16 raw bytes with no length prefix or alignment, only ever read.
     */
    public static class NetrUserSessionKey extends NdrObject {

        public byte[] key;

        public void encode( NdrBuffer _dst ) throws NdrException {
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            key = new byte[16];
            _src.readOctetArray( key, 0, 16 );
        }
    }

    /**
     * NETLOGON_SID_AND_ATTRIBUTES read as an array element: an 8-byte fixed part, the SID pointer
     * then the attributes, with the SID itself in deferred.
     */
    public static class NetrSidAttr extends NdrObject {

        public rpc.sid_t sid;
        public int attributes;

        public void encode( NdrBuffer _dst ) throws NdrException {
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            _src.align( 4 );
            int _sidp = _src.dec_ndr_long();
            attributes = _src.dec_ndr_long();
            // A zero pointer leaves sid unset; otherwise the SID is read where the deferred buffer
            // stands, so elements must be decoded in order.
            if( _sidp != 0 ) {
                sid = new rpc.sid_t();
                sid.decode( _src.deferred );
            }
        }
    }

    /**
     * NETLOGON_VALIDATION_SAM_INFO2. Domain controllers put the account flags in the third element
     * of ExpansionRoom, after an 8-byte LM session key; expansion_room holds the 7 elements after
     * them.
     */
    public static class NetrSamInfo2 extends NdrObject {

        public long logon_time;
        public long logoff_time;
        public long kickoff_time;
        public long pass_last_set;
        public long pass_can_change;
        public long pass_must_change;
        public rpc.unicode_string account_name;
        public rpc.unicode_string full_name;
        public rpc.unicode_string logon_script;
        public rpc.unicode_string profile_path;
        public rpc.unicode_string home_directory;
        public rpc.unicode_string home_drive;
        public short logon_count;
        public short bad_password_count;
        public int rid;
        public int primary_gid;
        public samr.SamrRidWithAttributeArray groups;
        public int user_flags;
        public NetrUserSessionKey key;
        public rpc.unicode_string logon_server;
        public rpc.unicode_string domain;
        public rpc.sid_t logon_domain;
        public byte[] lm_session_key;
        public int acct_flags;
        public int[] expansion_room;
        /**
         * The count the structure reports; extra_sids is sized by the array's own conformance
         * count, not by this.
         */
        public int sid_count;
        public NetrSidAttr[] extra_sids;

        public void encode( NdrBuffer _dst ) throws NdrException {
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            _src.align( 4 );
            int _start = _src.index;
            // The fixed part is 204 bytes: six times (48), six strings (48), two shorts (4), rid
            // and primary_gid (8), the group count and pointer (8), user_flags (4), the key (16),
            // two strings (16), the SID pointer (4), the LM key (8), acct_flags (4), seven
            // expansion longs (28), and sid_count with the extra SID pointer (8).
            _src.advance( 204 );
            _src = _src.derive( _start );
            long[] times = new long[6];
            for( int ti = 0; ti < 6; ti++ ) {
                // Java evaluates the left operand first, so the low half is read first and masked
                // to unsigned before the high half is shifted in; low 0xFFFFFFFF and high 1 give
                // 0x1FFFFFFFF, while without the mask the sign-extended low half would set all 64
                // bits.
                times[ti] = ( _src.dec_ndr_long() & 0xFFFFFFFFL ) | (long)_src.dec_ndr_long() << 32;
            }
            logon_time = times[0];
            logoff_time = times[1];
            kickoff_time = times[2];
            pass_last_set = times[3];
            pass_can_change = times[4];
            pass_must_change = times[5];
            rpc.unicode_string[] strings = new rpc.unicode_string[6];
            for( int si = 0; si < 6; si++ ) {
                strings[si] = new rpc.unicode_string();
                strings[si].decode( _src );
            }
            account_name = strings[0];
            full_name = strings[1];
            logon_script = strings[2];
            profile_path = strings[3];
            home_directory = strings[4];
            home_drive = strings[5];
            logon_count = (short)_src.dec_ndr_short();
            bad_password_count = (short)_src.dec_ndr_short();
            rid = _src.dec_ndr_long();
            primary_gid = _src.dec_ndr_long();
            groups = new samr.SamrRidWithAttributeArray();
            groups.decode( _src );
            user_flags = _src.dec_ndr_long();
            key = new NetrUserSessionKey();
            key.decode( _src );
            logon_server = new rpc.unicode_string();
            logon_server.decode( _src );
            domain = new rpc.unicode_string();
            domain.decode( _src );
            // A zero pointer leaves logon_domain unset; otherwise its SID is read from deferred,
            // after the string and group data decoded above.
            if( _src.dec_ndr_long() != 0 ) {
                logon_domain = new rpc.sid_t();
                logon_domain.decode( _src.deferred );
            }
            lm_session_key = new byte[8];
            _src.readOctetArray( lm_session_key, 0, 8 );
            acct_flags = _src.dec_ndr_long();
            expansion_room = new int[7];
            for( int ei = 0; ei < 7; ei++ ) {
                expansion_room[ei] = _src.dec_ndr_long();
            }
            sid_count = _src.dec_ndr_long();
            // A non-zero pointer leads to a conformant array in deferred: its count, then 8-byte
            // element fixed parts, reserved so that a buffer derived at their start reads them
            // while every SID follows the whole array; with 2 extra SIDs the fixed parts take 16
            // bytes and the SIDs come after in element order. A zero pointer leaves extra_sids
            // untouched.
            if( _src.dec_ndr_long() != 0 ) {
                NdrBuffer _deferred = _src.deferred;
                int _extra_sidss = _deferred.dec_ndr_long();
                int _extra_sidsi = _deferred.index;
                _deferred.advance( 8 * _extra_sidss );
                _deferred = _deferred.derive( _extra_sidsi );
                extra_sids = new NetrSidAttr[_extra_sidss];
                for( int _i = 0; _i < _extra_sidss; _i++ ) {
                    extra_sids[_i] = new NetrSidAttr();
                    extra_sids[_i].decode( _deferred );
                }
            }
        }
    }

    /**
     * DS_DOMAIN_TRUSTSW.
     */
    public static class NetrDomainTrust extends NdrObject {

        public String netbios_domain_name;
        public String dns_domain_name;
        public int flags;
        public int parent_index;
        public int trust_type;
        public int trust_attributes;
        public rpc.sid_t domain_sid;
        public rpc.uuid_t domain_guid;

        public void encode( NdrBuffer _dst ) throws NdrException {
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            // The 44-byte fixed part holds two name pointers, four longs, the SID pointer and the
            // 16-byte GUID inline; the names and then the SID follow in deferred, each only if its
            // pointer is non-zero.
            _src.align( 4 );
            int _netbios_domain_namep = _src.dec_ndr_long();
            int _dns_domain_namep = _src.dec_ndr_long();
            flags = _src.dec_ndr_long();
            parent_index = _src.dec_ndr_long();
            trust_type = _src.dec_ndr_long();
            trust_attributes = _src.dec_ndr_long();
            int _domain_sidp = _src.dec_ndr_long();
            domain_guid = new rpc.uuid_t();
            domain_guid.decode( _src );
            if( _netbios_domain_namep != 0 ) {
                netbios_domain_name = _src.deferred.dec_ndr_string();
            }
            if( _dns_domain_namep != 0 ) {
                dns_domain_name = _src.deferred.dec_ndr_string();
            }
            if( _domain_sidp != 0 ) {
                domain_sid = new rpc.sid_t();
                domain_sid.decode( _src.deferred );
            }
        }
    }

    /**
     * NETLOGON_TRUSTED_DOMAIN_ARRAY: a count and a pointer to an array of trust entries.
     */
    public static class NetrTrustedDomainArray extends NdrObject {

        public int domain_count;
        public NetrDomainTrust[] domains;

        public void encode( NdrBuffer _dst ) throws NdrException {
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            _src.align( 4 );
            domain_count = _src.dec_ndr_long();
            // domain_count is kept as sent, while domains is sized by the conformance count read
            // from deferred; a zero pointer leaves domains unset.
            int _domainsp = _src.dec_ndr_long();
            if( _domainsp != 0 ) {
                _src = _src.deferred;
                int _domainss = _src.dec_ndr_long();
                int _domainsi = _src.index;
                // Reserving 44 bytes per element before deriving puts the names and SIDs of all
                // elements after the array; with 3 trusts the 132 bytes of fixed parts come first.
                _src.advance( 44 * _domainss );
                domains = new NetrDomainTrust[_domainss];
                _src = _src.derive( _domainsi );
                for( int _i = 0; _i < _domainss; _i++ ) {
                    domains[_i] = new NetrDomainTrust();
                    domains[_i].decode( _src );
                }
            }
        }
    }

    /**
     * NetrLogonSamLogon, opnum 2: sends the server and computer names, both authenticators, the
     * network logon and the validation level, and reads back the return authenticator, the
     * validation, the authoritative flag and the status.
     */
    public static class NetrLogonSamLogon extends DcerpcMessage {

        public int getOpnum() { return 2; }

        public int retval;
        public String logon_server;
        public String computer_name;
        public NetrAuthenticator authenticator;
        public NetrAuthenticator return_authenticator;
        public short logon_level;
        public NetrNetworkInfo logon_info;
        public short validation_level;
        public NetrSamInfo2 validation;
        public byte authoritative;

        public NetrLogonSamLogon( String logon_server,
                    String computer_name,
                    NetrAuthenticator authenticator,
                    NetrAuthenticator return_authenticator,
                    short logon_level,
                    NetrNetworkInfo logon_info,
                    short validation_level,
                    NetrSamInfo2 validation ) {
            this.logon_server = logon_server;
            this.computer_name = computer_name;
            this.authenticator = authenticator;
            this.return_authenticator = return_authenticator;
            this.logon_level = logon_level;
            this.logon_info = logon_info;
            this.validation_level = validation_level;
            this.validation = validation;
        }

        /**
         * LogonInformation and ValidationInformation are unions of pointers: the level comes first
         * as their discriminant.
         */
        public void encode_in( NdrBuffer _dst ) throws NdrException {
            // Each top-level unique pointer is a referent followed at once by its data; a null
            // argument sends a zero referent and nothing else.
            _dst.enc_ndr_referent( logon_server, 1 );
            if( logon_server != null ) _dst.enc_ndr_string( logon_server );
            _dst.enc_ndr_referent( computer_name, 1 );
            if( computer_name != null ) _dst.enc_ndr_string( computer_name );
            _dst.enc_ndr_referent( authenticator, 1 );
            if( authenticator != null ) authenticator.encode( _dst );
            _dst.enc_ndr_referent( return_authenticator, 1 );
            if( return_authenticator != null ) return_authenticator.encode( _dst );
            _dst.enc_ndr_short( logon_level );
            // The first short is the LogonLevel argument, the second the union's switch before its
            // pointer arm.
            _dst.enc_ndr_short( logon_level );
            _dst.enc_ndr_referent( logon_info, 1 );
            if( logon_info != null ) logon_info.encode( _dst );
            _dst.enc_ndr_short( validation_level );
        }
        public void decode_out( NdrBuffer _src ) throws NdrException {
            // A zero pointer leaves return_authenticator as it was; otherwise the holder given to
            // the constructor is filled, so it must not be null.
            if( _src.dec_ndr_long() != 0 ) {
                return_authenticator.decode( _src );
            }
            // The union's switch is read and dropped, and the body is decoded as NetrSamInfo2
            // whatever level it names.
            _src.dec_ndr_short();
            if( _src.dec_ndr_long() != 0 ) {
                validation.decode( _src );
            }
            // Authoritative is a single byte; dec_ndr_long then aligns to 4 before reading the
            // status.
            authoritative = (byte)_src.dec_ndr_small();
            retval = _src.dec_ndr_long();
        }
    }

    /**
     * NetrServerReqChallenge, opnum 4: the client's 8-byte challenge goes out, and the server's is
     * read into server_challenge in place.
     */
    public static class NetrServerReqChallenge extends DcerpcMessage {

        public int getOpnum() { return 4; }

        public int retval;
        public String primary_name;
        public String computer_name;
        public byte[] client_challenge;
        public byte[] server_challenge;

        public NetrServerReqChallenge( String primary_name,
                    String computer_name,
                    byte[] client_challenge,
                    byte[] server_challenge ) {
            this.primary_name = primary_name;
            this.computer_name = computer_name;
            this.client_challenge = client_challenge;
            this.server_challenge = server_challenge;
        }

        public void encode_in( NdrBuffer _dst ) throws NdrException {
            _dst.enc_ndr_referent( primary_name, 1 );
            if( primary_name != null ) _dst.enc_ndr_string( primary_name );
            // ComputerName goes with no referent, so it must not be null.
            _dst.enc_ndr_string( computer_name );
            _dst.writeOctetArray( client_challenge, 0, 8 );
        }
        public void decode_out( NdrBuffer _src ) throws NdrException {
            // server_challenge must already hold at least 8 bytes, since decode_out writes into it
            // instead of allocating.
            _src.readOctetArray( server_challenge, 0, 8 );
            retval = _src.dec_ndr_long();
        }
    }

    /**
     * NetrServerAuthenticate2, opnum 15: negotiate_flags is sent and then replaced by the server's
     * value, and the server credential is read into server_credential in place.
     */
    public static class NetrServerAuthenticate2 extends DcerpcMessage {

        public int getOpnum() { return 15; }

        public int retval;
        public String primary_name;
        public String account_name;
        public short secure_channel_type;
        public String computer_name;
        public byte[] client_credential;
        public byte[] server_credential;
        public int negotiate_flags;

        public NetrServerAuthenticate2( String primary_name,
                    String account_name,
                    short secure_channel_type,
                    String computer_name,
                    byte[] client_credential,
                    byte[] server_credential,
                    int negotiate_flags ) {
            this.primary_name = primary_name;
            this.account_name = account_name;
            this.secure_channel_type = secure_channel_type;
            this.computer_name = computer_name;
            this.client_credential = client_credential;
            this.server_credential = server_credential;
            this.negotiate_flags = negotiate_flags;
        }

        public void encode_in( NdrBuffer _dst ) throws NdrException {
            _dst.enc_ndr_referent( primary_name, 1 );
            if( primary_name != null ) _dst.enc_ndr_string( primary_name );
            // AccountName and ComputerName go with no referent, unlike the optional PrimaryName,
            // so neither may be null.
            _dst.enc_ndr_string( account_name );
            _dst.enc_ndr_short( secure_channel_type );
            _dst.enc_ndr_string( computer_name );
            _dst.writeOctetArray( client_credential, 0, 8 );
            _dst.enc_ndr_long( negotiate_flags );
        }
        public void decode_out( NdrBuffer _src ) throws NdrException {
            // server_credential must already hold at least 8 bytes.
            _src.readOctetArray( server_credential, 0, 8 );
            negotiate_flags = _src.dec_ndr_long();
            retval = _src.dec_ndr_long();
        }
    }

    /**
     * DsrEnumerateDomainTrusts, opnum 40: sends the optional server name and the trust flags, then
     * fills the domains holder, which must be non-null, and reads the status.
     */
    public static class DsrEnumerateDomainTrusts extends DcerpcMessage {

        public int getOpnum() { return 40; }

        public int retval;
        public String server_name;
        public int trust_flags;
        public NetrTrustedDomainArray domains;

        public DsrEnumerateDomainTrusts( String server_name,
                    int trust_flags,
                    NetrTrustedDomainArray domains ) {
            this.server_name = server_name;
            this.trust_flags = trust_flags;
            this.domains = domains;
        }

        public void encode_in( NdrBuffer _dst ) throws NdrException {
            _dst.enc_ndr_referent( server_name, 1 );
            if( server_name != null ) _dst.enc_ndr_string( server_name );
            _dst.enc_ndr_long( trust_flags );
        }
        public void decode_out( NdrBuffer _src ) throws NdrException {
            domains.decode( _src );
            retval = _src.dec_ndr_long();
        }
    }
}

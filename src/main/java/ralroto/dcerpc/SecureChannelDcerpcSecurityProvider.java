package ralroto.dcerpc;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jcifs.Config;
import jcifs.dcerpc.DcerpcException;
import jcifs.dcerpc.DcerpcSecurityProvider;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.util.Encdec;
import jcifs.util.HMACT64;

/**
 * The Netlogon secure channel of MS-NRPC 3.3.4.2 at the privacy level, with HMAC-MD5 and RC4 (no
 * AES). The bind carries an NL_AUTH_MESSAGE naming the domain and computer; each request is sealed
 * and signed with an NL_AUTH_SIGNATURE, and each response is checked and unsealed.
 *
 * jcifs writes the PDU header before wrap and reads it after unwrap as if there were no
 * auth trailer, so both set frag_length and auth_length themselves.
 */
public class SecureChannelDcerpcSecurityProvider implements DcerpcSecurityProvider {

    static final int AUTH_TYPE_NETLOGON = 68;
    static final int AUTH_LEVEL_PRIVACY = 6;
    static final byte[] ZEROS = new byte[4];
    static final SecureRandom RANDOM = new SecureRandom();

    byte[] sessionKey;
    String domain;
    String hostname;
    /**
     * Counts the messages of both directions.
     */
    long sequence = 0;

    public SecureChannelDcerpcSecurityProvider( Map properties ) {
        sessionKey = (byte[])properties.get( "sessionKey" );
        domain = (String)properties.get( "domain.netbios.name" );
        hostname = (String)properties.get( "localhost.netbios.name" );
    }

    static byte[] hmac( byte[] key, byte[] data, int off, int len ) {
        HMACT64 hmac = new HMACT64( key );
        hmac.update( data, off, len );
        return hmac.digest();
    }

    static void rc4( byte[] key, byte[] data, int off, int len ) throws GeneralSecurityException {
        Cipher rc4 = Cipher.getInstance( "RC4" );
        rc4.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "RC4" ));
        rc4.update( data, off, len, data, off );
    }

    /**
     * The first 8 bytes are the Checksum of the signature sig (plaintext confounder at 24) over
     * len bytes of data at off.
     */
    byte[] checksum( byte[] sig, byte[] data, int off, int len ) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        md5.update( ZEROS );
        md5.update( sig, 0, 8 );
        md5.update( sig, 24, 8 );
        md5.update( data, off, len );
        return hmac( sessionKey, md5.digest(), 0, 16 );
    }

    /**
     * The RC4 key for the confounder and data, from the plaintext sequence number at 8 in sig.
     */
    byte[] sealingKey( byte[] sig ) {
        byte[] key = new byte[16];
        for( int i = 0; i < 16; i++ ) {
            key[i] = (byte)( sessionKey[i] ^ 0xf0 );
        }
        return hmac( hmac( key, ZEROS, 0, 4 ), sig, 8, 8 );
    }

    /**
     * Encrypts or decrypts the sequence number at 8 in sig with the key from its Checksum.
     */
    void cryptSequence( byte[] sig ) throws GeneralSecurityException {
        rc4( hmac( hmac( sessionKey, ZEROS, 0, 4 ), sig, 16, 8 ), sig, 8, 8 );
    }

    /**
     * The sequence number as sent: the low and high 32 bits big-endian, with bit 0x80 of byte 4
     * set by the client.
     */
    byte[] sequenceNumber( boolean isClient ) {
        byte[] seq = new byte[8];
        Encdec.enc_uint32be( (int)sequence, seq, 0 );
        Encdec.enc_uint32be( (int)( sequence >>> 32 ) | ( isClient ? 0x80000000 : 0 ), seq, 4 );
        return seq;
    }

    public void wrap( NdrBuffer buf ) throws DcerpcException {
        byte[] b = buf.getBuffer();
        int length = buf.getLength();
        int pad = 0;
        byte[] token;
        if( b[2] == 11 ) {
            // NL_AUTH_MESSAGE: negotiate request (0) with flags 3, the OEM NetBIOS domain and computer
            byte[] names = ( domain + '\0' + hostname + '\0' ).getBytes(
                    Charset.forName( Config.DEFAULT_OEM_ENCODING ));
            token = new byte[8 + names.length];
            token[4] = 3;
            System.arraycopy( names, 0, token, 8, names.length );
        } else {
            // The stub is padded to 16 bytes, and the padding is sealed with it.
            pad = ( 16 - ( length - 24 ) % 16 ) % 16;
            Arrays.fill( b, length, length + pad, (byte)0 );
            token = new byte[32];
            token[0] = 0x77;
            token[2] = 0x7a;
            token[4] = token[5] = (byte)0xff;
            System.arraycopy( sequenceNumber( true ), 0, token, 8, 8 );
            try {
                byte[] confounder = new byte[8];
                RANDOM.nextBytes( confounder );
                System.arraycopy( confounder, 0, token, 24, 8 );
                System.arraycopy( checksum( token, b, 24, length + pad - 24 ), 0, token, 16, 8 );
                byte[] key = sealingKey( token );
                rc4( key, token, 24, 8 );
                rc4( key, b, 24, length + pad - 24 );
                cryptSequence( token );
            } catch( GeneralSecurityException gse ) {
                throw new DcerpcException( "Failed to seal request", gse );
            }
            sequence++;
        }
        buf.setIndex( length + pad );
        buf.enc_ndr_small( AUTH_TYPE_NETLOGON );
        buf.enc_ndr_small( AUTH_LEVEL_PRIVACY );
        buf.enc_ndr_small( pad );
        buf.enc_ndr_small( 0 );
        buf.enc_ndr_long( 0 );
        buf.writeOctetArray( token, 0, token.length );
        buf.setIndex( 8 );
        buf.enc_ndr_short( buf.getLength() );
        buf.enc_ndr_short( token.length );
    }

    public void unwrap( NdrBuffer buf ) throws DcerpcException {
        byte[] b = buf.getBuffer();
        int authLength = Encdec.dec_uint16le( b, 10 );
        if( authLength == 0 ) {
            return;
        }
        // A response: the stub and its padding end where the 8-byte sec_trailer begins.
        if( b[2] == 2 ) {
            int trailer = buf.getLength() - authLength - 8;
            byte[] sig = new byte[32];
            System.arraycopy( b, trailer + 8, sig, 0, 32 );
            try {
                cryptSequence( sig );
                if( !Arrays.equals( Arrays.copyOfRange( sig, 8, 16 ), sequenceNumber( false ))) {
                    throw new DcerpcException( "Secure channel sequence number check failed" );
                }
                byte[] key = sealingKey( sig );
                rc4( key, sig, 24, 8 );
                rc4( key, b, 24, trailer - 24 );
                byte[] expected = checksum( sig, b, 24, trailer - 24 );
                if( !Arrays.equals( Arrays.copyOf( expected, 8 ), Arrays.copyOfRange( sig, 16, 24 ))) {
                    throw new DcerpcException( "Secure channel checksum check failed" );
                }
            } catch( GeneralSecurityException gse ) {
                throw new DcerpcException( "Failed to unseal response", gse );
            }
            sequence++;
            Encdec.enc_uint16le( (short)( trailer - ( b[trailer + 2] & 0xFF )), b, 8 );
        }
        Encdec.enc_uint16le( (short)0, b, 10 );
    }
}

/*
 * Signs and optionally seals each message in one direction of an NTLM2 session. The constructor
 * derives an HMAC-MD5 signing key and an RC4 sealing key from the provider's session key, and
 * wrap, unwrap and sign share that state. Both the sequence number and the RC4 keystream advance
 * with every message, so a sender's wraps and its receiver's unwraps must come in the same order
 * for signatures to match.
 */
package ralroto.ntlm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jcifs.util.Encdec;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.security.SecurityProviderException;

/**
 * NTLM2 session security (MS-NLMP 3.4.4.2) for one direction. The message is the data of the
 * ByteBuffer, [0, getLength()). wrap replaces it with the 16-byte signature followed by the
 * message, sealed when doSealing; unwrap replaces that with the message. Both leave the index
 * at 0.
 */
class NtlmSessionSecurity {

    boolean doSealing;
    boolean doKeyExch;
    /**
     * Goes into bytes 12-15 of each signature and increments on every sign call, so one lost or
     * reordered message makes every later signature mismatch.
     */
    int seqNum = 0;
    Mac hmac;
    Cipher rc4;

    /**
     * isClientToServer picks the direction's magic strings; the sender and receiver of one stream
     * must pass the same value.
     */
    NtlmSessionSecurity( NtlmSecurityProvider provider, boolean isClientToServer, boolean doSealing, boolean doKeyExch, int sealKeyLength ) throws SecurityProviderException {
        this.doSealing = doSealing;
        this.doKeyExch = doKeyExch;
        String direction = isClientToServer ? "client-to-server" : "server-to-client";
        try {
            hmac = Mac.getInstance( "HmacMD5" );
            hmac.init( new SecretKeySpec( deriveKey( provider.sessionKey, direction + " signing" ), "HmacMD5" ));
            rc4 = Cipher.getInstance( "RC4" );
            // Only the first sealKeyLength bytes of the session key are hashed into the seal key;
            // Arrays.copyOf pads with zeros if sealKeyLength exceeds the key's length.
            rc4.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( deriveKey( Arrays.copyOf( provider.sessionKey, sealKeyLength ), direction + " sealing" ), "RC4" ));
        } catch( GeneralSecurityException gse ) {
            throw new SecurityProviderException( 0, "Failed to initialize session security", gse );
        }
    }

    /**
     * MD5 over the session key followed by the ASCII magic string, including its trailing NUL
     * byte.
     */
    static byte[] deriveKey( byte[] sessionKey, String usage ) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        md5.update( sessionKey );
        return md5.digest( ( "session key to " + usage + " key magic constant\0" ).getBytes( StandardCharsets.US_ASCII ));
    }

    /**
     * The signature of message under the next sequence number. The RC4 state advances over the
     * checksum when key exchange was negotiated, so a message is sealed before it is signed.
     */
    byte[] sign( byte[] message ) throws GeneralSecurityException {
        byte[] signature = new byte[16];
        // Layout: version 1 in bytes 0-3, checksum in bytes 4-11, sequence number in bytes 12-15.
        Encdec.enc_uint32le( 1, signature, 0 );
        Encdec.enc_uint32le( seqNum++, signature, 12 );
        // The HMAC covers the sequence number before the message, so the same message signs
        // differently under each number.
        hmac.update( signature, 12, 4 );
        System.arraycopy( hmac.doFinal( message ), 0, signature, 4, 8 );
        if( doKeyExch ) {
            rc4.update( signature, 4, 8, signature, 4 );
        }
        return signature;
    }

    void wrap( ByteBuffer bb ) throws SecurityProviderException {
        try {
            bb.setIndex( 0 );
            byte[] message = bb.decodeBytes( bb.getLength() ),
                   data = message.clone();
            if( doSealing ) {
                rc4.update( data, 0, data.length, data, 0 );
            }
            byte[] signature = sign( message );
            bb.setIndex( 0 );
            // Writing from index 0 grows the data by 16 bytes; a 100-byte message becomes 116
            // bytes, signature first.
            bb.encodeBytes( signature, 0, 16 );
            bb.encodeBytes( data, 0, data.length );
            bb.setIndex( 0 );
        } catch( EncodingException | GeneralSecurityException e ) {
            throw new SecurityProviderException( 0, "Failed to wrap message", e );
        }
    }

    void unwrap( ByteBuffer bb ) throws SecurityProviderException {
        try {
            bb.setIndex( 0 );
            // A buffer shorter than 16 bytes fails here with an EncodingException.
            byte[] signature = bb.decodeBytes( 16 ),
                   message = bb.decodeBytes( bb.getLength() - 16 );
            if( doSealing ) {
                // Unsealing runs before the check, as in wrap, because the signature is over
                // plaintext and RC4 must pass over the data before the checksum.
                rc4.update( message, 0, message.length, message, 0 );
            }
            // On a mismatch seqNum has already advanced, so this direction stays out of step
            // afterwards.
            if( !MessageDigest.isEqual( signature, sign( message ))) {
                throw new SecurityProviderException( 0, "Message signature or sequence number is invalid" );
            }
            bb.setIndex( 0 );
            bb.encodeBytes( message, 0, message.length );
            // Drops the 16 bytes left over at the end from the wrapped form.
            bb.setLength( message.length );
            bb.setIndex( 0 );
        } catch( EncodingException | GeneralSecurityException e ) {
            throw new SecurityProviderException( 0, "Failed to unwrap message", e );
        }
    }
}

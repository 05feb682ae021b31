package ralroto.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Bytes encoded and decoded little-endian at an index. Encoding grows the array and the length;
 * decoding past the length throws.
 */
public class ByteBuffer {

    byte[] buf;
    int index;
    int length;

    public ByteBuffer() {
        this( new byte[64], 0, 0 );
    }

    /**
     * The data is the len bytes at off, and the index starts at off.
     */
    public ByteBuffer( byte[] buf, int off, int len ) {
        this.buf = buf;
        this.index = off;
        this.length = off + len;
    }

    void ensure( int n ) {
        if( index + n > buf.length ) {
            buf = Arrays.copyOf( buf, Math.max( index + n, buf.length * 2 ));
        }
        if( index + n > length ) {
            length = index + n;
        }
    }

    void check( int n ) throws EncodingException {
        if( index + n > length ) {
            throw new EncodingException( "Buffer underflow: " + n + " bytes at " + index + " of " + length );
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex( int index ) {
        this.index = index;
    }

    public int getLength() {
        return length;
    }

    /**
     * Drops the data past length.
     */
    public void setLength( int length ) {
        this.length = length;
    }

    /**
     * The array holding exactly the data.
     */
    public byte[] getBuffer() {
        if( buf.length != length ) {
            buf = Arrays.copyOf( buf, length );
        }
        return buf;
    }

    public void encodeBytes( byte[] b, int off, int len ) {
        ensure( len );
        System.arraycopy( b, off, buf, index, len );
        index += len;
    }

    public byte[] decodeBytes( int len ) throws EncodingException {
        check( len );
        byte[] ret = Arrays.copyOfRange( buf, index, index + len );
        index += len;
        return ret;
    }

    public void encodeUint16le( int i ) {
        ensure( 2 );
        buf[index++] = (byte)i;
        buf[index++] = (byte)( i >> 8 );
    }

    public void encodeUint32le( int i ) {
        ensure( 4 );
        for( int bi = 0; bi < 4; bi++ ) {
            buf[index++] = (byte)( i >> ( 8 * bi ));
        }
    }

    public int decodeUint16le() throws EncodingException {
        check( 2 );
        int i = ( buf[index] & 0xFF ) | (( buf[index + 1] & 0xFF ) << 8 );
        index += 2;
        return i;
    }

    public int decodeUint32le() throws EncodingException {
        check( 4 );
        int i = 0;
        for( int bi = 0; bi < 4; bi++ ) {
            i |= ( buf[index++] & 0xFF ) << ( 8 * bi );
        }
        return i;
    }

    /**
     * Writes the first len bytes and leaves them in the buffer, so they can be written again.
     */
    public void write( OutputStream out, int len, boolean flush ) throws IOException {
        out.write( buf, 0, len );
        if( flush ) {
            out.flush();
        }
    }
}

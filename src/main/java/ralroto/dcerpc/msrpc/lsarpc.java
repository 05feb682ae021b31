/*
 * Adds the LSA name lookup as a DCE/RPC message. encode_in writes the policy handle, the names,
 * the SID array, the level and the mapped count. decode_out fills the holders given to the
 * constructor and then reads the status.
 */
package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.rpc;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;

/**
 * LsarLookupNames, which jcifs lacks. Its other types, LsarTransSidArray and LsarTranslatedSid
 * among them, are jcifs' own, inherited.
 */
public class lsarpc extends jcifs.dcerpc.msrpc.lsarpc {

    public static class LsarLookupNames extends DcerpcMessage {

        public int getOpnum() { return 14; }

        public int retval;
        public rpc.policy_handle handle;
        public int count;
        public rpc.unicode_string[] names;
        public LsarRefDomainList referenced_domains;
        public LsarTransSidArray translated_sids;
        public short level;
        public int mapped_count;

        public LsarLookupNames( rpc.policy_handle handle,
                    int count,
                    rpc.unicode_string[] names,
                    LsarRefDomainList referenced_domains,
                    LsarTransSidArray translated_sids,
                    short level,
                    int mapped_count ) {
            this.handle = handle;
            this.count = count;
            this.names = names;
            this.referenced_domains = referenced_domains;
            this.translated_sids = translated_sids;
            this.level = level;
            this.mapped_count = mapped_count;
        }

        public void encode_in( NdrBuffer _dst ) throws NdrException {
            handle.encode( _dst );
            // The first count is the Count argument, the second the conformance count of the names
            // array that follows; names needs at least count elements.
            _dst.enc_ndr_long( count );
            _dst.enc_ndr_long( count );
            // Each name's fixed part, two lengths and a pointer, takes 8 bytes, so all of them are
            // reserved first; a buffer derived at their start writes them, and the string data
            // goes after the array into deferred.
            int _namesi = _dst.index;
            _dst.advance( 8 * count );
            NdrBuffer _names = _dst.derive( _namesi );
            for( int _i = 0; _i < count; _i++ ) {
                names[_i].encode( _names );
            }
            // translated_sids is both encoded here and decoded in decode_out, so the empty holder
            // is sent too.
            translated_sids.encode( _dst );
            _dst.enc_ndr_short( level );
            _dst.enc_ndr_long( mapped_count );
        }
        public void decode_out( NdrBuffer _src ) throws NdrException {
            // A zero referent means no referenced domain list, and the holder then keeps whatever
            // it held.
            if( _src.dec_ndr_long() != 0 ) {
                referenced_domains.decode( _src );
            }
            translated_sids.decode( _src );
            mapped_count = _src.dec_ndr_long();
            retval = _src.dec_ndr_long();
        }
    }
}

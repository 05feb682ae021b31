/*
 * Wraps lsarpc.LsarLookupNames as a single-fragment request PDU (ptype 0) for the names, with
 * fresh empty holders that the reply fills and a mapped count of 0.
 */
package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.UnicodeString;
import jcifs.dcerpc.msrpc.LsaPolicyHandle;

/**
 * Looks the names up at lookup level 1 (LsapLookupWksta).
 */
public class MsrpcLsarLookupNames extends lsarpc.LsarLookupNames {

    public MsrpcLsarLookupNames( LsaPolicyHandle handle, UnicodeString[] names ) {
        super( handle, names.length, names, new lsarpc.LsarRefDomainList(),
                new lsarpc.LsarTransSidArray(), (short)1, 0 );
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}

/*
 * Builds a single-fragment DsrEnumerateDomainTrusts request naming the server as \\server, with an
 * empty trust array for the reply to fill.
 */
package ralroto.dcerpc.msrpc;

public class MsrpcNetrDsEnumerateDomainTrusts extends netlogon.DsrEnumerateDomainTrusts {

    public MsrpcNetrDsEnumerateDomainTrusts( String server, int trust_flags ) {
        super( "\\\\" + server, trust_flags, new netlogon.NetrTrustedDomainArray() );
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}

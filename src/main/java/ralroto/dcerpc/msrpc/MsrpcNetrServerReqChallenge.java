/*
 * Builds a single-fragment NetrServerReqChallenge request; the reply's 8-byte server challenge
 * lands in a fresh server_challenge array.
 */
package ralroto.dcerpc.msrpc;

public class MsrpcNetrServerReqChallenge extends netlogon.NetrServerReqChallenge {

    public MsrpcNetrServerReqChallenge( String server, String computer, byte[] client_challenge ) {
        super( "\\\\" + server, computer, client_challenge, new byte[8] );
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}

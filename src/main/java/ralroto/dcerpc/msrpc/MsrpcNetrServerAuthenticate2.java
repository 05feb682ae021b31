/*
 * Builds a single-fragment NetrServerAuthenticate2 request naming the server as \\server; the
 * reply's server credential is read into a fresh 8-byte array, and its flags replace
 * negotiate_flags.
 */
package ralroto.dcerpc.msrpc;

/**
 * Authenticates a workstation secure channel (type 2).
 */
public class MsrpcNetrServerAuthenticate2 extends netlogon.NetrServerAuthenticate2 {

    public MsrpcNetrServerAuthenticate2( String server,
                String account,
                String computer,
                byte[] client_credential,
                int negotiate_flags ) {
        super( "\\\\" + server, account, (short)2, computer, client_credential, new byte[8], negotiate_flags );
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}

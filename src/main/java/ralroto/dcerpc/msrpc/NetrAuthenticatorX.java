/*
 * Sets an authenticator's credential and timestamp at construction, since its superclass has only
 * the default constructor.
 */
package ralroto.dcerpc.msrpc;

public class NetrAuthenticatorX extends netlogon.NetrAuthenticator {

    public NetrAuthenticatorX( byte[] cred, int timestamp ) {
        this.cred = cred;
        this.timestamp = timestamp;
    }
}

package ralroto.ntlm;

/**
 * The NTLM response of a Type 3 message, with what its validation needs.
 */
class NtlmResponse {

    String domain;
    String username;
    byte[] challenge;
    byte[] sessionNonce;
    byte[] targetInformation;
    byte[] lmResponse;
    byte[] ntResponse;
    int flags;
    /**
     * The user session key, set by authenticate.
     */
    byte[] sessionKey = null;

    NtlmResponse( String domain,
                String username,
                byte[] challenge,
                byte[] sessionNonce,
                byte[] targetInformation,
                byte[] lmResponse,
                byte[] ntResponse,
                int flags ) {
        this.domain = domain;
        this.username = username;
        this.challenge = challenge;
        this.sessionNonce = sessionNonce;
        this.targetInformation = targetInformation;
        this.lmResponse = lmResponse;
        this.ntResponse = ntResponse;
        this.flags = flags;
    }
}

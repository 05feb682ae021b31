package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.UnicodeString;

/**
 * A network logon (level 2) from the computer's workstation. The LM challenge is the first 8 bytes
 * of challenge, and a null domain goes as an empty one.
 */
public class MsrpcNetrLogonSamLogon extends netlogon.NetrLogonSamLogon {

    public MsrpcNetrLogonSamLogon( String server,
                String computer,
                NetrAuthenticatorX auth,
                String domain,
                String user,
                byte[] challenge,
                byte[] nt,
                byte[] lm,
                int level,
                netlogon.NetrSamInfo2 info ) {
        super( "\\\\" + server, computer, auth, new NetrAuthenticatorX( new byte[8], 0 ),
                (short)2, new netlogon.NetrNetworkInfo(), (short)level, info );
        logon_info.logon_domain_name = new UnicodeString( domain == null ? "" : domain, false );
        logon_info.user_name = new UnicodeString( user, false );
        logon_info.workstation = new UnicodeString( computer, false );
        logon_info.lm_challenge = challenge;
        logon_info.nt_response = nt;
        logon_info.lm_response = lm;
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}

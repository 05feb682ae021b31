/*
 * Holds the properties of an authenticated account, as set by validation, and answers group
 * membership queries. isMemberOf turns a group name into a SID through the provider. It then looks
 * for that SID in the account's tokenGroups map or as its own objectSid.
 */
package ralroto.ntlm;

import java.util.Map;

import jcifs.smb.SID;

import ralroto.security.Account;
import ralroto.security.Properties;
import ralroto.security.SecurityProviderException;

public class NtlmAccount extends Properties implements Account {

    NtlmSecurityProvider provider;

    NtlmAccount( NtlmSecurityProvider provider ) {
        this.provider = provider;
    }

    public boolean isMemberOf( String group ) throws SecurityProviderException {
        if( group != null ) group = group.trim();
        if( group == null || group.length() == 0 ) {
            throw new SecurityProviderException( 0, "Name cannot be null or empty" );
        }
        String[] names = { group };
        SID[] sids = new SID[ 1 ];
        // Fills sids[0] for the one name given; a null result means the name did not resolve, and
        // the answer is then false.
        provider.translateNamesToSids( names, sids );
        if( sids[0] != null ) {
            Map tokenGroups = (Map)get( "tokenGroups" );
            if( tokenGroups != null && tokenGroups.containsKey( sids[0] )) return true;
            SID objectSid = (SID)get( "objectSid" );
            if( sids[0].equals( objectSid )) return true;
        }
        return false;
    }
}

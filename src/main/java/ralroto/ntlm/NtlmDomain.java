package ralroto.ntlm;

import ralroto.security.Domain;

/**
 * A domain as NETLOGON reports it among the domain trusts.
 */
public class NtlmDomain extends Domain {
}

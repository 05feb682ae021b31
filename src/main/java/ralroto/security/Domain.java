package ralroto.security;

/**
 * A domain's properties, such as domain.dns.name, domain.netbios.name, objectSid and objectGUID.
 */
public class Domain extends Properties {
}

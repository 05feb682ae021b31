/*
 * An account that can be asked whether it belongs to a group.
 */
package ralroto.security;

public interface Account {

    boolean isMemberOf( String group ) throws SecurityProviderException;
}

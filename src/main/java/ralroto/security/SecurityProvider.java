/*
 * Base for security providers that keeps its configuration as a Properties map. getProperty fills
 * in a missing "bindstr.host" from the binding string, then uses it, or domain.dns.name, to find
 * domain controllers through DNS SRV queries, caching a confirmed domain name in the map.
 * encodeObject and decodeObject form a tagged binary format that subclasses can use with a
 * ByteBuffer. Subclasses supply the token exchange, message protection and directory lookups
 * through the abstract methods.
 */
package ralroto.security;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jcifs.smb.SID;

import ralroto.dns.Dns;
import ralroto.dns.DnsException;
import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;

/**
 * A security context: tokens are exchanged with initSecContext (client) or acceptSecContext
 * (server) until isComplete, after which messages can be protected with wrap and unwrap.
 */
public abstract class SecurityProvider extends Properties {

    /**
     * Stands for a map value that is the same object as its key.
     */
    public static final Object DUPLICATE_REFERENCE = new Object();

    /**
     * Null until a subclass sets it.
     */
    protected String identity = null;
    protected boolean isComplete = false;

    public SecurityProvider( Map properties ) {
        super( properties );
    }

    /**
     * The authenticated account name, in the form "account.canonicalForm" selects.
     */
    public String getIdentity() {
        return identity;
    }

    /**
     * Also computes "bindstr.host", the host of the DCE/RPC binding "bindstr", and
     * "authority.dns.names", the domain controllers to try: the SRV records of
     * "_ldap._tcp.dc._msdcs.NAME" (first "_ldap._tcp.SITE._sites.dc._msdcs.NAME" when dns.site is
     * set), where NAME is bindstr.host or else domain.dns.name. A NAME that has such records is a
     * domain, and is put as domain.dns.name; one without them is the controller itself.
     */
    @Override
    public Object getProperty( String name, Object def ) throws SecurityProviderException {
        // Stored values always win; the computed keys are tried only when the key is absent.
        Object ret = super.getProperty( name, null );
        if( ret == null ) {
            if( name.equals( "bindstr.host" )) {
                String bindstr = (String)get( "bindstr" );
                if( bindstr != null ) {
                    // The host runs from after the first ':' to the first '[' or the end;
                    // "ncacn_np:HOST[\\pipe\\x]" gives "HOST", and with no ':' the start is 0.
                    int start = bindstr.indexOf( ':' ) + 1,
                        end = bindstr.indexOf( '[', start );
                    ret = bindstr.substring( start, end < 0 ? bindstr.length() : end );
                }
            } else if( name.equals( "authority.dns.names" )) {
                // bindstr.host is resolved through this method first; domain.dns.name is read raw
                // with get and serves only as the default.
                String dname = (String)getProperty( "bindstr.host", get( "domain.dns.name" ));
                if( dname == null ) {
                    throw new SecurityProviderException( 0, "Either bindstr or domain.dns.name must be set" );
                }
                ret = new String[] { dname };
                // With resolution turned off the result is just the single name, and no DNS query
                // is made.
                if( getPropertyAsBoolean( "authority.dns.names.resolve", true )) {
                    try {
                        Dns dns = new Dns( this );
                        Dns.DnsRecord[] records = null;
                        String site = (String)get( "dns.site" );
                        if( site != null ) {
                            try {
                                records = dns.getRecordsByName( "_ldap._tcp." + site + "._sites.dc._msdcs." + dname, "SRV" );
                            } catch( DnsException de ) {
                                // Code 3 here is passed over so that the query without the site
                                // runs; any other code reaches the outer catch.
                                if( de.getCode() != 3 )
                                    throw de;
                            }
                        }
                        // Also runs when the site query answered with no records.
                        if( records == null || records.length == 0 ) {
                            records = dns.getRecordsByName( "_ldap._tcp.dc._msdcs." + dname, "SRV" );
                        }
                        // With no records, ret stays the single name, which is then taken as the
                        // controller itself.
                        if( records.length > 0 ) {
                            String[] names = new String[records.length];
                            for( int ri = 0; ri < records.length; ri++ ) {
                                // Every record is cast to an SRV record; only the target is kept,
                                // in the order returned.
                                names[ri] = ((Dns.DnsRecordSrv)records[ri]).target;
                            }
                            // Records confirm that NAME is a domain; the list itself is not
                            // stored, so each call queries DNS again.
                            put( "domain.dns.name", dname );
                            ret = names;
                        }
                    } catch( DnsException de ) {
                        // Code 3 from the query without the site leaves ret as the single name;
                        // other codes become failures.
                        if( de.getCode() != 3 ) {
                            throw new SecurityProviderException( 0, "Failed to look up domain controllers of " + dname, de );
                        }
                    }
                }
            }
        }
        // def is returned only when nothing is stored or computed.
        return ret == null ? def : ret;
    }

    public abstract boolean getFlag( String name ) throws SecurityProviderException;

    public abstract void setFlag( String name, boolean value ) throws SecurityProviderException;

    /**
     * A uint16 tag, then the value: 0 null, 1 DUPLICATE_REFERENCE, 2 String, 3 byte[], 4 Map (a
     * value that is its own key goes as DUPLICATE_REFERENCE), 5 SID. Tag 10 is NtlmSecurityProvider's.
     */
    protected void encodeObject( ByteBuffer bb, Object obj ) throws EncodingException {
        // Lengths are uint32 byte counts; "ab" encodes as 02 00, then 02 00 00 00, then its two
        // bytes, 8 bytes in all.
        if( obj == null ) {
            bb.encodeUint16le( 0 );
        } else if( obj == DUPLICATE_REFERENCE ) {
            bb.encodeUint16le( 1 );
        } else if( obj instanceof String ) {
            // The length is the count of UTF-8 bytes, not of chars.
            byte[] b = ((String)obj).getBytes( StandardCharsets.UTF_8 );
            bb.encodeUint16le( 2 );
            bb.encodeUint32le( b.length );
            bb.encodeBytes( b, 0, b.length );
        } else if( obj instanceof byte[] ) {
            byte[] b = (byte[])obj;
            bb.encodeUint16le( 3 );
            bb.encodeUint32le( b.length );
            bb.encodeBytes( b, 0, b.length );
        } else if( obj instanceof Map ) {
            Map map = (Map)obj;
            bb.encodeUint16le( 4 );
            bb.encodeUint32le( map.size() );
            // Pairs follow the map's iteration order, but decoding rebuilds a HashMap, so the
            // order is not kept.
            Iterator iter = map.keySet().iterator();
            while( iter.hasNext() ) {
                Object key = iter.next();
                Object val = map.get( key );
                encodeObject( bb, key );
                // This is an identity test: a value that equals its key but is a different object
                // is encoded in full.
                encodeObject( bb, key == val ? DUPLICATE_REFERENCE : val );
            }
        } else if( obj instanceof SID ) {
            // Written as its byte form, which decodeObject reads back with new SID(bytes, 0).
            byte[] b = SID.toByteArray( (SID)obj );
            bb.encodeUint16le( 5 );
            bb.encodeUint32le( b.length );
            bb.encodeBytes( b, 0, b.length );
        } else {
            throw new EncodingException( "Cannot encode object of " + obj.getClass() );
        }
    }

    protected Object decodeObject( ByteBuffer bb ) throws EncodingException {
        // Mirrors encodeObject; each length is read before its bytes, and a length past the data
        // throws from decodeBytes.
        int type = bb.decodeUint16le();
        switch( type ) {
            case 0:
                return null;
            case 1:
                return DUPLICATE_REFERENCE;
            case 2:
                return new String( bb.decodeBytes( bb.decodeUint32le() ), StandardCharsets.UTF_8 );
            case 3:
                return bb.decodeBytes( bb.decodeUint32le() );
            case 4: {
                int len = bb.decodeUint32le();
                HashMap map = new HashMap();
                for( int i = 0; i < len; i++ ) {
                    Object key = decodeObject( bb ),
                           val = decodeObject( bb );
                    // A value that was its own key is restored as the key object itself.
                    map.put( key, val == DUPLICATE_REFERENCE ? key : val );
                }
                return map;
            }
            case 5:
                return new SID( bb.decodeBytes( bb.decodeUint32le() ), 0 );
        }
        // Any other tag, including 10, ends up here.
        throw new EncodingException( "Unknown object type: " + type );
    }

    public abstract Object exportState() throws SecurityProviderException;

    public abstract void importState( Object state ) throws SecurityProviderException;

    public abstract byte[] initSecContext( byte[] token, int off, int len ) throws SecurityProviderException;

    public abstract byte[] acceptSecContext( byte[] token, int off, int len ) throws SecurityProviderException;

    public abstract boolean isComplete();

    public abstract void authenticate( Object credential ) throws SecurityProviderException;

    public abstract void dispose() throws SecurityProviderException;

    public abstract void wrap( ByteBuffer outgoing ) throws SecurityProviderException;

    public abstract void unwrap( ByteBuffer incoming ) throws SecurityProviderException;

    public abstract Domain getDomain( String dname, String[] attrs ) throws SecurityProviderException;

    public abstract Account getAccount( String acctname, String[] attrs ) throws SecurityProviderException;
}

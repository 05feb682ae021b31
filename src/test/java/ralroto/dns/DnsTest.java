/*
 * Exercises Dns against the test controller's DNS server and against a records file: failover from
 * a silent server, the error for an unknown name, cache expiry, and a file that outranks the
 * servers, rotates its records and is reread once its check interval passes. Both tests set
 * package-visible Dns fields directly to force these cases.
 */
package ralroto.dns;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ralroto.dns.Dns.DnsRecord;
import ralroto.dns.Dns.DnsRecordSrv;

/**
 * Against the DNS server of the test domain controller on 127.0.0.1 (src/test/dc/testdc.sh).
 */
public class DnsTest {

    static final String DC_SRV = "_ldap._tcp.dc._msdcs.example.test";

    static Dns dns( String key, String value ) throws Exception {
        Map props = new HashMap();
        props.put( key, value );
        return new Dns( props );
    }

    /**
     * Joins an SRV record's fields into one string so a whole record compares at once; any other
     * record type fails the cast.
     */
    static String srv( DnsRecord r ) {
        DnsRecordSrv s = (DnsRecordSrv)r;
        return s.priority + " " + s.weight + " " + s.port + " " + s.target;
    }

    @Test
    public void srvLookupFailsOverAndCaches() throws Exception {
        // nothing answers on 127.0.0.2
        Dns dns = dns( "dns.servers", "127.0.0.2, 127.0.0.1" );
        DnsRecord[] records = dns.getRecordsByName( DC_SRV, "SRV" );
        assertEquals( 1, records.length );
        assertEquals( "0 100 389 dc1.example.test", srv( records[0] ));
        assertEquals( "127.0.0.1", dns.servers[dns.si] );

        try {
            // A name the server does not hold throws DnsException with code 3 rather than
            // returning an empty array.
            dns.getRecordsByName( "_ldap._tcp.dc._msdcs.nowhere.example.test", "SRV" );
            fail();
        } catch( DnsException de ) {
            assertEquals( 3, de.getCode() );
        }

        // within dns.cache.ttl the answer comes from the cache, after it from the servers again
        dns.servers = new String[] { "127.0.0.2" };
        dns.si = 0;
        // Only the silent server remains, so this answer, asked for with a lowercase "srv", comes
        // from the cache entry the next line finds under "srv:" plus the name.
        assertEquals( "0 100 389 dc1.example.test", srv( dns.getRecordsByName( DC_SRV, "srv" )[0] ));
        ((Dns.CacheEntry)dns.cache.get( "srv:" + DC_SRV )).expiration = 1;
        try {
            dns.getRecordsByName( DC_SRV, "SRV" );
            fail();
        } catch( DnsException de ) {
            assertEquals( 0, de.getCode() );
        }
    }

    @Test
    public void recordsFileOverridesRotatesAndReloads() throws Exception {
        File file = File.createTempFile( "dns", ".records" );
        file.deleteOnExit();
        // The trailing dot on dc1's target is dropped when parsed; the comment, blank line, tab
        // separator and lowercase type are all accepted.
        Files.writeString( file.toPath(), "# controllers\n" +
                DC_SRV + " SRV 0 100 389 dc1.example.test.  # first\n\n" +
                DC_SRV + "\tsrv  10 50 389 dc2.example.test\n" );
        Dns dns = dns( "dns.records.path", file.getPath() );
        // Only a silent server is configured, so every answer here must come from the file.
        dns.servers = new String[] { "127.0.0.2" };

        DnsRecord[] records = dns.getRecordsByName( DC_SRV, "SRV" );
        assertEquals( "0 100 389 dc1.example.test", srv( records[0] ));
        assertEquals( "10 50 389 dc2.example.test", srv( records[1] ));
        // Each further lookup rotates the records by one: this one returns dc2 first, the next dc1
        // again.
        assertEquals( "10 50 389 dc2.example.test", srv( dns.getRecordsByName( DC_SRV, "SRV" )[0] ));
        assertEquals( "0 100 389 dc1.example.test", srv( dns.getRecordsByName( DC_SRV, "SRV" )[0] ));

        Files.writeString( file.toPath(), DC_SRV + " SRV 0 100 389 dc3.example.test\n" );
        file.setLastModified( System.currentTimeMillis() + 10000 );
        // The file changed, but it is not checked again yet, so the two records read earlier
        // remain.
        assertEquals( 2, dns.getRecordsByName( DC_SRV, "SRV" ).length );
        dns.recordsFile.isModifiedExpiration = 0;
        records = dns.getRecordsByName( DC_SRV, "SRV" );
        assertEquals( 1, records.length );
        assertEquals( "0 100 389 dc3.example.test", srv( records[0] ));
    }
}

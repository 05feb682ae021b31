/*
 * Resolves DNS names to SRV records through the JNDI DNS provider, falling back across a
 * configured list of servers, and caches each answer by type and name. getRecordsByName is the
 * entry point. Under the instance lock it first swaps in the static records of a RecordsFile
 * whenever that file has changed. It then serves a cached entry or calls getRecordsByName0 to
 * query the servers, and returns the records rotated by the entry's round-robin offset. The server
 * index si and the cache are instance state shared by all calls.
 */
package ralroto.dns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import ralroto.util.Csv;
import ralroto.util.LogStream;

/**
 * A simple DNS lookup service for SRV records.<br><br>
 *
 * Lookups use the system default server unless servers are specified by the
 * <code>dns.servers</code> property (a comma separated list). If a server
 * fails, the next server on the list is tried, and that server is then reused
 * until it fails. Results of lookups are cached for <code>dns.cache.ttl</code>
 * milliseconds (default 5000). Successive calls for the same name return the
 * cached SRV records rotated by one position (round robin).<br><br>
 *
 * If <code>dns.records.path</code> is set, records are loaded from that file
 * whenever it is modified. Each line has the form
 * <code>&lt;name&gt; &lt;type&gt; &lt;args&gt;</code> where
 * <code>&lt;type&gt;</code> is either "A" or "SRV". For "A" records
 * <code>&lt;args&gt;</code> is the address. For "SRV" records
 * <code>&lt;args&gt;</code> is "priority weight port target". Text after
 * '#' is ignored.
 */
public class Dns {

  static final long CAP_SRV       = 0x01L;
  static final long CAP_MSDCS     = 0x02L;
  static final long CAP_SITES     = 0x04L;

  static final long DEFAULT_TTL   = 5000L;

  /**
   * Static, yet reassigned by every constructor call, so all instances share the most recent
   * logger.
   */
  static LogStream log = LogStream.getInstance();
  
  public static class DnsRecord {
    public String name;
    public long expiration;
  }
  public static class DnsRecordA extends DnsRecord {
    public String address;
  }
  public static class DnsRecordSrv extends DnsRecord {
    public int priority;
    public int weight;
    public int port;
    public String target;
  }

  /**
   * One cached answer: expiration is an absolute time in milliseconds, or -1 for file records,
   * which never expire. ri is the rotation offset for the next caller, and records holds the
   * answer in lookup or file order.
   */
  static class CacheEntry {
    long expiration;
    int ri;
    DnsRecord[] records;
  }

  /**
   * Servers in the order tried; a single empty string means the system default server and produces
   * a URL with no host part.
   */
  String[] servers;
  /**
   * Index of the server the next lookup starts with; it stays on the last server that answered, so
   * a failed server is skipped on later calls until the current one fails too.
   */
  int si = 0;

  RecordsFile recordsFile = null;
  /**
   * Maps the lowercased key "type:name" to a CacheEntry; created lazily, and replaced wholesale
   * whenever the records file is reloaded.
   */
  Map cache = null;
  long ttl = -1L;

  public Dns( Map props  ) throws DnsException {
    String str;

    log = LogStream.getInstance();

    // One empty entry by default, so the failover loop always has exactly one server to try.
    servers = new String[] { "" };
    if(( str = (String)props.get( "dns.servers" )) != null ) {
      try {
        servers = Csv.parseRow( str, ',', 5 );
      } catch( IOException ioe ) {
        throw new DnsException( 0, "Failed to parse property: dns.servers", ioe );
      }
    }
    if(( str = (String)props.get( "dns.records.path" )) != null ) {
      recordsFile = new RecordsFile( str );
    }
    // The TTL is parsed as plain decimal; a non-numeric value throws NumberFormatException out of
    // the constructor rather than a DnsException.
    if(( str = (String)props.get( "dns.cache.ttl" )) != null ) {
      ttl = Long.parseLong( str );
    } else {
      ttl = DEFAULT_TTL;
    }
  }

  /**
   * Returns def only when the key is absent; a key mapped to null throws. A "0x" prefix selects
   * hex, so "0x1f" yields 31, the same as the decimal string "31".
   */
  long getPropertyAsLong( Map props, String name, long def ) throws DnsException {
    Object         ret;
    String         p;

    if( props.containsKey( name )) {
      if(( ret = props.get( name )) == null ) {
        throw new DnsException( 0, "Cannot parse null as numeric value: " + name );
      }
      p = (String)ret;
      try {
        if( p.startsWith( "0x" )) {
          return Long.parseLong( p.substring( 2 ), 16 );
        }
        return Long.parseLong( p );        
      } catch( NumberFormatException nfe ) {
        throw new DnsException( 0, "Failed to parse property: " + name, nfe );
      }
    }
    return def;
  }

  DnsRecord[] getRecordsByName0( String name, String type ) throws DnsException {
    DirContext        context = null;
    Attributes        attrs;
    String            server;
    String            url;
    int               start;

    ArrayList<DnsRecordSrv>         list;
    Attribute         attr;
    Enumeration       enu;
    DnsException      de = null;
    Throwable         t;
    DnsRecordSrv      r;
    String            msg;
    String            value;
    String[]          arr;
    String            target;

    if( name == null || name.length() == 0 ||
        type == null || type.length() == 0 ) {
      throw new DnsException( 0, "Invalid parameters" );
    }
    // Uppercased so that "srv" is accepted; the cache key in getRecordsByName is lowercased
    // separately.
    type = type.toUpperCase();

    // Remembering where the loop began lets it stop once each server has failed once. With three
    // servers and si = 1, failures at 1, 2 and 0 bring si back to 1, and the last error is thrown.
    start = si;
    while( true ) {
      server = servers[si];
      if( log.level >= 4 ) {
        msg = "DNS: " + type + " lookup for " + name;
        if( server.length() == 0 ) {
          msg += " at the default server";
        } else {
          msg += " at server " + server;
        }
        log.println( msg );
      }
      try {
        context = new InitialDirContext();

        url = "dns:";
        if( server.length() > 0 ) {
          url += "//" + server;
        }
        url += "/" + name;

        // Only the requested attribute type is fetched, and the type is checked for SRV only after
        // this query has returned.
        attrs = context.getAttributes( url, new String[] { type } );
        list = new ArrayList<DnsRecordSrv>();
        if( type.equals( "SRV" )) {
          if(( attr = attrs.get( type )) == null ) {
            throw new DnsException( 3,
                                    "No records found: " + server );
          }
          enu = attr.getAll();
          while( enu.hasMoreElements() ) {
            value = (String)enu.nextElement();
            r = new DnsRecordSrv();
            r.name = name;
            r.expiration = 0L;
            try {
              // Each SRV value is split on spaces into priority, weight, port and target; any
              // parse failure, including a missing field, is rethrown as a DnsException that
              // carries the raw value.
              arr = Csv.parseRow( value, ' ', 4 );
              r.priority = Integer.parseInt( arr[0] );
              r.weight   = Integer.parseInt( arr[1] );
              r.port     = Integer.parseInt( arr[2] );
              target     = arr[3];
              // Drops the trailing root dot, so "host.example.com." becomes "host.example.com".
              if( target.charAt( target.length() - 1 ) == '.' ) {
                target = target.substring( 0, target.length() - 1 );
              }
              r.target   = target;
            } catch( Exception e ) {
              throw new DnsException(
                    0, "Failed to parse DNS SRV record: " + value, e );
            }
            list.add( r );
          }
        } else {
          throw new DnsException( 0, "Unsupported DNS record type: " + type );
        }
        return list.toArray( new DnsRecordSrv[list.size()] );
      } catch( NamingException ne ) {
        // JNDI may wrap the underlying error; the cause, when present, is used for both the
        // message and the not-found test.
        if(( t = ne.getCause() ) == null ) {
          t = ne;
        }
        // A name that does not exist is treated as final, so this is thrown at once without trying
        // the other servers.
        if( t instanceof NameNotFoundException ) {
          throw new DnsException( 3,
                                  t.getMessage() + ": " + server, t );
        }
        de = new DnsException( 0, t.getMessage() + ": " + server, t );
        if( log.level >= 2 ) {
          de.printStackTrace( log );
        }
        // try next server unless we've tried them all yet
        si = ( si + 1 ) % servers.length;
        if( si == start ) {
          throw de;
        }
      } finally {
        // The context is closed after every attempt, whether it succeeded or failed, and reset so
        // that a later iteration does not close it again.
        if( context != null ) {
          try { context.close(); } catch( NamingException ne1 ) {}
          context = null;
        }
      }
    }
  }

  /**
   * Returns the records for type and name rotated for round robin; all cache reads and writes
   * happen inside the synchronized block, so concurrent callers each advance the rotation offset
   * in turn.
   */
  public DnsRecord[] getRecordsByName( String name, String type ) throws DnsException {
    CacheEntry  ce;
    DnsRecord[] ret;
    DnsRecordSrv        r;
    String      key;
    Iterator    iter;
    DnsRecordSrv[] ret1;

    synchronized( this ) {
      // A reload replaces the whole cache, discarding entries fetched from DNS as well as the
      // previous file records.
      if( recordsFile != null && recordsFile.isModified() ) {
        cache = recordsFile.getRecords();
        if( log.level >= 3 ) {
          log.println("DNS: Loaded " + cache.size() + " records from file: " + recordsFile );
          iter = cache.keySet().iterator();
          while( iter.hasNext() ) {
            key = (String)iter.next();
            log.println("DNS:  " + key + ":" );
            ce = (CacheEntry)cache.get( key );
            for( int ri = 0; ri < ce.records.length; ri++ ) {
              if( ce.records[ri] instanceof DnsRecordSrv ) {
                r = (DnsRecordSrv)ce.records[ri];
                log.println("DNS:    " + r.priority + " " + r.weight + " " +
                    r.port + " " + r.target );
              } else if( ce.records[ri] instanceof DnsRecordA ) {
                DnsRecordA  ra = (DnsRecordA)ce.records[ri];
                log.println("DNS:    " + ra.address );
              } else {
                log.println("DNS:    Unknown record type: " + ce.records[ri] );
              }
            }
          }
        }
      }

      if( cache == null ) {
        cache = new HashMap();
      }
  
      // Gives keys such as "srv:_ldap._tcp.example.com"; lowercasing makes both name and type
      // case-insensitive and matches the keys RecordsFile builds.
      key = (type + ":" + name).toLowerCase();
      ce = (CacheEntry)cache.get( key );
  
      // Entries whose expiration is zero or below, like those from the records file, never expire;
      // DNS entries expire once the current time passes their stored deadline.
      if( ce == null ||
          ( ce.expiration > 0 && System.currentTimeMillis() > ce.expiration )) {
        // The expired entry is removed before querying, so if the lookup throws, nothing stays
        // cached for this key and the next call queries again.
        if( ce != null ) {
          cache.remove( key );
          ce = null;
        }
        ce = new CacheEntry();
        ce.records = getRecordsByName0( name, type );
        ce.ri = 0;
        // With a TTL of 0, the entry is refreshed by any call made in a later millisecond.
        ce.expiration = System.currentTimeMillis() + ttl;
        cache.put( key, ce );
        if( log.level >= 4 ) {
          log.println("DNS: " + type + " lookup for " + name + " returned " +
              ce.records.length + " records" );
        }
      } else {
        if( log.level >= 4 ) {
          log.println("DNS: " + type + " lookup for " + name + " found " +
              ce.records.length + " records in cache" );
        }
      }
      ret = ce.records;
      // An empty answer is returned as it is and leaves ri unchanged.
      if( ce.records.length > 0 ) {
        // Only SRV entries can be returned; an entry whose first record is an A record from the
        // file makes this call throw.
        if( ce.records[0] instanceof DnsRecordSrv ) {
          ret1 = new DnsRecordSrv[ce.records.length];
          for( int i = 0; i < ce.records.length; i++ ) {
            // Record i lands in slot (ri + i) mod n. With n = 3 and ri = 1 the caller gets [r2,
            // r0, r1], and ri then advances to 2.
            ret1[(ce.ri + i) % ret1.length] = (DnsRecordSrv)ce.records[i];
          }
          ret = ret1;
        } else {
          throw new DnsException( 0, "Unexpected DNS record type: " + ce.records[0] );
        }
        ce.ri = (ce.ri + 1) % ce.records.length;
      }
      return ret;
    }
  }
}

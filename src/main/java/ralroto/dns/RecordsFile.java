/*
 * Loads static DNS records from a text file and reports to Dns when that file has changed. Because
 * it is a File, it uses its own path for lastModified and in error messages. Dns calls isModified
 * and, when it returns true, replaces its cache with the map that getRecords builds, keyed exactly
 * as Dns keys its lookups.
 */
package ralroto.dns;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import ralroto.dns.Dns.CacheEntry;
import ralroto.dns.Dns.DnsRecord;
import ralroto.dns.Dns.DnsRecordA;
import ralroto.dns.Dns.DnsRecordSrv;
import ralroto.util.CommentFilterReader;
import ralroto.util.Csv;

class RecordsFile extends File {

  static final long MODIFIED_EXPIRATION = 5000L;

  /**
   * Time before which isModified skips the disk check.
   */
  long isModifiedExpiration = 0L;
  long lastModifiedTime = 0L;

  RecordsFile( String path ) {
    super( path );
  }

  /**
   * The file's timestamp is read at most once per MODIFIED_EXPIRATION after a check finds no
   * change. A detected change returns true without starting the interval, so the next call checks
   * again at once. A missing file has a lastModified of 0 and never counts as modified.
   */
  boolean isModified() {
    long ctime, mtime;

    ctime = System.currentTimeMillis();
    if( ctime > isModifiedExpiration ) {
      mtime = lastModified();
      if( mtime > lastModifiedTime ) {
        lastModifiedTime = mtime;
        return true;
      }
      isModifiedExpiration = ctime + MODIFIED_EXPIRATION;
    }
    return false;
  }

  Map getRecords() throws DnsException {
    Map                 ret;
    CacheEntry          ce;
    Reader              reader = null;
    String              key;
    DnsRecord           r;
    DnsRecord[]         records;
    int                 ri;
    DnsRecordSrv        srvRecord;
    DnsRecordA          aRecord;
    int                 count;
    String[]            row;
    String              name;
    String              type;
    String              target;

    try {
      // Text after '#' is filtered out before rows are split on spaces.
      reader = new CommentFilterReader( new FileReader( this ), '#' );
      ret = new HashMap();
      while(( row = Csv.readRow( reader, ' ', 4 )) != null ) {
        // Rows with fewer than three fields, name, type and address, are skipped.
        if( row.length < 3 ) {
          continue;
        }
        name = row[0];
        type = row[1].toUpperCase();
        key = (type + ":" + name).toLowerCase();
        // Rows with the same type and name accumulate in one entry in file order; because the key
        // includes the type, every array in an entry holds a single record class.
        ce = (CacheEntry)ret.get( key );
        count = ce == null ? 0 : ce.records.length;
        if( type.equals( "SRV" )) {
          srvRecord = new DnsRecordSrv();
          // SRV rows need six fields; a short row or a non-numeric field throws an unchecked
          // exception that escapes this method, since only IOException is caught here.
          srvRecord.priority  = Integer.parseInt( row[2] );
          srvRecord.weight    = Integer.parseInt( row[3] );
          srvRecord.port      = Integer.parseInt( row[4] );
          target = row[5];
          if( target.charAt( target.length() - 1 ) == '.' ) {
            target = target.substring( 0, target.length() - 1 );
          }
          srvRecord.target = target;
          r = srvRecord;
          // The array grows by one per row and the earlier records are copied in, so the third row
          // for a key yields an array of three.
          records = new DnsRecordSrv[count + 1];
        } else if( type.equals( "A" )) {
          aRecord = new DnsRecordA();
          aRecord.address = row[2];
          r = aRecord;
          records = new DnsRecordA[count + 1];
        } else {
          // A single unsupported type aborts the whole load.
          throw new DnsException( 0, "Record type is not supported: " + type );
        }
        r.name = name;
        r.expiration = 0L;  // not used in static mappings
        if( ce == null ) {
          // create root cache/entry if not found
          ce = new CacheEntry();
          ce.expiration = -1L;// not used in static mappings
          ce.ri = 0;
          records[0] = r;
          ce.records = records;
          ret.put( key, ce );
        } else {
          for( ri = 0; ri < ce.records.length; ri++ ) {
            records[ri] = ce.records[ri];
          }
          records[ri] = r;
          ce.records = records;
        }
      }
      return ret;
    } catch( IOException ioe ) {
      throw new DnsException( 0, "Failed to load DNS records from path: " +
          toString(), ioe );
    } finally {
      if( reader != null ) {
        try { reader.close(); } catch( IOException ioe ) {}
      }
    }
  }
}

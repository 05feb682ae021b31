package ralroto.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Rows of fields split by a separator. A field in double quotes keeps its blanks and separators,
 * and "" in it stands for one quote. Unquoted fields are trimmed. With the separator ' ', a run of
 * blanks or tabs is one separator. n is only the expected number of fields.
 */
public class Csv {

    public static String[] parseRow( String str, char sep, int n ) throws IOException {
        String[] row = readRow( new StringReader( str ), sep, n );
        return row == null ? new String[0] : row;
    }

    /**
     * Reads one row, up to the end of its line. Returns null at the end of the input.
     */
    public static String[] readRow( Reader in, char sep, int n ) throws IOException {
        ArrayList row = new ArrayList( n );
        StringBuffer field = new StringBuffer();
        boolean inQuotes = false, quoted = false;
        int ch = in.read();

        if( ch == -1 )
            return null;
        for( ;; ch = in.read() ) {
            if( inQuotes ) {
                if( ch == -1 )
                    throw new IOException( "Unterminated quoted field: " + field );
                if( ch == '"' ) {
                    inQuotes = false;
                } else {
                    field.append( (char)ch );
                }
            } else if( ch == '"' ) {
                if( quoted )
                    field.append( '"' );
                inQuotes = quoted = true;
            } else if( ch == -1 || ch == '\n' || ch == sep || ( sep == ' ' && ch == '\t' )) {
                String value = quoted ? field.toString() : field.toString().trim();
                if( quoted || sep != ' ' || value.length() > 0 )
                    row.add( value );
                field.setLength( 0 );
                quoted = false;
                if( ch == -1 || ch == '\n' )
                    break;
            } else if( !quoted ) {
                field.append( (char)ch );
            }
        }
        return (String[])row.toArray( new String[row.size()] );
    }
}

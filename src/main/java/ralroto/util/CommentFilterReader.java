/*
 * Strips comments from a character stream. read() skips characters while inComment is set, and the
 * array read fills its buffer one character at a time through read(), so a comment may span
 * several calls.
 */
package ralroto.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Drops each comment, from the comment character to the end of its line. The line break stays.
 */
public class CommentFilterReader extends FilterReader {

    char comment;
    boolean inComment = false;

    public CommentFilterReader( Reader in, char comment ) {
        super( in );
        this.comment = comment;
    }

    public int read() throws IOException {
        int ch;
        // The newline clears inComment before the check, so it is returned; "a#b\nc" reads as
        // "a\nc".
        while(( ch = in.read() ) != -1 ) {
            if( ch == comment ) {
                inComment = true;
            } else if( ch == '\n' ) {
                inComment = false;
            }
            if( !inComment )
                break;
        }
        return ch;
    }

    public int read( char[] cbuf, int off, int len ) throws IOException {
        int n = 0, ch;
        while( n < len && ( ch = read() ) != -1 ) {
            cbuf[off + n++] = (char)ch;
        }
        // -1 only when nothing was read and len was positive.
        return n == 0 && len > 0 ? -1 : n;
    }
}

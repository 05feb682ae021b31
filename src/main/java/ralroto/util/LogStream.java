package ralroto.util;

import java.io.PrintStream;

/**
 * The library's log, on System.err. Callers print only when <code>level</code> is at least the
 * detail of the message: 1 for failures up to 5 for the most detail.
 */
public class LogStream extends PrintStream {

    static LogStream instance = null;

    public int level = 1;

    LogStream( PrintStream stream ) {
        super( stream, true );
    }

    public static synchronized LogStream getInstance() {
        if( instance == null ) {
            instance = new LogStream( System.err );
        }
        return instance;
    }
}

/*
 * Hands out one lazily created PrintStream that writes to standard error, next to a static level
 * number any caller can overwrite.
 */
package ralroto.util;

import java.io.PrintStream;

public class LogStream extends PrintStream {

    private static LogStream
        inst = null;
    public static int
        level = 1;

    private
    LogStream () {
        super ( System.err );
    }

    public static void
    setLevel ( int level ) {
        LogStream.level = level;
    }

    public static synchronized LogStream
    getInstance () {
        if ( inst == null ) inst = new LogStream ();
        return inst;
    }
}

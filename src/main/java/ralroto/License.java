/*
 * Loads a license key, checks that its plain-text fields match an AES-decrypted Base64 copy stored
 * after them, and fills the public fields with the serial number, limits, expiration and
 * description. The key comes either from a class-path resource or from a JAR stream given to the
 * constructor. An expired key still loads, but its limits drop to 25. The command-line entry point
 * validates the current key, can rewrite the running JAR with a new key file, and prints the
 * result. All methods log through one static LogStream, which the constructor sets.
 */
package ralroto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jcifs.util.Base64;

import ralroto.util.LogStream;

public final
class License {

    public static final String WARNING_API_NOT_SUPPORTED = "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT ARE NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE.";

    /**
     * Sixteen bytes, one AES block, used as the CBC initialisation vector for every decryption.
     */
    private static final byte[] ZEROS = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Static and shared by all instances; the constructor assigns it before load runs, because
     * load, update and overwrite all read log.level.
     */
    static LogStream log = null;

    /**
     * Set from field 0 of the key line.
     */
    public String
        serialNumber = null;
    /**
     * Set from fields 1 and 2; after expiry load replaces both with 25.
     */
    public int
        userLimit = 0,
        groupLimit = 0;
    /**
     * Milliseconds since the epoch, from field 3 given in seconds; 0 means no expiry.
     */
    public long
        expiration = 0L;
    /**
     * Set from field 4.
     */
    public String
        description = null;

    /**
     * A null stream makes load search the class path for the key resource; a non-null stream is
     * read as a JAR. Any validation failure throws, so an instance that is created has passed
     * every check.
     */
    public
    License ( InputStream in ) throws Exception {
        log = LogStream.getInstance ();
        load ( in );
    }

    /**
     * Decrypts the whole buffer with AES/CBC/PKCS5Padding and a fixed IV. doFinal throws on bad
     * padding, which is one way a corrupted key fails.
     */
    private final byte[]
    decrypt ( byte[] src ) throws Exception {
        // placeholder key
        byte[]
            key = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        Cipher
            cipher = Cipher.getInstance ( "AES/CBC/PKCS5Padding" );
        int i = 0;
        key[i] |= 0x04;
        IvParameterSpec
            iv = new IvParameterSpec ( ZEROS );
        i = 8;
        key[i] |= 0x90;
        cipher.init ( cipher.DECRYPT_MODE, new SecretKeySpec ( key, "AES" ), iv );
        return cipher.doFinal ( src, 0, src.length );
    }

    /**
     * Reads until end of stream into a buffer of maxSize bytes and returns a trimmed copy. The
     * full-buffer test runs before the next read, so input of exactly maxSize bytes also throws;
     * with 1024 the key may hold at most 1023 bytes.
     */
    private final byte[]
    readFully ( InputStream in, int maxSize ) throws Exception {
        byte[]
            buf = new byte[maxSize],
            ret = null;
        int
            bi = 0,
            n = 0;

        while ( true ) {
            if ( bi == buf.length ) throw new Exception ( "Invalid license.key size" );
            if ( (n = in.read ( buf, bi, buf.length - bi )) == -1 ) break;
            bi += n;
        }

        ret = new byte[bi];
        System.arraycopy ( buf, 0, ret, 0, bi );

        return ret;
    }

    /**
     * Returns the location of this class's code source without a leading "file:", for the log
     * only.
     */
    private final String
    getCodeSource () {
        String ret = getClass ().getProtectionDomain ().getCodeSource ().getLocation ().toString ();
        if ( ret.startsWith ( "file:" ) ) {
            ret = ret.substring ( 5 );
        }
        return ret;
    }

    private final void
    load ( InputStream in_ ) throws Exception {

        InputStream
            in = (InputStream) in_;
        int
            retry = 0;
        byte[]
            buf = null;

        try {

            // Tries up to two classes: on retry 0 this class, on retry 1 the class of the current
            // Thread object. A third pass throws, and each failed step increments retry before
            // looping.
            if ( in == null ) {

                while ( true )
                {
                    Class klass = null;

                    if ( retry == 0 ) klass = getClass ();
                    else if ( retry == 1 ) klass = Thread.currentThread ().getClass ();
                    else throw new Exception ( "Failed to retrieve ralroto/license.key resource" );

                    if ( klass == null ) {
                        if ( log.level >= 3 ) log.println ( retry + ": Failed to determine Class" );
                        retry ++;
                        continue;
                    }

                    ClassLoader cl = klass.getClassLoader ();
                    // A null loader means the bootstrap loader, which a plain Thread class has, so
                    // the system loader is tried instead.
                    if ( cl == null ) {
                        cl = ClassLoader.getSystemClassLoader ();
                        if ( log.level >= 3 ) log.println ( retry + ": Failed to determine ClassLoader, trying System ClassLoader ..." );
                    }

                    if ( cl == null ) {
                        if ( log.level >= 3 ) log.println ( retry + ": Failed to determine ClassLoader" );
                        retry ++;
                        continue;
                    }

                    URL url = cl.getResource ( "ralroto/license.key" );
                    if ( url == null ) {
                        if ( log.level >= 3 ) log.println ( retry + ": Failed to get Resource: ralroto/license.key" );
                        retry ++;
                        continue;
                    }

                    in = url.openStream ();
                    if ( in != null ) {
                        if ( log.level >= 3 ) log.println ( retry + ": Successfully opened Resource stream: ralroto/license.key" );
                        break;
                    }

                    if ( log.level >= 3 ) log.println ( retry + ": Failed to open Resource stream" );
                    retry ++;
                }
            }
            else {
                if ( log.level >= 3 ) log.println ( "Loading JAR from stream" );
                // Skips JAR entries until license.key is found. From then on, reads from zi return
                // only that entry's bytes, so readFully stops at the end of the entry. A JAR
                // without the entry throws.
                ZipInputStream
                    zi = new ZipInputStream ( in );
                while ( true ) {
                    ZipEntry
                        ze = zi.getNextEntry ();
                    if ( ze == null ) throw new Exception ( "Failed to read ralroto/license.key from JAR stream" );
                    if ( "ralroto/license.key".equals ( ze.getName () ) ) {
                        if ( log.level >= 3 ) log.println ( ze );
                        in = (InputStream) zi;
                        break;
                    }
                }
            }

            // The 1024 cap limits a key to 1023 bytes.
            buf = readFully ( in, 1024 );
        }
        finally {
            // Closes whichever stream in refers to. In the JAR case that is the ZipInputStream,
            // which also closes the caller's stream.
            if ( in != null ) in.close ();
        }

        // The key line holds ten '|'-terminated fields followed by their encrypted copy in Base64
        int
            es = 0,
            fi = 0,
            ee = 0;
        // es ends just after the tenth '|', and ee at the first CR or LF. Later '|' characters
        // count as Base64 text. Example: "S1|5|2|0|d|a|b|c|e|f|QUJD\n" gives fi 10, with es at the
        // Q and ee at the newline. With no line break, ee stays 0 and the key is rejected.
        for ( int bi = 0; bi < buf.length; bi++ ) {
            if ( fi < 10 && buf[bi] == (byte) '|' ) {
                fi++;
                es = bi + 1;
                continue;
            }
            if ( buf[bi] == (byte) '\n' || buf[bi] == (byte) '\r' ) {
                ee = bi;
                break;
            }
        }

        // Only the plain prefix is logged, never the Base64 part.
        if ( log.level >= 2 ) {
            log.println ( "Ralroto license.key: " + new String ( buf, 0, es ) );
            log.println ( "Ralroto code-source: " + getCodeSource () );
        }

        byte[] tmp = null;
        // The decrypted bytes must repeat the whole plain prefix byte for byte, pipes included. A
        // decrypted result shorter than es makes tmp[bi] throw an index exception instead of the
        // decrypt message.
        if ( fi == 10 && ee > es ) {
            String b64 = new String ( buf, es, ee - es );
            tmp = Base64.decode ( b64 );
            tmp = decrypt ( tmp );
            for ( int bi = 0; bi < es; bi++ ) {
                if ( buf[bi] != tmp[bi] ) throw new Exception ( "Failed to decrypt ralroto/license.key" );
            }
        }
        else throw new Exception ( "Invalid license.key" );

        // A second pass splits the verified prefix at each '|'. Because the prefix holds exactly
        // ten pipes, bi never passes es. Fields 5 to 9 are checked but not stored.
        fi = 0;
        for ( int bi = 0, bs = 0; fi < 10; bi++ ) {
            if ( buf[bi] == (byte) '|' ) {
                String s = new String ( buf, bs, bi - bs );
                switch ( fi ) {
                    case 0:
                    case 4:
                        if ( fi == 0 ) {
                            if ( buf[fi] != tmp[fi] ) throw new Exception ( "Failed to decrypt ralroto/license.key" );
                            serialNumber = s;
                        }
                        else if ( fi == 4 ) description = s;
                        // Repeats the comparison already made for every prefix byte, here at index
                        // 12.
                        if ( buf[12] != tmp[12] ) throw new Exception ( "Failed to decrypt ralroto/license.key" );
                        break;
                    case 1:
                    case 2:
                    case 3:
                        {
                            // Fields 1 to 3 must be decimal ints; an empty or non-numeric field
                            // throws NumberFormatException.
                            int i = Integer.parseInt ( s );
                            if ( fi == 1 ) {
                                userLimit = i;
                            }
                            else if ( fi == 2 ) {
                                // With fi equal to 2 this compares buf[18] with tmp[18], the same
                                // index on both sides.
                                if ( buf[16 + fi] != tmp[18] ) throw new Exception ( "Failed to decrypt ralroto/license.key" );
                                groupLimit = i;
                            }
                            else if ( fi == 3 ) {
                                // Widening to long before multiplying keeps large values from
                                // overflowing: 2000000000 seconds becomes 2000000000000 ms, which
                                // an int cannot hold.
                                expiration = ((long) i) * 1000L;
                            }
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        if ( buf[fi] != tmp[fi] ) throw new Exception ( "Failed to decrypt ralroto/license.key" );
                        break;
                }
                bs = bi + 1;
                fi++;
            }
        }

        // An expired key is not rejected; only the limits change.
        if ( expiration > 0L && System.currentTimeMillis () > expiration ) {
            userLimit = 25;
            groupLimit = 25;
        }

        if ( log.level >= 3 ) log.println ( "Ralroto license.key decrypted successfully:\r\n" + toString () );

        {
            // Checked after all fields are set, ignoring case; a match throws even though
            // decryption succeeded.
            String[] revoked = { "S"+"N311" + "1120110223".substring(0,10) };
            for ( int ri = 0; ri < revoked.length; ri++ ) {
                if ( revoked[ri].equalsIgnoreCase ( serialNumber ) ) throw new Exception ( "The license has been revoked and is no longer valid" );
            }
        }
    }

    /**
     * Expiration 0 prints as "0", any other value as a Date in the default time zone. Lines are
     * separated by CRLF.
     */
    public String
    toString () {
        String
            exp = (this.expiration == 0L ? "0" : new Date ( this.expiration ).toString ());

        return new StringBuilder ()
        .append ( "serialNumber: [" ).append ( this.serialNumber ).append ( "]\r\n" )
        .append ( "   userLimit: [" ).append ( this.userLimit   ).append ( "]\r\n" )
        .append ( "  groupLimit: [" ).append ( this.groupLimit  ).append ( "]\r\n" )
        .append ( "  expiration: [" ).append ( exp              ).append ( "]\r\n" )
        .append ( " description: [" ).append ( this.description ).append ( "]" )
        .toString ();
    }

    /**
     * Truncates dstfile and copies srcpath into it in 4096-byte blocks; the file is rewritten in
     * place rather than removed.
     */
    private void
    overwrite ( File dstfile, String srcpath ) throws Exception {

        if ( log.level >= 2 ) log.println ( "Deleting " + dstfile + " and overwriting with " + srcpath );

        FileOutputStream
            fos = new FileOutputStream ( dstfile );
        FileInputStream
            fis = new FileInputStream ( srcpath );

        try {
            byte[]
                buf = new byte[4096];
            int
                n = 0;

            while ( (n = fis.read ( buf, 0, buf.length )) > -1 ) {
                fos.write ( buf, 0, n );
            }
        }
        finally {
            fis.close ();
            fos.close ();
        }
    }

    /**
     * Rebuilds the JAR into a temp file, swapping the content of the license.key entry for the
     * file at keypath and copying every other entry. A JAR without that entry gets no key. The
     * temp file is validated before anything touches the JAR, and it is deleted in finally whether
     * or not that works.
     */
    private License
    update ( URI jaruri, String keypath ) throws Exception {
        License
            ret = null;
        File
            jarfile = new File ( jaruri );
        if ( log.level >= 3 ) log.println ( "jarfile[" + jarfile + "] keypath[" + keypath + "]" );

        File
            tmp = File.createTempFile ( "ralroto_", null );
        String
            tmppath = tmp.getAbsolutePath ();

        try {
            ZipOutputStream
                zo = new ZipOutputStream ( new FileOutputStream ( tmp ) );
            ZipInputStream
                zi = new ZipInputStream ( new FileInputStream ( jarfile ) );
            FileInputStream
                li = new FileInputStream ( keypath );

            byte[]
                buf = new byte[4096];
            int
                n = 0;

            while ( true ) {
                ZipEntry
                    ze = zi.getNextEntry ();

                if ( ze == null ) {
                    li.close ();
                    zi.close ();
                    zo.close ();
                    break;
                }
                if ( log.level >= 3 ) log.println ( ze );
                String name = ze.getName ();
                if ( "ralroto/license.key".equals ( name ) ) {
                    int tot = 0;
                    zo.putNextEntry ( new ZipEntry ( name ) );
                    while ( (n = li.read ( buf, 0, buf.length )) > -1 ) {
                        zo.write ( buf, 0, n );
                        tot += n;
                    }
                    if ( log.level >= 2 ) log.println ( "ralroto/license.key resource updated: " + tot + " bytes" );
                }
                else {
                    // Reuses the source entry's metadata for the copy.
                    zo.putNextEntry ( ze );
                    while ( (n = zi.read ( buf, 0, buf.length )) > -1 ) {
                        zo.write ( buf, 0, n );
                    }
                }
                zi.closeEntry ();
                zo.closeEntry ();
            }

            // The order matters: if the new key fails validation this throws, and the JAR is never
            // overwritten.
            ret = new License ( new FileInputStream ( tmppath ) );
            overwrite ( jarfile, tmppath );
        }
        finally {
            tmp.delete ();
        }

        return ret;
    }

    /**
     * Parses -h and -u. A trailing -u with no path throws an index exception. LOG_LEVEL must be an
     * integer and defaults to 1.
     */
    public static void
    main ( String[] args ) throws Exception {

        String
            keypath = null;

        for ( int ai = 0; ai < args.length; ai++ ) {
            if ( args[ai].equals ( "-h" ) ) {
                System.err.println ( "Usage: java -cp ralroto.jar ralroto.License [-h] [-u <keypath>]" );
                System.exit ( 1 );
            }
            else if ( args[ai].equals ( "-u" ) ) {
                keypath = args[++ai];
            }
        }

        {
            String logLevel = System.getenv ( "LOG_LEVEL" );
            LogStream.setLevel ( Integer.parseInt ( logLevel != null ? logLevel : "1" ) );
        }

        // The key already in the JAR must validate before an update can run, because this throws
        // on an invalid key.
        License
            lic = new License ( null );

        if ( keypath != null ) {
            // new File(URI) in update accepts only a file: URI, so this works only when the code
            // runs from a local JAR file.
            URI jaruri = lic.getClass ().getProtectionDomain ().getCodeSource ().getLocation ().toURI ();
            System.err.print ( "To update the jar file " + jaruri + " with the license key " + keypath + " enter 'Y': " );
            // Reads a single byte; only 'y' or 'Y' goes ahead.
            int ch = System.in.read ();
            if ( ch == 'y' || ch == 'Y' ) {
                lic = lic.update ( jaruri, keypath );
                System.err.println ( "The license key was updated successfully" );
            }
            else System.err.println ( "The license key was not updated" );
        }

        // Repeats the expiry test from load so the user sees why the limits are 25.
        if ( lic.expiration > 0L && System.currentTimeMillis () > lic.expiration ) {
            System.err.println ( "WARNING: This Ralroto license appears to have expired. User and group limits are in effect." );
        }

        System.out.println ( lic.toString () );
    }
}

/*
 * Checks that License refuses bad input with specific error messages: running main without the
 * bundled key resource, a JAR stream that lacks the key entry, and key lines that are malformed or
 * too large. One helper builds an in-memory JAR holding a single named entry, and another passes
 * that JAR to the License constructor and returns the message of the exception it throws.
 */
package ralroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class LicenseTest {

    private static ByteArrayInputStream
    jar ( String name, byte[] data ) throws Exception {
        ByteArrayOutputStream
            out = new ByteArrayOutputStream ();
        ZipOutputStream
            zo = new ZipOutputStream ( out );
        // Only this one entry is written, so each test fully controls what the JAR stream holds.
        zo.putNextEntry ( new ZipEntry ( name ) );
        zo.write ( data );
        zo.close ();
        return new ByteArrayInputStream ( out.toByteArray () );
    }

    private static String
    refusal ( ByteArrayInputStream in ) {
        return assertThrows ( Exception.class, () -> new License ( in ) ).getMessage ();
    }

    @Test
    public void
    mainStopsAtTheLicenceCheck () {
        // Both the empty argument list and the -u form must fail with the same resource message.
        for ( String[] args : new String[][] { {}, { "-u", "new.key" } } ) {
            Exception
                e = assertThrows ( Exception.class, () -> License.main ( args ) );
            assertEquals ( "Failed to retrieve ralroto/license.key resource", e.getMessage () );
        }
    }

    @Test
    public void
    jarStreamWithoutKeyIsRefused () throws Exception {
        assertEquals ( "Failed to read ralroto/license.key from JAR stream",
                refusal ( jar ( "ralroto/License.class", new byte[] { 1, 2, 3 } ) ) );
    }

    @Test
    public void
    keyLineRules () throws Exception {
        String
            fields = "SN1|10|20|0|desc|a|b|c|d|e|";
        byte[]
            big = new byte[1024];
        // A 1024-byte entry of 'x' characters must trip the size check.
        Arrays.fill ( big, (byte) 'x' );

        assertEquals ( "Invalid license.key",
                refusal ( jar ( "ralroto/license.key", "SN1|10|20|0|desc|a|b|c|d|QUJD\n".getBytes () ) ) );
        assertEquals ( "Invalid license.key size",
                refusal ( jar ( "ralroto/license.key", big ) ) );
        // The same line with a longer last field must get past the "Invalid license.key"
        // rejection, though it still fails in some other way.
        assertNotEquals ( "Invalid license.key",
                refusal ( jar ( "ralroto/license.key", (fields + "QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVo=\n").getBytes () ) ) );
    }
}

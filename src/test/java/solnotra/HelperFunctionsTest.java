/*
 * Checks the command-line argument parser and the encryption helpers of HelperFunctions. Flags map
 * to the value that follows them, and bare switches are stored as keys. Encrypted text and
 * encrypted byte arrays must read back unchanged with the same key, and a different key must not
 * recover the text.
 */
package solnotra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class HelperFunctionsTest {

    @Test
    void argumentMapReadsFlagValuesAndSwitches() throws Exception {
        HashMap<String, String> map = HelperFunctions.generateArgumentMap(
                new String[]{"-r", "hello.yas", "--silent", "-n", "-5"});

        assertEquals("hello.yas", map.get("-r"));
        assertTrue(map.containsKey("--silent"));
        // A value may itself start with a dash: "-5" is stored as the value of "-n", not as a
        // flag, which is why the map holds only three keys.
        assertEquals("-5", map.get("-n"));
        assertEquals(3, map.size());
    }

    @Test
    void flagWithoutValueIsRejected() throws Exception {
        // A "-r" followed directly by another flag has no value and throws, while "-g" followed by
        // a switch is accepted with an empty value.
        assertThrows(HelperFunctions.NoArgumentValueProvided.class,
                () -> HelperFunctions.generateArgumentMap(new String[]{"-r", "-g"}));
        assertEquals("", HelperFunctions.generateArgumentMap(new String[]{"-g", "--debugging"}).get("-g"));
    }

    @Test
    void encryptedLineDecryptsWithThePaddedPassword() throws Exception {
        // The ZEN client pads the password to 16 characters and uses its bytes as key and IV.
        byte[] key = HelperFunctions.padString("secret", 16).getBytes(StandardCharsets.UTF_8);
        // The non-ASCII character checks that the UTF-8 text survives the round trip.
        String line = "zpe:print(\"héllo\")";

        String sent = HelperFunctions.encrypt(key, key, line);

        assertNotEquals(line, sent);
        // The encrypted line must hold no line breaks, so it can be sent as one line.
        assertFalse(sent.contains("\n") || sent.contains("\r"));
        assertEquals(line, HelperFunctions.decrypt(key, key, sent));

        byte[] other = HelperFunctions.padString("wrong", 16).getBytes(StandardCharsets.UTF_8);
        String withWrongPassword;
        // A wrong key may either throw or decrypt to other text; both outcomes pass, as long as
        // the original line does not come back.
        try {
            withWrongPassword = HelperFunctions.decrypt(other, other, sent);
        } catch (GeneralSecurityException e) {
            withWrongPassword = null;
        }
        assertNotEquals(line, withWrongPassword);
    }

    @Test
    void encryptedFileBytesReadBack() throws Exception {
        byte[] key = HelperFunctions.padString("secret", 16).getBytes(StandardCharsets.UTF_8);
        // The zero and -1 bytes check that edge byte values come back intact.
        byte[] data = {1, 2, 3, 0, -1};

        byte[] sealed = HelperFunctions.writeEncryptedObject(data, key);

        assertArrayEquals(data, (byte[]) HelperFunctions.readEncryptedObject(sealed, key));
    }
}

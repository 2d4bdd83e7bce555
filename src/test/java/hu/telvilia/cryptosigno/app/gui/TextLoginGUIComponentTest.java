package hu.telvilia.cryptosigno.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.TextOutputCallback;

import org.junit.Test;

/** The console login: the header with the callbacks' texts, then the name read from standard input. */
public class TextLoginGUIComponentTest {

    private static String handle(String input, Callback[] callbacks) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes("US-ASCII")));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new TextLoginGUIComponent().handle(callbacks);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    @Test
    public void showsTheMessagesAndReadsTheName() throws Exception {
        NameCallback name = new NameCallback("Keystore alias: ");
        String printed = handle("signer\n", new Callback[] {
            new TextOutputCallback(TextOutputCallback.WARNING, "Insert the card"), name });
        assertTrue(printed, printed.contains("\nWarning: Insert the card\n"));
        assertEquals("signer", name.getName());

        // an empty line leaves the name unset, so the key store's aliases are offered
        name = new NameCallback("Keystore alias: ");
        handle("\n", new Callback[] { name });
        assertNull(name.getName());
    }
}

/*
 * Packages a demo project, then signs it through the Sign MIDlet dialog. A wrong password must
 * leave the JAD without a signature, and the right one must write a certificate and a signature.
 * The test verifies that signature itself over the jar's bytes with SHA1withRSA and the
 * certificate's public key. Packaging again must remove both entries. jad reads single JAD values
 * that can change under the test, and waitFor polls such conditions for up to 30 s.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import com.sun.kvem.environment.PropertiesFile;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.Test;

/** Project > Sign: a packaged suite signed with the shipped keystore, a wrong password refused. */
public class SignTest {

    @Test
    public void signsPackagedSuite() throws Exception {
        window();
        File dir = newProject("SignPrj", "sign", "SignMidlet");
        File jad = new File(dir, "bin/SignPrj.jad"), jar = new File(dir, "bin/SignPrj.jar");
        action("deploy");
        // The jar alone is not enough: the JAD must also carry its size before signing starts.
        waitFor(() -> jar.isFile() && jad(jad, "MIDlet-Jar-Size") != null);

        action("sign");
        Window w = waitForWindow("Sign MIDlet", 10000);
        JComboBox alias = find(w, JComboBox.class, "alias");
        JLabel status = find(w, JLabel.class, "status");
        // The alias box can be filled after the dialog shows, so it is polled until dummyca is the
        // selected item.
        waitFor(() -> "dummyca".equals(alias.getSelectedItem()));

        onEdt(() -> find(w, JPasswordField.class, "password").setText("wrong"));
        click(w, "Sign");
        waitFor(() -> status.getText().contains("Wrong password"));
        // After the refusal the JAD must still have no signature entry.
        assertNull(jad(jad, "MIDlet-Jar-RSA-SHA1"));

        onEdt(() -> find(w, JPasswordField.class, "password").setText("keystore"));
        click(w, "Sign");
        waitFor(() -> status.getText().startsWith("Signed"));
        // The certificate entry is Base64 text; it is decoded and parsed as an X.509 certificate.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(jad(jad, "MIDlet-Certificate-1-1"))));
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(cert.getPublicKey());
        // The signature is checked over the whole jar file as it is on disk now, so any change to
        // the jar after signing would fail this.
        sig.update(Files.readAllBytes(jar.toPath()));
        assertTrue(sig.verify(Base64.getDecoder().decode(jad(jad, "MIDlet-Jar-RSA-SHA1"))));
        assertEquals("SignPrj", jad(jad, "MIDlet-Name"));
        click(w, "Close");

        // Packaging again strips the signature.
        action("deploy");
        // Both entries must disappear after repackaging; polling allows for the build running in
        // the background.
        waitFor(() -> jad(jad, "MIDlet-Jar-RSA-SHA1") == null && jad(jad, "MIDlet-Certificate-1-1") == null);
    }

    /**
     * Yields null when the JAD cannot be read, for example while it is being rewritten, so polled
     * conditions treat that as "not yet".
     */
    private static String jad(File jad, String key) {
        try {
            return new PropertiesFile(jad).getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Polls every 200 ms and fails after 30 s, putting the console text in the message so that
     * build output shows what went wrong.
     */
    private static void waitFor(java.util.function.BooleanSupplier c) {
        long end = System.currentTimeMillis() + 30000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out; console:\n" + consoleText(), System.currentTimeMillis() < end);
            sleep(200);
        }
    }
}

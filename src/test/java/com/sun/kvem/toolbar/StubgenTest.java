/*
 * Opens the Stub Generator on a temporary project, first with a WSDL path that does not exist and
 * then with a real WSDL of two operations. The missing file must raise an error and keep the
 * dialog open. The real file must produce CalcPort.java declaring both operations, and that file
 * must compile with the system Java compiler.
 */
package com.sun.kvem.toolbar;

import static com.sun.kvem.toolbar.ToolbarTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Test;

/** Project > Stub Generator: a WSDL of two operations gives an interface that compiles. */
public class StubgenTest {

    /**
     * add has input and output messages of ints, and echo has only an input string, so the
     * expected interface has int add(int a, int b) and a void echo(String text).
     */
    static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:tns='urn:calc'"
            + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:calc'>"
            + "<message name='AddIn'><part name='a' type='xsd:int'/><part name='b' type='xsd:int'/></message>"
            + "<message name='AddOut'><part name='sum' type='xsd:int'/></message>"
            + "<message name='EchoIn'><part name='text' type='xsd:string'/></message>"
            + "<portType name='CalcPort'>"
            + "<operation name='add'><input message='tns:AddIn'/><output message='tns:AddOut'/></operation>"
            + "<operation name='echo'><input message='tns:EchoIn'/></operation>"
            + "</portType></definitions>";

    @Test
    public void generatesCompilableInterface() throws Exception {
        // A temporary directory stands in for the project; the output field's default is expected
        // to be its src folder.
        File prj = Files.createTempDirectory("stubprj").toFile();
        File wsdl = new File(prj, "calc.wsdl");
        Files.write(wsdl.toPath(), WSDL.getBytes("UTF-8"));
        MainWindow mw = window();
        // As ActionHandler.stubgen does: the public constructor by reflection, with the project path.
        SwingUtilities.invokeLater(() -> {
            try {
                Class.forName("com.sun.kvem.toolbar.Stubgen")
                        .getConstructor(Frame.class, String.class, boolean.class)
                        .newInstance(mw, prj.getPath(), true);
            } catch (Exception e) {
                // This exception is thrown on the event thread, not the test thread; the test
                // would then fail when waitForWindow times out.
                throw new IllegalStateException(e);
            }
        });
        Window d = waitForWindow("Stub Generator", 10000);
        assertEquals(new File(prj, "src").getPath(), find(d, JTextField.class, "output").getText());
        onEdt(() -> {
            find(d, JTextField.class, "wsdl").setText(new File(prj, "missing.wsdl").getPath());
            find(d, JTextField.class, "package").setText("demo.ws");
        });
        click(d, "OK");
        click(waitForWindow("Stub Generator Error", 10000), "OK");
        // A short pause lets the OK and error handling finish before the test checks that the
        // dialog is still open.
        sleep(300);
        assertTrue(d.isShowing());

        onEdt(() -> find(d, JTextField.class, "wsdl").setText(wsdl.getPath()));
        click(d, "OK");
        // Allows up to 100 × 100 ms = 10 s for generation and the dialog closing.
        for (int i = 0; i < 100 && d.isShowing(); i++)
            sleep(100);
        assertFalse(d.isShowing());
        File src = new File(prj, "src/demo/ws/CalcPort.java");
        String text = new String(Files.readAllBytes(src.toPath()), "UTF-8");
        assertTrue(text, text.contains("int add(int a, int b);") && text.contains("void echo(String text);"));
        File out = Files.createTempDirectory("stubout").toFile();
        // run returns 0 on success; null streams mean the compiler uses System.in, out and err.
        // The class goes to its own temporary directory.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", out.getPath(), src.getPath()));
        assertTrue(new File(out, "demo/ws/CalcPort.class").isFile());
    }
}

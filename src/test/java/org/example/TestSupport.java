/*
 * Shared helpers for the tests: certificate store setup, blank PDFs, checking a PDF signature,
 * encoding a request argument, capturing output, and driving Swing dialogs. awaitOutput only works
 * after captureOutput has replaced System.out. OUTPUT is one buffer for the whole JVM that is
 * never cleared, so lines from earlier tests stay and matches are by substring. The dialog helpers
 * poll Window.getWindows every 100 ms, up to 600 times (about 60 seconds), and do all reading and
 * setting of Swing state through invokeAndWait.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.example.providers.ICertificateProvider;
import org.example.providers.PAdESSignatureProvider;

/** The stand-in certificate store, documents, requests and Swing dialogs that the tests share. */
public final class TestSupport {

    /**
     * Both files live under target. The presence of STORE alone decides whether the files are
     * created again.
     */
    public static final String STORE = "target/test-store.p12";
    public static final String EMPTY_STORE = "target/test-empty-store.p12";
    /**
     * Grows for the whole run. Nothing in the shown code resets it.
     */
    public static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    private TestSupport() {}

    /** Points the stand-in Windows store at a PKCS12 file made by stubs/make-store, and one without entries. */
    public static void useStandInStore() throws Exception {
        // Creates the files only when STORE is missing, and EMPTY_STORE only at the same time.
        // Later calls from any test class reuse both files.
        if (!new File(STORE).exists()) {
            // Runs the script with the file name and password "changeit". The build fails here
            // unless the script exits with 0.
            assertEquals(0, new ProcessBuilder("bash", "stubs/make-store", STORE, "changeit").inheritIO().start().waitFor());
            KeyStore empty = KeyStore.getInstance("PKCS12");
            // load(null, null) sets up an empty PKCS12 keystore, which is then written with the
            // same password as STORE.
            empty.load(null, null);
            try (FileOutputStream out = new FileOutputStream(EMPTY_STORE)) {
                empty.store(out, "changeit".toCharArray());
            }
        }
        // Set on every call, so a test that pointed windows.my.file at EMPTY_STORE gets the full
        // store back. WindowsCertificateStoreProviderTest relies on this in @BeforeEach.
        System.setProperty("windows.my.file", STORE);
        System.setProperty("windows.my.password", "changeit");
    }

    /**
     * Returns the first key whose display name equals commonName, or throws NoSuchElementException
     * if none does.
     */
    public static DSSPrivateKeyEntry key(String commonName) {
        return new MSCAPISignatureToken().getKeys().stream()
            .filter(k -> commonName.equals(name(k)))
            .findFirst().orElseThrow();
    }

    /**
     * Uses the program's own naming for certificates, so the result matches what chooseCertificate
     * compares against the combo box items.
     */
    public static String name(DSSPrivateKeyEntry key) {
        return PAdESSignatureProvider.getUserFriendlyCertificateName(key.getCertificate().getCertificate());
    }

    public static String thumbprint(String commonName) throws Exception {
        return ICertificateProvider.getCertificateThumbprint(key(commonName));
    }

    /**
     * Writes the given number of blank A4 pages into memory. With 0, the document has no pages at
     * all.
     */
    public static byte[] pdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage(PDRectangle.A4));
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** The last signature covers the whole document, is mathematically valid and made with the certificate of commonName. */
    public static void assertSignedBy(byte[] document, String commonName) throws Exception {
        try (PDDocument pdf = PDDocument.load(document)) {
            PDSignature signature = pdf.getLastSignatureDictionary();
            int[] byteRange = signature.getByteRange();
            // A byte range is {start1, length1, start2, length2}. For a 20000-byte file, {0, 9000,
            // 15000, 5000} ends at 15000 + 5000 = 20000, so the signature reaches the last byte.
            // Only the last signature is checked.
            assertEquals(document.length, byteRange[2] + byteRange[3]);
            // The signed content is the file minus the gap that holds the signature. getContents
            // gives the CMS structure stored in that gap.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(document)), signature.getContents(document));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            // Takes the first signer and finds its certificate among those embedded in the CMS,
            // matched by signer ID.
            X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
            // On failure the message shows the subject that was actually found.
            assertTrue(certificate.getSubject().toString().contains("CN=" + commonName), certificate.getSubject().toString());
        }
    }

    /** The argument that the web page passes: owisdocsign: and the base64 JSON request. */
    public static String argument(Map<String, Object> request) throws Exception {
        // The request is serialised to JSON with Jackson, and its UTF-8 bytes are encoded with the
        // standard Base64 alphabet, with padding.
        String json = new ObjectMapper().writeValueAsString(request);
        return "owisdocsign:" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps what the program and the stand-in servers print, to wait for their lines. */
    public static void captureOutput() {
        // Autoflush is on, so each println reaches OUTPUT at once. This replaces System.out for
        // the rest of the JVM's life.
        System.setOut(new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
    }

    public static void awaitOutput(String text) throws InterruptedException {
        // The whole buffer is decoded again on each pass. The final assertion reports the text it
        // was looking for.
        for (int i = 0; i < 600 && !OUTPUT.toString(StandardCharsets.UTF_8).contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(OUTPUT.toString(StandardCharsets.UTF_8).contains(text), "printed: " + text);
    }

    /** Waits for a showing window that holds a component of this type. */
    public static <T> T awaitComponent(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                // Only showing windows are searched, so a dialog that has closed but is still
                // listed by getWindows is skipped. Windows are tried in getWindows order and the
                // first match wins.
                T found = window.isShowing() ? find(window, type) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window with a " + type.getSimpleName());
    }

    /**
     * Depth-first search that returns the component itself if it already has the type.
     */
    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the next option dialog with value and returns its message. */
    public static Object answerDialog(int value) throws Exception {
        // Takes the first showing option pane, so it assumes only one is open. Setting the value
        // closes a pane shown by the JOptionPane show methods, and that method returns the value.
        JOptionPane pane = awaitComponent(JOptionPane.class);
        AtomicReference<Object> message = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            message.set(pane.getMessage());
            pane.setValue(value);
        });
        return message.get();
    }

    /** Chooses the certificate of commonName in the open selection dialog. */
    public static JComboBox<?> chooseCertificate(String commonName) throws Exception {
        // The combo box is looked for inside the option pane. Its items are read as
        // DSSPrivateKeyEntry, and if several share the name, the last one stays selected.
        JComboBox<?> comboBox = find(awaitComponent(JOptionPane.class), JComboBox.class);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                if (commonName.equals(name((DSSPrivateKeyEntry) comboBox.getItemAt(i)))) {
                    // If no item matches, the selection stays as it was. The assertion below only
                    // requires that something is selected.
                    comboBox.setSelectedIndex(i);
                }
            }
        });
        assertNotNull(comboBox.getSelectedItem());
        // Returned so that callers can reach the components next to it, such as the refresh
        // button.
        return comboBox;
    }
}

/*
 * Starts one long-lived Main in @BeforeAll with a request for document 1, next to a DocumentServer
 * that serves three one-page PDFs from a temporary folder, and captures standard output. The tests
 * then run in a fixed order and share that instance. Each one waits for the line the server prints
 * (method, path, file, status), then checks the file. Test 1 depends on the startup request, and
 * test 4 reads the first system tray icon and its menu. Each test uses its own document number, so
 * a document signed earlier does not disturb a later check.
 */
package org.example;

import static org.example.TestSupport.answerDialog;
import static org.example.TestSupport.argument;
import static org.example.TestSupport.awaitOutput;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpServer;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.example.runtime.SessionSecrets;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.DocumentServer;

/** The program as the web page starts it: resident with a JSON request, further launches forwarded to it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    @TempDir
    static Path folder;
    /**
     * Base URL built from the port that the operating system assigned, because the server is
     * started on port 0.
     */
    static String endpoint;
    static String thumbprint;

    @BeforeAll
    static void startResidentInstance() throws Exception {
        TestSupport.useStandInStore();
        TestSupport.captureOutput();
        // Must come after useStandInStore, because the thumbprint is read from the certificate
        // list that the store settings select.
        thumbprint = TestSupport.thumbprint("Stand-in Signer");
        Files.createDirectories(folder.resolve("inbox"));
        // Creates inbox/1.pdf to inbox/3.pdf, one document for each of the first three tests.
        for (int id = 1; id <= 3; id++) {
            Files.write(folder.resolve("inbox/" + id + ".pdf"), TestSupport.pdf(1));
        }
        // The server accepts only requests carrying "secret" for the first endpoint and "token"
        // for the second. Test 3 sends "wrong secret" to get a 401.
        HttpServer server = DocumentServer.start(0, folder, "secret", "token");
        endpoint = "http://localhost:" + server.getAddress().getPort();

        Thread resident = new Thread(() -> {
            try {
                Main.main(new String[] {argument(mungos(1, "secret"))});
            } catch (Exception ignored) {
                // the test that waits for the document fails
            }
        });
        // A daemon thread, so the resident instance does not keep the JVM running after the tests.
        resident.setDaemon(true);
        resident.start();
    }

    /**
     * Copies into a HashMap because Map.of is immutable and test 3 replaces CertThumb. SelectCert
     * false with a thumbprint selects the key without a dialog, as
     * WindowsCertificateStoreProviderTest checks.
     */
    static Map<String, Object> mungos(int documentId, String secret) {
        return new HashMap<>(Map.of("Provider", "Mungos", "Visible", true, "SelectCert", false, "CertThumb", thumbprint,
            "DocumentId", documentId, "DocumentLocation", "inbox", "ActionId", 5,
            "DocumentProcessingEndpoint", endpoint, "DocumentProcessingSecret", secret));
    }

    @Test
    @Order(1)
    void mungosDocumentIsFetchedSignedAndPostedBack() throws Exception {
        // Polls the captured output for up to about 60 seconds. The signature is checked only
        // after the upload of document 1 has been logged with status 200.
        awaitOutput("POST /MungosDigitalSignature " + folder.resolve("inbox/1.pdf") + " -> 200");
        TestSupport.assertSignedBy(Files.readAllBytes(folder.resolve("inbox/1.pdf")), "Stand-in Signer");
    }

    @Test
    @Order(2)
    void secondLaunchHandsFalconRequestToResidentInstance() throws Exception {
        // Map.of takes at most ten pairs. This map already holds ten, so the eleventh key, Origin,
        // is added with put.
        Map<String, Object> falcon = new HashMap<>(Map.of("Provider", "Falcon", "SelectCert", false, "CertThumb", thumbprint,
            "DocumentId", 2, "DocumentLocation", "inbox", "DocumentOriginCode", "DOC", "ContentTypeCode", "PDF",
            "ContentId", 9, "Token", "token", "InstanceLocation", endpoint));
        falcon.put("Origin", "web");

        // The test fails if this second main call does not return within 10 seconds. The signing
        // itself is then expected to show up in the server's output.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Main.main(new String[] {argument(falcon)}));

        // The server appends CertificateThumbprint only when the upload carries that field, so
        // this line also checks that the thumbprint was sent.
        awaitOutput("POST /FalconDigitalSignature " + folder.resolve("inbox/2.pdf") + " -> 200 CertificateThumbprint=" + thumbprint);
        TestSupport.assertSignedBy(Files.readAllBytes(folder.resolve("inbox/2.pdf")), "Stand-in Signer");
    }

    @Test
    @Order(3)
    void failedRequestsAreShownAndInstanceGoesOnServing() throws Exception {
        // Kept so that the test can show the two failed attempts left the file unchanged.
        byte[] original = Files.readAllBytes(folder.resolve("inbox/3.pdf"));
        Map<String, Object> unknownCertificate = mungos(3, "secret");
        // "0000" matches no certificate. The resulting error dialog has to be answered before the
        // next request is sent.
        unknownCertificate.put("CertThumb", "0000");
        Main.main(new String[] {argument(unknownCertificate)});
        assertEquals("Error: No certificate found with the given thumbprint", answerDialog(JOptionPane.OK_OPTION));

        Main.main(new String[] {argument(mungos(3, "wrong secret"))});
        // A wrong secret makes the server answer the GET with 401, so nothing is posted back.
        awaitOutput("GET /MungosDigitalSignature " + folder.resolve("inbox/3.pdf") + " -> 401");
        assertEquals("An error has occurred: java.lang.Exception", answerDialog(JOptionPane.OK_OPTION));
        assertArrayEquals(original, Files.readAllBytes(folder.resolve("inbox/3.pdf")));

        // Same document with the right secret: the instance still serves after two failures.
        Main.main(new String[] {argument(mungos(3, "secret"))});
        awaitOutput("POST /MungosDigitalSignature " + folder.resolve("inbox/3.pdf") + " -> 200");
        TestSupport.assertSignedBy(Files.readAllBytes(folder.resolve("inbox/3.pdf")), "Stand-in Signer");
    }

    @Test
    @Order(4)
    void trayIconClearsSessionCredentials() throws Exception {
        // Index 0 takes the first tray icon, so this test assumes no other icon comes before the
        // program's.
        PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        assertEquals("Clear session credentials", menu.getItem(0).getLabel());
        assertEquals("Exit", menu.getItem(1).getLabel());

        // Stores a password under the key "ABCD", fires the first menu item's action event
        // directly, then expects the password to be gone.
        SessionSecrets.rememberPfxPassword("ABCD", "password".toCharArray());
        menu.getItem(0).dispatchEvent(new ActionEvent(menu.getItem(0), ActionEvent.ACTION_PERFORMED, "clear"));
        assertNull(SessionSecrets.getPfxPassword("ABCD"));
    }
}

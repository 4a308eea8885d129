package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program started with no argument: the settings file, a chosen PDF, signed in place. */
class LocalSigningTest {

    @BeforeAll
    static void useStandInStore() throws Exception {
        TestSupport.useStandInStore();
    }

    static Thread launchWithoutArgument() {
        // Main.main blocks while its dialogs are open, so it runs here while the test thread finds
        // and answers those dialogs.
        Thread launch = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Exception e) {
                // as in a real start, the exception reaches the uncaught exception handler
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        });
        launch.start();
        return launch;
    }

    @Test
    void chosenDocumentIsSignedInPlace(@TempDir Path folder) throws Exception {
        Path document = folder.resolve("contract.pdf");
        Files.write(document, TestSupport.pdf(1));
        Thread launch = launchWithoutArgument();

        JFileChooser fileChooser = TestSupport.awaitComponent(JFileChooser.class);
        // Swing components are touched only on the event dispatch thread, and invokeAndWait
        // returns once the chooser has taken the file and closed.
        SwingUtilities.invokeAndWait(() -> {
            fileChooser.setSelectedFile(document.toFile());
            fileChooser.approveSelection();
        });
        // the settings file asks for the certificate dialog
        TestSupport.chooseCertificate("Stand-in Signer");
        // Confirms the option pane that chooseCertificate found the combo box in.
        TestSupport.answerDialog(JOptionPane.OK_OPTION);
        // The wait is at most 60 seconds, and the file is read and checked either way, so a launch
        // that never finishes makes the test fail rather than hang.
        launch.join(60_000);

        TestSupport.assertSignedBy(Files.readAllBytes(document), "Stand-in Signer");
    }

    @Test
    void cancelledChoiceIsShownAsError() throws Exception {
        Thread launch = launchWithoutArgument();

        JFileChooser fileChooser = TestSupport.awaitComponent(JFileChooser.class);
        SwingUtilities.invokeAndWait(fileChooser::cancelSelection);

        // answerDialog returns the message of the first showing option pane, which here is the
        // error for the cancelled choice.
        assertEquals("Error: No document selected.", TestSupport.answerDialog(JOptionPane.OK_OPTION));
        // The pane has been answered, so the launch thread should end soon. The join gives up
        // after 10 seconds without failing the test.
        launch.join(10_000);
    }
}

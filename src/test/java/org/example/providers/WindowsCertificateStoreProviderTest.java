/*
 * Tests how WindowsCertificateStoreProvider picks a key: from the cached certificate list, by
 * thumbprint, and through the selection dialog with its refresh and cancel, and what happens when
 * a cached certificate has left the store. Tests point windows.my.file at EMPTY_STORE, so
 * @BeforeEach restores the full store and refreshes the cache. Calls that open a dialog run on a
 * CompletableFuture thread while the test thread answers it through TestSupport.
 */
package org.example.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.example.TestSupport;
import org.example.config.CustomException;
import org.example.models.BaseParameters;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WindowsCertificateStoreProviderTest {

    @BeforeEach
    void useFullStore() throws Exception {
        TestSupport.useStandInStore();
        // Refreshed, because the cache otherwise keeps entries from the last refresh, as
        // certificateGoneFromStoreIsRefused shows.
        WindowsCertificateStoreProvider.refreshCertificates();
    }

    static WindowsCertificateStoreProvider provider(boolean selectCert, String certThumb) {
        // Starts from an empty BaseParameters, not the defaults, and sets only the two fields the
        // key choice reads.
        BaseParameters parameters = new BaseParameters();
        parameters.setSelectCert(selectCert);
        parameters.setCertThumb(certThumb);
        return new WindowsCertificateStoreProvider(parameters);
    }

    static Future<DSSPrivateKeyEntry> privateKeyInBackground(WindowsCertificateStoreProvider provider) {
        // getPrivateKey blocks while its modal dialog is open, so it runs on the common pool.
        // Checked exceptions are wrapped in RuntimeException here.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return provider.getPrivateKey();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static String failure(Future<DSSPrivateKeyEntry> result) {
        // get throws ExecutionException whose cause is the RuntimeException from
        // privateKeyInBackground. The second getCause reaches the CustomException.
        Throwable cause = assertThrows(ExecutionException.class, result::get).getCause().getCause();
        return assertInstanceOf(CustomException.class, cause).getMessage();
    }

    @Test
    void listsOnlyDocumentSigningCertificates() throws Exception {
        // Sorting the names makes the check independent of store order.
        List<String> names = WindowsCertificateStoreProvider.getCachedCertificates(false).stream().map(TestSupport::name).sorted().toList();

        assertEquals(List.of("Stand-in Client Signer", "Stand-in Signer"), names);
    }

    @Test
    void certThumbPicksThatCertificate() throws Exception {
        // An upper-cased thumbprint still finds the certificate, so the comparison ignores case.
        DSSPrivateKeyEntry key = provider(false, TestSupport.thumbprint("Stand-in Client Signer").toUpperCase()).getPrivateKey();
        assertEquals("Stand-in Client Signer", TestSupport.name(key));

        // A thumbprint that matches nothing fails at once on the calling thread, with no dialog.
        CustomException e = assertThrows(CustomException.class, () -> provider(false, "0000").getPrivateKey());
        assertEquals("No certificate found with the given thumbprint", e.getMessage());
    }

    @Test
    void dialogReturnsChosenCertificate() throws Exception {
        // SelectCert wins over a given thumbprint
        Future<DSSPrivateKeyEntry> result = privateKeyInBackground(provider(true, TestSupport.thumbprint("Stand-in Signer")));

        // Picks the other certificate in the dialog, which shows that the dialog's choice is
        // returned and not the thumbprint.
        TestSupport.chooseCertificate("Stand-in Client Signer");
        TestSupport.answerDialog(JOptionPane.OK_OPTION);

        assertEquals("Stand-in Client Signer", TestSupport.name(result.get()));
    }

    @Test
    void dialogRefreshRereadsStoreAndCancelSelectsNothing() throws Exception {
        // no thumbprint: the dialog is shown although SelectCert is false
        Future<DSSPrivateKeyEntry> result = privateKeyInBackground(provider(false, ""));

        // Selects an item first, then switches the property to the empty store, so the refresh has
        // to empty a filled list.
        JComboBox<?> comboBox = TestSupport.chooseCertificate("Stand-in Signer");
        System.setProperty("windows.my.file", TestSupport.EMPTY_STORE);
        // The refresh button is taken as the second child of the combo box's parent.
        JButton refresh = (JButton) comboBox.getParent().getComponent(1);
        SwingUtilities.invokeAndWait(refresh::doClick);
        assertEquals(0, comboBox.getItemCount());
        // Cancel leaves no key, and the background call fails with its own message.
        TestSupport.answerDialog(JOptionPane.CANCEL_OPTION);

        assertEquals("No certificate selected.", failure(result));
    }

    @Test
    void certificateGoneFromStoreIsRefused() throws Exception {
        // The thumbprint is read before the switch, while the certificate is still in the store
        // and the cache.
        String thumbprint = TestSupport.thumbprint("Stand-in Signer");
        System.setProperty("windows.my.file", TestSupport.EMPTY_STORE);

        // still in the cache, no longer in the store
        Future<DSSPrivateKeyEntry> result = privateKeyInBackground(provider(false, thumbprint));
        // The provider first shows this message in a dialog and fails only after the dialog has
        // been answered.
        assertEquals("The selected certificate is no longer available. Please insert your token and refresh the list.",
            TestSupport.answerDialog(JOptionPane.OK_OPTION));
        assertEquals("Selected certificate not available in Windows store.", failure(result));

        // After a refresh the cache is empty too, so the same thumbprint now gives a different
        // error, without a dialog.
        WindowsCertificateStoreProvider.refreshCertificates();
        CustomException e = assertThrows(CustomException.class, () -> provider(false, thumbprint).getPrivateKey());
        assertEquals("No document-signing certificates found.", e.getMessage());
    }
}

/*
 * Finds the signing key in the Windows certificate store through the DSS MSCAPI token. Key lists
 * are filtered to signing-capable certificates and cached in static fields shared by every
 * instance; the cache is reloaded after five minutes or on demand. getPrivateKey takes the cached
 * list and then either shows a Swing selection dialog or matches the configured SHA-1 thumbprint.
 * It then reads the store again to confirm the chosen certificate is still present before
 * returning it. getToken hands out a separate new token.
 */
package org.example.providers;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.example.config.CustomException;
import org.example.models.BaseParameters;

public class WindowsCertificateStoreProvider implements ICertificateProvider {

    private final BaseParameters parameters;
    /**
     * Null means the list has not been loaded; refreshCertificates resets it to null before
     * reloading.
     */
    private static List<DSSPrivateKeyEntry> cachedCertificates = null;

    public WindowsCertificateStoreProvider(BaseParameters parameters) {

        this.parameters = parameters;
    }

    @Override
    public DSSPrivateKeyEntry getPrivateKey() throws Exception {

        List<DSSPrivateKeyEntry> signingKeys = getCachedCertificates(false);

        if (signingKeys.isEmpty()) {
            throw new CustomException("No document-signing certificates found.");
        }

        DSSPrivateKeyEntry selectedKey;

        // The dialog appears when selectCert is set or when no non-blank thumbprint is configured;
        // otherwise the key is matched by thumbprint without any selection dialog.
        if (parameters.isSelectCert() || parameters.getCertThumb() == null || parameters.getCertThumb().trim().isEmpty()) {

            selectedKey = selectCertificate(signingKeys);

        } else {

            selectedKey = getKeyByCertificateThumbprint(signingKeys, parameters.getCertThumb());
        }

        // The cached list can be up to five minutes old, so the chosen certificate is checked
        // against a fresh read of the store; if it is gone, a warning is shown and the call
        // aborts.
        String thumb = ICertificateProvider.getCertificateThumbprint(selectedKey);
        if (!isCertificateAvailable(thumb)) {
            JOptionPane.showMessageDialog(null, "The selected certificate is no longer available. Please insert your token and refresh the list.", "Certificate Missing", JOptionPane.WARNING_MESSAGE);
            throw new CustomException("Selected certificate not available in Windows store.");
        }

        return selectedKey;
    }

    /**
     * Starts at 0, so the first call always counts as expired.
     */
    private static long lastCacheTime = 0;
    private static final long CACHE_TTL_MS = 5 * 60 * 1000; // 5 minutes

    public static List<DSSPrivateKeyEntry> getCachedCertificates(boolean forceRefresh) throws Exception {
        // The test is strictly greater than the TTL: loaded at time t, a call at t + 300000 ms
        // still uses the cache, and one at t + 300001 ms reloads.
        boolean expired = System.currentTimeMillis() - lastCacheTime > CACHE_TTL_MS;

        if (cachedCertificates == null || forceRefresh || expired) {
            System.out.println("\ud83d\udd04 Refreshing certificate cache...");
            // The listing token is closed as soon as the keys are read. If getKeys throws, neither
            // the list nor the timestamp changes, and the exception propagates.
            try (MSCAPISignatureToken tmpToken = new MSCAPISignatureToken()) {
                List<DSSPrivateKeyEntry> allKeys = tmpToken.getKeys();
                cachedCertificates = filterDocumentSigningCertificates(allKeys);
                lastCacheTime = System.currentTimeMillis();
            }
        } else {
            System.out.println("\u2705 Using cached certificates (" + cachedCertificates.size() + ")");
        }
        return cachedCertificates;
    }

    public static void refreshCertificates() throws Exception {

        cachedCertificates = null;
        // Clearing first means that if the forced reload throws, the next call loads again instead
        // of returning the old list.
        getCachedCertificates(true);
    }

    @Override
    public MSCAPISignatureToken getToken() {

        // Returns a new token on each call; the caller owns it and must close it, since it is
        // AutoCloseable.
        return new MSCAPISignatureToken();
    }

    public static DSSPrivateKeyEntry selectCertificate(List<DSSPrivateKeyEntry> keys) throws Exception {

        if (keys == null || keys.isEmpty()) {
            throw new CustomException("No certificates available.");
        }

        JComboBox<DSSPrivateKeyEntry> comboBox = new JComboBox<>(keys.toArray(new DSSPrivateKeyEntry[0]));
        comboBox.setRenderer(new CertificateListCellRenderer());

        JButton refreshButton = new JButton("Refresh");
        // Refresh forces a store reload and replaces the combo items; if it fails, the current
        // items stay and a message is shown.
        refreshButton.addActionListener(e -> {
            try {
                List<DSSPrivateKeyEntry> refreshed = getCachedCertificates(true);
                comboBox.removeAllItems();
                for (DSSPrivateKeyEntry k : refreshed) {
                    comboBox.addItem(k);
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Failed to refresh: " + ex.getMessage());
            }
        });

        JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(600, 100));
        panel.add(comboBox, BorderLayout.CENTER);
        panel.add(refreshButton, BorderLayout.EAST);

        int result = JOptionPane.showConfirmDialog(
            null,
            panel,
            "Select a Certificate",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE
        );

        // Any result other than OK, including closing the window, throws.
        if (result == JOptionPane.OK_OPTION) {
            return (DSSPrivateKeyEntry) comboBox.getSelectedItem();
        } else {
            throw new CustomException("No certificate selected.");
        }
    }

    public static String getUserFriendlyCertificateName(X509Certificate certificate) {

        try {
            String subjectDN = certificate.getSubjectX500Principal().getName();
            LdapName ldapName = new LdapName(subjectDN);
            for (Rdn rdn : ldapName.getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
            return subjectDN; // Return the full DN if no CN is found
        } catch (Exception e) {
            return "Unknown Certificate"; // Fallback in case of an error
        }
    }

    /**
     * Renders each key as three HTML lines: the CN-based name, the issuer DN and the validity
     * dates.
     */
    static class CertificateListCellRenderer extends JLabel implements ListCellRenderer<DSSPrivateKeyEntry> {

        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        @Override
        public Component getListCellRendererComponent(JList<? extends DSSPrivateKeyEntry> list, DSSPrivateKeyEntry value, int index, boolean isSelected, boolean cellHasFocus) {

            // A null value leaves the label's previous text, because the same label instance is
            // reused for every cell.
            if (value != null) {
                X509Certificate certificate = value.getCertificate().getCertificate();

                String name = getUserFriendlyCertificateName(certificate);
                String issuer = certificate.getIssuerX500Principal().getName();
                String validFrom = dateFormat.format(certificate.getNotBefore());
                String validTo = dateFormat.format(certificate.getNotAfter());

                // Truncate fields to prevent overly wide elements
                if (name.length() > 60) {
                    // 57 characters plus three dots caps the shown text at 60 characters, which
                    // fits the 550px div inside the 600px-wide panel.
                    name = name.substring(0, 57) + "...";
                }
                if (issuer.length() > 60) {
                    issuer = issuer.substring(0, 57) + "...";
                }

                // Build HTML with fixed div width
                String html = "<html><div style='width:550px;'><b>Name:</b> " + name + "<br><b>Issuer:</b> " + issuer
                    + "<br><b>Valid:</b> " + validFrom + " to " + validTo + "</div></html>";

                setText(html);
            }

            // Highlight on selection
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            setOpaque(true); // Required for background to show
            return this;
        }
    }

    public static DSSPrivateKeyEntry getKeyByCertificateThumbprint(List<DSSPrivateKeyEntry> keys, String thumbprint) throws CertificateEncodingException, CustomException {

        DSSPrivateKeyEntry privateKey = null;

        // Scans every entry, so when thumbprints are duplicated the last match wins; each
        // certificate is also printed to standard output.
        for (DSSPrivateKeyEntry entry : keys) {

            System.out.println(entry.getCertificate().getCertificate());
            try {
                String currentThumbprint = ICertificateProvider.getCertificateThumbprint(entry);

                // sha1Hex yields lowercase hex, so an uppercase configured thumbprint still
                // matches, but surrounding whitespace is not trimmed here.
                if (thumbprint.equalsIgnoreCase(currentThumbprint)) {
                    privateKey = entry;
                }
            } catch (CertificateEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        if (privateKey == null) {

            throw new CustomException("No certificate found with the given thumbprint");
        }

        return privateKey;
    }

    public static List<DSSPrivateKeyEntry> filterDocumentSigningCertificates(List<DSSPrivateKeyEntry> keys) {
        // A null list yields an empty list, which getPrivateKey reports as no certificates found.
        if (keys == null) return Collections.emptyList();

        return keys.stream().filter(entry -> {
            try {
                X509Certificate cert = entry.getCertificate().getCertificate();

                // --- Check Key Usage ---
                boolean[] keyUsage = cert.getKeyUsage();
                // Per X509Certificate.getKeyUsage, index 0 is digitalSignature and index 1 is
                // nonRepudiation; a missing extension gives null and counts as neither.
                boolean hasDigitalSignature = keyUsage != null && keyUsage.length > 0 && keyUsage[0];
                boolean hasNonRepudiation = keyUsage != null && keyUsage.length > 1 && keyUsage[1];

                // --- Check Extended Key Usage (EKU) ---
                List<String> eku = cert.getExtendedKeyUsage();
                if (eku != null && !eku.isEmpty()) {
                    boolean hasDocumentSigningEku = eku.stream().anyMatch(oid ->
                        oid.equals("1.3.6.1.5.5.7.3.3") || // Code Signing
                            oid.equals("1.3.6.1.4.1.311.10.3.12") || // Document Signing (Microsoft)
                            oid.equals("1.3.6.1.5.5.7.3.2") // Fallback: Client Authentication
                    );

                    // When an EKU extension is present, both rules must hold, so a certificate
                    // with digitalSignature whose EKU list has none of the three OIDs is dropped.
                    return (hasDigitalSignature || hasNonRepudiation) && hasDocumentSigningEku;
                }

                // Fallback: if no EKU, rely on key usage
                return (hasDigitalSignature || hasNonRepudiation);

            } catch (Exception e) {
                // Ignore malformed certs
                return false;
            }
        }).collect(Collectors.toList());
    }

    public static boolean isCertificateAvailable(String thumbprint) {
        try {
            // Reads the store again without the filter, so a certificate the filter rejects still
            // counts as available.
            MSCAPISignatureToken tmpToken = new MSCAPISignatureToken();
            try {
                for (DSSPrivateKeyEntry entry : tmpToken.getKeys()) {
                    String currentThumb = ICertificateProvider.getCertificateThumbprint(entry);
                    if (currentThumb.equalsIgnoreCase(thumbprint)) {
                        return true;
                    }
                }
            } finally {
                // Closing in finally releases the token whether a match returns early or an
                // exception is thrown; any exception, including one from close, yields false.
                tmpToken.close();
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

}

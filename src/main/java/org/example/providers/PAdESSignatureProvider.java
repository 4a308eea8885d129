/*
 * Produces a PAdES baseline-B signature over PDF bytes with the DSS library and signs through the
 * MSCAPI token. sign builds the signature parameters and, when visibility is enabled, adds an
 * appearance placed on the last page and shifted by the number of signatures already in the PDF.
 * It then runs the DSS three-step flow: compute the data to sign, let the token sign it, and embed
 * the resulting value. The visible text shows the certificate's CN and the local time at which the
 * appearance was built.
 */
package org.example.providers;

import eu.europa.esig.dss.alert.LogOnStatusAlert;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.TextWrapping;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureFieldParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.exception.InvalidPasswordException;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.pades.validation.PdfSignatureDictionary;
import eu.europa.esig.dss.pades.validation.PdfSignatureField;
import eu.europa.esig.dss.pdf.AnnotationBox;
import eu.europa.esig.dss.pdf.PdfSignatureFieldPositionChecker;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxDocumentReader;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxNativeObjectFactory;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.example.models.BaseParameters;

public class PAdESSignatureProvider implements ISignatureProvider {

    private final BaseParameters baseParameters;

    public PAdESSignatureProvider(BaseParameters parameters) {

        baseParameters = parameters;
    }

    @Override
    public byte[] sign(byte[] file, DSSPrivateKeyEntry privateKey, MSCAPISignatureToken token) throws Exception {

        DSSDocument toSignDocument = new InMemoryDocument(file);

        PAdESSignatureParameters parameters = new PAdESSignatureParameters();

        if (baseParameters.isVisible()) {

            SignatureImageParameters imageParameters = getVisibleSignatureField(toSignDocument, privateKey);
            parameters.setImageParameters(imageParameters);
        }

        parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
        parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
        // The certificate and chain come from the same key entry the token signs with, so the
        // embedded signer matches the key that was used.
        parameters.setSigningCertificate(privateKey.getCertificate());
        parameters.setCertificateChain(privateKey.getCertificateChain());

        CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();

        PAdESService service = new PAdESService(commonCertificateVerifier);

        // Swaps in a PDF object factory whose placement checks only log problems; see
        // getPdfObjectFactory.
        service.setPdfObjFactory(getPdfObjectFactory());

        // The same parameters object is passed to getDataToSign and to signDocument, so the bytes
        // the token signs match the signature that is embedded; do not change parameters between
        // the two calls.
        ToBeSigned dataToSign = service.getDataToSign(toSignDocument, parameters);
        // The digest algorithm given to the token is read back from parameters, which keeps it
        // SHA-256 in both places.
        SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), privateKey);

        DSSDocument signedDocument = service.signDocument(toSignDocument, parameters, signatureValue);

        byte[] documentBytes = null;
        // The signed document is a new DSS document, and its whole content is read into memory and
        // returned.
        try (InputStream stream = signedDocument.openStream()) {
            documentBytes = stream.readAllBytes();

        } catch (IOException e) {
            throw new RuntimeException();
        }

        return documentBytes;
    }

    public SignatureImageParameters getVisibleSignatureField(DSSDocument doc, DSSPrivateKeyEntry privateKey) throws IOException {

        SignatureImageParameters imageParameters = new SignatureImageParameters();

        int pageIndex = 1;
        AnnotationBox box = new AnnotationBox(0, 500, 0, 500);

        int numExistingSignatures = 0;

        try (PdfBoxDocumentReader reader = new PdfBoxDocumentReader(doc)) {

            Map<PdfSignatureDictionary, List<PdfSignatureField>> sigDictionaries = reader.extractSigDictionaries();

            // DSS numbers pages from 1, so the page count is the index of the last page, and the
            // field always goes there.
            pageIndex = reader.getNumberOfPages();
            box = reader.getPageBox(pageIndex);
            // Counts the signature dictionaries already in the PDF; each one moves the new field
            // one field-width further left.
            numExistingSignatures = sigDictionaries.size();

        } catch (IOException ex) {
            throw new IOException();

        } catch (InvalidPasswordException ex) {
            throw new InvalidPasswordException("Invalid password");
        }

        SignatureFieldParameters fieldParameters = new SignatureFieldParameters();
        imageParameters.setFieldParameters(fieldParameters);
        fieldParameters.setPage(pageIndex);

        // Page width is maxX minus minX. Example: width 595, offset right 20, field width 150 and
        // one existing signature give 595 - 20 - 2 * 150 = 275. With three existing signatures the
        // result is -25, which is off the page, and the position checker only logs it.
        fieldParameters.setOriginX(box.getMaxX() - box.getMinX() - baseParameters.getSignatureOffsetRight() - (numExistingSignatures + 1) * baseParameters.getSignatureWidth());
        // Uses the page height minus the bottom offset and the field height; for example, height
        // 842, offset bottom 30 and field height 80 give 732.
        fieldParameters.setOriginY(box.getMaxY() - box.getMinY() - baseParameters.getSignatureOffsetBottom() - baseParameters.getSignatureHeight());
        fieldParameters.setWidth(baseParameters.getSignatureWidth());
        fieldParameters.setHeight(baseParameters.getSignatureHeight());

        SignatureImageTextParameters textParameters = new SignatureImageTextParameters();
        textParameters.setText(getVisibleSignatureText(privateKey));
        textParameters.setTextColor(Color.BLACK);
        // Padding of 20 units keeps the text away from the edges of the field.
        textParameters.setPadding(20.0f);
        textParameters.setTextWrapping(TextWrapping.FONT_BASED);
        imageParameters.setTextParameters(textParameters);

        return imageParameters;
    }

    public String getVisibleSignatureText(DSSPrivateKeyEntry privateKey) {

        X509Certificate certificate = privateKey.getCertificate().getCertificate();
        String name = getUserFriendlyCertificateName(certificate);

        // The time uses the JVM default time zone and is read with new Date() when the appearance
        // is built, separately from the signing time in the parameters.
        Format formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String today = formatter.format(new Date());

        return "Signed by: " + name + "\n" + today;
    }

    public static String getUserFriendlyCertificateName(X509Certificate certificate) {

        try {
            // getName returns the RFC 2253 form. LdapName lists RDNs starting from the rightmost
            // one, so when there are several CN values, the one nearest the end of that string is
            // returned.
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

    public static PdfBoxNativeObjectFactory getPdfObjectFactory() {

        PdfBoxNativeObjectFactory pdfObjFactory = new PdfBoxNativeObjectFactory();

        PdfSignatureFieldPositionChecker pdfSignatureFieldPositionChecker = new PdfSignatureFieldPositionChecker();
        // LogOnStatusAlert makes both overlapping and off-page fields log a message rather than
        // stop signing, which matters because the field shifts left with every earlier signature.
        pdfSignatureFieldPositionChecker.setAlertOnSignatureFieldOverlap(new LogOnStatusAlert());
        pdfSignatureFieldPositionChecker.setAlertOnSignatureFieldOutsidePageDimensions(new LogOnStatusAlert());

        pdfObjFactory.setPdfSignatureFieldPositionChecker(pdfSignatureFieldPositionChecker);

        return pdfObjFactory;
    }
}

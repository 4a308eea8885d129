/*
 * Entry point that takes one Base64-encoded JSON request from its first argument and picks a
 * document provider from the request's Provider field. It fetches the document, signs it through
 * PAdESSignatureProvider with a key taken from the Windows certificate store, and saves the result
 * through the same provider. A request that parses as JSON makes the process resident: a later
 * launch hands its request to this instance's single-instance server, and SIGN_LOCK keeps the
 * initial and forwarded requests from running at the same time. With no request, or one that isn't
 * JSON, one request is handled and the process ends.
 */
package org.example;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.example.config.CustomException;
import org.example.enums.DocumentProviderTypes;
import org.example.models.BaseParameters;
import org.example.models.FalconParameters;
import org.example.models.MungosParameters;
import org.example.providers.FalconDocumentProvider;
import org.example.providers.ICertificateProvider;
import org.example.providers.IDocumentProvider;
import org.example.providers.ISignatureProvider;
import org.example.providers.LocalDocumentProvider;
import org.example.providers.MungosDocumentProvider;
import org.example.providers.PAdESSignatureProvider;
import org.example.providers.WindowsCertificateStoreProvider;
import org.example.runtime.SessionSecrets;
import org.example.runtime.SingleInstance;
import org.example.runtime.TraySupport;

public class Main {
    /**
     * Shared by the main thread's first request and the server callback's forwarded ones, so
     * processSignRequest never runs twice at once.
     */
    private static final Object SIGN_LOCK = new Object();

    public static void main(String[] args) throws Exception {

        // Catches what escapes any thread, including main. CustomException messages are shown as
        // they are; any other throwable shows only its class name.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (throwable instanceof CustomException) {
                JOptionPane.showMessageDialog(null, "Error: " + throwable.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, "An error has occurred: " + throwable.getClass().getName(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });

        // Stays empty when no argument is given, which leads to the one-shot path and the Local
        // provider below.
        String settingsJSON = "";

        if (args.length > 0) {
            // The argument may arrive as a URI carrying the scheme prefix, and only the text after
            // it is Base64. Invalid Base64 makes decode throw IllegalArgumentException, which the
            // handler above reports.
            String options = args[0].replace("owisdocsign:", "");
            byte[] data = Base64.getDecoder().decode(options);
            settingsJSON = new String(data, StandardCharsets.UTF_8);
        }

        // Resident mode is only activated when the caller passed a JSON request on
        // argv[0]. Without one, the request is handled once and the process ends.
        boolean stayResident = false;
        if (!settingsJSON.isEmpty()) {
            try {
                // Parsed only to test that it is JSON; the tree is discarded and
                // processSignRequest parses the text again.
                new ObjectMapper().readTree(settingsJSON);
                stayResident = true;
            } catch (Exception ignored) {
                // Not JSON — fall through to one-shot.
            }
        }

        // If another instance is already running, forward this request to it and exit.
        if (stayResident && SingleInstance.forwardIfRunning(settingsJSON)) {
            // The running instance handles the request, so this process exits before touching the
            // tray or the certificate store.
            return;
        }

        // The first tray callback disposes the icon, clears SessionSecrets and ends the JVM; the
        // second only clears SessionSecrets and leaves the process running.
        if (stayResident) {
            // Bring-up: tray icon, single-instance server, then the initial request.
            TraySupport.init(
                () -> { TraySupport.dispose(); SessionSecrets.clearAll(); System.exit(0); },
                SessionSecrets::clearAll);
            // safeProcessSignRequest already reports failures in dialogs; the extra catch keeps
            // any throwable from reaching the server's calling thread.
            SingleInstance.startServer(json -> {
                try { safeProcessSignRequest(json); } catch (Throwable ignored) {}
            });
            // Runs on the main thread after the server is up, so forwarded requests that arrive
            // meanwhile wait on SIGN_LOCK.
            safeProcessSignRequest(settingsJSON);
            // Stay resident until the user quits via the tray menu.
            CountDownLatch keepAlive = new CountDownLatch(1);
            // Nothing counts this local latch down, so the main thread parks here for good; the
            // process ends only through System.exit in the tray quit callback.
            keepAlive.await();
        } else {
            // Exceptions from the one-shot path propagate out of main to the default handler.
            processSignRequest(settingsJSON);
        }

    }

    /**
     * Runs one request from start to end: choose the provider, build its parameters, fetch the
     * bytes, get token and key, sign, then save. The order matters because saving needs the signed
     * bytes and, for Falcon, the thumbprint of the key that signed.
     */
    private static void processSignRequest(String settingsJSON) throws Exception {

        ObjectMapper objectMapper = new ObjectMapper();
        // A request may carry fields for any provider, so unknown properties are ignored;
        // UPPER_CAMEL_CASE maps a JSON key such as SignatureWidth to the signatureWidth property.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setPropertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE);

        // Empty input or a request without a Provider key stays Local; an unknown value also ends
        // up in the default branch below.
        String providerType = DocumentProviderTypes.Local;

        if (!settingsJSON.isEmpty()) {
            try {
                JsonNode jsonObject = objectMapper.readTree(settingsJSON);
                if (jsonObject.has("Provider")) {
                    providerType = jsonObject.get("Provider").asText();
                }
            } catch (Exception e) {
                // The failure is shown but not rethrown, so execution continues and readValue
                // below throws on the same text.
                JOptionPane.showMessageDialog(null, "An error occurred: " + e.getClass().getName(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        IDocumentProvider documentProvider = null;
        // An empty request still gets an object that can be extended with the configured defaults.
        BaseParameters baseParameters = new BaseParameters();

        if (!settingsJSON.isEmpty()) {
            baseParameters = objectMapper.readValue(settingsJSON, BaseParameters.class);
        }
        // Overwrites the five signature geometry fields with configured values, so any geometry in
        // the request is discarded.
        baseParameters.extendDefaultParameters();

        switch (providerType) {
            case DocumentProviderTypes.Falcon -> {
                // Reads the same JSON again as the subclass to pick up provider-specific fields;
                // the certificate and signature providers later get baseParameters, not this
                // object.
                FalconParameters falconParameters = objectMapper.readValue(settingsJSON, FalconParameters.class);
                falconParameters.extendDefaultParameters();
                documentProvider = new FalconDocumentProvider(falconParameters);
            }
            case DocumentProviderTypes.Mungos -> {
                MungosParameters mungosParameters = objectMapper.readValue(settingsJSON, MungosParameters.class);
                mungosParameters.extendDefaultParameters();
                documentProvider = new MungosDocumentProvider(mungosParameters);
            }
            default -> {
                // Local drops the request's own settings and rebuilds every base field from app
                // settings.
                baseParameters = BaseParameters.getDefaultBaseParameters();
                documentProvider = new LocalDocumentProvider(baseParameters);
            }
        }

        // Fetch the source file (from wherever documentProvider knows it lives)
        byte[] file = documentProvider.fetch();

        // Initialize certificate provider and retrieve signing credentials
        WindowsCertificateStoreProvider certificateProvider = new WindowsCertificateStoreProvider(baseParameters);
        // Token and private key come from the same provider instance; the thumbprint is derived
        // from that key and used only in the Falcon branch below.
        MSCAPISignatureToken token = certificateProvider.getToken();
        DSSPrivateKeyEntry privateKey = certificateProvider.getPrivateKey();
        String thumbprint = ICertificateProvider.getCertificateThumbprint(privateKey);

        // Initialize signature provider and sign the document
        ISignatureProvider signatureProvider = new PAdESSignatureProvider(baseParameters);
        // The signed document exists only in memory until save writes it.
        byte[] signedDocumentBytes = signatureProvider.sign(file, privateKey, token);

        // Save the signed document to its source location. Falcon additionally
        // receives the certificate thumbprint before saving.
        if (documentProvider instanceof FalconDocumentProvider falconDocumentProvider) {
            falconDocumentProvider.setCertificateThumbprint(thumbprint);
            falconDocumentProvider.save(signedDocumentBytes);
        } else {
            documentProvider.save(signedDocumentBytes);
        }
    }

    /**
     * Resident-mode wrapper that holds SIGN_LOCK for the whole request and turns any failure into
     * a dialog posted to the Swing event thread instead of throwing, so one failed request leaves
     * the instance running.
     */
    private static void safeProcessSignRequest(String json) {
        synchronized (SIGN_LOCK) {
            try {
                processSignRequest(json);
            } catch (CustomException ce) {
                // Same message rules as the default handler: a CustomException shows its message,
                // anything else only its class name.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                        "Error: " + ce.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
            } catch (Throwable t) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                        "An error has occurred: " + t.getClass().getName(), "Error", JOptionPane.ERROR_MESSAGE));
            }
        }
    }

}

/*
 * Supplies the private key entry used for signing and the token that signs with it, plus a shared
 * helper that identifies a certificate by the SHA-1 hex of its DER encoding.
 */
package org.example.providers;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.security.cert.CertificateEncodingException;

import org.apache.commons.codec.digest.DigestUtils;

public interface ICertificateProvider {

    DSSPrivateKeyEntry getPrivateKey() throws Exception;
    SignatureTokenConnection getToken() throws Exception;

    static String getCertificateThumbprint(DSSPrivateKeyEntry privateKey) throws CertificateEncodingException {
        return DigestUtils.sha1Hex(privateKey.getCertificate().getCertificate().getEncoded());
    }
}

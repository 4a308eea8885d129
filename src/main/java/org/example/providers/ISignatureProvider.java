/*
 * Turns document bytes into signed bytes, using a key entry and the Windows MSCAPI token that
 * holds that key.
 */
package org.example.providers;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;

public interface ISignatureProvider {

    byte[] sign(byte[] file, DSSPrivateKeyEntry privateKey, MSCAPISignatureToken token) throws Exception;
}

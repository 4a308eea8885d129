/*
 * Abstracts where the unsigned PDF bytes come from and where the signed bytes go.
 */
package org.example.providers;

public interface IDocumentProvider {

    byte[] fetch() throws Exception;
    void save(byte[] file) throws Exception;
}

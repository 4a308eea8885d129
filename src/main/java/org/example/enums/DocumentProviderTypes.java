/*
 * String constants compared with the request's Provider value to choose the document provider.
 */
package org.example.enums;

public class DocumentProviderTypes {
    public static final String Local = "Local";
    public static final String Falcon = "Falcon";
    public static final String Mungos = "Mungos";

    private DocumentProviderTypes() {
        // Prevent instantiation
    }
}

/*
 * Adds Mungos-specific request fields: a document id and location, an action id, and a processing
 * endpoint with its secret, all read by Jackson from the request JSON. Omitted ids stay -1 and
 * omitted strings stay empty.
 */
package org.example.models;

public class MungosParameters extends BaseParameters {

    private int documentId = -1;
    private String documentLocation = "";
    private int actionId = -1;
    /**
     * Both processing fields start empty rather than null, so a getter returns an empty string
     * when the request omits the field.
     */
    private String documentProcessingEndpoint = "";
    private String documentProcessingSecret = "";

    public int getDocumentId() { return this.documentId; }
    public void setDocumentId(int documentId) { this.documentId = documentId; }

    public String getDocumentLocation() { return this.documentLocation; }
    public void setDocumentLocation(String documentLocation) { this.documentLocation = documentLocation; }

    public int getActionId() { return this.actionId; }
    public void setActionId(int actionId) { this.actionId = actionId; }

    public String getDocumentProcessingEndpoint() { return this.documentProcessingEndpoint; }
    public void setDocumentProcessingEndpoint(String documentProcessingEndpoint) { this.documentProcessingEndpoint = documentProcessingEndpoint; }

    public String getDocumentProcessingSecret() { return this.documentProcessingSecret; }
    public void setDocumentProcessingSecret(String documentProcessingSecret) { this.documentProcessingSecret = documentProcessingSecret; }
}

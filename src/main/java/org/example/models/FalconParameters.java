/*
 * Adds Falcon-specific request fields to the shared parameters, filled by Jackson from the same
 * request JSON under keys such as DocumentId and InstanceLocation. Fields the request omits keep
 * their defaults: -1 for ids and empty strings for text.
 */
package org.example.models;

public class FalconParameters extends BaseParameters {

    /**
     * Stays -1 when the request omits DocumentId; contentId works the same way.
     */
    private int documentId = -1;
    private String documentLocation = "";
    private String documentOriginCode = "";
    private String contentTypeCode = "";
    private int contentId = -1;
    private String fileName = "";
    /**
     * A plain String from the request, separate from the MSCAPISignatureToken that Main gets from
     * the certificate provider.
     */
    private String token = "";
    private String instanceLocation = "";
    private String origin = "";

    public int getDocumentId() { return this.documentId; }
    public void setDocumentId(int documentId) { this.documentId = documentId; }

    public String getDocumentLocation() { return this.documentLocation; }
    public void setDocumentLocation(String documentLocation) { this.documentLocation = documentLocation; }

    public String getDocumentOriginCode() { return this.documentOriginCode; }
    public void setDocumentOriginCode(String documentOriginCode) { this.documentOriginCode = documentOriginCode; }

    public String getContentTypeCode() { return this.contentTypeCode; }
    public void setContentTypeCode(String contentTypeCode) { this.contentTypeCode = contentTypeCode; }

    public int getContentId() { return this.contentId; }
    public void setContentId(int contentId) { this.contentId = contentId; }

    public String getFileName() { return this.fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getToken() { return this.token; }
    public void setToken(String token) { this.token = token; }

    public String getInstanceLocation() { return this.instanceLocation; }
    public void setInstanceLocation(String instanceLocation) { this.instanceLocation = instanceLocation; }

    public String getOrigin() { return this.origin; }
    public void setOrigin(String origin) { this.origin = origin; }

}

/*
 * Moves a document's bytes to and from an HTTP service under the configured instance location.
 * fetch() sends a GET with the document's identifying fields as query parameters and returns the
 * response body. save() POSTs the bytes back as multipart form data carrying the same fields plus
 * a certificate thumbprint. Both go through send(), which adds a bearer token when one is set and
 * treats any status other than 200 as a failure. Call setCertificateThumbprint before save() for a
 * thumbprint to be sent.
 */
package org.example.providers;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.example.models.FalconParameters;

public class FalconDocumentProvider implements IDocumentProvider {

    private final FalconParameters parameters;
    /**
     * This stays empty until the setter is called, so save() otherwise sends an empty
     * CertificateThumbprint field.
     */
    private String certificateThumbprint = "";

    public FalconDocumentProvider(FalconParameters parameters) {

        this.parameters = parameters;
    }

    public void setCertificateThumbprint(String certificateThumbprint) {

        this.certificateThumbprint = certificateThumbprint;
    }

    @Override
    public byte[] fetch() throws Exception {

        // Text fields are URL-encoded, so a location of "a b/c" becomes "a+b%2Fc". The two ids are
        // appended as their plain string form. A null text field becomes the literal text null,
        // because encode passes its input through String.valueOf.
        String requestUrl = parameters.getInstanceLocation() + "/FalconDigitalSignature?documentId=" + parameters.getDocumentId()
            + "&location=" + encode(parameters.getDocumentLocation())
            + "&documentOriginCode=" + encode(parameters.getDocumentOriginCode())
            + "&contentTypeCode=" + encode(parameters.getContentTypeCode())
            + "&contentId=" + parameters.getContentId()
            + "&origin=" + encode(parameters.getOrigin());

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(requestUrl))
            .GET();

        return send(requestBuilder, HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    @Override
    public void save(byte[] file) throws Exception {

        String requestUrl = parameters.getInstanceLocation() + "/FalconDigitalSignature";
        // A null or empty file name falls back to document.pdf, so the upload part always has a
        // filename.
        String fileName = parameters.getFileName() == null || parameters.getFileName().isEmpty() ? "document.pdf" : parameters.getFileName();

        // One fixed boundary separates every part and must match the boundary declared in the
        // Content-Type header below.
        String boundary = "----Boundary";
        String lineBreak = "\r\n";

        // File part first, then the text fields
        String preamble = "--" + boundary + lineBreak
            + "Content-Disposition: form-data; name=\"UploadFile\"; filename=\"" + fileName + "\"" + lineBreak
            + "Content-Type: application/octet-stream" + lineBreak
            + lineBreak;

        // A LinkedHashMap keeps insertion order, so the fields go out in exactly the order they
        // are put here.
        Map<String, String> formFields = new LinkedHashMap<>();
        formFields.put("DocumentId", String.valueOf(parameters.getDocumentId()));
        formFields.put("Location", parameters.getDocumentLocation());
        formFields.put("DocumentOriginCode", parameters.getDocumentOriginCode());
        formFields.put("ContentTypeCode", parameters.getContentTypeCode());
        formFields.put("ContentId", String.valueOf(parameters.getContentId()));
        formFields.put("Origin", parameters.getOrigin());
        formFields.put("CertificateThumbprint", certificateThumbprint);

        StringBuilder textParts = new StringBuilder();
        for (Map.Entry<String, String> field : formFields.entrySet()) {
            // Each part opens with a CRLF that also ends the previous part's content. For that
            // reason no value, including the file bytes, is followed by its own line break.
            textParts.append(lineBreak).append("--").append(boundary).append(lineBreak)
                .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"").append(lineBreak)
                .append(lineBreak)
                .append(field.getValue());
        }
        // The closing delimiter is the boundary followed by two dashes.
        textParts.append(lineBreak).append("--").append(boundary).append("--").append(lineBreak);

        ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
        requestBody.writeBytes(preamble.getBytes(StandardCharsets.UTF_8));
        // The file bytes are written raw between the preamble and the text parts, so binary
        // content is never passed through a character encoding.
        requestBody.writeBytes(file);
        requestBody.writeBytes(textParts.toString().getBytes(StandardCharsets.UTF_8));

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(requestUrl))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(requestBody.toByteArray()));

        // The body is read as a String so that send() can put it in the error message. On success
        // it is discarded.
        send(requestBuilder, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The token header is added to the caller's builder before it is built. A new client is made
     * for every request and asks for HTTP/2. A response of 201 or 204 still throws, because only
     * 200 counts as success.
     */
    private <T> HttpResponse<T> send(HttpRequest.Builder requestBuilder, HttpResponse.BodyHandler<T> bodyHandler) throws Exception {

        if (parameters.getToken() != null && !parameters.getToken().isEmpty()) {
            requestBuilder.header("Authorization", "Bearer " + parameters.getToken());
        }

        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
        HttpResponse<T> response = client.send(requestBuilder.build(), bodyHandler);

        if (response.statusCode() != 200) {
            throw new Exception("Error: " + response.statusCode() + " - " + response.body());
        }
        return response;
    }

    private static String encode(String value) {

        // String.valueOf turns null into "null" here, rather than letting URLEncoder fail on a
        // null argument.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}

/*
 * Moves a document to and from an HTTP document-processing service at the configured endpoint's
 * MungosDigitalSignature path. fetch and save take the document id, location and action id from
 * the shared parameters object and hand them to the GET and multipart POST methods. Both requests
 * add the X-Client-Secret header only when a non-empty secret is configured. Both treat any status
 * other than 200 as a failure and throw.
 */
package org.example.providers;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.example.models.MungosParameters;

public class MungosDocumentProvider implements IDocumentProvider {

    private final MungosParameters parameters;

    public MungosDocumentProvider(MungosParameters parameters) {

        this.parameters = parameters;
    }

    @Override
    public byte[] fetch() throws Exception {

        return getOwisFile(parameters.getDocumentId(), parameters.getDocumentLocation());
    }

    @Override
    public void save(byte[] file) throws Exception {

        // The uploaded part is always named document.pdf, whatever the bytes hold, and the ids and
        // location travel as separate form fields.
        postOwisFile(file, "document.pdf", parameters.getDocumentId(), parameters.getDocumentLocation(), parameters.getActionId());
    }

    public byte[] getOwisFile(int documentId, String location) throws Exception {

        String baseUrl = parameters.getDocumentProcessingEndpoint();
        // Only location is URL-encoded, and String.valueOf turns a null location into the text
        // null. Example: documentId 42 and location "A B" give ?documentId=42&location=A+B,
        // because URLEncoder encodes a space as a plus.
        String requestUrl = baseUrl + "/MungosDigitalSignature?documentId=" + documentId + "&location="
            + URLEncoder.encode(String.valueOf(location), StandardCharsets.UTF_8);

        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(requestUrl))
            .GET();

        if (parameters.getDocumentProcessingSecret() != null && !parameters.getDocumentProcessingSecret().isEmpty()) {
            requestBuilder.header("X-Client-Secret", parameters.getDocumentProcessingSecret());
        }

        HttpRequest request = requestBuilder.build();

        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

        // Only exactly 200 counts as success; the whole body is then read into memory, and
        // try-with-resources closes the stream.
        if (response.statusCode() == 200) {
            try (InputStream inputStream = response.body()) {
                return inputStream.readAllBytes();
            }

        } else {
            throw new Exception("Error: " + response.statusCode() + " - " + response.body());
        }
    }

    public void postOwisFile(byte[] file, String fileName, int documentId, String location, int actionId) throws Exception {

        String baseUrl = parameters.getDocumentProcessingEndpoint();
        String requestUrl = baseUrl + "/MungosDigitalSignature";

        // The boundary is fixed, and the same value must appear in the Content-Type header below
        // so the server can split the parts.
        String boundary = "----Boundary";
        String lineBreak = "\r\n";

        StringBuilder multipartData = new StringBuilder();
        // File part - write only metadata, not the file content
        multipartData.append("--").append(boundary).append(lineBreak)
            .append("Content-Disposition: form-data; name=\"UploadFile\"; filename=\"").append(fileName).append("\"").append(lineBreak)
            .append("Content-Type: application/octet-stream").append(lineBreak)
            .append(lineBreak);

        // Convert metadata to byte array
        byte[] preamble = multipartData.toString().getBytes(StandardCharsets.UTF_8);

        // Text fields sent after the file content
        Map<String, String> formFields = Map.of(
            "DocumentId", String.valueOf(documentId),
            "Location", location,
            "ActionId", String.valueOf(actionId)
        );

        // Map.of rejects null values, so a null location throws NullPointerException before any
        // request is sent; its iteration order is unspecified, which only changes the order of the
        // text parts.
        StringBuilder textParts = new StringBuilder();
        for (Map.Entry<String, String> field : formFields.entrySet()) {
            // Each field begins with a CRLF that ends the previous part's content (the raw file
            // bytes, for the first field), then the boundary line, the headers and a blank line.
            textParts.append(lineBreak).append("--").append(boundary).append(lineBreak)
                .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"").append(lineBreak)
                .append(lineBreak)
                .append(field.getValue());
        }
        // The boundary followed by two dashes is the closing delimiter that marks the end of the
        // multipart body.
        textParts.append(lineBreak).append("--").append(boundary).append("--").append(lineBreak);

        byte[] textData = textParts.toString().getBytes(StandardCharsets.UTF_8);

        // Combine preamble (metadata), file content, and text parts into a single byte array
        byte[] requestBody = new byte[preamble.length + file.length + textData.length];
        System.arraycopy(preamble, 0, requestBody, 0, preamble.length);
        // The file goes in raw between the preamble and the text parts. Example: a 100-byte
        // preamble, a 5000-byte file and 300 bytes of text give a 5400-byte body, with the file at
        // offsets 100 to 5099.
        System.arraycopy(file, 0, requestBody, preamble.length, file.length);
        System.arraycopy(textData, 0, requestBody, preamble.length + file.length, textData.length);

        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(requestUrl))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(requestBody));

        if (parameters.getDocumentProcessingSecret() != null && !parameters.getDocumentProcessingSecret().isEmpty()) {
            requestBuilder.header("X-Client-Secret", parameters.getDocumentProcessingSecret());
        }

        HttpRequest request = requestBuilder.build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != 200) {
            throw new Exception("Error: " + response.statusCode() + " - " + response.body());
        }
    }
}

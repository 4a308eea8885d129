/*
 * Stand-in for the Falcon and Mungos document servers, not part of the program.
 * java stubs.DocumentServer PORT FOLDER MUNGOS_SECRET FALCON_TOKEN
 * Listens on the loopback address; a document is the file FOLDER/<location>/<documentId>.pdf.
 * GET answers it, a multipart POST (UploadFile, DocumentId, Location, ...) replaces it with the upload.
 * /MungosDigitalSignature wants X-Client-Secret: MUNGOS_SECRET, /FalconDigitalSignature
 * wants Authorization: Bearer FALCON_TOKEN (no header where they are empty).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DocumentServer {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
        System.out.println("Document server on port " + args[0] + ", documents in " + args[1]);
    }

    public static HttpServer start(int port, Path folder, String mungosSecret, String falconToken) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/MungosDigitalSignature", exchange -> handle(exchange, folder, "X-Client-Secret", mungosSecret));
        server.createContext("/FalconDigitalSignature",
            exchange -> handle(exchange, folder, "Authorization", falconToken.isEmpty() ? "" : "Bearer " + falconToken));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path folder, String header, String expected) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, String> fields = new HashMap<>();
        byte[] upload = null;
        if (method.equals("GET")) {
            String query = Objects.requireNonNullElse(exchange.getRequestURI().getRawQuery(), "");
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                fields.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        } else {
            // Multipart body, read byte for byte as ISO-8859-1 so that the file part stays intact
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote(boundary))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                Matcher name = NAME.matcher(part);
                if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                    continue;
                }
                String content = part.substring(headersEnd + 4, part.length() - 2);
                if (part.substring(0, headersEnd).contains("filename=")) {
                    upload = content.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        String id = fields.getOrDefault("documentId", fields.get("DocumentId"));
        String location = fields.getOrDefault("location", fields.getOrDefault("Location", ""));
        Path document = folder.resolve(location).resolve(id + ".pdf");
        byte[] answer = new byte[0];
        int status;
        if (!expected.equals(Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst(header), ""))) {
            status = 401;
        } else if (!Files.isRegularFile(document)) {
            status = 404;
        } else if (upload == null) {
            answer = Files.readAllBytes(document);
            status = 200;
        } else {
            Files.write(document, upload);
            status = 200;
        }

        String thumbprint = fields.containsKey("CertificateThumbprint") ? " CertificateThumbprint=" + fields.get("CertificateThumbprint") : "";
        System.out.println(method + " " + exchange.getRequestURI().getPath() + " " + document + " -> " + status + thumbprint);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}

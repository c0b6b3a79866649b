package net.obnevex.nrepo;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Starts the program through NRepoMain.main, once a test class (each runs in a JVM of its own), and
 * sends it requests.
 */
public final class TestServer {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Writes the files, given as name and content pairs, under a new temporary folder, and the
     * settings with ROOT replaced by that folder; then starts the server on those settings.
     */
    public static Path start(String settings, String... files) throws IOException {
        Path root = Files.createTempDirectory("nrepo");
        // Files come as name, content pairs; an odd count makes files[i + 1] run past the end and
        // throw.
        for (int i = 0; i < files.length; i += 2) {
            Path file = root.resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        Path config = root.resolve("nrepo.tson");
        // Every occurrence of ROOT in the settings text is replaced, not only whole words.
        Files.writeString(config, settings.replace("ROOT", root.toString()));
        // The property has to be set before main runs, since that is where the settings file is
        // found.
        System.setProperty("nrepo.config", config.toString());
        NRepoMain.main(new String[0]);
        return root;
    }

    public static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        // Requests always go to localhost:8080, whatever settings start was given.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:8080" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // HttpRequest.Builder.headers refuses an empty array, so it is called only when name,
        // value pairs are given.
        if (headers.length > 0) {
            b.headers(headers);
        }
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static String basic(String user, String password) {
        // getBytes uses the platform charset, which matters only for non-ASCII names or passwords.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }
}

// Stand-in server for the app's made-up hosts: reads its data files (stubs/server/data, relative
// to the working directory, or the folder named by the system property standin.data).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Data {

    private Data() {
    }

    public static Path dir() {
        return Paths.get(System.getProperty("standin.data", "stubs/server/data"));
    }

    /** The file's bytes, or null when there is no such file. */
    public static byte[] bytes(String name) throws IOException {
        Path file = dir().resolve(name).normalize();
        return file.startsWith(dir().normalize()) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    public static String text(String name) throws IOException {
        byte[] bytes = bytes(name);
        if (bytes == null) {
            throw new IOException("no data file " + name);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static JsonElement json(String name) throws IOException {
        return JsonParser.parseString(text(name));
    }

    /** Serves data/<path> (the request path without its leading slash); 404 when missing. */
    public static StandInServer.Response serve(String path) throws IOException {
        byte[] bytes = bytes(path.startsWith("/") ? path.substring(1) : path);
        if (bytes == null) {
            return StandInServer.Response.notFound(path);
        }
        return new StandInServer.Response(200, contentType(path), bytes);
    }

    static String contentType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        }
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (path.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }
}

package com.melberex.finance;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads a page that the app loads from the stand-in server; a 404 or other error fails. */
public final class Served {

    private Served() {
    }

    public static String page(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(url, e);
        }
    }
}

// Stand-in for the Google Translate v2 server: answers the two calls the app's client makes
// (translate; list languages) on a loopback port, handing the translation on to apertium (the
// source is English, the language of the OCR data) and naming languages with java.util.Locale.
package com.dordevan.instantcamtranslator.host;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TranslateServer {
    private static final String SOURCE = "en";

    /** Starts a server on a free loopback port and returns its address. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", TranslateServer::answer);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private static void answer(HttpExchange exchange) throws IOException {
        // A long request comes as a POST form.
        Map<String, String> params = new HashMap<>();
        // Query and body are parsed alike. A repeated key keeps its last value, so only one q is
        // translated, where Google answers each q.
        String form = exchange.getRequestURI().getRawQuery() + "&"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                params.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        String target = params.get("target");
        // Keys, source and format are ignored, and every answer is 200, unlike Google's service.
        Object data = exchange.getRequestURI().getPath().endsWith("/languages")
                ? Map.of("languages", languages(target))
                : Map.of("translations", List.of(Map.of("translatedText", translate(params.get("q"), target))));
        byte[] body = JacksonFactory.getDefaultInstance().toByteArray(Map.of("data", data));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String translate(String text, String target) throws IOException {
        // apertium -u leaves unknown words unmarked. The pair runs from English to the target's
        // three-letter code, so es gives eng-spa.
        return target.equals(SOURCE) ? text : run(text, "apertium", "-u", "eng-" + new Locale(target).getISO3Language());
    }

    /** English and every language an installed eng-* apertium mode reaches, named in the target language. */
    private static List<Map<String, String>> languages(String target) throws IOException {
        List<String> codes = new ArrayList<>(List.of(SOURCE));
        for (String mode : run("", "apertium", "-l").split("\\s+")) {
            for (String code : Locale.getISOLanguages()) {
                if (mode.equals("eng-" + new Locale(code).getISO3Language())) {
                    codes.add(code);
                }
            }
        }
        List<Map<String, String>> languages = new ArrayList<>();
        for (String code : codes) {
            languages.add(Map.of("language", code, "name", new Locale(code).getDisplayLanguage(new Locale(target))));
        }
        return languages;
    }

    private static String run(String input, String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }
}

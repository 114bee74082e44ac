/*
 * Stand-in for the firmware update server that the device info screen asks: a small HTTP server on
 * loopback, answering from the firmware files of a folder. Each file (*.fw) is a properties text
 * with model, versionCode, versionName and releaseNote. Point the app at it with the setting
 * linkbell.fw_check_url = getCheckUrl().
 */
package com.rallaria.fwserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirmwareUpdateServer {
    private final HttpServer mServer;
    private final File mFirmwareDir;

    public FirmwareUpdateServer(File firmwareDir) throws IOException {
        mFirmwareDir = firmwareDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/fw/check.php", this::check);
        mServer.createContext("/fw/download/", this::download);
        mServer.start();
    }

    private String baseUrl() {
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    public String getCheckUrl() {
        return baseUrl() + "/fw/check.php";
    }

    public void stop() {
        mServer.stop(0);
    }

    private static Properties load(File file) throws IOException {
        Properties firmware = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            firmware.load(in);
        }
        return firmware;
    }

    /**
     * The newest firmware for the model, when it is newer than the version code asked about.
     */
    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int current;
        try {
            current = Integer.parseInt(query.get("version_code"));
        } catch (NumberFormatException e) {
            send(exchange, 400, "bad version_code".getBytes(StandardCharsets.UTF_8));
            return;
        }

        File newest = null;
        int newestCode = current;
        File[] files = mFirmwareDir.listFiles((dir, name) -> name.endsWith(".fw"));
        for (File file : files == null ? new File[0] : files) {
            Properties firmware = load(file);
            int code = Integer.parseInt(firmware.getProperty("versionCode").trim());
            if (firmware.getProperty("model", "").trim().equals(query.get("model_name")) && code > newestCode) {
                newest = file;
                newestCode = code;
            }
        }

        try {
            JSONObject answer = new JSONObject().put("has_new_version", newest == null ? 0 : 1);
            if (newest != null) {
                Properties firmware = load(newest);
                answer.put("version_code", newestCode)
                        .put("version_name", firmware.getProperty("versionName").trim())
                        .put("download_url", baseUrl() + "/fw/download/" + newest.getName())
                        .put("release_note", firmware.getProperty("releaseNote", "").trim());
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(mFirmwareDir, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

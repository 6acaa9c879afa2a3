// Stands in for the Dropbox SDK's OkHttp3Requestor (same name; this class comes before the SDK jar and
// shadows it). Instead of sending the SDK's requests to Dropbox it answers the calls the app makes
// (files/list_folder, files/upload, files/download, files/delete, users/get_current_account) from a
// flat folder on this machine: system property clockplus.dropbox.dir, default
// ${java.io.tmpdir}/clockplus-dropbox. The account's e-mail is clockplus.dropbox.email.
package com.dropbox.core.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.OkHttpClient;

public class OkHttp3Requestor extends HttpRequestor {

    /**
     * The client argument is ignored and nothing goes over the network, unlike the SDK's
     * requestor, which sends every request through this client.
     */
    public OkHttp3Requestor(OkHttpClient client) {
    }

    /**
     * Returns a plain OkHttpClient, unlike the SDK's version, which configures its own default
     * timeouts on the client.
     */
    public static OkHttpClient defaultOkHttpClient() {
        return new OkHttpClient();
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        // Every GET fails with an IOException here, where the SDK's requestor would send it.
        throw new IOException("Not served here: GET " + url);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        // Every PUT fails with an IOException here, where the SDK's requestor would send it.
        throw new IOException("Not served here: PUT " + url);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
        String endpoint = url.substring(url.indexOf("/2/") + 3);
        String arg = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                arg = header.getValue();
            }
        }
        return new FolderUploader(endpoint, arg);
    }

    /** Collects the request body (into a temporary file for uploads) and answers on finish(). */
    private static class FolderUploader extends Uploader {
        private final String endpoint;
        private final String arg;
        private final File upload;
        private final OutputStream body;

        FolderUploader(String endpoint, String arg) throws IOException {
            this.endpoint = endpoint;
            this.arg = arg;
            upload = endpoint.equals("files/upload") ? File.createTempFile("clockplus-dropbox", ".part") : null;
            body = upload != null ? new FileOutputStream(upload) : new ByteArrayOutputStream();
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        @Override
        public void close() {
            try {
                body.close();
            } catch (IOException ignored) {
            }
            if (upload != null) {
                upload.delete();
            }
        }

        @Override
        public void abort() {
            close();
        }

        @Override
        public Response finish() throws IOException {
            body.close();
            synchronized (OkHttp3Requestor.class) {
                return answer();
            }
        }

        private Response answer() throws IOException {
            String json = arg != null ? arg
                    : new String(((ByteArrayOutputStream) body).toByteArray(), StandardCharsets.UTF_8);
            JsonObject args = json.trim().startsWith("{") ? JsonParser.parseString(json).getAsJsonObject() : new JsonObject();
            String path = args.has("path") ? args.get("path").getAsString() : "";
            File file = find(path);
            switch (endpoint) {
                case "files/list_folder": {
                    JsonArray entries = new JsonArray();
                    // Lists the whole flat folder in one page with has_more false, whatever path
                    // or recursive flag the request names; Dropbox lists only the folder asked
                    // for.
                    File[] files = dir().listFiles(File::isFile);
                    for (File f : files == null ? new File[0] : files) {
                        entries.add(metadata(f));
                    }
                    JsonObject result = new JsonObject();
                    result.add("entries", entries);
                    result.addProperty("cursor", "cursor-" + System.currentTimeMillis());
                    result.addProperty("has_more", false);
                    return json(200, result);
                }
                case "files/upload": {
                    if (file == null) {
                        file = new File(dir(), path.substring(path.lastIndexOf('/') + 1));
                    }
                    // Always replaces a stored file of the same name, whatever write mode the
                    // request gives, unlike Dropbox, whose add mode can reject the upload as a
                    // conflict.
                    Files.move(upload.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return json(200, metadata(file));
                }
                case "files/download": {
                    if (file == null) {
                        return notFound("path");
                    }
                    Map<String, List<String>> headers = new HashMap<>();
                    headers.put("content-type", Collections.singletonList("application/octet-stream"));
                    headers.put("dropbox-api-result", Collections.singletonList(metadata(file).toString()));
                    return new Response(200, new FileInputStream(file), headers);
                }
                case "files/delete": {
                    if (file == null) {
                        return notFound("path_lookup");
                    }
                    JsonObject metadata = metadata(file);
                    file.delete();
                    return json(200, metadata);
                }
                case "users/get_current_account":
                    return json(200, account());
                default:
                    return new Response(400, new ByteArrayInputStream(("Unknown endpoint " + endpoint)
                            .getBytes(StandardCharsets.UTF_8)), new HashMap<String, List<String>>());
            }
        }
    }

    static File dir() {
        File dir = new File(System.getProperty("clockplus.dropbox.dir",
                System.getProperty("java.io.tmpdir") + "/clockplus-dropbox"));
        dir.mkdirs();
        return dir;
    }

    /** The stored file for "/name", matched without regard to case as Dropbox does; null if none. */
    static File find(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        File[] files = dir().listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            if (!name.isEmpty() && file.getName().equalsIgnoreCase(name)) {
                return file;
            }
        }
        return null;
    }

    /** FileMetadata as the SDK's serializer reads it. */
    static JsonObject metadata(File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = format.format(new Date(file.lastModified()));
        String name = file.getName();
        JsonObject metadata = new JsonObject();
        metadata.addProperty(".tag", "file");
        metadata.addProperty("name", name);
        metadata.addProperty("path_lower", "/" + name.toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", "/" + name);
        metadata.addProperty("id", "id:" + UUID.nameUUIDFromBytes(
                name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        metadata.addProperty("client_modified", modified);
        metadata.addProperty("server_modified", modified);
        metadata.addProperty("rev", String.format("%09x", file.lastModified()));
        metadata.addProperty("size", file.length());
        metadata.addProperty("is_downloadable", true);
        return metadata;
    }

    /** FullAccount as the SDK's serializer reads it. */
    static JsonObject account() {
        String email = System.getProperty("clockplus.dropbox.email", "clockplus@example.com");
        JsonObject name = new JsonObject();
        name.addProperty("given_name", "Vault");
        name.addProperty("surname", "User");
        name.addProperty("familiar_name", "Vault");
        name.addProperty("display_name", "Vault User");
        name.addProperty("abbreviated_name", "VU");
        JsonObject accountType = new JsonObject();
        accountType.addProperty(".tag", "basic");
        JsonObject rootInfo = new JsonObject();
        rootInfo.addProperty(".tag", "user");
        rootInfo.addProperty("root_namespace_id", "1");
        rootInfo.addProperty("home_namespace_id", "1");
        JsonObject account = new JsonObject();
        // account_id is exactly 40 characters: "dbid:" and 35 more.
        account.addProperty("account_id", "dbid:" + UUID.nameUUIDFromBytes(
                email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "") + "AAA");
        account.add("name", name);
        account.addProperty("email", email);
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "https://www.dropbox.com/referrals/clockplus");
        account.addProperty("is_paired", false);
        account.add("account_type", accountType);
        account.add("root_info", rootInfo);
        return account;
    }

    /** A 409 route error: {"error": {".tag": tag, tag: {".tag": "not_found"}}}. */
    static Response notFound(String tag) {
        JsonObject lookup = new JsonObject();
        lookup.addProperty(".tag", "not_found");
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        error.add(tag, lookup);
        JsonObject result = new JsonObject();
        result.addProperty("error_summary", tag + "/not_found/");
        result.add("error", error);
        return json(409, result);
    }

    static Response json(int status, JsonObject json) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("content-type", Collections.singletonList("application/json"));
        InputStream body = new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8));
        return new Response(status, body, headers);
    }
}

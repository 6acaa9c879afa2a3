// Stands in for google-http-client-android's AndroidHttp. Instead of a network transport it returns one
// that answers the Drive v3 calls the app makes (files list / create / get alt=media / delete,
// resumable uploads) from a folder on this machine: system property clockplus.drive.dir,
// default ${java.io.tmpdir}/clockplus-drive. Each file is <id> (content) plus <id>.json (metadata).
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class AndroidHttp {

    public static HttpTransport newCompatibleTransport() {
        return new HttpTransport() {
            @Override
            protected LowLevelHttpRequest buildRequest(String method, String url) {
                return new Request(method, url);
            }
        };
    }

    private static final String UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files";
    /** Resumable uploads in progress: upload_id -> metadata of the file being written. */
    private static final Map<String, JsonObject> sessions = new HashMap<>();

    static File dir() {
        File dir = new File(System.getProperty("clockplus.drive.dir",
                System.getProperty("java.io.tmpdir") + "/clockplus-drive"));
        dir.mkdirs();
        return dir;
    }

    private static class Request extends LowLevelHttpRequest {
        private final String method;
        private final GenericUrl url;
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Request(String method, String url) {
            this.method = method;
            this.url = new GenericUrl(url);
        }

        @Override
        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        private byte[] body() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (getStreamingContent() != null) {
                getStreamingContent().writeTo(out);
            }
            byte[] bytes = out.toByteArray();
            if ("gzip".equals(getContentEncoding())) {
                InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
                out.reset();
                copy(in, out);
                bytes = out.toByteArray();
            }
            return bytes;
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            synchronized (sessions) {
                return answer();
            }
        }

        private Response answer() throws IOException {
            String path = url.getRawPath();
            String uploadType = (String) url.getFirst("uploadType");
            if (path.endsWith("/drive/v3/files") && method.equals("GET")) {
                // All matching files come back in one page with every stored field, whatever
                // pageSize, pageToken or fields the request names; Drive pages its results and
                // trims them to the fields asked for.
                return list((String) url.getFirst("q"), (String) url.getFirst("spaces"));
            }
            if (path.endsWith("/drive/v3/files") && method.equals("POST")) {
                if (uploadType == null) {
                    return Response.json(200, save(newFile(body())));
                }
                // The client uploads content in resumable sessions.
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                JsonObject meta = newFile(body());
                if (!meta.has("mimeType") && headers.containsKey("X-Upload-Content-Type")) {
                    meta.addProperty("mimeType", headers.get("X-Upload-Content-Type"));
                }
                sessions.put(uploadId, meta);
                Response response = new Response(200, null, new byte[0]);
                response.header("Location", UPLOAD_URL + "?uploadType=resumable&upload_id=" + uploadId);
                return response;
            }
            if (path.endsWith("/drive/v3/files") && method.equals("PUT")) {
                return resume((String) url.getFirst("upload_id"));
            }
            Matcher m = Pattern.compile(".*/drive/v3/files/([^/]+)").matcher(path);
            File metaFile = new File(dir(), (m.matches() ? m.group(1) : "") + ".json");
            if (!m.matches() || !metaFile.exists()) {
                return notFound(m.matches() ? m.group(1) : path);
            }
            String id = m.group(1);
            if (method.equals("DELETE")) {
                new File(dir(), id).delete();
                metaFile.delete();
                return new Response(204, null, new byte[0]);
            }
            if (method.equals("GET") && "media".equals(url.getFirst("alt"))) {
                return new Response(200, read(id).get("mimeType").getAsString(),
                        Files.readAllBytes(new File(dir(), id).toPath()));
            }
            // A metadata GET without alt=media, and any PATCH, get 404 here, while Drive answers
            // them with the file's metadata.
            return notFound(path);
        }

        // A chunk of a resumable upload; Content-Range is "bytes a-b/total", "bytes a-b/*" or "bytes */total".
        private Response resume(String uploadId) throws IOException {
            JsonObject meta = sessions.get(uploadId);
            if (meta == null) {
                return notFound(uploadId);
            }
            Matcher range = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)")
                    .matcher(headers.getOrDefault("Content-Range", "bytes */0"));
            range.matches();
            File content = new File(dir(), meta.get("id").getAsString());
            try (OutputStream out = new FileOutputStream(content, range.group(2) != null && !range.group(2).equals("0"))) {
                out.write(body());
            }
            boolean last = !range.group(4).equals("*")
                    && (range.group(3) == null || Long.parseLong(range.group(3)) + 1 == Long.parseLong(range.group(4)));
            if (!last) {
                Response response = new Response(308, null, new byte[0]);
                response.header("Range", "bytes=0-" + range.group(3));
                return response;
            }
            sessions.remove(uploadId);
            return Response.json(200, save(meta));
        }

        private Response list(String q, String spaces) throws IOException {
            List<String> wanted = new ArrayList<>();
            for (String space : (spaces == null ? "drive" : spaces).split(",")) {
                wanted.add(space.trim());
            }
            JsonArray files = new JsonArray();
            File[] metaFiles = dir().listFiles((d, name) -> name.endsWith(".json"));
            for (File metaFile : metaFiles == null ? new File[0] : metaFiles) {
                JsonObject file = JsonParser.parseString(
                        new String(Files.readAllBytes(metaFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                if (wanted.contains(file.get("spaces").getAsJsonArray().get(0).getAsString()) && matches(file, q)) {
                    files.add(file);
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("kind", "drive#fileList");
            result.addProperty("incompleteSearch", false);
            result.add("files", files);
            return Response.json(200, result);
        }

        private Response notFound(String id) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 404);
            error.addProperty("message", "File not found: " + id + ".");
            JsonObject result = new JsonObject();
            result.add("error", error);
            return Response.json(404, result);
        }
    }

    /** The q clauses the app uses, joined by "and": field = value. */
    static boolean matches(JsonObject file, String q) {
        if (q == null || q.trim().isEmpty()) {
            return true;
        }
        // Clauses other than field = value, such as contains, in parents or not, are skipped and
        // so match every file, where Drive applies them.
        for (String clause : q.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = Pattern.compile("(\\w+)\\s*=\\s*'?(.*?)'?").matcher(clause.trim());
            if (m.matches()) {
                JsonElement value = file.get(m.group(1));
                if (value == null || !value.getAsString().equals(m.group(2).replace("\\'", "'"))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Metadata of a new file from the request's JSON body. */
    static JsonObject newFile(byte[] json) {
        String text = new String(json, StandardCharsets.UTF_8).trim();
        JsonObject meta = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        meta.addProperty("kind", "drive#file");
        // A fresh id is always minted, replacing any id given in the body, where Drive accepts one
        // generated beforehand.
        meta.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        if (!meta.has("name")) {
            meta.addProperty("name", "Untitled");
        }
        JsonArray spaces = new JsonArray();
        spaces.add(meta.has("parents") && meta.get("parents").toString().contains("\"appDataFolder\"")
                ? "appDataFolder" : "drive");
        meta.add("spaces", spaces);
        meta.addProperty("trashed", false);
        String now = new DateTime(false, System.currentTimeMillis(), 0).toStringRfc3339();
        meta.addProperty("createdTime", now);
        meta.addProperty("modifiedTime", now);
        return meta;
    }

    /** Writes the metadata of a file whose content is in place; returns the metadata. */
    static JsonObject save(JsonObject meta) throws IOException {
        String id = meta.get("id").getAsString();
        File file = new File(dir(), id);
        if (file.exists()) {
            meta.addProperty("size", String.valueOf(file.length()));
            if (!meta.has("mimeType")) {
                meta.addProperty("mimeType", "application/octet-stream");
            }
            if (meta.get("mimeType").getAsString().startsWith("image/")) {
                // thumbnailLink points at the content itself as a file URI, unlike Drive's link to
                // a generated thumbnail image.
                meta.addProperty("thumbnailLink", file.toURI().toString());
            }
        }
        Files.write(new File(dir(), id + ".json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        return meta;
    }

    static JsonObject read(String id) throws IOException {
        byte[] json = Files.readAllBytes(new File(dir(), id + ".json").toPath());
        return JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private static class Response extends LowLevelHttpResponse {
        private final int status;
        private final String contentType;
        private final byte[] body;
        private final List<String[]> headers = new ArrayList<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, JsonObject json) {
            return new Response(status, "application/json; charset=UTF-8",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void header(String name, String value) {
            headers.add(new String[]{name, value});
        }

        @Override public InputStream getContent() { return new ByteArrayInputStream(body); }
        @Override public String getContentEncoding() { return null; }
        @Override public long getContentLength() { return body.length; }
        @Override public String getContentType() { return contentType; }
        @Override public String getStatusLine() { return "HTTP/1.1 " + status; }
        @Override public int getStatusCode() { return status; }
        @Override public String getReasonPhrase() { return null; }
        @Override public int getHeaderCount() { return headers.size(); }
        @Override public String getHeaderName(int index) { return headers.get(index)[0]; }
        @Override public String getHeaderValue(int index) { return headers.get(index)[1]; }
    }
}

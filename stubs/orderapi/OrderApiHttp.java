/*
 * Stand-in for the order API server that network/URL.java names, which can't be had here:
 * the small HTTP helpers of OrderApiServer (replies, query/form decoding, the Authorization
 * header, multipart/form-data parsing). JDK + Gson only.
 */
package orderapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OrderApiHttp {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String JSON_TYPE = "application/json; charset=utf-8";

    private static final Pattern TOKEN = Pattern.compile("token=\"?([^\",\\s]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private OrderApiHttp() {
    }

    /** One answer: status code, content type (null for no body) and body bytes. */
    record Reply(int code, String type, byte[] body) {
    }

    static Reply json(int code, JsonElement element) {
        return new Reply(code, JSON_TYPE, GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return json(code, o);
    }

    static Reply wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return json(200, o);
    }

    /** Decodes a query string or an x-www-form-urlencoded body; keys keep repeats (status[]). */
    static Map<String, List<String>> decodeForm(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return out;
    }

    static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The app sends the text "null" for an absent cancel reason or comment. */
    static String valueOrNull(String s) {
        return s == null || s.isEmpty() || s.equals("null") ? null : s;
    }

    /** The token of an {@code Authorization: Token token="..."} header, or null. */
    static String token(String authorization) {
        if (authorization == null) {
            return null;
        }
        Matcher m = TOKEN.matcher(authorization);
        return m.find() ? m.group(1) : null;
    }

    /** Parses a JSON body; an empty body is an empty object; malformed JSON gives null. */
    static JsonObject jsonBody(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JsonObject object(JsonObject parent, String key) {
        JsonElement e = parent == null ? null : parent.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String string(JsonObject parent, String key) {
        JsonElement e = parent == null ? null : parent.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** The bytes of the multipart/form-data part named {@code name}, or null. */
    static byte[] multipartPart(String contentType, byte[] body, String name) {
        Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (m == null || !m.find()) {
            return null;
        }
        byte[] delimiter = ("--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        Pattern partName = Pattern.compile("(^|[;\\s])name=\"" + Pattern.quote(name) + "\"", Pattern.CASE_INSENSITIVE);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return null; // closing delimiter
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) {
                return null;
            }
            int end = indexOf(body, nextDelimiter, headersEnd + 4);
            if (end < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (partName.matcher(headers).find()) {
                return Arrays.copyOfRange(body, headersEnd + 4, end);
            }
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

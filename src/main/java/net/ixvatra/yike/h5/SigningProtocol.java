/*
 * Validates signing requests given as JSON text and returns the exact bytes to sign. payload()
 * accepts two protocols, a device proof and an execution operation, and only when the text already
 * matches what canonical() would produce, so each request has exactly one accepted byte form.
 * Scope checks the caller's identity object and derives the canonical text and SHA-256 digest that
 * SigningCustody uses for file names, aliases and additional data. Each failed check throws
 * IllegalArgumentException with SIGNING_REQUEST_INVALID.
 */
package net.ixvatra.yike.h5;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class SigningProtocol {
    /**
     * Lowercase-only UUID form; uppercase hex digits are rejected.
     */
    static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Exactly 64 lowercase hex digits, the length of a hex SHA-256 digest.
     */
    static final String HEX = "[0-9a-f]{64}";

    private SigningProtocol() {}

    /**
     * Parses text that must hold a single JSON object and nothing else, with the limit applied to
     * both the char count and the UTF-8 byte count. Before the tokener runs, a scan that skips
     * quoted strings counts brackets and rejects nesting deeper than 16, a closer with no opener,
     * or an unterminated string. For {"a":["]"]} the quoted bracket is ignored and depth peaks at
     * 2.
     */
    static JSONObject parse(String text, int maximum) throws Exception {
        require(text != null && text.length() <= maximum
                && text.getBytes(StandardCharsets.UTF_8).length <= maximum);
        int depth = 0; boolean inside = false, escaped = false;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // Inside a string, a backslash makes the next char literal, so an escaped quote does
            // not end the string.
            if (inside) { if (escaped) escaped = false; else if (c == '\\') escaped = true; else if (c == '"') inside = false; }
            else if (c == '"') inside = true;
            else if (c == '{' || c == '[') require(++depth <= 16);
            else if (c == '}' || c == ']') require(--depth >= 0);
        }
        require(depth == 0 && !inside);
        JSONTokener tokener = new JSONTokener(text);
        Object value = tokener.nextValue();
        // nextClean() gives the zero char only at the end of input, so any text after the object
        // is refused.
        require(value instanceof JSONObject && tokener.nextClean() == '\0');
        return (JSONObject)value;
    }

    /**
     * Checks a request against the scope and returns its UTF-8 bytes unchanged. The text must
     * equal canonical() output exactly: sorted keys, no whitespace, and non-ASCII characters
     * written as six-character unicode escapes for device proofs only. Each object must carry
     * exactly its listed fields, and the user, tenant and device must match the scope.
     */
    static byte[] payload(String text, Scope scope, String expectedPublicKey,
            long nowSeconds) throws Exception {
        JSONObject root = parse(text, 16_384);
        String protocol = string(root, "protocol");
        boolean deviceProof = protocol.equals("yike-device-proof-v1");
        require(deviceProof || protocol.equals("yike-execution-operation-v1"));
        require(canonical(root, deviceProof).equals(text));
        require(scope.user.equals(string(root, "user_id"))
                && scope.tenant.equals(string(root, "tenant_id")));
        match(string(root, "session_digest"), HEX);
        if (deviceProof) {
            // Device proofs have a tighter 8,192-byte limit than the 16,384 that parse allows.
            require(text.getBytes(StandardCharsets.UTF_8).length <= 8_192);
            fields(root, "protocol", "tenant_id", "user_id", "device_id", "request_id",
                    "challenge_id", "session_digest", "operation", "expected_credential_version",
                    "target_public_key", "nonce", "expires_at");
            require(scope.device.equals(string(root, "device_id"))
                    && expectedPublicKey.equals(string(root, "target_public_key")));
            match(string(root, "request_id"), UUID); match(string(root, "challenge_id"), UUID);
            decode(string(root, "nonce"), 32);
            long version = integer(root, "expected_credential_version", 0, Integer.MAX_VALUE - 1L);
            String operation = string(root, "operation");
            // && binds before ||, so BIND needs version 0 and PROVE needs a positive version.
            require(operation.equals("BIND") && version == 0 || operation.equals("PROVE") && version > 0);
            long expires = integer(root, "expires_at", 1, 9_007_199_254_740_991L);
            // Expiry must lie in the future and at most 150 seconds ahead: with now at 1,000,
            // expires_at 1,150 passes while 1,151 or 1,000 fails.
            require(expires > nowSeconds && expires - nowSeconds <= 150);
        } else {
            fields(root, "protocol", "tenant_id", "user_id", "session_digest", "operation");
            JSONObject operation = object(root, "operation");
            fields(operation, "schema_version", "request_id", "operation", "device_id",
                    "credential_version", "profile_version_id", "strategy_version_id",
                    "configuration_sha256", "targets", "task_id", "platform_run_id",
                    "lease_id", "execution_generation");
            require(string(operation, "schema_version").equals("execution-runtime-v1"));
            require(scope.device.equals(string(operation, "device_id")));
            match(string(operation, "request_id"), UUID);
            integer(operation, "credential_version", 1, Integer.MAX_VALUE);
            String kind = string(operation, "operation");
            require(kind.equals("START") || kind.equals("CANCEL"));
            // These keys must be JSON null; fields() has already required that they exist.
            for (String name : Arrays.asList("platform_run_id", "lease_id", "execution_generation"))
                require(operation.isNull(name));
            // START names one anonymous public-web target and no task; CANCEL names a task and
            // leaves the start fields null.
            if (kind.equals("START")) {
                opaque(string(operation, "profile_version_id"));
                opaque(string(operation, "strategy_version_id"));
                match(string(operation, "configuration_sha256"), HEX);
                require(operation.isNull("task_id"));
                Object value = operation.get("targets");
                require(value instanceof JSONArray);
                JSONArray targets = (JSONArray)value;
                require(targets.length() == 1);
                JSONObject target = targets.getJSONObject(0);
                fields(target, "platform", "access_mode", "connection_id", "connection_version");
                require(string(target, "platform").equals("PUBLIC_WEB")
                        && string(target, "access_mode").equals("PUBLIC_ANONYMOUS")
                        && target.isNull("connection_id") && target.isNull("connection_version"));
            } else {
                opaque(string(operation, "task_id"));
                for (String name : Arrays.asList("profile_version_id", "strategy_version_id",
                        "configuration_sha256", "targets")) require(operation.isNull(name));
            }
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Accepts 1 to 256 UTF-16 units with no leading or trailing chars at or below U+0020 (the rule
     * trim uses), no control characters and only properly paired surrogates.
     */
    static String identity(String value) {
        require(!value.isEmpty() && value.length() <= 256 && value.trim().equals(value));
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            require(!Character.isISOControl(c));
            if (Character.isHighSurrogate(c)) {
                require(++i < value.length() && Character.isLowSurrogate(value.charAt(i)));
            } else require(!Character.isLowSurrogate(c));
        }
        return value;
    }

    static String opaque(String value) {
        // One letter or digit followed by up to 127 letters, digits or the chars _ . : -, so 1 to
        // 128 characters in all.
        return match(value, "[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}");
    }

    static String match(String value, String pattern) {
        require(value.matches(pattern));
        return value;
    }

    static String string(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        require(value instanceof String);
        return (String)value;
    }

    static JSONObject object(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        require(value instanceof JSONObject);
        return (JSONObject)value;
    }

    /**
     * Only Integer or Long values pass, so a number parsed as Double, such as 1.0, is rejected
     * even when it is whole; both bounds are inclusive.
     */
    static long integer(JSONObject object, String name, long minimum, long maximum)
            throws JSONException {
        Object value = object.get(name);
        require(value instanceof Integer || value instanceof Long);
        long number = ((Number)value).longValue();
        require(number >= minimum && number <= maximum);
        return number;
    }

    /**
     * Requires the object's keys to be exactly the given names: equal counts plus membership of
     * every key rule out both missing and extra keys.
     */
    static void fields(JSONObject object, String... names) {
        Set<String> expected = new HashSet<>(Arrays.asList(names));
        require(object.length() == expected.size());
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) require(expected.contains(keys.next()));
    }

    static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException("SIGNING_REQUEST_INVALID");
    }

    /**
     * URL-safe base64 without padding or line breaks; 32 bytes become 43 characters.
     */
    static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Re-encoding and comparing rejects any second spelling of the same bytes, such as one with
     * nonzero unused trailing bits, and the length check fixes the byte count.
     */
    static byte[] decode(String value, int expectedBytes) {
        require(value.matches("[A-Za-z0-9_-]+"));
        byte[] result = Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        require(result.length == expectedBytes && encode(result).equals(value));
        return result;
    }

    /**
     * Two lowercase digits per byte, high nibble first; 0xA5 becomes "a5".
     */
    static String hex(byte[] value) {
        final char[] digits = "0123456789abcdef".toCharArray();
        StringBuilder result = new StringBuilder();
        for (byte item : value) {
            int byteValue = item & 0xFF;
            result.append(digits[byteValue >>> 4]).append(digits[byteValue & 15]);
        }
        return result.toString();
    }

    /**
     * Serialises a parsed value with no whitespace and object keys sorted in String order, which
     * compares UTF-16 code units. Only null, strings, Integer, Long, arrays and objects are
     * allowed; booleans and fractional numbers fail the final require. payload() compares the
     * result with the incoming text, and Scope hashes it.
     */
    static String canonical(Object value, boolean escapeNonAscii) throws JSONException {
        if (value == JSONObject.NULL) return "null";
        if (value instanceof String) return quote((String)value, escapeNonAscii);
        if (value instanceof Integer || value instanceof Long) return value.toString();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray)value;
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i)
                values.add(canonical(array.get(i), escapeNonAscii));
            return "[" + String.join(",", values) + "]";
        }
        require(value instanceof JSONObject);
        JSONObject object = (JSONObject)value;
        ArrayList<String> names = new ArrayList<>(), items = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) names.add(iterator.next());
        Collections.sort(names);
        for (String name : names) items.add(quote(name, escapeNonAscii) + ":"
                + canonical(object.get(name), escapeNonAscii));
        return "{" + String.join(",", items) + "}";
    }

    /**
     * Short escapes cover quote, backslash and five control characters; other chars below 0x20 get
     * four-digit lowercase unicode escapes. With escapeNonAscii, every char above 0x7E is escaped
     * too, so é is written as backslash, u, 00e9. Unpaired surrogates are refused.
     */
    private static String quote(String value, boolean escapeNonAscii) {
        StringBuilder result = new StringBuilder("\"");
        for (int i = 0; i < value.length(); ++i) {
            char character = value.charAt(i);
            if (Character.isHighSurrogate(character)) {
                require(i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1)));
            }
            if (Character.isLowSurrogate(character))
                require(i > 0 && Character.isHighSurrogate(value.charAt(i - 1)));
            switch (character) {
                case '"': result.append("\\\""); break;
                case '\\': result.append("\\\\"); break;
                case '\b': result.append("\\b"); break;
                case '\f': result.append("\\f"); break;
                case '\n': result.append("\\n"); break;
                case '\r': result.append("\\r"); break;
                case '\t': result.append("\\t"); break;
                default:
                    if (character < 0x20 || escapeNonAscii && character > 0x7E)
                        result.append(String.format(Locale.ROOT, "\\u%04x", (int)character));
                    else result.append(character);
            }
        }
        return result.append('"').toString();
    }

    /**
     * Validated identity of the signing context. It needs exactly the four listed fields, a
     * lowercase-UUID device and tenant, a scope version of 1, and a serviceOrigin equal to
     * currentOrigin. canonical is the object's canonical text without non-ASCII escaping, and
     * digest is the 64-digit hex SHA-256 of its UTF-8 bytes.
     */
    static final class Scope {
        final String origin, user, device, tenant, canonical, digest;
        Scope(JSONObject value, String currentOrigin) throws Exception {
            fields(value, "serviceOrigin", "userId", "accountScope", "deviceId");
            origin = string(value, "serviceOrigin"); user = identity(string(value, "userId"));
            device = match(string(value, "deviceId"), UUID);
            JSONObject scope = object(value, "accountScope");
            fields(scope, "id", "version");
            tenant = match(string(scope, "id"), UUID);
            require(integer(scope, "version", 1, 1) == 1 && currentOrigin.equals(origin));
            canonical = canonical(value, false);
            digest = hex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8)));
        }
    }
}

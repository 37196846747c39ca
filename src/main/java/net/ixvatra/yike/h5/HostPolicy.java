/*
 * Checks URLs against the single https host taken from the entry URL, and gates which navigations
 * the shell may load, open outside or dial. Every check starts with the private parser https(),
 * which accepts only a plain https URL with a lowercase DNS host and no port or user info. The
 * constructor derives the origin from the entry. isDocument and isResource then require that same
 * host plus a path without encoding or dot segments under a fixed prefix. mayOpenExternal and
 * mayDial also require a main-frame GET with a valid gesture.
 */
package net.ixvatra.yike.h5;

import java.net.URI;

public final class HostPolicy {
  private final String entry;
  private final String origin;

  public HostPolicy(String entry) {
    URI uri = https(entry);

    // The entry path must be exactly /app/ with no query, and a fragment is allowed only as
    // /login, so .../app/#/login passes while .../app/#x throws.
    if (uri == null || !"/app/".equals(uri.getRawPath()) || uri.getRawQuery() != null || (uri.getRawFragment() != null && !"/login".equals(uri.getRawFragment()))) {
      throw new IllegalArgumentException("INVALID_H5_HOST_ENTRY");
    }

    this.entry = entry;
    // The origin is built from the host alone, which is enough because https() already refused
    // ports and user info.
    origin = "https://" + uri.getHost();
  }

  public String entry() {
    return entry;
  }

  public String origin() {
    return origin;
  }

  public boolean isDocument(String value) {
    URI uri = sameOrigin(value);
    String path = uri == null ? null : uri.getRawPath();
    // Documents must stay under /app/, while resources may also come from /api/ui/.
    return path != null && safePath(path) && path.startsWith("/app/");
  }

  public boolean isResource(String value) {
    URI uri = sameOrigin(value);
    String path = uri == null ? null : uri.getRawPath();
    return path != null && safePath(path) && (path.startsWith("/app/") || path.startsWith("/api/ui/"));
  }

  public boolean mayOpenExternal(String value, boolean mainFrame, boolean gestureValid, String method) {
    return mainFrame && gestureValid && "GET".equals(method) && isExternalHttps(value);
  }

  public static boolean isExternalHttps(String value) {
    return https(value) != null;
  }

  public static boolean mayDial(String value, boolean mainFrame, boolean gestureValid, String method) {
    // The whole string must match: an optional plus, one digit, then 2 to 30 digits, spaces,
    // parentheses or hyphens; tel:+86 (10) 1234 passes with 11 characters after the first digit.
    return mainFrame && gestureValid && "GET".equals(method) && value != null && value.matches("tel:\\+?[0-9][0-9 ()-]{2,30}");
  }

  private URI sameOrigin(String value) {
    URI uri = https(value);
    // Comparing hosts is enough here, because https() has already forced the https scheme with no
    // port on both sides.
    return uri == null || !origin.equals("https://" + uri.getHost()) ? null : uri;
  }

  // Rejects encoded or backslashed paths and any dot segments.
  private static boolean safePath(String path) {
    if (path == null || path.indexOf('%') >= 0 || path.indexOf('\\') >= 0) return false;
    // With limit -1, trailing empty segments are kept, and /app/./x splits into "", app, ., x and
    // fails on the dot.
    for (String segment : path.split("/", -1)) {
      if (segment.equals(".") || segment.equals("..")) return false;
    }
    return true;
  }

  // Accepts only plain https URLs with a lowercase DNS host, no port and no user info.
  private static URI https(String value) {
    // The length cap of 8,192 is applied before any character scan or parsing.
    if (value == null || value.length() > 8_192) return null;

    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      // Spaces, control characters, non-ASCII characters and backslashes are refused outright, so
      // anything unusual in a path can only appear as a percent escape, which safePath then
      // refuses.
      if (character <= 0x20 || character >= 0x7f || character == '\\') return null;
    }

    try {
      URI uri = new URI(value);
      String host = uri.getHost();
      if (!"https".equals(uri.getScheme()) || host == null || uri.getRawUserInfo() != null || uri.getPort() != -1 || !host.equals(uri.getRawAuthority()) || host.length() > 253 || !host.matches("[a-z0-9-]+(\\.[a-z0-9-]+)+") || host.matches("[0-9.]+")) {
        return null;
      }

      for (String label : host.split("\\.")) {
        // Each DNS label is limited to 63 characters and may not start or end with a hyphen.
        if (label.length() > 63 || label.startsWith("-") || label.endsWith("-")) return null;
      }

      return uri;
    } catch (Exception ignored) {
      // Any parse failure, such as a URISyntaxException, is treated the same as a rejected URL.
      return null;
    }
  }
}

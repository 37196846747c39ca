/*
 * Answers signing prompts from the page by binding each request to one WebView and one loaded
 * document. started() records the view, records the document URL without its fragment and mints a
 * 32-byte random nonce written out in hex. reply() rejects prompts from any other view or
 * document, then dispatches capabilities, read, create or sign. Only capabilities works without
 * the nonce, and it is how the page learns the nonce. read, create and sign go to a SigningCustody
 * created on first use. Every reply is a JSON object with an ok flag, and error codes are limited
 * to a fixed set.
 */
package net.ixvatra.yike.h5;

import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class NativeSigning {
  static final String MARKER = "YIKE_SIGNING_V1";
  /**
   * The message of any thrown exception that is not in this set is reported as SIGNING_FAILED, so
   * other exception text never reaches the page.
   */
  private static final Set<String> ERRORS = new HashSet<>(Arrays.asList("SIGNING_REQUEST_INVALID", "SIGNING_KEY_MISSING", "SIGNING_KEY_MISMATCH", "SIGNING_STORAGE_INVALID", "SIGNING_STORAGE_UNAVAILABLE", "SIGNING_STORAGE_LIMIT", "SIGNING_DEVICE_LOCKED", "SIGNING_FAILED"));

  private final Context context;
  private final HostPolicy policy;
  private final BooleanSupplier current;
  private WebView owner;
  private String document;
  private String nonce;
  private SigningCustody custody;

  NativeSigning(Context context, HostPolicy policy, BooleanSupplier current) {
    this.context = context;
    this.policy = policy;
    this.current = current;
  }

  void started(WebView view, String url) {
    // The old binding is always dropped first; a URL that is not a document leaves the instance
    // unbound, so later requests are rejected.
    retire();
    if (!policy.isDocument(url)) return;

    byte[] random = new byte[32];
    new SecureRandom().nextBytes(random);
    owner = view;
    // The fragment is stripped so that hash navigation within the same document keeps the binding.
    document = base(url);
    nonce = SigningProtocol.hex(random);
  }

  void retire() {
    owner = null;
    document = null;
    nonce = null;
  }

  boolean prompt(WebView view, String url, String message, String value, JsPromptResult result) {
    if (!MARKER.equals(message)) return false;
    // Every marked prompt is confirmed with a JSON reply, rejections included.
    result.confirm(reply(view, url, value));
    return true;
  }

  String reply(WebView view, String url, String value) {
    try {
      // When the instance is unbound, owner is null and view != owner rejects the request, which
      // also keeps nonce non-null further down.
      if (view == null || view != owner || !current.getAsBoolean() || !policy.isDocument(url) || !url.equals(view.getUrl()) || !base(url).equals(document)) {
        return error("SIGNING_DOCUMENT_REJECTED");
      }

      JSONObject request = SigningProtocol.parse(value, 65_536);
      String operation = SigningProtocol.string(request, "operation");
      if (operation.equals("capabilities")) {
        SigningProtocol.fields(request, "operation");
        // Capabilities is the only operation that needs no nonce, and it gives the nonce to the
        // page.
        return success(new JSONObject().put("protocol", "yike-android-signing-v1").put("documentNonce", nonce));
      }

      if (!nonce.equals(SigningProtocol.string(request, "documentNonce"))) return error("SIGNING_DOCUMENT_REJECTED");
      SigningProtocol.Scope scope = new SigningProtocol.Scope(SigningProtocol.object(request, "scope"), policy.origin());
      if (operation.equals("read") || operation.equals("create")) {
        SigningProtocol.fields(request, "operation", "documentNonce", "scope");
        // The flag is true only for create, and SigningCustody.read gets the same scope either
        // way.
        return success(custody().read(scope, operation.equals("create")));
      }

      if (operation.equals("sign")) {
        SigningProtocol.fields(request, "operation", "documentNonce", "scope", "handle", "publicKey", "payload");
        return success(custody().sign(scope, SigningProtocol.string(request, "handle"), SigningProtocol.string(request, "publicKey"), SigningProtocol.string(request, "payload")));
      }

      return error("SIGNING_REQUEST_INVALID");
    } catch (Exception error) {
      String code = error.getMessage();
      // getMessage may be null; HashSet.contains(null) is false, so such errors also become
      // SIGNING_FAILED.
      return error(ERRORS.contains(code) ? code : "SIGNING_FAILED");
    }
  }

  private SigningCustody custody() throws Exception {
    // The custody is created on the first read, create or sign and then reused; if its constructor
    // fails, the catch in reply() turns that into an error code.
    if (custody == null) custody = new SigningCustody(context);
    return custody;
  }

  private static String base(String value) {
    int hash = value.indexOf('#');
    // For example, .../app/#/login becomes .../app/.
    return hash < 0 ? value : value.substring(0, hash);
  }

  private static String success(Object result) throws Exception {
    return new JSONObject().put("ok", true).put("result", result == null ? JSONObject.NULL : result).toString();
  }

  private static String error(String code) {
    // Plain concatenation is used; callers pass only literal codes or members of ERRORS.
    return "{\"ok\":false,\"error\":\"" + code + "\"}";
  }
}

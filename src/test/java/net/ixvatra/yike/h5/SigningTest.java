/*
 * Drives the native signing bridge through onJsPrompt with NativeSigning.MARKER, as the page
 * would. It checks creating, reading and Ed25519 signing of per-scope keys, and each refusal.
 * openDocument starts the entry page and asks for capabilities, whose documentNonce every later
 * call must carry; a new onPageStarted issues a new nonce and makes the old one stale. A reply is
 * JSON with ok true and a result, or ok false with exactly one error code, which assertError
 * compares as a whole string. Keys are kept through SigningCustody, one file per scope digest
 * under the no-backup directory.
 */
package net.ixvatra.yike.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SigningTest {
  /**
   * 64 hex characters, used for session_digest and configuration_sha256.
   */
  private static final String HEX = "ab".repeat(32);
  private Page page;
  private WebView web;
  private String nonce;
  /**
   * Random tenant and device ids keep each test's scopes apart.
   */
  private final String tenant = UUID.randomUUID().toString(), device = UUID.randomUUID().toString();

  @Before
  public void openDocument() throws Exception {
    page = new Page();
    web = page.web();
    page.client().onPageStarted(web, ShellBuildConfig.ENTRY, null);
    nonce = result(prompt(ShellBuildConfig.ENTRY, "{\"operation\":\"capabilities\"}")).getString("documentNonce");
  }

  private String prompt(String url, String request) {
    JsPromptResult answer = new JsPromptResult(done -> {});
    page.chrome().onJsPrompt(web, url, NativeSigning.MARKER, request, answer);
    // The reply is read from the JsPromptResult, which the bridge answers.
    return answer.getStringResult();
  }

  private static JSONObject result(String reply) throws Exception {
    JSONObject parsed = new JSONObject(reply);
    // Fails with the whole reply as the message when ok is false; a reply with no result gives
    // null.
    assertTrue(reply, parsed.getBoolean("ok"));
    return parsed.optJSONObject("result");
  }

  /**
   * Builds the scope the page sends. Only the user varies; tenant, device and origin stay fixed
   * for each test.
   */
  private JSONObject scope(String user) throws Exception {
    return new JSONObject().put("serviceOrigin", "https://h5.example").put("userId", user).put("deviceId", device)
        .put("accountScope", new JSONObject().put("id", tenant).put("version", 1));
  }

  private String call(String operation, JSONObject scope, JSONObject key, String payload) throws Exception {
    JSONObject request = new JSONObject().put("operation", operation).put("documentNonce", nonce).put("scope", scope);
    // create and read send no key; sign adds the handle, the public key and the payload.
    if (key != null) request.put("handle", key.getString("handle")).put("publicKey", key.getString("publicKey")).put("payload", payload);
    return prompt(ShellBuildConfig.ENTRY, request.toString());
  }

  /**
   * A device-proof BIND payload for the first user, bound to the given public key, with its expiry
   * in epoch seconds; the refusal test varies the user and the expiry.
   */
  private JSONObject proof(String publicKey, long expiresAt) throws Exception {
    return new JSONObject().put("protocol", "yike-device-proof-v1").put("tenant_id", tenant).put("user_id", "用户1")
        .put("device_id", device).put("request_id", UUID.randomUUID().toString()).put("challenge_id", UUID.randomUUID().toString())
        .put("session_digest", HEX).put("operation", "BIND").put("expected_credential_version", 0)
        .put("target_public_key", publicKey).put("nonce", SigningProtocol.encode(new byte[32])).put("expires_at", expiresAt);
  }

  private static String canonical(JSONObject payload) throws Exception {
    // The flag tells SigningProtocol.canonical whether the payload is a device proof. The bridge
    // refuses text that is not canonical, as the indented case below shows.
    return SigningProtocol.canonical(payload, payload.getString("protocol").equals("yike-device-proof-v1"));
  }

  private static void assertSigned(JSONObject key, String payload, String reply) throws Exception {
    // decode is given the expected length: SIGNATURE_SIZE for the signature and PUBLIC_KEY_SIZE
    // for the public key.
    byte[] signature = SigningProtocol.decode(result(reply).getString("signature"), Ed25519.SIGNATURE_SIZE);
    byte[] publicKey = SigningProtocol.decode(key.getString("publicKey"), Ed25519.PUBLIC_KEY_SIZE), data = payload.getBytes(StandardCharsets.UTF_8);
    // Verifies against the public key that create returned, over the UTF-8 bytes of the exact
    // payload that was sent.
    assertTrue(Ed25519.verify(signature, 0, publicKey, 0, data, 0, data.length));
  }

  private static void assertError(String code, String reply) {
    assertEquals("{\"ok\":false,\"error\":\"" + code + "\"}", reply);
  }

  @Test
  public void signsDeviceProofAndExecutionOperationWithTheKeptKey() throws Exception {
    JSONObject key = result(call("create", scope("用户1"), null, null));
    // The reply to create equals both what SigningCustody reads back directly for the same scope
    // and origin, and what the read operation returns.
    assertEquals(key.toString(), new SigningCustody(page.activity).read(new SigningProtocol.Scope(scope("用户1"), "https://h5.example"), false).toString());
    assertEquals(key.toString(), result(call("read", scope("用户1"), null, null)).toString());

    // An expiry 60 s ahead is accepted; the refusal test uses 0 s and 200 s.
    String proof = canonical(proof(key.getString("publicKey"), System.currentTimeMillis() / 1000 + 60));
    assertSigned(key, proof, call("sign", scope("用户1"), key, proof));

    // An execution START for one public anonymous target, with its unset fields as JSON null.
    JSONObject target = new JSONObject().put("platform", "PUBLIC_WEB").put("access_mode", "PUBLIC_ANONYMOUS")
        .put("connection_id", JSONObject.NULL).put("connection_version", JSONObject.NULL);
    JSONObject operation = new JSONObject().put("schema_version", "execution-runtime-v1").put("request_id", UUID.randomUUID().toString())
        .put("operation", "START").put("device_id", device).put("credential_version", 1).put("profile_version_id", "p1")
        .put("strategy_version_id", "s1").put("configuration_sha256", HEX).put("targets", new JSONArray().put(target))
        .put("task_id", JSONObject.NULL).put("platform_run_id", JSONObject.NULL).put("lease_id", JSONObject.NULL)
        .put("execution_generation", JSONObject.NULL);
    String execution = canonical(new JSONObject().put("protocol", "yike-execution-operation-v1").put("tenant_id", tenant)
        .put("user_id", "用户1").put("session_digest", HEX).put("operation", operation));
    assertSigned(key, execution, call("sign", scope("用户1"), key, execution));
  }

  @Test
  public void refusesOtherDocumentsAndStaleNonces() throws Exception {
    // A prompt from a URL other than the started document is refused, even for capabilities.
    assertError("SIGNING_DOCUMENT_REJECTED", prompt("https://h5.example/app/other", "{\"operation\":\"capabilities\"}"));
    String stale = nonce;
    // Restarting the page issues a new nonce; reusing the old nonce gets the same refusal as a
    // foreign document.
    page.client().onPageStarted(web, ShellBuildConfig.ENTRY, null);
    nonce = stale;
    assertError("SIGNING_DOCUMENT_REJECTED", call("read", scope("u"), null, null));
  }

  @Test
  public void readOfAnUnknownScopeIsNull() throws Exception {
    // Reading a scope that has no key answers ok with a null result, not an error.
    assertEquals(null, result(call("read", scope("nobody"), null, null)));
  }

  @Test
  public void refusesPayloadsThatAreNotCanonicalNotForTheScopeOrExpired() throws Exception {
    JSONObject key = result(call("create", scope("用户1"), null, null));
    long now = System.currentTimeMillis() / 1000;
    JSONObject proof = proof(key.getString("publicKey"), now + 60);
    // Refused in turn: indented JSON that is not canonical, a user_id that differs from the scope,
    // an expiry equal to now, and an expiry 200 s ahead. With 60 s accepted above, the upper bound
    // lies between 60 s and 200 s.
    assertError("SIGNING_REQUEST_INVALID", call("sign", scope("用户1"), key, proof.toString(2)));
    assertError("SIGNING_REQUEST_INVALID", call("sign", scope("用户1"), key, canonical(proof.put("user_id", "other"))));
    assertError("SIGNING_REQUEST_INVALID", call("sign", scope("用户1"), key, canonical(proof(key.getString("publicKey"), now))));
    assertError("SIGNING_REQUEST_INVALID", call("sign", scope("用户1"), key, canonical(proof(key.getString("publicKey"), now + 200))));
  }

  @Test
  public void refusesAnotherKeysHandleOrPublicKey() throws Exception {
    JSONObject key = result(call("create", scope("用户1"), null, null)), other = result(call("create", scope("用户2"), null, null));
    String proof = canonical(proof(key.getString("publicKey"), System.currentTimeMillis() / 1000 + 60));
    // First, the first user's public key paired with the second user's handle. Second, the second
    // user's public key with a proof bound to it. Both mismatch the first scope's key.
    assertError("SIGNING_KEY_MISMATCH", call("sign", scope("用户1"), new JSONObject(key.toString()).put("handle", other.getString("handle")), proof));
    String foreign = canonical(proof(other.getString("publicKey"), System.currentTimeMillis() / 1000 + 60));
    assertError("SIGNING_KEY_MISMATCH", call("sign", scope("用户1"), new JSONObject(key.toString()).put("publicKey", other.getString("publicKey")), foreign));
  }

  @Test
  public void refusesWhileTheDeviceIsLocked() throws Exception {
    // While the keyguard reports the device locked, even create is refused.
    shadowOf(page.activity.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
    assertError("SIGNING_DEVICE_LOCKED", call("create", scope("用户1"), null, null));
  }

  @Test
  public void refusesARecordAlteredOnDiskOrCopiedToAnotherScope() throws Exception {
    result(call("create", scope("用户1"), null, null));
    result(call("create", scope("用户2"), null, null));
    // Records sit in h5-signing-v1 under the no-backup directory, each named by its scope digest
    // plus .sealed.
    File directory = new File(page.activity.getNoBackupFilesDir(), "h5-signing-v1");
    File first = new File(directory, new SigningProtocol.Scope(scope("用户1"), "https://h5.example").digest + ".sealed");
    File second = new File(directory, new SigningProtocol.Scope(scope("用户2"), "https://h5.example").digest + ".sealed");
    // A valid record copied over another scope's file fails to open, so a record only reads back
    // under its own scope.
    Files.copy(first.toPath(), second.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    assertError("SIGNING_FAILED", call("read", scope("用户2"), null, null));
    byte[] record = Files.readAllBytes(first.toPath());
    // Flipping one bit inside the stored record makes reading it fail as well.
    record[20] ^= 1;
    Files.write(first.toPath(), record);
    assertError("SIGNING_FAILED", call("read", scope("用户1"), null, null));
  }
}

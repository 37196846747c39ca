/*
 * Moves a file export out of the page into a document the user picks. install() injects a script
 * that wraps URL.createObjectURL and keeps up to four small CSV, vCard or JSON blobs. begin() asks
 * the page to read one such blob URL as a data URL and send it back through a prompt tagged with a
 * fresh nonce. prompt() checks the reply, decodes it and opens the system create-document picker,
 * and result() writes the bytes on a background thread. The owner, page, nonce and bytes fields
 * hold a single export at a time, and cancel() clears them.
 */
package net.ixvatra.yike.h5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeExport {
  /**
   * 2 MiB, the same size as the 2097152 byte limit in the injected scripts.
   */
  private static final int LIMIT = 2 * 1024 * 1024;

  private final Activity activity;
  private final HostPolicy policy;
  private final BooleanSupplier current;
  private final Consumer<String> notice;
  /**
   * The picker request code starts at 30,000 and rises by one for each picker, so only the latest
   * picker's result is accepted; once it reaches 59,999, prompt() refuses further exports on this
   * instance.
   */
  private int request = 30_000;
  /**
   * A non-null owner marks an export in progress, from begin() until cancel().
   */
  private WebView owner;
  private String page;
  private String nonce;
  private byte[] bytes;

  NativeExport(Activity activity, HostPolicy policy, BooleanSupplier current, Consumer<String> notice) {
    this.activity = activity;
    this.policy = policy;
    this.current = current;
    this.notice = notice;
  }

  // Hooks blob URL creation so small CSV, vCard and JSON blobs can be read back later.
  void install(WebView view) {
    if (!current.getAsBoolean()) return;
    // The guard makes a second install a no-op, and defineProperty leaves the hook read-only. When
    // a fifth matching blob arrives, the earliest one inserted is evicted from the
    // insertion-ordered Map.
    view.evaluateJavascript("(()=>{if(window.__yikeAndroidExports)return;const blobs=new Map();const create=URL.createObjectURL.bind(URL),revoke=URL.revokeObjectURL.bind(URL);URL.createObjectURL=function(b){const u=create(b);if(b instanceof Blob&&b.size<=2097152&&/^(text\\/(csv|vcard|x-vcard)|application\\/json)(;|$)/i.test(b.type)){if(blobs.size>=4)blobs.delete(blobs.keys().next().value);blobs.set(u,b);}return u;};URL.revokeObjectURL=function(u){blobs.delete(u);return revoke(u);};Object.defineProperty(window,'__yikeAndroidExports',{value:{take:u=>{const b=blobs.get(u);blobs.delete(u);return b;}}});})()", null);
  }

  void begin(WebView view, String url, String mimeType) {
    // Only one export runs at a time; calls made while one is in progress are ignored.
    if (owner != null || !current.getAsBoolean()) return;
    // Only blob URLs of this origin and at most 512 characters are accepted; anything else just
    // shows a notice.
    if (url == null || !url.startsWith("blob:" + policy.origin() + "/") || url.length() > 512) {
      notice.accept("此文件暂不支持在 App 内保存。");
      return;
    }

    owner = view;
    // The page URL is recorded so that the prompt reply and the picker result can be tied to the
    // same document.
    page = view.getUrl();
    nonce = UUID.randomUUID().toString();
    // take() removes the blob, so each blob URL can be exported once. The success path and every
    // failure path answer with the same nonce, so prompt() can always match the reply.
    view.evaluateJavascript("(()=>{try{const b=window.__yikeAndroidExports?.take(" + JSONObject.quote(url) + ");if(!b||b.size>2097152)throw Error();const f=new FileReader();f.onload=()=>prompt('YIKE_EXPORT',JSON.stringify({token:" + JSONObject.quote(nonce) + ",data:f.result}));f.onerror=()=>prompt('YIKE_EXPORT',JSON.stringify({token:" + JSONObject.quote(nonce) + ",error:true}));f.readAsDataURL(b);}catch(e){prompt('YIKE_EXPORT',JSON.stringify({token:" + JSONObject.quote(nonce) + ",error:true}));}})()", null);
    // The timeout captures the nonce. Success in prompt() sets the nonce to null, and cancel() or
    // a newer begin() changes it, so after 15 s the timeout cancels only the same export if it is
    // still waiting.
    String token = nonce;
    view.postDelayed(() -> {
      if (token.equals(nonce)) {
        cancel();
        notice.accept("文件准备超时，请重新导出。");
      }
    }, 15_000);
  }

  boolean prompt(WebView view, String url, String message, String value, JsPromptResult result) {
    if (!"YIKE_EXPORT".equals(message)) return false;
    // The prompt is cancelled at once, so no dialog appears and the page's prompt call returns
    // null.
    result.cancel();
    // Replies from another view, another page or a finished export are swallowed, and the current
    // export is left untouched.
    if (view != owner || nonce == null || !current.getAsBoolean() || !page.equals(view.getUrl()) || !page.equals(url)) return true;

    try {
      // 2,800,000 characters covers the base64 form of 2 MiB (about 2,796,203 characters) plus the
      // data URL prefix.
      if (value == null || value.length() > 2_800_000) throw new IllegalArgumentException();
      JSONObject payload = new JSONObject(value);
      // A reply with a stale token is ignored silently, so it cannot cancel a newer export.
      if (!nonce.equals(payload.optString("token"))) return true;

      // Error replies carry no data field, so getString throws and the catch block cancels the
      // export.
      String data = payload.getString("data");
      int split = data.indexOf(',');
      if (split < 0) throw new IllegalArgumentException();
      String prefix = data.substring(0, split).toLowerCase(Locale.ROOT);
      String type;
      String suffix;
      // The prefix is lowercased and must be base64 with an optional charset; it chooses both the
      // picker MIME type and the file extension.
      if (prefix.matches("data:text/csv(?:;charset=[a-z0-9-]+)?;base64")) {
        type = "text/csv";
        suffix = "csv";
      } else if (prefix.matches("data:application/json(?:;charset=[a-z0-9-]+)?;base64")) {
        type = "application/json";
        suffix = "json";
      } else if (prefix.matches("data:text/(?:x-)?vcard(?:;charset=[a-z0-9-]+)?;base64")) {
        type = "text/vcard";
        suffix = "vcf";
      } else {
        throw new IllegalArgumentException();
      }

      // Malformed base64 throws IllegalArgumentException, which the catch block handles like any
      // other bad reply.
      bytes = Base64.decode(data.substring(split + 1), Base64.NO_WRAP);
      if (bytes.length > LIMIT || request >= 59_999) throw new IllegalArgumentException();
      // Clearing the nonce disarms the timeout and later prompts, while owner and bytes stay set
      // for result().
      nonce = null;
      Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE, "意客导出." + suffix);
      activity.startActivityForResult(create, ++request);
    } catch (Exception error) {
      cancel();
      notice.accept("文件未能准备好，请重新导出。");
    }

    return true;
  }

  boolean result(int requestCode, int resultCode, Intent data) {
    // False lets the activity send request codes that are not this export's to other handlers.
    if (requestCode != request || owner == null || bytes == null) return false;
    byte[] output = bytes;
    // Validity is computed before cancel(), because cancel() clears page and owner.
    boolean valid = current.getAsBoolean() && page.equals(owner.getUrl());
    cancel();
    if (!valid || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return true;

    Uri file = data.getData();
    // The chosen target must be a content URI that this process may write.
    if (!"content".equals(file.getScheme()) || activity.checkUriPermission(file, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
      notice.accept("没有取得文件保存权限。");
      return true;
    }

    new Thread(() -> {
      try {
        // Mode wt truncates the target, so a shorter export leaves no old bytes behind.
        try (OutputStream stream = activity.getContentResolver().openOutputStream(file, "wt")) {
          if (stream == null) throw new IOException();
          stream.write(output);
        }
        activity.runOnUiThread(() -> notice.accept("文件已保存。"));
      } catch (Exception error) {
        activity.runOnUiThread(() -> notice.accept("文件保存失败，请重试。"));
      } finally {
        // The buffer is zeroed after the write attempt, whether or not the write succeeded.
        Arrays.fill(output, (byte) 0);
      }
    }, "yike-file-export").start();
    return true;
  }

  void cancel() {
    owner = null;
    page = null;
    nonce = null;
    bytes = null;
  }
}

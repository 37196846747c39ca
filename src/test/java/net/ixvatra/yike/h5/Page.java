/*
 * Wraps one launched activity and shows tests what the engine sees: the current WebView and its
 * clients, text on screen, the latest dialog and its buttons, and hand-built WebResourceRequests.
 * web() searches the window on each call, so after the shell replaces or drops its WebView it
 * returns the new one or null.
 */
package net.ixvatra.yike.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launched app as a test drives it: the engine's calls into its WebView, a person's taps. */
final class Page {
  final ActivityController<? extends Activity> controller;
  final Activity activity;

  Page() throws Exception {
    controller = H5HostStart.launch();
    activity = controller.get();
  }

  WebView web() { return H5HostStart.webView(activity.getWindow().getDecorView()); }
  /**
   * Both read their client from whichever WebView is current at call time.
   */
  WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
  WebChromeClient chrome() { return shadowOf(web()).getWebChromeClient(); }

  /** An activity of another package that handles the filter, as an installed app would. */
  void install(ComponentName component, IntentFilter filter) throws Exception {
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
  }

  /** The TextView or button on screen that shows this text, or null. */
  TextView showing(String text) {
    // contentEquals compares characters, so a match does not depend on which CharSequence type the
    // view holds.
    return H5HostStart.find(activity.getWindow().getDecorView(), TextView.class, view -> text.contentEquals(view.getText()));
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static AlertDialog dialog() {
    // Idles first so that dialogs posted to the main looper exist, then returns the newest one.
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static CharSequence title() { return shadowOf(dialog()).getTitle(); }
  static CharSequence message() { return shadowOf(dialog()).getMessage(); }

  static void tap(int button) {
    // Clicks a button on the newest dialog, then idles so the work the click posts has run.
    dialog().getButton(button).performClick();
    idle();
  }

  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      // Never a redirect and never any headers; only the URL, frame, gesture and method vary
      // between requests.
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}

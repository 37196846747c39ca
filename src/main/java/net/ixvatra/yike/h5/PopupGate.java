/*
 * Handles new-window requests from an app document by hosting a hidden 1x1 child WebView only to
 * catch its first navigation, then destroying it. A main-frame https GET to an allowed external
 * host, while the parent is still on a document, goes to invite.confirm. A page start, a renderer
 * crash or a 3 second timeout runs unavailable, and so does a first navigation that is not
 * external. At most one child is pending at a time. Outcomes are posted to the main looper, and
 * each one first checks that its child is still pending.
 */
package net.ixvatra.yike.h5;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;

final class PopupGate {
  interface Invite {
    void confirm(String url);
  }

  private final FrameLayout root;
  private final HostPolicy policy;
  private final Invite invite;
  private final Runnable unavailable;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WebView pending;

  PopupGate(FrameLayout root, HostPolicy policy, Invite invite, Runnable unavailable) {
    this.root = root;
    this.policy = policy;
    this.invite = invite;
    this.unavailable = unavailable;
  }

  // Hosts a hidden child window only to learn its first navigation target.
  boolean capture(WebView parent, boolean gestureValid, Message message) {
    // Returning false means no window is created; a popup needs a valid gesture, a parent on a
    // document, no other pending popup and a transport message.
    if (!gestureValid || !policy.isDocument(parent.getUrl()) || pending != null || !(message.obj instanceof WebView.WebViewTransport)) {
      return false;
    }

    WebView child = new WebView(root.getContext());
    // Whichever comes first, an override or a page start, claims the child; later callbacks do
    // nothing.
    AtomicBoolean consumed = new AtomicBoolean();
    WebViewSafety.configure(child, false);
    child.setVisibility(View.GONE);
    pending = child;
    root.addView(child, new FrameLayout.LayoutParams(1, 1));

    child.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String value = request.getUrl().toString();
        if (view == pending && consumed.compareAndSet(false, true)) {
          // The external decision is made in the callback itself. The parent URL is checked again
          // when the posted task runs, because the parent may have navigated in between.
          boolean external = request.isForMainFrame() && "GET".equals(request.getMethod()) && HostPolicy.isExternalHttps(value) && policy.isDocument(parent.getUrl());
          handler.post(() -> {
            // The task stops if the timeout or another path has already closed this child.
            if (pending != child) return;
            close();
            if (external && policy.isDocument(parent.getUrl())) invite.confirm(value);
            else unavailable.run();
          });
        }

        // Every navigation in the child is cancelled, so it never loads a page.
        return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Every subresource request in the child is answered with the blocked response.
        return WebViewSafety.blocked();
      }

      @Override
      public void onPageStarted(WebView view, String value, Bitmap icon) {
        // A load that starts without first passing through shouldOverrideUrlLoading is treated as
        // unavailable.
        if (view == pending && consumed.compareAndSet(false, true)) {
          handler.post(() -> {
            if (pending == child) {
              close();
              unavailable.run();
            }
          });
        }
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        handler.post(() -> {
          if (pending == child) {
            close();
            unavailable.run();
          }
        });
        // Returning true reports the crash as handled; the posted task then closes the child.
        return true;
      }
    });

    child.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onCloseWindow(WebView view) {
        closeIfOwned(view);
      }
    });

    ((WebView.WebViewTransport) message.obj).setWebView(child);
    // Sending the message hands the child to the opener as the new window.
    message.sendToTarget();
    // If no navigation arrives within 3 seconds, the popup is given up.
    handler.postDelayed(() -> {
      if (pending == child) {
        close();
        unavailable.run();
      }
    }, 3_000);
    return true;
  }

  void close() {
    if (pending == null) return;
    WebView stale = pending;
    // pending is cleared before the view is removed and destroyed, so tasks still queued for this
    // child see a mismatch and do nothing.
    pending = null;
    root.removeView(stale);
    stale.stopLoading();
    stale.destroy();
  }

  void closeIfOwned(WebView view) {
    if (pending == view) close();
  }
}

/*
 * Applies the WebView settings shared by the app view and the popup child, and builds the empty
 * 403 response used to refuse requests. configure runs once per view. blockServiceWorkerNetwork
 * acts on the process-wide ServiceWorkerController, so one call covers the service workers of
 * every view.
 */
package net.ixvatra.yike.h5;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;

/**
 * Settings shared by every WebView of the shell, and the response that refuses a request.
 */
final class WebViewSafety {
  private WebViewSafety() {}

  // The app's view runs the H5 front end; the hidden popup child only reports its first
  // navigation, so it gets no script, storage or windows. Neither view reads files or content
  // URIs: uploads go through the system picker.
  static void configure(WebView view, boolean app) {
    WebSettings settings = view.getSettings();
    // One flag drives all three settings, so the app view gets script, DOM storage and new windows
    // together, and a child configured with false gets none of them.
    settings.setJavaScriptEnabled(app);
    settings.setDomStorageEnabled(app);
    settings.setSupportMultipleWindows(app);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
  }

  // A fresh empty 403 each time, because a response's stream is read once.
  static WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", null, new ByteArrayInputStream(new byte[0]));
  }

  // Service workers load nothing from the network, and each request they make is refused too.
  static void blockServiceWorkerNetwork() {
    // getInstance returns one controller for the whole process. The network block and the refusing
    // client both act on it, and BrowsingTest checks both.
    ServiceWorkerController controller = ServiceWorkerController.getInstance();
    controller.getServiceWorkerWebSettings().setBlockNetworkLoads(true);
    controller.setServiceWorkerClient(new ServiceWorkerClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return blocked();
      }
    });
  }
}

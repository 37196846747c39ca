/*
 * Drives the launched shell through Page the way the WebView engine would. It checks how the shell
 * loads, routes and refuses URLs, handles outside links, tel links and popups, shows failure
 * panels and cleans up. Each test builds a fresh Page, which launches the activity anew, calls the
 * WebViewClient and WebChromeClient callbacks directly, and reads the resulting dialogs and
 * intents through Robolectric shadows. Page.idle or Page.dialog must run after any callback that
 * posts work, because the shell's reactions land on the main looper. The texts asserted here are
 * the exact strings the shell shows, so changing its wording breaks these tests.
 */
package net.ixvatra.yike.h5;

import static net.ixvatra.yike.h5.Page.dialog;
import static net.ixvatra.yike.h5.Page.message;
import static net.ixvatra.yike.h5.Page.request;
import static net.ixvatra.yike.h5.Page.tap;
import static net.ixvatra.yike.h5.Page.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ixvatra.yike.h5.stubs.ShadowServiceWorkerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
  /**
   * An https URL on a host other than the entry's, with a query. The VIEW intent must carry this
   * exact string back unchanged.
   */
  private static final String OUTSIDE = "https://other.example/page?q=1";

  /**
   * Adds CATEGORY_DEFAULT beside the given category, because implicit activity resolution requires
   * it. A null scheme leaves the filter with no data scheme, which is what the MAIN browser filter
   * needs.
   */
  private static IntentFilter filter(String action, String category, String scheme) {
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(category);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    if (scheme != null) filter.addDataScheme(scheme);
    return filter;
  }

  /**
   * Registers the component both as a browser app (MAIN with APP_BROWSER) and as a handler of
   * https VIEW links, the two filters the chooser test relies on.
   */
  private static void installBrowser(Page page, ComponentName browser) throws Exception {
    page.install(browser, filter(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER, null));
    page.install(browser, filter(Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE, "https"));
  }

  @Test
  public void startLoadsTheEntryInAWebViewSetUpByWebViewSafety() throws Exception {
    WebView web = new Page().web();
    assertEquals(ShellBuildConfig.ENTRY, shadowOf(web).getLastLoadedUrl());
    WebSettings settings = web.getSettings();
    // These values match configure(view, true) in WebViewSafety, the settings for the app view.
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.supportMultipleWindows());
    assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
    // The user agent suffix is compared exactly, so whatever the shell appends must keep this
    // form.
    assertTrue(settings.getUserAgentString().endsWith(" YikeAndroidSigning/1"));
    assertTrue(CookieManager.getInstance().acceptCookie());
    // The cast shows that ServiceWorkerController is replaced here by
    // ShadowServiceWorkerController, whose Controller exposes the settings and client that
    // blockServiceWorkerNetwork set.
    ShadowServiceWorkerController.Controller workers = (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();
    assertTrue(workers.settings.getBlockNetworkLoads());
    // Any request that reaches the worker client is refused with a 403, even one for a script
    // under the app's own path.
    assertEquals(403, workers.client.shouldInterceptRequest(request("https://h5.example/app/sw.js", false, false, "GET")).getStatusCode());
  }

  @Test
  public void appDocumentsLoadInPlaceAndAllElseIsRefused() throws Exception {
    Page page = new Page();
    WebView web = page.web();
    WebViewClient client = page.client();
    // Main-frame GETs under /app/ stay in the WebView (false), fragment included. A navigation
    // that is not main-frame, an /api/ui/ document and a page on another host are all taken over
    // (true).
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://h5.example/app/list#top", true, false, "GET")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://h5.example/app/list", false, false, "GET")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://h5.example/api/ui/list", true, false, "GET")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/app/list", true, false, "GET")));
    // Subresources under /app/ and /api/ui/ pass through, since null lets the engine load them;
    // for the API this includes POST.
    assertNull(client.shouldInterceptRequest(web, request("https://h5.example/app/main.js", false, false, "GET")));
    assertNull(client.shouldInterceptRequest(web, request("https://h5.example/api/ui/data", false, false, "POST")));
    // Each of these gets a 403: a path outside /app/ and /api/ui/, another host, a main-frame POST
    // to the entry, and a main-frame GET under /api/ui/, which is a resource path but not a
    // document.
    for (WebResourceResponse refused : new WebResourceResponse[] {
        client.shouldInterceptRequest(web, request("https://h5.example/static/main.js", false, false, "GET")),
        client.shouldInterceptRequest(web, request("https://cdn.example/app/main.js", false, false, "GET")),
        client.shouldInterceptRequest(web, request(ShellBuildConfig.ENTRY, true, false, "POST")),
        client.shouldInterceptRequest(web, request("https://h5.example/api/ui/data", true, false, "GET"))}) {
      assertEquals(403, refused.getStatusCode());
    }

    // A page that starts on a non-document URL makes the shell destroy the WebView and show the
    // panel that asks the person to return to the home page.
    client.onPageStarted(web, "https://h5.example/api/ui/data", null);
    // Runs the main-looper work the callback posted before the panel is looked up.
    Page.idle();
    assertNotNull(page.showing("无法打开此页面，请返回首页。"));
    assertTrue(shadowOf(web).wasDestroyCalled());
  }

  @Test
  public void outsideLinkAsksThenOpensTheChosenBrowser() throws Exception {
    Page page = new Page();
    // Two handlers are installed: another app's browser and this app's own H5HostActivity. The
    // chooser lists one item, so the shell leaves itself out.
    installBrowser(page, new ComponentName("org.browser", "org.browser.Main"));
    installBrowser(page, new ComponentName(page.activity.getPackageName(), H5HostActivity.class.getName()));
    // A main-frame GET with a gesture to another host is overridden and raises a confirm dialog
    // first. The browser opens only after a positive tap and a choice.
    assertTrue(page.client().shouldOverrideUrlLoading(page.web(), request(OUTSIDE, true, true, "GET")));
    assertEquals("在浏览器中打开？", title());
    tap(AlertDialog.BUTTON_POSITIVE);
    AlertDialog chooser = dialog();
    assertEquals(1, shadowOf(chooser).getItems().length);
    shadowOf(chooser).clickOnItem(0);
    // The VIEW intent is pinned to the chosen package and carries the URL unchanged.
    Intent view = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("org.browser", view.getPackage());
    assertEquals(OUTSIDE, view.getDataString());
  }

  @Test
  public void outsideLinkWithNoBrowserGivesItsNotice() throws Exception {
    Page page = new Page();
    // With no browser installed, confirming leads to the no-browser notice instead of a chooser.
    page.client().shouldOverrideUrlLoading(page.web(), request(OUTSIDE, true, true, "GET"));
    tap(AlertDialog.BUTTON_POSITIVE);
    assertEquals("未找到浏览器，请先安装浏览器。", message());
  }

  @Test
  public void telLinkDialsOrSaysThereIsNoDialer() throws Exception {
    Page page = new Page();
    // checkActivities(true) makes Robolectric fail a startActivity that nothing resolves, so the
    // shell's no-dialer message can show.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // The number has a plus and spaces; HostPolicyTest shows that mayDial accepts this form.
    assertTrue(page.client().shouldOverrideUrlLoading(page.web(), request("tel:+86 10 1234", true, true, "GET")));
    assertEquals("此设备没有拨号应用，请复制号码后拨打。", message());
    page.install(new ComponentName("org.dialer", "org.dialer.Dial"), filter(Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT, "tel"));
    page.client().shouldOverrideUrlLoading(page.web(), request("tel:+86 10 1234", true, true, "GET"));
    // Once a dialer is installed, the same link starts ACTION_DIAL with the number exactly as
    // given, spaces kept.
    Intent dial = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:+86 10 1234", dial.getDataString());
  }

  /**
   * Plays the engine's part in window.open. It asks the chrome client for a new window with a user
   * gesture; the client must accept (true) and put the child WebView into the transport, which
   * this reads back.
   */
  private static WebView popup(Page page) {
    WebView.WebViewTransport transport = page.web().new WebViewTransport();
    assertTrue(page.chrome().onCreateWindow(page.web(), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
    return transport.getWebView();
  }

  @Test
  public void popupToAnOutsideLinkAsksAndOtherwiseSaysItCannotOpen() throws Exception {
    Page page = new Page();
    // First case: the child's first navigation is an outside link. The child is destroyed at once,
    // and the same browser question is asked as for a link in the page.
    WebView child = popup(page);
    assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, request(OUTSIDE, true, true, "GET")));
    assertEquals("在浏览器中打开？", title());
    assertTrue(shadowOf(child).wasDestroyCalled());
    // The negative tap closes the question without opening anything, so the next case starts
    // clean.
    tap(AlertDialog.BUTTON_NEGATIVE);

    child = popup(page);
    // Second case: a request to an app URL that is not main-frame is neither loaded nor sent to a
    // browser; the cannot-open notice shows instead.
    shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, request("https://h5.example/app/x", false, true, "GET"));
    assertEquals("暂时无法打开链接，请复制后用浏览器打开。", message());
    dialog().dismiss();

    // Third case: the child never navigates. Within three seconds the shell shows the same notice
    // and destroys the child.
    child = popup(page);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("暂时无法打开链接，请复制后用浏览器打开。", message());
    assertTrue(shadowOf(child).wasDestroyCalled());
  }

  @Test
  public void eachFailureShowsThePanelAndReopenBuildsAFreshWebView() throws Exception {
    // Four separate pages, one per kind of failure, so each panel text is checked on its own
    // activity.
    List<Page> pages = new ArrayList<>();
    for (int i = 0; i < 4; i++) pages.add(new Page());
    boolean[] cancelled = new boolean[1];
    // An untrusted certificate must be cancelled and must raise the insecure-connection panel.
    pages.get(0).client().onReceivedSslError(pages.get(0).web(), new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("h5.example", "ca", new Date(), new Date()), ShellBuildConfig.ENTRY));
    pages.get(1).client().onReceivedError(pages.get(1).web(), request(ShellBuildConfig.ENTRY, true, false, "GET"), new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
      @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
    });
    pages.get(2).client().onReceivedHttpError(pages.get(2).web(), request(ShellBuildConfig.ENTRY, true, false, "GET"),
        new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, new ByteArrayInputStream(new byte[0])));
    WebView dead = pages.get(3).web();
    // Returning true tells the engine the app has handled the renderer's death. The shell drops
    // the dead view, so web() later finds none.
    assertTrue(pages.get(3).client().onRenderProcessGone(dead, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    Page.idle();
    assertTrue(cancelled[0]);
    // Texts in page order: insecure connection; load failure with a hint to check whether a
    // submission was saved; service unavailable; unexpected close with the same hint.
    String[] texts = {"连接不安全，请检查网络后重试。", "页面加载失败，请检查网络。若刚提交过，请先核对是否已保存。", "服务暂时不可用，请稍后重试。", "页面意外关闭，请重新打开。若刚提交过，请先核对是否已保存。"};
    for (int i = 0; i < 4; i++) assertNotNull(texts[i], pages.get(i).showing(texts[i]));

    Page page = pages.get(3);
    assertNull(page.web());
    // The reopen button asks first. Confirming builds a new WebView that loads the entry again,
    // and the panel is gone.
    page.showing("重新打开原入口").performClick();
    assertEquals("重新打开页面？", title());
    tap(AlertDialog.BUTTON_POSITIVE);
    assertNotSame(dead, page.web());
    assertEquals(ShellBuildConfig.ENTRY, shadowOf(page.web()).getLastLoadedUrl());
    assertNull(page.showing(texts[3]));
  }

  @Test
  public void backGoesBackInHistoryThenAsksBeforeExiting() throws Exception {
    Page page = new Page();
    // When there is history, back goes back once inside the WebView. Without history, back asks
    // before exiting, and confirming finishes the activity.
    shadowOf(page.web()).setCanGoBack(true);
    page.activity.onBackPressed();
    assertEquals(1, shadowOf(page.web()).getGoBackInvocations());
    shadowOf(page.web()).setCanGoBack(false);
    page.activity.onBackPressed();
    assertEquals("退出APP？", title());
    tap(AlertDialog.BUTTON_POSITIVE);
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void refusesCaptureLocationAuthCertificatesAndResubmission() throws Exception {
    Page page = new Page();
    // One flag for each refusal: camera permission denied, geolocation neither allowed nor
    // retained, HTTP auth cancelled, client certificate cancelled.
    boolean[] refused = new boolean[4];
    page.chrome().onPermissionRequest(new PermissionRequest() {
      @Override public android.net.Uri getOrigin() { return android.net.Uri.parse("https://h5.example"); }
      @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) {}
      @Override public void deny() { refused[0] = true; }
    });
    // Each refusal of capture or location also tells the person what to do instead.
    assertEquals("暂不支持直接拍摄或录音，请选择已有文件。", message());
    page.chrome().onGeolocationPermissionsShowPrompt("https://h5.example", (origin, allow, retain) -> refused[1] = !allow && !retain);
    assertEquals("暂不支持获取位置，请手动填写。", message());
    page.client().onReceivedHttpAuthRequest(page.web(), new HttpAuthHandler() {
      @Override public void cancel() { refused[2] = true; }
    }, "h5.example", "realm");
    page.client().onReceivedClientCertRequest(page.web(), new ClientCertRequest() {
      @Override public String[] getKeyTypes() { return null; }
      @Override public Principal[] getPrincipals() { return null; }
      @Override public String getHost() { return "h5.example"; }
      @Override public int getPort() { return 443; }
      @Override public void proceed(PrivateKey key, X509Certificate[] chain) {}
      @Override public void ignore() {}
      @Override public void cancel() { refused[3] = true; }
    });
    for (boolean each : refused) assertTrue(each);
    List<Integer> sent = new ArrayList<>();
    // The handler records each message the shell sends; 0 is the dontResend message and 1 the
    // resend message passed to onFormResubmission.
    Handler engine = new Handler(Looper.getMainLooper(), message -> sent.add(message.what));
    page.client().onFormResubmission(page.web(), Message.obtain(engine, 0), Message.obtain(engine, 1));
    Page.idle();
    // Only dontResend was sent, so the shell declined to post the form again.
    assertEquals(List.of(0), sent);
  }

  @Test
  public void pauseAndDestroyReachTheWebViewAndDestroyDismissesTheDialog() throws Exception {
    Page page = new Page();
    WebView web = page.web();
    // Pausing the activity must pause the WebView.
    page.controller.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    page.controller.resume();
    // Back with no history opens the exit dialog. Destroying the activity must both dismiss that
    // dialog and destroy the WebView.
    page.activity.onBackPressed();
    AlertDialog exit = dialog();
    page.controller.pause().stop().destroy();
    assertFalse(exit.isShowing());
    assertTrue(shadowOf(web).wasDestroyCalled());
  }
}

/*
 * Hosts one full-screen WebView that loads policy.entry(). It sends navigation, subresource
 * requests, popups, file picking, downloads and JS prompts through HostPolicy, PopupGate,
 * NativeExport and NativeSigning. The field web marks the one live view, and callbacks compare
 * their view with web or call isCurrentDocument, so late events from a released view are dropped.
 * When the main frame fails, failPage releases the view, sets pageFailed and shows an error panel.
 * The panel's retry asks for confirmation and then calls createWebView again. The external-link,
 * exit and reopen prompts share one confirmation slot, so only one of them is open at a time.
 */
package net.ixvatra.yike.h5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * 内嵌式 WebView 壳，为前端提供受控导出与签名桥。
 */
public final class H5HostActivity extends Activity {
    private FrameLayout root;
    private LinearLayout content;
    private LinearLayout problem;
    private TextView problemText;
    /**
     * Volatile because shouldInterceptRequest runs off the UI thread and the helper suppliers read
     * it later. It is null between failPage and a reopen, and after destruction.
     */
    private volatile WebView web;
    /**
     * Holds the views created but not yet destroyed, compared by identity. releaseWebView uses a
     * successful removal as its once-only guard.
     */
    private final Set<WebView> liveViews = Collections.newSetFromMap(new IdentityHashMap<WebView, Boolean>());
    private NativeExport exports;
    private NativeSigning signing;
    private PopupGate popups;
    private HostPolicy policy;
    /**
     * The pending chooser callback. fileOwner and filePage record the requesting view and URL, so
     * a result that arrives after a view swap or navigation is answered with null.
     */
    private ValueCallback<Uri[]> fileResult;
    private WebView fileOwner;
    private String filePage;
    /**
     * Incremented before each chooser launch, so the first request uses 41 and onActivityResult
     * matches only the latest one. Once it reaches 29999, further choosers are refused.
     */
    private int pickerRequest = 40;
    /**
     * The single open prompt dialog. While it is non-null, new external-link, exit and reopen
     * prompts are not shown.
     */
    private AlertDialog confirmation;
    private boolean imeVisible;
    /**
     * Set when the error panel is shown and cleared by createWebView. While it is true,
     * isCurrentDocument returns false and back does not walk history.
     */
    private boolean pageFailed;
    @Override public void onCreate(Bundle b) {
        // Passing null instead of b discards saved state, so a recreated activity always starts
        // from the entry URL. setSaveEnabled(false) on the view matches this.
        super.onCreate(null);
        policy = new HostPolicy(ShellBuildConfig.ENTRY);
        WebView.setWebContentsDebuggingEnabled(false);
        WebViewSafety.blockServiceWorkerNetwork();
        CookieManager.getInstance().setAcceptCookie(true);
        root = new FrameLayout(this); root.setBackgroundColor(Color.WHITE);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The lambdas read web when they are called, not now, so the helpers always check against
        // whichever view is current at that moment.
        exports = new NativeExport(this, policy, () -> isCurrentDocument(web), this::notice);
        signing = new NativeSigning(this, policy, () -> isCurrentDocument(web));
        installInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 back gestures reach goBack through the dispatcher; older versions arrive
            // through onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        createWebView();
    }

    /**
     * Assigns web before the clients are installed, and captures the view as current so every
     * closure can tell whether it belongs to a view that has since been replaced.
     */
    private void createWebView() {
        pageFailed = false;
        WebView current = new WebView(this); web = current; liveViews.add(current);
        WebViewSafety.configure(current, true);
        current.getSettings().setUserAgentString(current.getSettings().getUserAgentString() + " YikeAndroidSigning/1");
        current.setSaveEnabled(false); current.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // Both PopupGate callbacks check web == current, so a gate left over from a released view
        // cannot open dialogs.
        PopupGate ownedPopups = popups = new PopupGate(root, policy, url -> { if (web == current) confirmExternal(url); }, () -> { if (web == current) notice("暂时无法打开链接，请复制后用浏览器打开。"); });
        current.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels the load, so a stale view cannot navigate.
                if (v != web) return true;
                String u = r.getUrl().toString();
                // Only main-frame document URLs load in place. Every other URL is cancelled and at
                // most handed to the dialer or to the external-open prompt.
                if (r.isForMainFrame() && policy.isDocument(u)) return false;
                if (isCurrentDocument(v) && HostPolicy.mayDial(u, r.isForMainFrame(), r.hasGesture(), r.getMethod())) {
                    try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(u))); } catch (ActivityNotFoundException e) { notice("此设备没有拨号应用，请复制号码后拨打。"); }
                    return true;
                }
                if (policy.mayOpenExternal(u, r.isForMainFrame(), r.hasGesture(), r.getMethod())) confirmExternal(u);
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Returning null lets WebView load normally. A stale view gets the blocked
                // response for every request.
                if (v != current || v != web) return WebViewSafety.blocked();
                // A main-frame request must be a document URL and a GET, so a form POST to a
                // document URL is blocked.
                if (r.isForMainFrame() && (!policy.isDocument(r.getUrl().toString()) || !"GET".equals(r.getMethod()))) return WebViewSafety.blocked();
                return policy.isResource(r.getUrl().toString()) ? null : WebViewSafety.blocked();
            }
            @Override public void onPageStarted(WebView v, String u, android.graphics.Bitmap i) {
                if (v != web) return;
                signing.started(v, u);
                // A second check after shouldOverrideUrlLoading: a page that starts without being
                // a document is stopped and replaced by the error panel.
                if (!policy.isDocument(u)) { v.stopLoading(); failPage(v, "无法打开此页面，请返回首页。"); }
            }
            // Exports are installed again after each finished load of the current document.
            @Override public void onPageFinished(WebView v, String u) { if (isCurrentDocument(v)) exports.install(v); }
            // Every SSL error is cancelled. Only the current view shows the failure panel.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); if (v == web) failPage(v, "连接不安全，请检查网络后重试。"); }
            // Subresource errors are ignored; only main-frame failures replace the page.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (v == web && r.isForMainFrame()) failPage(v, "页面加载失败，请检查网络。若刚提交过，请先核对是否已保存。"); }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse s) { if (v == web && r.isForMainFrame()) failPage(v, "服务暂时不可用，请稍后重试。"); }
            @Override public void onReceivedHttpAuthRequest(WebView v, HttpAuthHandler h, String a, String b) { h.cancel(); }
            @Override public void onReceivedClientCertRequest(WebView v, ClientCertRequest r) { r.cancel(); }
            // Sending dont declines the resubmission, so a reload after a POST does not send the
            // form again.
            @Override public void onFormResubmission(WebView v, android.os.Message dont, android.os.Message res) { dont.sendToTarget(); }
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // Returning true keeps the app process alive. The current view goes through
                // failPage, which also releases it; a stale view is simply released.
                if (v == web) failPage(v, "页面意外关闭，请重新打开。若刚提交过，请先核对是否已保存。"); else releaseWebView(v);
                return true;
            }
        });
        current.setWebChromeClient(new WebChromeClient() {
            // Only the current view may open popups, and PopupGate decides whether to capture the
            // window message.
            @Override public boolean onCreateWindow(WebView v, boolean d, boolean g, android.os.Message m) { return v == web && ownedPopups.capture(v, g, m); }
            @Override public void onCloseWindow(WebView v) { ownedPopups.closeIfOwned(v); }
            @Override public void onPermissionRequest(PermissionRequest r) { r.deny(); if (web == current) notice("暂不支持直接拍摄或录音，请选择已有文件。"); }
            @Override public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback c) { c.invoke(o, false, false); if (web == current) notice("暂不支持获取位置，请手动填写。"); }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Refuses the request when the page is not current, the mode is save, a chooser is
                // already pending or the code cap is reached. Answering null right away and
                // returning true keeps WebView from waiting on the callback.
                if (!isCurrentDocument(v) || params.getMode() == FileChooserParams.MODE_SAVE || fileResult != null || pickerRequest >= 29999) { callback.onReceiveValue(null); return true; }
                pickerRequest++; fileResult = callback; fileOwner = v; filePage = v.getUrl();
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                String[] types = params.getAcceptTypes();
                if (types != null && types.length > 0) {
                    ArrayList<String> ok = new ArrayList<>();
                    for (String t : types) if (t != null && t.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+*-]+")) ok.add(t);
                    if (!ok.isEmpty()) i.putExtra(Intent.EXTRA_MIME_TYPES, ok.toArray(new String[0]));
                }
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // If no picker app exists, cancelFileSelection clears the pending state and
                // answers null.
                try { startActivityForResult(i, pickerRequest); } catch (ActivityNotFoundException e) { cancelFileSelection(); notice("此设备没有文件选择器。"); }
                return true;
            }
            // Signing sees each prompt first, then exports. Any other prompt is cancelled, and
            // returning true suppresses WebView's default dialog.
            @Override public boolean onJsPrompt(WebView v, String u, String m, String d, JsPromptResult r) { if (signing.prompt(v, u, m, d, r) || exports.prompt(v, u, m, d, r)) return true; r.cancel(); return true; }
            @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage m) { return true; }
        });
        current.setDownloadListener((u, ua, cd, mime, len) -> { if (web == current) exports.begin(current, u, mime); });
        // Zero height with weight 1 makes the view fill the vertical column.
        content.addView(current, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); current.loadUrl(policy.entry());
    }

    /**
     * Clears the fields before invoking the old callback, so a chooser opened from inside that
     * callback is not refused as pending.
     */
    private void cancelFileSelection() { ValueCallback<Uri[]> old = fileResult; fileResult = null; fileOwner = null; filePage = null; if (old != null) old.onReceiveValue(null); }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Export requests consume their own results before the file-chooser check.
        if (exports != null && exports.result(code, result, data)) return;
        if (code != pickerRequest || fileResult == null) return;
        // The picked files are delivered only if the same view still shows the same URL. The
        // fields are cleared before any path calls the callback.
        ValueCallback<Uri[]> callback = fileResult; boolean current = isCurrentDocument(fileOwner) && filePage.equals(fileOwner.getUrl()); fileResult = null; fileOwner = null; filePage = null; Uri[] uris = null;
        ArrayList<Uri> picked = new ArrayList<>();
        if (current && result == RESULT_OK && data != null) {
            // Multi-select results arrive as ClipData and are capped at 20 items; a single pick
            // uses getData.
            if (data.getClipData() != null) for (int i = 0, n = Math.min(data.getClipData().getItemCount(), 20); i < n; i++) picked.add(data.getClipData().getItemAt(i).getUri());
            else if (data.getData() != null) picked.add(data.getData());
        }
        for (Uri uri : picked) {
            // One non-content URI, or one without a granted read permission, rejects the whole
            // selection with null.
            if (uri == null || !"content".equals(uri.getScheme()) || checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) { callback.onReceiveValue(null); return; }
        }
        // An empty selection stays null, which the page treats as a cancel.
        if (!picked.isEmpty()) uris = picked.toArray(new Uri[0]);
        callback.onReceiveValue(uris);
    }

    private void confirmExternal(String url) {
        WebView current = web;
        // Shows nothing when a dialog is already open. The click handler checks the URL and page
        // again, because the page may change while the dialog is up.
        if (!isCurrentDocument(current) || !HostPolicy.isExternalHttps(url) || confirmation != null) return;
        String host = Uri.parse(url).getHost();
        AlertDialog d = new AlertDialog.Builder(this).setTitle("在浏览器中打开？").setMessage("网站：" + host + "\n" + url).setNegativeButton("取消", null)
                .setPositiveButton("打开", (x, y) -> { if (!HostPolicy.isExternalHttps(url) || !isCurrentDocument(current)) return; BrowserLauncher.choose(this, url, () -> isCurrentDocument(current), () -> { if (isCurrentDocument(current)) notice("未找到浏览器，请先安装浏览器。"); }); }).create();
        confirmation = d; d.setOnDismissListener(i -> { if (confirmation == d) confirmation = null; }); d.show();
    }

    private boolean isCurrentDocument(WebView candidate) {
        // False for null, for a replaced view, after a failure, while finishing, and when the
        // view's URL fails policy.isDocument.
        return candidate != null && candidate == web && !pageFailed && !isFinishing() && !isDestroyed() && policy.isDocument(candidate.getUrl());
    }

    private void installInsets() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        // From API 30, bottom padding takes the larger of the bar and keyboard insets, so with a
        // 48px bar and an 800px keyboard the padding is 800 and the content sits above the
        // keyboard.
        root.setOnApplyWindowInsetsListener((v, ins) -> { int l,t,r,b; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets s = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); Insets ime = ins.getInsets(WindowInsets.Type.ime()); imeVisible = ins.isVisible(WindowInsets.Type.ime()); l=s.left; t=s.top; r=s.right; b=Math.max(s.bottom, ime.bottom); } else { l=ins.getSystemWindowInsetLeft(); t=ins.getSystemWindowInsetTop(); r=ins.getSystemWindowInsetRight(); b=ins.getSystemWindowInsetBottom(); } root.setPadding(l,t,r,b); return ins; });
        // Before API 30, the keyboard counts as visible when the visible frame ends more than
        // 150dp above the screen height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) root.getViewTreeObserver().addOnGlobalLayoutListener(() -> { Rect r = new Rect(); root.getWindowVisibleDisplayFrame(r); imeVisible = getResources().getDisplayMetrics().heightPixels - r.bottom > dp(150); });
        root.requestApplyInsets();
    }
    /**
     * Back first hides the keyboard, then steps back in history, and otherwise asks before
     * exiting. After a failure, history is skipped.
     */
    private void goBack() { WebView current = web; if (imeVisible && current != null) { getSystemService(InputMethodManager.class).hideSoftInputFromWindow(current.getWindowToken(), 0); } else if (!pageFailed && current != null && current.canGoBack()) { current.goBack(); } else if (confirmation == null) { confirmation = new AlertDialog.Builder(this).setTitle("退出APP？").setMessage("未保存的内容将丢失，确定退出吗？").setNegativeButton("留在APP", null).setPositiveButton("退出", (x,y)->finish()).create(); confirmation.setOnDismissListener(d -> confirmation = null); confirmation.show(); } }
    @Override public void onBackPressed() { goBack(); }
    @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); root.requestApplyInsets(); }

    private void failPage(WebView owner, String text) {
        runOnUiThread(() -> {
            // Runs on the UI thread and checks again, since by the time it runs the owner may
            // already have been replaced.
            if (isFinishing() || isDestroyed() || owner != web) return;
            pageFailed = true;
            // Any open prompt is dismissed, because its page is gone.
            if (confirmation != null) { AlertDialog d = confirmation; confirmation = null; d.dismiss(); }
            releaseWebView(owner);
            if (problem == null) {
                problem = new LinearLayout(this); problem.setOrientation(LinearLayout.VERTICAL); problem.setGravity(Gravity.CENTER); problem.setPadding(dp(24),dp(24),dp(24),dp(24)); problem.setBackgroundColor(Color.WHITE);
                problemText = new TextView(this); problemText.setTextSize(16); problem.addView(problemText);
                Button retry = new Button(this); retry.setText("重新打开原入口"); problem.addView(retry);
                // Captures this panel, so confirmReopen ignores clicks from a panel that has since
                // been removed.
                LinearLayout shown = problem;
                retry.setOnClickListener(v -> confirmReopen(shown)); root.addView(problem, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            problemText.setText(text);
        });
    }

    private void confirmReopen(LinearLayout view) {
        // Reopens only while the failed state is intact: panel unchanged, no live view and no
        // other dialog.
        if (isFinishing() || isDestroyed() || problem != view || !pageFailed || web != null || confirmation != null) return;
        AlertDialog d = new AlertDialog.Builder(this).setTitle("重新打开页面？").setMessage("这不会核实未知结果或恢复未提交内容。请先避免重复研究、登录或跟进提交。").setNegativeButton("取消", null)
            .setPositiveButton("重新打开", (a,b) -> {
                if (isFinishing() || isDestroyed() || problem != view || !pageFailed || web != null) return;
                // createWebView resets pageFailed and loads the entry again.
                root.removeView(view); problem = null; problemText = null; createWebView();
            }).create();
        confirmation = d; d.setOnDismissListener(x -> { if (confirmation == d) confirmation = null; }); d.show();
    }
    /**
     * Notices bypass the confirmation slot, so several can stack on screen.
     */
    private void notice(String s) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(this).setMessage(s).setPositiveButton("知道了", null).show();
        });
    }
    /**
     * Converts dp to pixels and rounds; at density 2.75, dp(24) is 66.
     */
    private int dp(int x) { return Math.round(x * getResources().getDisplayMetrics().density); }
    private void releaseWebView() { if (web != null) releaseWebView(web); }
    private void releaseWebView(WebView view) {
        if (!liveViews.remove(view)) return;
        // A chooser pending for this view is answered with null.
        if (view == fileOwner) cancelFileSelection();
        // The helpers are detached only when the released view is the current one; afterwards web
        // is null.
        if (view == web) { if (signing != null) signing.retire(); if (exports != null) exports.cancel(); if (popups != null) popups.close(); popups = null; web = null; }
        content.removeView(view); view.stopLoading(); view.destroy();
    }
    /**
     * Flushing writes the cookies to storage before the activity goes into the background.
     */
    @Override protected void onPause() { if (web != null) web.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * The dialog is dismissed first, then the current view and its helpers are released.
     */
    @Override protected void onDestroy() { if (confirmation != null) confirmation.dismiss(); releaseWebView(); super.onDestroy(); }
}

/*
 * Checks the shell's upload and export paths. A file chooser request from the page becomes an
 * OPEN_DOCUMENT picker, whose result goes back to the page's callback. A blob download travels
 * through injected script and a YIKE_EXPORT prompt to a CREATE_DOCUMENT save. choose appends every
 * callback answer to answers in order, so an index there counts chooser requests. The export
 * helpers must run in order: download injects the script and triggers the download, then reply
 * returns the data with the token that download extracted.
 */
package net.ixvatra.yike.h5;

import static net.ixvatra.yike.h5.Page.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
  /**
   * Content URIs as a document picker returns them; the stale test shows a file URI being refused.
   */
  private static final Uri PICKED = Uri.parse("content://docs/document/1"), OTHER = Uri.parse("content://docs/document/2");
  private Page page;
  private WebView web;
  /**
   * Each chooser answer in arrival order; null means the page got no files.
   */
  private final List<Uri[]> answers = new ArrayList<>();

  @Before
  public void open() throws Exception {
    page = new Page();
    web = page.web();
  }

  /**
   * Opens the chooser with the given mode and accept types, and returns whether the shell took the
   * request. The params offer no ready-made intent, since createIntent is null.
   */
  private boolean choose(int mode, String... types) {
    ValueCallback<Uri[]> callback = answers::add;
    return page.chrome().onShowFileChooser(web, callback, new FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    });
  }

  private static Intent with(ClipData clip) {
    Intent data = new Intent();
    data.setClipData(clip);
    return data;
  }

  /**
   * Completes the latest picker the shell started with this result, so one must have been started.
   */
  private void pick(int result, Intent data) {
    shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, result, data);
  }

  @Test
  public void uploadOpensThePickerAndHandsThePickedFilesToThePage() {
    // "not a type" is dropped from the picker's MIME list, while the two valid types pass through
    // in order.
    assertTrue(choose(FileChooserParams.MODE_OPEN_MULTIPLE, "text/csv", "image/*", "not a type"));
    IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertArrayEquals(new String[] {"text/csv", "image/*"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // Multiple picks arrive as ClipData items and reach the page in pick order.
    ClipData clip = ClipData.newRawUri(null, PICKED);
    clip.addItem(new ClipData.Item(OTHER));
    shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, with(clip));
    assertArrayEquals(new Uri[] {PICKED, OTHER}, answers.get(0));
  }

  @Test
  public void uploadAnswersNullWhenCancelledStaleUnreadableOrAlreadyOpen() {
    // Four null answers, one per case: a chooser replaced by a second one while open (the second
    // is accepted), a cancel, a pick arriving after the page moved on, and a file URI.
    choose(FileChooserParams.MODE_OPEN);
    assertTrue(choose(FileChooserParams.MODE_OPEN));
    pick(Activity.RESULT_CANCELED, null);
    choose(FileChooserParams.MODE_OPEN);
    // Loading another URL before the result arrives makes the pick stale, so the page gets null
    // instead of the file.
    web.loadUrl("https://h5.example/app/other");
    pick(Activity.RESULT_OK, new Intent().setData(PICKED));
    choose(FileChooserParams.MODE_OPEN);
    pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.csv")));
    assertEquals(4, answers.size());
    for (Uri[] answer : answers) assertNull(answer);

    ClipData clip = ClipData.newRawUri(null, PICKED);
    // 1 + 24 = 25 items are picked, and only the first 20 reach the page.
    for (int i = 0; i < 24; i++) clip.addItem(new ClipData.Item(OTHER));
    choose(FileChooserParams.MODE_OPEN_MULTIPLE);
    pick(Activity.RESULT_OK, with(clip));
    assertEquals(20, answers.get(4).length);
  }

  @Test
  public void uploadWithNoPickerSaysSo() {
    // With activity checking on, nothing resolves OPEN_DOCUMENT. The callback gets null at once
    // and the no-picker notice shows.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    choose(FileChooserParams.MODE_OPEN);
    assertNull(answers.get(0));
    assertEquals("此设备没有文件选择器。", message());
  }

  /** The page's blob download, up to the prompt that carries its data back: the prompt's token. */
  private String download(String url) {
    // Finishing the entry page injects the export script. The download listener then asks that
    // script for the blob, embedding a token that the reply must echo. Null means no request was
    // issued, as for a foreign blob.
    page.client().onPageFinished(web, ShellBuildConfig.ENTRY);
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__yikeAndroidExports"));
    shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "", "text/csv", 12);
    Matcher token = Pattern.compile("token:\"([^\"]+)\"").matcher(shadowOf(web).getLastEvaluatedJavascript());
    return token.find() ? token.group(1) : null;
  }

  private void reply(String token, String data) throws Exception {
    // The result's callback does nothing; the test only needs onJsPrompt to claim the prompt by
    // returning true.
    JsPromptResult result = new JsPromptResult(done -> {});
    assertTrue(page.chrome().onJsPrompt(web, ShellBuildConfig.ENTRY, "YIKE_EXPORT", new JSONObject().put("token", token).put("data", data).toString(), result));
  }

  @Test
  public void exportSavesTheBlobWhereThePersonChose() throws Exception {
    // UTF-8 CSV with Chinese text, sent as a base64 data URL; the saved bytes must match it
    // exactly.
    byte[] csv = "姓名,电话\n张三,123\n".getBytes(StandardCharsets.UTF_8);
    reply(download("blob:https://h5.example/6d1f"), "data:text/csv;charset=utf-8;base64," + Base64.encodeToString(csv, Base64.NO_WRAP));
    IntentForResult create = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
    assertEquals("text/csv", create.intent.getType());
    // The suggested file name takes its extension from text/csv.
    assertEquals("意客导出.csv", create.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri target = Uri.parse("content://docs/document/export");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadowOf(page.activity.getContentResolver()).registerOutputStream(target, saved);
    shadowOf(page.activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(target));
    // The save finishes asynchronously, so the test polls up to 500 × 10 ms, about 5 s, for the
    // saved dialog and idles the looper between tries.
    for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("文件已保存。", message());
    assertArrayEquals(csv, saved.toByteArray());
  }

  @Test
  public void exportRefusesForeignBlobsBadPayloadsAndSilence() throws Exception {
    // A blob from another origin is refused at once with a notice.
    download("blob:https://other.example/6d1f");
    assertEquals("此文件暂不支持在 App 内保存。", message());
    Page.dialog().dismiss();

    String token = download("blob:https://h5.example/6d1f");
    // Neither a wrong token nor an HTML payload starts the save picker; the not-ready notice
    // shows.
    reply("wrong", "data:text/csv;base64,YQ==");
    reply(token, "data:text/html;base64,YQ==");
    assertEquals("文件未能准备好，请重新导出。", message());
    assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    Page.dialog().dismiss();

    download("blob:https://h5.example/6d20");
    // With no reply at all, the shell gives up within 15 seconds and shows the timeout notice.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertEquals("文件准备超时，请重新导出。", message());

    // MIME type matching ignores case, so TEXT/X-VCARD still yields a .vcf name.
    reply(download("blob:https://h5.example/6d21"), "data:TEXT/X-VCARD;base64,YQ==");
    assertEquals("意客导出.vcf", shadowOf(page.activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
  }
}

/*
 * Runs the Launch test through JUnitCore from a main method, which starts the app under
 * Robolectric outside a test runner. It prints each failure's trace and exits with 0 on success or
 * 1 on failure. launch and find are shared with Page, which builds every test's app from them, so
 * the activity is resolved from the manifest rather than named.
 */
package net.ixvatra.yike.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: opens the app under Robolectric the way the launcher does, through the package's
 * launch intent, and prints the activity it opened and the URL that its WebView loaded.
 */
public final class H5HostStart {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Launch.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Launches the app as the launcher would: the activity it opened, set up and resumed. */
  static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
    Context context = RuntimeEnvironment.getApplication();
    // Resolves the manifest's launcher activity; if there is none the intent is null, and the next
    // line throws.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup runs create, start, postCreate, resume and visible, so the WebView is already attached
    // to the window when this returns.
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** The WebView that the activity shows, or null. */
  static WebView webView(View view) {
    return find(view, WebView.class, any -> true);
  }

  /** The first view of this type under view, itself included, that matches; or null. */
  static <T extends View> T find(View view, Class<T> type, Predicate<? super T> match) {
    // Searches depth-first, testing a parent before its children and children in index order;
    // isInstance guards the cast.
    if (type.isInstance(view) && match.test(type.cast(view))) return type.cast(view);
    // The loop condition checks instanceof on every pass, so a plain View runs no iterations.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type, match);
      if (found != null) return found;
    }
    return null;
  }

  @RunWith(RobolectricTestRunner.class)
  public static final class Launch {
    @Test
    public void launch() throws Exception {
      Activity activity = H5HostStart.launch().get();
      WebView web = webView(activity.getWindow().getDecorView());
      System.out.println("opened " + activity.getComponentName().flattenToShortString());
      System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
    }
  }
}

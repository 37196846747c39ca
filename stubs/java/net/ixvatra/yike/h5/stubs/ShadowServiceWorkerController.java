/*
 * Stand-in for the WebView engine's service-worker controller, which Robolectric lacks
 * (getInstance() throws there). A Robolectric shadow named in robolectric.properties; it keeps what
 * the app sets.
 */
package net.ixvatra.yike.h5.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Hands out one lazily built Controller that only records the settings and client it is given.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static Controller instance;

  @Implementation
  protected static ServiceWorkerController getInstance() {
    if (instance == null) instance = new Controller();
    return instance;
  }

  /** The controller the app was given: its settings and the client it set. */
  public static final class Controller extends ServiceWorkerController {
    public final Settings settings = new Settings();
    public ServiceWorkerClient client;

    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
    @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
  }

  public static final class Settings extends ServiceWorkerWebSettings {
    /**
     * cacheMode starts at 0, whereas the WebView's settings start at WebSettings.LOAD_DEFAULT
     * (-1).
     */
    private int cacheMode;
    private boolean contentAccess = true, fileAccess = true, blockNetworkLoads;

    @Override public void setCacheMode(int value) { cacheMode = value; }
    @Override public int getCacheMode() { return cacheMode; }
    @Override public void setAllowContentAccess(boolean value) { contentAccess = value; }
    @Override public boolean getAllowContentAccess() { return contentAccess; }
    @Override public void setAllowFileAccess(boolean value) { fileAccess = value; }
    @Override public boolean getAllowFileAccess() { return fileAccess; }
    @Override public void setBlockNetworkLoads(boolean value) { blockNetworkLoads = value; }
    @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
  }
}

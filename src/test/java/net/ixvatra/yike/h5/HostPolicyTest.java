/*
 * Pins HostPolicy's rules as plain JUnit, with no Robolectric: which entry URLs it accepts, which
 * URLs count as documents or resources, and when an outside link or a tel link may leave the app.
 * Every check is made against ShellBuildConfig.ENTRY.
 */
package net.ixvatra.yike.h5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostPolicyTest {
  private final HostPolicy policy = new HostPolicy(ShellBuildConfig.ENTRY);

  @Test
  public void entryIsAPlainHttpsAppRoot() {
    // The #/login route after the /app/ root is accepted, while #/home in the list below throws.
    new HostPolicy("https://h5.example/app/#/login");
    // Each must throw: plain http, no trailing slash, a query, a port, an uppercase host, an IP
    // address, and a host starting with a hyphen.
    for (String entry : new String[] {"http://h5.example/app/", "https://h5.example/app", "https://h5.example/app/?a=1",
        "https://h5.example:8443/app/", "https://H5.example/app/", "https://h5.example/app/#/home", "https://127.0.0.1/app/", "https://-h5.example/app/"}) {
      assertThrows(entry, IllegalArgumentException.class, () -> new HostPolicy(entry));
    }
  }

  @Test
  public void documentsSitUnderAppAndResourcesAlsoUnderApiUi() {
    assertTrue(policy.isDocument("https://h5.example/app/list?page=2#top"));
    assertTrue(policy.isResource("https://h5.example/api/ui/list"));
    // None of these is a document: an /api/ui/ path, encoded or plain dot segments, another host,
    // user info, a backslash, a space, non-ASCII text, http, and null.
    for (String url : new String[] {"https://h5.example/api/ui/list", "https://h5.example/app/%2e%2e/admin", "https://h5.example/app/../admin",
        "https://h5.example/app/./x", "https://cdn.example/app/", "https://user@h5.example/app/", "https://h5.example/app/a\\b",
        "https://h5.example/app/a b", "https://h5.example/app/名单", "http://h5.example/app/", null}) {
      assertFalse(url, policy.isDocument(url));
    }
    assertFalse(policy.isResource("https://h5.example/static/main.js"));
  }

  @Test
  public void outsideLinksAndDialsNeedAGestureOnAMainFrameGet() {
    assertTrue(policy.mayOpenExternal("https://other.example/a", true, true, "GET"));
    assertFalse(policy.mayOpenExternal("https://other.example/a", false, true, "GET"));
    assertFalse(policy.mayOpenExternal("https://other.example/a", true, false, "GET"));
    assertFalse(policy.mayOpenExternal("https://other.example/a", true, true, "POST"));
    assertFalse(policy.mayOpenExternal("http://other.example/a", true, true, "GET"));
    // A number with a plus and enough digits passes. A short number or one with * or # is refused,
    // and so is a dial that is not main-frame.
    assertTrue(HostPolicy.mayDial("tel:+12 345", true, true, "GET"));
    assertFalse(HostPolicy.mayDial("tel:12", true, true, "GET"));
    assertFalse(HostPolicy.mayDial("tel:*21#", true, true, "GET"));
    assertFalse(HostPolicy.mayDial("tel:+12 345", false, true, "GET"));
  }
}

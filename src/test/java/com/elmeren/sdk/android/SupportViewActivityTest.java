/*
 * Checks that opening a resource page starts the support activity, which posts to the support URL
 * with the token, language and player metadata in the form body.
 */
package com.elmeren.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SupportViewActivityTest.ShadowPostingWebView.class)
public class SupportViewActivityTest {

  /**
   * Replaces WebView.postUrl so the URL and the body, as UTF-8 text, are recorded instead of
   * loaded.
   */
  @Implements(WebView.class)
  public static class ShadowPostingWebView extends ShadowWebView {
    public String postedUrl;
    public String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
      postedUrl = url;
      postedData = new String(postData, StandardCharsets.UTF_8);
    }
  }

  @Test
  public void openResourcePostsTheConfiguredPageWithTokenAndPlayer() {
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    ElmerenSdk.initialize(game, "de", "app-token");
    ElmerenSdk.setPlayer(new ElmerenPlayer().setId("p42").setName("Brant"));

    // openResource stores the page request and records the start intent; the test then builds
    // SupportViewActivity from that intent, which takes the stored request.
    ElmerenSdk.openResource(game, "faq 7");
    Intent started = shadowOf(game).getNextStartedActivity();
    SupportViewActivity support = Robolectric.buildActivity(SupportViewActivity.class, started).setup().get();
    // Runs anything the activity posted to the main looper, so a posted request has been made
    // before the checks.
    shadowOf(Looper.getMainLooper()).idle();

    ShadowPostingWebView webView = Shadow.extract(support.findViewById(R.id.webview));
    // Uri.encode turned the space in "faq 7" into %20.
    assertEquals("https://localhost/sdk/resource/faq%207", webView.postedUrl);
    assertTrue(webView.postedData, webView.postedData.contains("token=app-token"));
    assertTrue(webView.postedData, webView.postedData.contains("language=de"));
    // The metadata JSON is URL-encoded in the body, so "playerId":"p42" appears with its quotes
    // and colon escaped.
    assertTrue(webView.postedData, webView.postedData.contains("%22playerId%22%3A%22p42%22"));
  }
}

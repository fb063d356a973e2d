package com.elmeren.sdk.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that displays the Elmeren Support Center in a {@link WebView}.
 *
 * <p>The configuration for the activity is retrieved from {@link ElmerenSdk#takePendingSupportViewConfiguration()}.
 * If no pending configuration is available, the activity finishes immediately.</p>
 *
 * <p>The layout contains a loading spinner, an error overlay, and a close button.
 * Communication between the web support center and native code happens through a
 * JavaScript bridge exposed as {@code Android.*} (see {@link WebAppInterface}).</p>
 */
public class SupportViewActivity extends Activity {
  public static final String EXTRA_SUPPORT_PATH = "com.elmeren.sdk.SUPPORT_PATH";
  private static final int FILE_CHOOSER_REQUEST_CODE = 100;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private WebView webView;
  private ProgressBar progressBar;
  private RelativeLayout errorOverlay;
  private ImageView closeButton;
  private SupportViewConfiguration config;
  private ValueCallback<Uri[]> filePathCallback;
  private Rect currentSystemInsets;
  private boolean supportCenterOpened = false;
  private boolean isReady = false;

  /**
   * JavaScript interface providing the web→native communication bridge.
   *
   * <p>The web client-side can call methods on this object (exposed as {@code Android.*} in JavaScript) to send notifications
   * from the Elmeren web support center running inside the WebView.
   * The SDK listens for the web client-side callbacks listed below:</p>
   *
   * <ul>
   *   <li>{@link #messageCountsChanged(int, int)}
   *       — updates unread/unanswered counters on the {@link ElmerenSdk} object.</li>
   *   <li>{@link #openExternalPage(String)}
   *       — opens a URL in an external app.</li>
   *   <li>{@link #ready()}
   *       — reveals the WebView, hides spinner/close button, dispatches current insets so the web client-side can apply safe area padding.</li>
   *   <li>{@link #close()}
   *       — closes the Support Center.</li>
   * </ul>
   */
  public static class WebAppInterface {
    private final WeakReference<SupportViewActivity> activityRef;

    public WebAppInterface(SupportViewActivity activity) {
      // A weak reference keeps the bridge from holding the activity; calls that arrive after the
      // activity is gone are logged or ignored.
      this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Called when the web Elmeren client code hosted in the WebView is ready to be displayed
     */
    @JavascriptInterface
    public void ready() {
      SupportViewActivity activity = activityRef.get();
      if (activity != null) {
        ElmerenSdk.logInfo("Received ready event from SDK");
        // Set on the bridge thread before the UI work runs, so the pending timeout and the error
        // handler stop showing the overlay from this point on.
        activity.isReady = true;
        activity.runOnUiThread(() -> {
          // Send latest measure of insets
          activity.dispatchInsetsToSdk();
          activity.getWindow().getDecorView().requestApplyInsets();
          activity.webView.setVisibility(View.VISIBLE);
          activity.progressBar.setVisibility(View.GONE);
          activity.closeButton.setVisibility(View.GONE);
          activity.errorOverlay.setVisibility(View.GONE);
        });
      } else {
        ElmerenSdk.logWarning("Received ready event from SDK, but activity is null");
      }
    }

    /**
     * Called when the unanswered or unread message counters may have changed.
     *
     * @param unreadMessageCount counter for Unread messages
     * @param unansweredMessageCount counter for Unanswered messages.
     */
    @JavascriptInterface
    public void messageCountsChanged(int unreadMessageCount, int unansweredMessageCount) {

      ElmerenSdk.logInfo("Received messageCountsChanged event from SDK");
      // We only notify the event listeners when the unread message count or unanswered message count change
      boolean notifyOnUnreadChange = unreadMessageCount != ElmerenSdk.unreadMessageCount;
      boolean notifyOnUnansweredChange = unansweredMessageCount != ElmerenSdk.unansweredMessageCount;

      // Update message counts through the singleton ElmerenSdk
      ElmerenSdk.unreadMessageCount = unreadMessageCount;
      ElmerenSdk.unansweredMessageCount = unansweredMessageCount;

      // Post to the MAIN handler so the listeners receive the callbacks on the UI thread.
      MAIN.post(() -> {
        if (notifyOnUnreadChange) {
          ElmerenSdk.logDebug("Unread message count changed, calling event listener");
          ElmerenSdk.notifyEventListenerOnUpdateUnreadMessageCount(unreadMessageCount);
        }
        if (notifyOnUnansweredChange) {
          ElmerenSdk.logDebug("Unanswered message count changed, calling event listener");
          ElmerenSdk.notifyEventListenerOnUpdateUnansweredMessageCount(unansweredMessageCount);
        }
      });
    }

    /**
     * Called when an external URL should be opened outside the WebView.
     *
     * @param url the URL to open, provided by the web client-side.
     */
    @JavascriptInterface
    public void openExternalPage(String url) {
      ElmerenSdk.logInfo("Received openExternalPage event from SDK");
      SupportViewActivity activity = activityRef.get();
      if (activity != null) {
        // JavaScript interface methods run on a background thread; the intent is launched from the UI thread
        activity.runOnUiThread(() -> {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          try {
            activity.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            ElmerenSdk.logError("No app can open " + url, e);
          }
        });
      }
    }

    /**
     * Closes the Support Center.
     */
    @JavascriptInterface
    public void close() {
      ElmerenSdk.logInfo("Received close event from SDK");
      ElmerenSdk.close();
    }
  }

  /**
   * Initializes the Support Center activity.
   *
   * <p>Loads the configuration snapshot from
   * {@link ElmerenSdk#takePendingSupportViewConfiguration()}.
   * Sets up the WebView with JavaScript enabled, file access,
   * multiple windows, and a custom {@link WebViewClient} to handle timeouts and
   * connection errors. Registers a {@link WebChromeClient} to handle file chooser
   * intents and new-window requests (launching them externally). Tints the UI
   * elements (spinner, error icon, error text, close button) with colors from
   * {@link PersistedConfig}, sets the status bar theme, and installs the
   * window-inset listener.</p>
   *
   * @param savedInstanceState the saved state, passed on to the superclass
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The content of the webview can only be set up from config fetched from the SDK.
    config = ElmerenSdk.takePendingSupportViewConfiguration();
    // Without a pending configuration there is nothing to load, so the activity ends before any
    // views are set up.
    if (config == null) {
      ElmerenSdk.logWarning("No pending SupportViewConfiguration (e.g. process restored without going through ElmerenSdk.openPage). Finishing.");
      setResult(RESULT_CANCELED);
      finish();
      return;
    }

    applyRequestedOrientationFromConfig();

    getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    );

    setContentView(R.layout.activity_support_view);

    RelativeLayout rootLayout = findViewById(R.id.root_layout);
    webView = findViewById(R.id.webview);
    progressBar = findViewById(R.id.progress_spinner);
    errorOverlay = findViewById(R.id.error_connection);
    closeButton = findViewById(R.id.close_button);

    ImageView errorIcon = findViewById(R.id.error_icon);
    TextView errorText = findViewById(R.id.error_text);

    PersistedConfig persistedConfig = new PersistedConfig(this /*context*/);

    // Colours default to black text and accent on a white background when nothing is persisted.
    int textColor = persistedConfig.getColor("textColor", Color.BLACK);
    int accentColor = persistedConfig.getColor("accentColor", Color.BLACK);
    int bgColor = persistedConfig.getColor("backgroundColor", Color.WHITE);

    rootLayout.setBackgroundColor(bgColor);
    progressBar.setIndeterminateTintList(ColorStateList.valueOf(textColor));
    errorIcon.setImageTintList(ColorStateList.valueOf(accentColor));
    errorText.setTextColor(textColor);
    closeButton.setImageTintList(ColorStateList.valueOf(accentColor));

    setStatusBarColor(persistedConfig.getStatusBarStyle().equals("dark") /*isBlack*/);

    // The close button is only visible until ready; after that, closing is left to the web page
    // through Android.close().
    closeButton.setOnClickListener(v -> ElmerenSdk.close());

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        final int TIMEOUT_MS = 10000;
        // Every page finish schedules its own check and none is cancelled; each one does nothing
        // if ready arrived within 10 s, otherwise it replaces the spinner with the error overlay.
        MAIN.postDelayed(() -> {
          if (!isReady) {
            progressBar.setVisibility(View.GONE);
            errorOverlay.setVisibility(View.VISIBLE);
          }
        }, TIMEOUT_MS);
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Any failed request before ready, including a subresource, shows the error overlay;
        // errors after ready leave the page as it is.
        if (!isReady) {
          webView.setVisibility(View.GONE);
          progressBar.setVisibility(View.GONE);
          errorOverlay.setVisibility(View.VISIBLE);
        }
      }
    });

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowContentAccess(true);
    webSettings.setSupportMultipleWindows(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

    // Register the JavaScript bridge under the "Android" namespace
    // (the web support center calls window.Android.close(),
    // window.Android.ready(), window.Android.openExternalPage() and
    // window.Android.messageCountsChanged(...)).
    webView.addJavascriptInterface(new WebAppInterface(this), "Android");

    webView.setWebChromeClient(new WebChromeClient() {
      /**
       * Creates a WebView that hands any URL it is asked to load over to an external app.
       */
      private WebView getBrowserIntentWebView(WebView webView) {
        WebView newWebView = new WebView(webView.getContext());
        newWebView
                .setWebViewClient(new WebViewClient() {
                  @Override
                  public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    try {
                      view.getContext().startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                      ElmerenSdk.logError("No app can open " + url, e);
                    }
                    return true;
                  }
                });
        return newWebView;
      }

      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
        // For a tapped link the hit test extra holds its URL; it is null for script-opened
        // windows, which get a throwaway WebView whose first navigation is sent to an external
        // app.
        WebView.HitTestResult result = view.getHitTestResult();
        String data = result.getExtra();

        if (data == null) {
          WebView newWebView = getBrowserIntentWebView(view);
          WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
          transport.setWebView(newWebView);
          resultMsg.sendToTarget();
        } else {
          // Open the URL directly via Intent — no WebView needed, return false.
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
          browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
          try {
            view.getContext().startActivity(browserIntent);
          } catch (ActivityNotFoundException e) {
            ElmerenSdk.logError("No app can open " + data, e);
          }
          // False tells the WebView that no window was created, because the transport was never
          // filled.
          return false;
        }
        // True only after the transport has been given the new WebView and the message has been
        // sent.
        return true;
      }

      @Override
      public boolean onShowFileChooser(
              WebView webView, ValueCallback<Uri[]> filePathCallback,
              FileChooserParams fileChooserParams) {
        String[] requestedTypes = fileChooserParams.getAcceptTypes();

        // filter out types without a valid MIME type
        java.util.ArrayList<String> acceptTypes = new java.util.ArrayList<>();
        if (requestedTypes != null) {
          for (String type : requestedTypes) {
            if (type != null && !type.isEmpty() && type.contains("/")) {
              acceptTypes.add(type);
            }
          }
        }
        // Cancel any pending request
        if (SupportViewActivity.this.filePathCallback != null) {
          SupportViewActivity.this.filePathCallback.onReceiveValue(null);
        }
        SupportViewActivity.this.filePathCallback = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        boolean allowMultiple = fileChooserParams.getMode()
                == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

        if (allowMultiple) {
          intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        if (acceptTypes.size() == 1) {
          // If a filter is specified set the intent's type
          intent.setType(acceptTypes.get(0));
        } else {
          intent.setType("*/*");

          if (acceptTypes.size() > 1) {
            intent.putExtra(
                    Intent.EXTRA_MIME_TYPES, acceptTypes.toArray(new String[0]));
          }

        }
        Intent chooserIntent = Intent.createChooser(intent, "Select File");
        startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);
        return true;
      }

    });

    // Registered as a weak reference, so the SDK does not keep this activity alive; onDestroy
    // clears it only while it still points at this instance.
    ElmerenSdk.supportActivity.set(new WeakReference<>(this));

    progressBar.setVisibility(View.VISIBLE);
    closeButton.setVisibility(View.VISIBLE);

    setupApplyInsetsListener();
    getWindow().getDecorView().requestApplyInsets();
  }

  /**
   * Applies the screen orientation the Support Center activity should run with, taken from
   * {@link SupportViewConfiguration#getOrientation()}.
   * <p>
   * When absent, on phone-proportion screens (small/normal) restricts the activity to
   * {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT}; on tablet-proportion screens
   * (large/xlarge) leaves the orientation unspecified.
   */
  private void applyRequestedOrientationFromConfig() {
    Integer override = config.getOrientation();
    if (override != null) {
      setRequestedOrientation(override);
      return;
    }
    int screenLayout =
            getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    // Size classes rise from small to xlarge; an undefined size, value 0, is treated as a phone
    // and locked to portrait.
    boolean isTabletProportioned = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    if (!isTabletProportioned) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getWindow().getDecorView().requestApplyInsets();
  }

  /** Converts physical pixels to density-independent pixels (dp). */
  private float pxToDp(int px) {
    // 126 px at a density of 3.0 gives 42.0 dp.
    return px / getResources().getDisplayMetrics().density;
  }

  /**
   * Builds a JSON object describing the current system insets in dp.
   *
   * <p>The left/top/right/bottom keys are sent to the
   * WebView so the web support center can apply safe area padding.</p>
   */
  private JSONObject buildInsetsJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("left", pxToDp(currentSystemInsets.left));
      json.put("top", pxToDp(currentSystemInsets.top));
      json.put("right", pxToDp(currentSystemInsets.right));
      json.put("bottom", pxToDp(currentSystemInsets.bottom));
    } catch (Exception e) {
      ElmerenSdk.logError("Failed to generate insets JSON", e);
    }
    return json;
  }

  /**
   * Dispatches current insets to the sdk (web client): opens the web client with them if not already opened,
   * otherwise sends the updated insets via JavaScript once the web client is ready.
   * Called when insets change and when the ready event fires.
   */
  private void dispatchInsetsToSdk() {
    if (currentSystemInsets == null) return;
    JSONObject insetsJson = buildInsetsJson();
    // Insets stay null until the first pass of the insets listener, and this is the only caller of
    // openSupportCenter, so the page is never loaded before insets are known and the first POST
    // always carries them.
    if (!supportCenterOpened) {
      // Open the web support center page by posting the configuration to it.
      openSupportCenter(insetsJson.toString());
      return;
    }
    // Between opening the page and the ready event, inset changes are dropped here; ready()
    // dispatches again with the latest measure, so nothing is lost.
    if (isReady) {
        try {
          // The insets JSON is embedded as a JavaScript object literal, for example
          // {"left":0,"top":24,...}.
          String js = "window.elmeren.updateSafeAreaInsets(" + insetsJson + ")";
          webView.evaluateJavascript(js, null);
        } catch (Exception e) {
          ElmerenSdk.logError("Failed to update insets", e);
        }
    }
  }

  /**
   * Installs a window-insets listener on the decor view to track the current system window insets,
   * offset the content by the keyboard height, position the close button below the system bars,
   * and dispatch the insets to the web support center.
   */
  private void setupApplyInsetsListener() {
    getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
      Rect systemInsets = getSystemInsets(insets);
      int keyboardHeight = getKeyboardHeight(insets);

      // update our tracked insets (in physical pixels) with the latest measures.
      currentSystemInsets = systemInsets;

      ViewGroup.LayoutParams params = v.getLayoutParams();
      if (params instanceof ViewGroup.MarginLayoutParams marginParams) {
        // The keyboard height becomes the bottom margin, or the bottom padding, of the decor view,
        // so the content ends above the keyboard; it is 0 when the keyboard is hidden.
        marginParams.bottomMargin = keyboardHeight;
        v.setLayoutParams(marginParams);
      } else {
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), keyboardHeight);
      }

      ViewGroup.LayoutParams closeParams = closeButton.getLayoutParams();
      if (closeParams instanceof ViewGroup.MarginLayoutParams marginParams) {
        marginParams.setMargins(marginParams.leftMargin, systemInsets.top + 32, systemInsets.right + 52, marginParams.bottomMargin);
        closeButton.setLayoutParams(marginParams);
      } else {
        ElmerenSdk.logError("Unexpected LayoutParams type for closeButton");
      }

      dispatchInsetsToSdk();
      // The insets are returned unconsumed.
      return insets;
    });
  }

  /**
   * Returns the keyboard height in physical pixels. Below API 30 it is derived from the raw bottom
   * inset minus the stable bottom inset, so it does not include navigation bar space.
   */
  private int getKeyboardHeight(WindowInsets insets) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // From API 30 the keyboard height is read directly from the IME insets and does not depend
      // on earlier measures.
      return insets.getInsets(WindowInsets.Type.ime()).bottom;
    }
    // Below API 30 no keyboard height is reported on the first listener pass. The stable inset holds
    // the system bars without the keyboard, as the view lays out stable.
    if (currentSystemInsets == null) return 0;
    return insets.getSystemWindowInsetBottom() - insets.getStableInsetBottom();
  }

  @SuppressWarnings("deprecation")
  private Rect getSystemInsets(WindowInsets insets) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Insets systemInsets = insets.getInsets(WindowInsets.Type.tappableElement());
      return new Rect(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
    }

    int top = insets.getSystemWindowInsetTop();
    int bottom = insets.getSystemWindowInsetBottom();
    int left = insets.getSystemWindowInsetLeft();
    int right = insets.getSystemWindowInsetRight();

    return new Rect(left, top, right, bottom);
  }

  /** Dispatch activity result by adding chosen result to array. This array will be sent back to WebView. */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Null results tell the page that nothing was chosen. The callback is cleared so that each
    // request is answered exactly once.
    if (requestCode == FILE_CHOOSER_REQUEST_CODE && filePathCallback != null) {
      Uri[] results = null;
      if (resultCode == Activity.RESULT_OK && intent != null) {
        // Check for multiple file selection
        android.content.ClipData clipData = intent.getClipData();
        // A multiple selection arrives in the clip data; a single one arrives in the data URI,
        // with the data string as a last fallback.
        if (clipData != null) {
          results = new Uri[clipData.getItemCount()];
          for (int i = 0; i < clipData.getItemCount(); i++) {
            results[i] = clipData.getItemAt(i).getUri();
          }
        } else {
          // Check for single file selection
          Uri singleUri = intent.getData();
          if (singleUri != null) {
            results = new Uri[] { singleUri };
          } else {
            String dataString = intent.getDataString();
            if (dataString != null && !dataString.isEmpty()) {
              results = new Uri[] { Uri.parse(dataString) };
            }
          }
        }
      }
      filePathCallback.onReceiveValue(results);
      filePathCallback = null;
    }
  }

  /**
   * Sets the status bar icons to dark or light appearance.
   */
  private void setStatusBarColor(boolean isBlack) {
    if (getWindow() == null) return;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // Android 10 and below
      @SuppressWarnings("deprecation")
      int flags = getWindow().getDecorView().getSystemUiVisibility();
      // A "dark" style sets the light-status-bar flag, which draws the status bar icons dark;
      // otherwise only that flag is cleared and the other flags are kept.
      flags = isBlack
              ? (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
              : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    else { // Android 11+
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        int appearance = isBlack ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0;
        // The mask limits the change to the status bar appearance bit.
        int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        controller.setSystemBarsAppearance(appearance, mask);
      }
    }
  }

  /** Cleans up the static WeakRef on destroy and notifies support view destroyed. */
  @Override
  public void onDestroy() {
    WeakReference<SupportViewActivity> ref = ElmerenSdk.supportActivity.get();
    if (ref != null && ref.get() == this) {
      // compareAndSet makes sure a newer activity's registration is never cleared and that the
      // destroyed notification fires only once per registration.
      if( ElmerenSdk.supportActivity.compareAndSet(ref, null) ){
        ElmerenSdk.notifySupportViewDestroyed();
      }
    }
    super.onDestroy();
  }

  /**
   * Guard against an unexpected second launch of this activity: any pending
   * configuration is taken and discarded.
   */
  @Override
  public void onNewIntent(Intent newIntent) {
    super.onNewIntent(newIntent);
    setIntent(newIntent);
    // Taking the pending configuration consumes it, so a later open cannot pick up a stale one;
    // the page that is already loaded is kept.
    SupportViewConfiguration ignored = ElmerenSdk.takePendingSupportViewConfiguration();
    if (ignored != null) {
      ElmerenSdk.logWarning("SupportViewActivity onNewIntent: unexpected pending SupportViewConfiguration; discarding. Support should not be opened again while already open.");
    }
  }

  /**
   * Opens the web support center by sending the configuration of the SDK and WebView client
   * to the web client with a POST request to render the content.
   * The post data is a URL-encoded string: key1=value1&key2=value2..
   */
  private void openSupportCenter(String insets) {
    // Set before posting so that a dispatch during the load takes the JavaScript branch instead of
    // posting the page a second time.
    supportCenterOpened = true;
    String urlStr = "https://" + config.getDomain() + "/sdk" + config.getPath();
    String postData = constructPostData(insets);
    webView.postUrl(urlStr, postData.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Builds a URL-encoded POST parameter string for the support center web client.
   *
   * <p>The params include the current user language, the support view configuration (token, deviceId, domain,
   * language, metadata), client timestamp, breadcrumbs, push token, and optional safe area insets JSON.
   * These params are sent as POST form parameters to the Elmeren web support center endpoint.</p>
   */
  private String constructPostData( String insets ) {
    String currentLanguage = Locale.getDefault().getLanguage();
    // HashMap iteration order is unspecified, so the parameter order in the POST body varies; only
    // keys and values matter.
    HashMap<String, String> params = new HashMap<>();
    params.put("token", config.getToken());
    params.put("deviceId", config.getDeviceId());
    params.put("domain", config.getDomain());
    params.put("platform", "android");
    params.put("userLanguage", currentLanguage);
    params.put("metadata", config.getMetadataJson());
    // Client wall-clock time
    long clientTimestampMs = ElmerenSdk.currentTimeMs();
    params.put("clientTimestampMs", Long.toString(clientTimestampMs));
    String breadcrumbsJson = ElmerenSdk.getBreadcrumbsJson(clientTimestampMs);
    // Optional values are left out entirely rather than sent empty.
    if (breadcrumbsJson != null) params.put("breadcrumbs", breadcrumbsJson);
    if (config.getLanguage() != null) {
      params.put("language", config.getLanguage());
    }
    if (insets != null) {
      params.put("insets", insets);
    }
    if(!ElmerenSdk.isSupported()) {
      params.put("unsupported", "true");
    }
    // The push token is sent only when both the token and its type are present.
    if (ElmerenSdk.pushToken != null && ElmerenSdk.pushTokenType != null) {
      params.put("pushToken", ElmerenSdk.pushToken);
      params.put("pushTokenType", ElmerenSdk.pushTokenType);
    }

    return encodeParams(params);
  }

  /**
   * Changes the current page inside the support center, once the web client is ready.
   * @param pageName the page to change to
   */
  public void changeToPage(String pageName) {
    runOnUiThread(() -> {
    // A page change requested before ready is dropped, not queued.
    if (!isReady) {
        ElmerenSdk.logInfo("changeToPage: support view is not ready");
        return;
    }

    try {
          // quote() escapes the page name into a JavaScript string literal, so quotes or
          // backslashes in it cannot end the call early.
          String js = "window.elmeren.changeToPageFromNative(" + JSONObject.quote(pageName) + ")";
          webView.evaluateJavascript(js, null);
    } catch (Exception e) {
        ElmerenSdk.logError("Failed to change support view page", e);
    }
    });
  }

  /**
   * Encodes key-value pairs into a URL-encoded parameter string.
   *
   * @param params map of parameter names to values
   * @return URL-encoded string like {@code key1=value1&key2=value2}
   */
  private String encodeParams(Map<String, String> params) {
    StringBuilder result = new StringBuilder();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (result.length() > 0) {
        result.append("&");
      }
      try {
        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
        result.append("=");
        // Form encoding turns a space into "+" and "&" into "%26": "a b&c" becomes "a+b%26c".
        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        ElmerenSdk.logError("Encoding Error", e);
      }
    }
    return result.toString();
  }

}

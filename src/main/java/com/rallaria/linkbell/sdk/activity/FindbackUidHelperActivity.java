/*
 * Shows a help page explaining how to find a device's UID, loaded from a bundled HTML asset into a
 * WebView. onCreate reads the device type and station flag from the launching intent and builds
 * the asset name from them plus the UI language. It then reads the whole file through
 * getFromAssets and hands the text to the WebView with the asset folder as its base URL. The
 * toolbar's up arrow closes the screen through onOptionsItemSelected.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.widget.LollipopFixedWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FindbackUidHelperActivity extends AppCompatActivity {

  private Toolbar mToolbar;
  private LollipopFixedWebView mWebView;

  private int mDevType = 0;
  private boolean isStationDev;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_findback_uid_helper);
    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    mWebView = (LollipopFixedWebView) findViewById(R.id.wv_webview);

    mToolbar.setTitle(R.string.add_device_scan_qr_find_uid);
    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Both extras choose the page: a missing DEV_TYPE counts as 0, which picks the LINKCAM page
    // family.
    mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
    isStationDev = getIntent().getBooleanExtra("isStationDev", false);

    WebSettings settings = mWebView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setBuiltInZoomControls(true);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setSaveFormData(true);
    settings.setBuiltInZoomControls(false);
    settings.setDomStorageEnabled(true);
    mWebView.requestFocus();
    mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

    String language = getResources().getConfiguration().locale.getLanguage();
    String html_name = "FINDUID-";

    // Pick the help page matching the device family
    switch (mDevType) {
      // Types not listed here add no family part, so the name becomes "FINDUID-" plus the language
      // suffix, for example "FINDUID-EN.html". As a worked case, type 1 with isStationDev true on
      // a Chinese locale gives "FINDUID-STATION-LINKBELL-CN.html".
      case 1:
      case 2:
        if (isStationDev) {
          html_name += "STATION-" + "LINKBELL-";
        } else {
          html_name += "LINKBELL-";
        }
        break;
      case 0:
      case 16:
      case 17:
        if (isStationDev) {
          html_name += "STATION-" + "LINKCAM-";
        } else {
          html_name += "LINKCAM-";
        }
        break;

      case 11:
      case 12:
        if (isStationDev) {
          html_name += "STATION-" + "LINKCAM-";
        } else {
          html_name += "LINKCAM-";
        }
        break;

      // Type 14 ignores isStationDev and always gets the bare STATION page, such as
      // "FINDUID-STATION-DE.html".
      case 14:
        html_name += "STATION-";
        break;
    }

    // Any language other than zh, de or fr falls back to the English page.
    if (language.endsWith("zh")) {
      html_name += "CN.html";
    } else if (language.endsWith("de")) {
      html_name += "DE.html";
    } else if (language.endsWith("fr")) {
      html_name += "FR.html";
    } else {
      html_name += "EN.html";
    }

    try {
      mWebView.setWebViewClient(new WebViewClient() {
        // Returning true after loading the URL here keeps every clicked link inside this same
        // WebView.
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
          if (url != null) view.loadUrl(url);
          return true;
        }
      });

      String htmlData = getFromAssets("html/findback_uid/" + html_name);
      // The base URL lets relative links in the page resolve against the bundled assets folder.
      mWebView.loadDataWithBaseURL("file:///android_asset/html/findback_uid", htmlData,
          "text/html", "UTF-8", null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Joins the asset's lines without their line breaks and returns "" if the asset cannot be opened
   * or read, so a missing page shows as blank. Try-with-resources closes both readers.
   */
  public String getFromAssets(String fileName) {
    try (InputStreamReader inputReader =
             new InputStreamReader(getResources().getAssets().open(fileName));
         BufferedReader bufReader = new BufferedReader(inputReader)) {
      String line = "";
      String result = "";
      while ((line = bufReader.readLine()) != null) result += line;
      return result;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
}

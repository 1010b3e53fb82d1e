/*
 * Opens a given url in a full-screen WebView. When the user is logged in and isWithoutToken is
 * false, the token and user id are added to the url. A thin horizontal progress bar tracks page
 * loading. The page title becomes the screen title. shouldOverrideUrlLoading keeps http(s) links
 * inside the view and sends every other scheme to other apps. The url with token, saved as payUrl,
 * is what callBack reloads with a result code.
 */
package com.torvavio.wuliu.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.util.MsgShowTools;

@SuppressLint("SetJavaScriptEnabled")
public class WebErpActivity extends BaseActivity {

	private WebView webView;
	private ProgressBar progressbar;
	/**
	 * payUrl holds the opening url after the token was added, so callBack can rebuild from it.
	 */
	private String payUrl, searchInsuranceUrl;

	@InjectExtra(name = "url")
	private String url;
	/**
	 * True when the url already has a query string, so the token is joined with "&" instead of
	 * "?".
	 */
	@InjectExtra(def = "false", name = "api")
	private boolean isNewApi;
	/**
	 * Read from the "isWithToken" extra, which only startWithoutToken sets true; when true, no
	 * token is appended.
	 */
	@InjectExtra(def = "false", name = "isWithToken")
	private boolean isWithoutToken;

	public static void start(Activity activity, String url) {
		Bundle extras = new Bundle();
		extras.putString("url", url);
		Tools.startActivity(activity, WebErpActivity.class, extras);
	}

	public static void start(Activity activity, String url, boolean isNewApi) {
		Bundle extras = new Bundle();
		extras.putString("url", url);
		extras.putBoolean("api", isNewApi);
		Tools.startActivity(activity, WebErpActivity.class, extras);
	}

	public static void startWithoutToken(Activity activity, String url) {
		Bundle extras = new Bundle();
		extras.putString("url", url);
		extras.putBoolean("isWithToken", true);
		Tools.startActivity(activity, WebErpActivity.class, extras);
	}

	@Inject
	private UserPerference perference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The WebView is the whole content view; the progress bar is added on top later, in
		// initWebView.
		webView = new WebView(this);
		setContentView(webView);
		title = "App内部打开网页";
		// Without a url there is nothing to show, so the screen closes.
		if (url == null) {
			finish();
		} else {
			if (perference.isLogin() && !isWithoutToken) {
				if (isNewApi)
					url += "&token=" + perference.getToken() + "&userid=" + perference.userBean.id;
				else
					url += "?token=" + perference.getToken() + "&userid=" + perference.userBean.id;
			}
			payUrl = url;
			// A failure during setup is only logged. The screen stays open, possibly with a
			// half-configured view.
			try {
				initWebView();
			} catch (Exception e) {
				Tools.log(e.toString());
			}
			leftImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private void initWebView() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(lp);
		WebSettings webSet = webView.getSettings();
		webSet.setJavaScriptEnabled(true);
		webSet.setSupportZoom(true);
		webSet.setBuiltInZoomControls(true);
		webSet.setDomStorageEnabled(true);
		// Pages always come from the network, never from the WebView cache.
		webSet.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Pages are laid out at their declared width and zoomed out to fit the screen.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				setTitle(title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar hides. Below that it reappears if hidden and shows the
				// percentage.
				if (newProgress == 100)
					progressbar.setVisibility(View.GONE);
				else {
					if (progressbar.getVisibility() == View.GONE)
						progressbar.setVisibility(View.VISIBLE);
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);

			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// the default handling cancels the load on certificate errors
				super.onReceivedSslError(view, handler, error);
			}

			// Returns true in all three branches, so the WebView never follows a link by itself.
			// http and https links are loaded here with loadUrl. "sshtc" links and other schemes
			// are handed to Intent.ACTION_VIEW, and the page stays put when no app accepts them.
			// lastUrl is updated for all but "sshtc" links.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Tools.log("shouldOverrideUrlLoading:" + url);
				if (url.startsWith("sshtc")) {
					MsgShowTools.d("WebAction", "url " + url);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no installed app takes this link: the page stays
					}
				} else if (url.startsWith("http") || url.startsWith("https")) {
					MsgShowTools.d("WebAction", "url " + url);
					view.loadUrl(url);
					lastUrl = url;
				} else {
					MsgShowTools.d("WebAction", "url " + url);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no installed app takes this link: the page stays
					}
					lastUrl = url;
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// Used only for pages that declare no charset.
		webView.getSettings().setDefaultTextEncodingName("gb2312");
		progressbar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// A bar 5 pixels tall across the full width.
		progressbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 5));
		FrameLayout content = findById(R.id.content);
		content.addView(progressbar);
		// The first load comes after both clients are set, so its progress and links are handled
		// by them.
		webView.loadUrl(url);
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back first steps through the WebView's history. Returning false once there is no
				// page to go back to lets the activity handle back and close.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {// 按下
					if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {// 返回键
						webView.goBack(); // goBack()表示返回WebView的上一页面
						return true;
					}
				}
				return false;
			}
		});

	}

	/** Reloads the pay page (the one this screen opened) with the result code appended. */
	public void callBack(int errCode) {
		// Starts from payUrl, not the current url, so repeated calls do not pile up parameters.
		// Example: payUrl "...?token=T&userid=5" with errCode -2 loads
		// "...?token=T&userid=5&resultCode=-2".
		url = payUrl + "&resultCode=" + errCode;
		webView.loadUrl(url);
	}

	/**
	 * Last link routed through shouldOverrideUrlLoading, except "sshtc" links.
	 */
	private String lastUrl;

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page timing, ended again in onPause.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}

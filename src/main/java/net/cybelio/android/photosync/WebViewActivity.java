/*
 * Shows a server page in a WebView whose JavaScript can call into the app through an object named
 * Methods. onCreate builds the view only when the launching intent carries a url extra that starts
 * with the uploader's server address; otherwise just the layout is shown. After each page loads,
 * the page markup is passed to Methods.getHTML. reload resets the uploader and loads its
 * authorization URL, and finish drops the loading dialog and session cookies before closing.
 */
package net.cybelio.android.photosync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cybelio.android.photosync.utils.AlbumUploader;

public class WebViewActivity extends Activity {
	private WebView wv = null;
	private ProgressDialog dialog = null;
	private static final String TAG = "WebViewActivity";
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        Intent intent = getIntent();
        // Only the server's own pages are shown here, where a page can call the app's Methods.
        final String server = AlbumUploader.getInstance(this).serverUrl() + "/";
        if(!intent.equals(null)) {
        	Bundle bundle = intent.getExtras();
        	// The prefix is the server address plus a slash, so for an address S a page at S.x/
        	// fails the test.
        	if (bundle != null && bundle.containsKey("url") && bundle.getString("url").startsWith(server)) {
        		String url = bundle.getString("url");
        		wv = (WebView) findViewById(R.id.wv);
        		WebSettings wset = wv.getSettings();
        		wset.setSupportZoom(false);
        		wset.setBuiltInZoomControls(false);
        		wset.setJavaScriptEnabled(true);
        		wv.setWebViewClient(new WebViewClient());
        		wv.setWebChromeClient(new WebChromeClient() {
        			// Alerts become short toasts; confirming the JsResult lets the waiting script
        			// go on, and returning true suppresses the default dialog.
        			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        				Toast.makeText(WebViewActivity.this, message, Toast.LENGTH_SHORT).show();
        				result.confirm();
        				return true;
        			}
        		});
        		wv.loadUrl(url);
        		wv.addJavascriptInterface(new JavaScriptInterface(this), "Methods");
        		
        		WebViewClient wvc = new WebViewClient() {
        			@Override
        			public boolean shouldOverrideUrlLoading(WebView view, String url) {
        				// Returning true cancels the navigation, so links leading away from the
        				// server are not loaded in this view, while pages on the server load here.
        				return !url.startsWith(server);
        			}

        			@Override
        			public void onPageFinished(WebView view, String url) {
        				Log.v(TAG, url);
        				
        				// show the loading dialog while the OAuth authorize page is processed
        				Pattern p = Pattern.compile("emma.cybelio.cc\\/oauth\\/authorize");
        				Matcher m = p.matcher(url);
        				// A match anywhere in the URL shows the dialog, which stays until
        				// hideLoadingDialog or finish removes it.
        				if (m.find())
        					showLoadingDialog();        				
        				
        				// Runs a script in the loaded page that passes the html element's inner
        				// markup, wrapped in a head tag, to Methods.getHTML.
        				view.loadUrl("javascript:window.Methods.getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        				super.onPageFinished(view, url);
        			}
        		};
        		// This client replaces the plain WebViewClient set above, so its URL filter and
        		// load hook are the ones that apply.
        		wv.setWebViewClient(wvc);        			
        	}
        }
    }
    
    
    /**
     * Clears the uploader's state, asks it for a fresh authorization URL and loads that URL while
     * the loading dialog shows; if any of the three uploader exceptions is thrown, the activity
     * finishes instead.
     */
    public void reload() {
    	Log.d(TAG, "reload()");
    	hideLoadingDialog();
    	AlbumUploader.getInstance(this).reset();
		try {
			String authUrl = AlbumUploader.getInstance(this).getAuthUrl();
    		showLoadingDialog();
			wv.loadUrl(authUrl);
		} catch (AlbumUploader.ConnectionException e) {
			Log.e(TAG, "ConnectionException, finish");
			e.printStackTrace();
			finish();
		} catch (AlbumUploader.UnknownException e) {
			e.printStackTrace();
			finish();
		} catch (AlbumUploader.ClientErrorException e) {
			e.printStackTrace();
			finish();
		}    	
    }
    
    private void showLoadingDialog() {
    	// Dismissing any current dialog first keeps at most one open.
    	hideLoadingDialog();
    	// The dialog is indeterminate and cancelable, so the user can dismiss it with Back.
    	dialog = ProgressDialog.show(this, "", getResources().getString(R.string.dialog_loading), true, true);
    }
    
    public void hideLoadingDialog() {
    	if (dialog != null) {
    		dialog.dismiss();
    		dialog = null;
    	}
    }
    
    public void finish() {
    	Log.v(TAG, "Now clearing webview ...");
    	hideLoadingDialog();
		// Later WebView pages then start without the session cookies set here.
		CookieManager.getInstance().removeSessionCookie();
		super.finish();
    }
}

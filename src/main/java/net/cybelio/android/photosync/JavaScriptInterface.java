/*
 * Reads the HTML of a loaded page during an OAuth login. If the page has an error box, the login
 * failed and the page is reloaded. If it has a verifier code, the code is exchanged through
 * AlbumUploader and the activity finishes with RESULT_OK. A page with neither just hides the
 * loading dialog.
 */
package net.cybelio.android.photosync;

import android.app.Activity;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cybelio.android.photosync.utils.AlbumUploader;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

class JavaScriptInterface {
	
	private final String TAG = "JavaScriptInterface";
	private WebViewActivity _activity = null;
	
	public JavaScriptInterface(WebViewActivity activity) {
		_activity = activity;
	}

	public void getHTML(String html) {
		if (html == null) {
			return;
		}
		
		// The failure check comes first, so a page with an error box is reloaded even if it also
		// holds a verifier.
		if (this.isLoginFail(html)) {
            Log.e(TAG, "Fail to login due to time out");
            this._activity.reload();

		} else {
        	String pinCode = this.parseCode(html);
        	if (pinCode != null) {
        		try {
		            // On success the activity returns RESULT_OK. A connection error finishes it
		            // without setting a result here, and every other listed error reloads the page
		            // to retry.
		            AlbumUploader.getInstance(this._activity).access(pinCode);
		            _activity.setResult(Activity.RESULT_OK);
		            _activity.finish();
	            } catch (OAuthMessageSignerException e) {
	            	Log.e(TAG,"OAuthMessageSignerException, reload");
	            	this._activity.reload();
	            } catch (OAuthNotAuthorizedException e) {
	            	Log.e(TAG,"OAuthNotAuthorizedException, reload");
	            	this._activity.reload();
	            } catch (OAuthExpectationFailedException e) {
	            	Log.e(TAG,"OAuthExpectationFailedException, reload");
	            	this._activity.reload();
	            } catch (OAuthCommunicationException e) {
	            	Log.e(TAG,"OAuthCommunicationException, reload");
	            	this._activity.reload();
	            } catch (AlbumUploader.ConnectionException e) {
	            	Log.e(TAG,"ConnectionException, finish");
	            	e.printStackTrace();
	            	this._activity.finish();
	            } catch (AlbumUploader.UnknownException e) {
	            	e.printStackTrace();    	
	            	this._activity.reload();
	            } catch (AlbumUploader.ClientErrorException e) {
	            	e.printStackTrace();
	            	this._activity.reload();
	            }
        	}
        	else {
        		// disable loading dialog ...
        		this._activity.hideLoadingDialog();
        	}
		}
	}

    private boolean isLoginFail(String html) {
    	if(html == null) {
    		return false;
    	}
    	
    	// Matches a div with class error holding one run of non-space text, with optional
    	// whitespace around it.
    	Pattern pattern = Pattern.compile("<div class=\"error\">(\\s*)(\\S+)(\\s*)<\\/div>");

        Matcher matcher = pattern.matcher(html);

        if(matcher.find()){
            // Group 1 is \s*, which always takes part in a match, so any match counts as a
            // failure.
            if (matcher.group(1) != null) {
                return true;
            }
        }

        return false;
    }

    private String parseCode(String html) {

        if(html==null) {
            return null;
        }

        // \d* also matches an empty span, which yields an empty string rather than null. For <span
        // id="oauth_verifier">12345</span> the code is 12345.
        Pattern pattern = Pattern.compile("<span id=\"oauth_verifier\">(\\d*)<\\/span>");
        String code = null;

        Matcher matcher = pattern.matcher(html);

        if(matcher.find()){
            code = matcher.group(1);
        }

        return code;
    }
}

/*
 * Displays a car model's description article in a WebView with JavaScript off, wrapping each HTML
 * body in a fixed black-and-white stylesheet. setModelInfo, or saved instance state, supplies
 * make, model, year and anchor, which buildDescPath turns into the cache key and fetch path.
 * onCreateView shows a loading page and calls loadDescription, which prefers the text cache and
 * otherwise fetches from the core server through ImageFetcher. LoadHandler decodes, cleans, shows
 * and caches a good response, while RetryHandler falls back to the cache or an error page. Each
 * path that shows a result asks the hosting NCSMainActivity to schedule a refresh.
 */
package com.evlenex.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

public class ModelDescFragment extends Fragment{
	/**
	 * Default maximum cache age passed to the text cache, 7 × 24 × 60 = 10080 minutes; subclasses
	 * can change it through getCacheMinutes.
	 */
	private int cacheMinutes = 10080;	//start with 7 days
	private WebView webView;

	protected String make;
	protected String model;
	protected int year;
	protected int anchor = 0;
	
	/**
	 * Runs when the fetch gives up and reruns loadDescription in error mode, which never fetches,
	 * so one failed fetch cannot start another.
	 */
	public class RetryHandler implements ImageFetcher.FetchCallback {
		@Override
		public void onGiveUp(){
			loadDescription(true);
		}
	}
	
	public class LoadHandler implements ImageFetcher.ResponseValidator {
		@Override
		public boolean isValid(String html, String url) {
			NCSApp ncsApp = NCSApp.getInstance();
			
			// Empty bodies are rejected without being shown or cached. The raw, still-encoded body
			// is cached under the request URL, which is why each cache read path decodes before
			// cleaning.
			if(html.length() > 0){
				showHtml(cleanHtml(ncsApp.decodeConfig(html)));
				ncsApp.textCache.write(url, html, ncsApp.getApplicationContext());
				finishLoading();
				return true;
			}

			return false;
		}	
	}

	// Shows the cached description if fresh enough; otherwise fetches it, and on a retry accepts any cached copy
	private void loadDescription(final boolean isOnError){
		String descPath = buildDescPath();
		String cachedHtml = "";
		NCSApp ncsApp = NCSApp.getInstance();
		// A local copy, so forcing 0 on error leaves the field and later loads unaffected.
		int cacheMinutes = getCacheMinutes();
		
		if(isOnError){
			cacheMinutes = 0;
		}

		cachedHtml = ncsApp.textCache.read(descPath, cacheMinutes, ncsApp.getApplicationContext());
		if(cachedHtml.length() > 0){
			showHtml(cleanHtml(ncsApp.decodeConfig(cachedHtml)));
			finishLoading();
		}
		else if(!isOnError){
			fetchDescription(descPath);
		}
		else {
			showError();
			finishLoading();
		}
	}
	
	private String closingHtml(){
		return "</body></html>";
	}
	
	private String openingHtml(){
		return 	  "<html>\r\n" +
				  "<head>\r\n" +
				  "<style type=\"text/css\">\r\n" +
				  "body {\r\n" +
				  "-webkit-text-size-adjust: none;\r\n" +
				  "background-color: #000000;\r\n" +
				  "color: #FFFFFF;\r\n" +
				  "font-family: Arial, Helvetica, sans-serif;\r\n" +
				  "text-align: justify;\r\n" +
				  "}\r\n" + 
				  "a:link {\r\n" +
				  "color: #FFFFFF;\r\n" +
				  "text-decoration: none;\r\n" +
				  "}\r\n" +
				  "h1 {\r\n" +
				  "font-size: large;\r\n" +
				  "font-weight: bold;\r\n" +
				  "}\r\n" + 
				  "p {\r\n" +
				  "font-size: normal;\r\n" +
				  "}\r\n" + 
				  ".c {\r\n" + 
				  "text-align:center;\r\n" + 
				  "}\r\n" +
				  "div.centered{\r\n" +
				  "display:block;\r\n" + 
				  "position:absolute;\r\n" + 
				  "top:40%;\r\n" +
				  "bottom:60%;\r\n" +
				  "left:0;\r\n" + 
				  "right:0;\r\n" +
				  "margin: auto;\r\n" + 
				  "}\r\n" + 
				  "</style>\r\n" + 
				  "<meta name=\"viewport\" content=\"width=device-width\">\r\n" + 
				  "</head>\r\n" + 
				  "<body>\r\n";
	}
	
	private void finishLoading(){
		FragmentActivity fa = getActivity();
		if(fa != null && fa instanceof NCSMainActivity){
			((NCSMainActivity)fa).scheduleRefresh();
		}
	}
	
	/**
	 * Turns line breaks into spaces, strips the tag pairs where a link wraps strong text or strong
	 * wraps a link, then tidies spacing: "word ,next" becomes "word,next" and "end ." becomes
	 * "end.".
	 */
	private String cleanHtml(String html){
	    html = html.replaceAll("\r", " ");
	    html = html.replaceAll("\n", " ");
	    
	    html = html.replaceAll("<strong><a href(.*?)>", "");
	    html = html.replaceAll("</a></strong>", "");
	    
	    html = html.replaceAll("<a href(.*?)><strong>", "");
	    html = html.replaceAll("</strong></a>", "");
	    
	    html = html.replaceAll("  ", " ");
	    html = html.replaceAll(" ,", ",");
	    html = html.replaceAll(" \\.", ".");
		return html;
	}
	
	private void showHtml(String html){
		// Does nothing when called while no web view has been found.
		if(webView != null){
			// A null base URL and null history URL are used; the stylesheet header and closing
			// tags wrap every body.
			webView.loadDataWithBaseURL(null, openingHtml() + html + closingHtml(), "text/html", "utf-8", null);	//update web view
		}
	}
	
	private void showError(){
		if(webView != null){
			// Uses the div.centered and .c rules from openingHtml to place the message near the
			// vertical middle.
			webView.loadDataWithBaseURL(null, openingHtml() + "<div class=\"centered\"><p class=\"c\"><strong>Error! Failed to load article.</strong></p></div>" + closingHtml(), "text/html", "utf-8", null);	//update web view
		}
	}
	
	private void showLoading(){
		FragmentActivity fa = getActivity();
		if(fa != null && fa instanceof NCSMainActivity){
			((NCSMainActivity)fa).showLoadingView();
		}
	}
	
	public void fetchDescription(String descPath){
		showLoading();
		
	    // Requests descPath from the core server; LoadHandler checks and shows the body, and
	    // RetryHandler handles giving up.
	    ImageFetcher.fetchNormalized(NCSApp.getInstance().getCoreServer(), false, descPath, new LoadHandler(), new RetryHandler());
	}
	
	protected int getCacheMinutes(){
		return cacheMinutes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the model only when both names were saved; otherwise the values set by
		// setModelInfo stay in place.
		if(savedInstanceState != null){
			if(savedInstanceState.getString("maN") != null && savedInstanceState.getString("moN") != null){
				make = savedInstanceState.getString("maN");
				model = savedInstanceState.getString("moN");
				year = savedInstanceState.getInt("yr");
				anchor = savedInstanceState.getInt("nt");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ncs_desc, parent, false);
		          
		setActivityTitle();
		setHasOptionsMenu(true);
		
		webView = v.findViewById(R.id.desc_web_view);
		if(webView != null){
			// A placeholder page shows until loadDescription replaces it, which can happen at once
			// when the cache holds a fresh copy.
			webView.getSettings().setJavaScriptEnabled(false);
			webView.loadDataWithBaseURL(null, openingHtml() + "<p class=\"c\">Loading...</p>" + closingHtml(), "text/html", "utf-8", null);	//update web view
		}
		
		loadDescription(false);
		
	    return v;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Home leaves this fragment the same way as Back.
	        	getActivity().onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle state){
		super.onSaveInstanceState(state);
		state.putString("maN", make);
		state.putString("moN", model);
		state.putInt("yr", year);
		state.putInt("nt", anchor);
	}
	
	protected String buildDescPath(){
	    // Lower-cases make and model with Locale.US so the path does not vary with the device
	    // language. Make Alpha, model Beta, year 2010 and anchor 0 give alpha/2010-beta/desc, then
	    // the fixed number, then .htm#0. The result is both the key read from the text cache in
	    // loadDescription and the fetch path.
	    return make.toLowerCase(Locale.US) + "/" + Integer.toString(year) + "-" + model.toLowerCase(Locale.US) + "/desc" + Integer.toString(64472) + ".htm" + "#" + anchor;
	}
	
	protected void setActivityTitle(){
		FragmentActivity fa = getActivity();
		if(fa != null && fa instanceof NCSMainActivity){
			((NCSMainActivity)fa).setTitleRes(R.string.model_desc);
		}
	}
	
	public void setModelInfo(String make, String model, int year, int anchor){
		this.make = make;
		this.model = model;
		this.year = year;
		this.anchor = anchor;
	}
}

/*
 * Fetch a text file from a server over the secure URL prefix and let a caller-supplied validator
 * judge the body. When a request fails, returns an empty body or the validator rejects it, each
 * method calls itself once more with isRetry set, against the other host given by NCSApp. If that
 * second attempt also fails, FetchCallback.onGiveUp is called. Only the validator's isValid
 * receives the body, and an accepted body triggers no callback.
 */
package com.evlenex.android.app;

import java.net.URL;

import org.apache.http.Header;

import app.http.TextResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

public abstract class ImageFetcher
{
	/**
	 * Callback interface for URL fetch events.
	 */
	public static interface FetchCallback
	{
		/**
		 * Called once, after the second attempt has failed, returned an empty body or been
		 * rejected.
		 */
		public void onGiveUp();
	}

	public static interface ResponseValidator
	{
		/**
		 * Returning false counts as a failed attempt, which causes the retry or the give-up.
		 */
		public boolean isValid(String content, String fname);
	}

	/**
	 * Fetches fname from serverName; on a failure, an empty or an invalid
	 * answer it tries once more on the other host, then gives up.
	 */
	public static void fetchWithFallback(final String serverName, final boolean isRetry, final String fname, final ResponseValidator validator, final FetchCallback callback)
	{
		AsyncHttpClient c = new AsyncHttpClient();
		final NCSApp app = NCSApp.getInstance();
		final String url = NCSCustomObjects.secureUrlPrefix + serverName + "/" + fname;
		c.setUserAgent(app.getUserAgent());
		c.addHeader("Referer", app.buildSiteUrl(url));
		// Turns off the library's own retries, so the host switch is the only second attempt; each
		// request times out after 5000 ms.
		c.setMaxRetriesAndTimeout(0, 1);
		c.setTimeout(5000);

		c.get(url, new TextResponseHandler()
		{
			@Override
			public void onSuccessText(int statusCode, Header[] headers, String responseBody)
			{
				// An empty body is handled like a failed request.
				if (responseBody.length() > 0)
				{
					if (!validator.isValid(responseBody, fname))
					{
						if (!isRetry)
						{
							// Passing isRetry as true limits the chain to two attempts in total,
							// one on each host.
							fetchWithFallback(app.toggleCurrentHost(serverName), true, fname, validator, callback);
						}
						else
						{
							callback.onGiveUp();
						};
					};
				}
				else
				{
					if (!isRetry)
					{
						fetchWithFallback(app.toggleCurrentHost(serverName), true, fname, validator, callback);
					}
					else
					{
						callback.onGiveUp();
					};
				};
			}

			@Override
			public void onFailureText(int statusCode, Header[] headers, String responseBody, Throwable e)
			{
				// Reached on network errors and error status codes alike.
				if (!isRetry)
				{
					fetchWithFallback(app.toggleCurrentHost(serverName), true, fname, validator, callback);
				}
				else
				{
					callback.onGiveUp();
				};
			}
		});
	}

/******************************************************************************/

	/**
	 * Like fetchWithFallback, but with a normalized URL, without following
	 * redirects and falling back to the other core server.
	 */
	public static void fetchNormalized(final String serverName, final boolean isRetry, final String fname, final ResponseValidator validator, final FetchCallback callback)
	{
		AsyncHttpClient c = new AsyncHttpClient();
		final NCSApp app = NCSApp.getInstance();
		String absoluteUrl = NCSCustomObjects.secureUrlPrefix + serverName + "/" + fname;

		try
		{
			URL u = new URL(absoluteUrl);
			// Rebuilds the URL from protocol, host and file (path plus query), which drops any
			// explicit port, user info and fragment; if parsing fails, the string is left as
			// built.
			absoluteUrl = new URL(u.getProtocol(), u.getHost(), u.getFile()).toString();
		}
		catch (Exception ex)
		{
		};

		final String url = absoluteUrl;

		// With redirects off, a 3xx answer arrives in onFailureText and so leads to the fallback
		// server.
		c.setEnableRedirects(false);
		c.setUserAgent(app.getUserAgent());
		c.addHeader("Referer", app.buildSiteUrl(url));
		c.setMaxRetriesAndTimeout(0, 1);
		c.setTimeout(5000);

		c.get(url, new TextResponseHandler()
		{
			@Override
			public void onSuccessText(int statusCode, Header[] headers, String responseBody)
			{
				if (responseBody.length() > 0)
				{
					if (!validator.isValid(responseBody, fname))
					{
						if (!isRetry)
						{
							// Unlike fetchWithFallback, this switches with toggleCoreServer
							// instead of toggleCurrentHost.
							fetchNormalized(app.toggleCoreServer(serverName), true, fname, validator, callback);
						}
						else
						{
							callback.onGiveUp();
						};
					};
				}
				else
				{
					if (!isRetry)
					{
						fetchNormalized(app.toggleCoreServer(serverName), true, fname, validator, callback);
					}
					else
					{
						callback.onGiveUp();
					};
				};
			}

			@Override
			public void onFailureText(int statusCode, Header[] headers, String responseBody, Throwable e)
			{
				if (!isRetry)
				{
					fetchNormalized(app.toggleCoreServer(serverName), true, fname, validator, callback);
				}
				else
				{
					callback.onGiveUp();
				};
			}
		});
	}
}

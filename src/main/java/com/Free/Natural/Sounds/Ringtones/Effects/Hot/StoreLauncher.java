package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages, in the store that this build is set to use.
 */
public class StoreLauncher 
{
	/** Set for a build that opens the Amazon store */
	static boolean amazonMarket = false;

	/** Set for a build that opens the Play store's web pages rather than its app */
	static boolean webMarket = false;

	public static boolean isAmazonMarket()
	{
		return amazonMarket;
	}

	public static boolean useWebMarket()
	{
		return webMarket;
	}

	/**
	 * Maps a Play store sublink to the Amazon store's path; e.g. "details?id=PKG" gives
	 * "android?p=PKG".
	 * @param link    The Play store sublink
	 * @return The Amazon path, or "" if the link can't be mapped
	 */
	public static String getAmazonAsin(String link)
	{
		if (link != null &&
		    link.startsWith("details?id="))
		{
			// Everything after the prefix is kept. For example, "details?id=a.b&hl=en" gives
			// "android?p=a.b&hl=en".
			return "android?p=" + link.substring("details?id=".length());
		}

		return "";
	}

	/**
	 * @param context    A Context
	 * @param link       The Play store sublink
	 * @return The Play store's web address for the sublink, or "" for an empty link
	 */
	public static String getWebMarketLink(Context context, String link)
	{
		if (link == null ||
		    link.length() == 0)
		{
			return "";
		}

		if (link.startsWith("dev?"))
		{
			return "https://play.google.com/store/apps/" + link;
		}

		if (link.startsWith("details?") ||
		    link.startsWith("developer?"))
		{
			return "http://play.google.com/store/apps/" + link;
		}

		return "http://play.google.com/store/" + link;
	}

	/**
	 * Views uri, or webLink if no app takes uri; shows a toast if neither can be opened.
	 */
	public static void openMarketLink(Context context, String uri, String webLink)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			try
			{
				// The same intent is reused, so the fallback keeps the action and the flags.
				context.startActivity(intent.setData(Uri.parse(webLink)));
			}
			catch (ActivityNotFoundException e2)
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

/*
 * Opens a store page for a link stored in a string resource. StoreLauncher's checks choose an
 * Amazon link, a web link, or a Google Play market URI, and each choice passes two links to
 * openMarketLink.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1598451778_6735557cca 
{
	
	public void runIntent(Context originContext) 
    {
		Context appContext = originContext.getApplicationContext();
		int resId = R.string.Googleplay_1598451778_6735557cca_sublink;
		
		String link = appContext.getResources().getString(resId);
		
		if (StoreLauncher.isAmazonMarket())
		{
			String asin = StoreLauncher.getAmazonAsin(link);
			
			// An empty ASIN leaves no link to open, so the user gets a toast instead.
			if (asin.length() > 0)
			{
				StoreLauncher.openMarketLink(originContext, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			}
			else
			{
				Toast.makeText(originContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (StoreLauncher.useWebMarket())
		{
			String webLink = StoreLauncher.getWebMarketLink(originContext, link);
			
			// A null or empty web link opens nothing and shows no message.
			if (webLink != null &&
				!webLink.equals(""))
			{
				StoreLauncher.openMarketLink(originContext, webLink, webLink);
			}
		}
		else
		{
			String uri = "market://",
			          webLink = "http://play.google.com/store/";

			if (link.startsWith("details?") ||
			    link.startsWith("developer?"))
			{
				webLink += "apps/";
			}
			else if (link.startsWith("dev?"))
			{
				webLink = "https://play.google.com/store/apps/";
			}

			StoreLauncher.openMarketLink(originContext, uri + link, webLink + link);
		}
	}
	
}

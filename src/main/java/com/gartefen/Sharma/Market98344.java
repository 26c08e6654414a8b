package com.gartefen.Sharma;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market98344 {
    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        String sublink = resources.getString(R.string.Market98344_sublink);
        if (MarketHelper.isAmazonStore()) {
            String id = MarketHelper.getAmazonId(sublink);
            if (id.length() > 0) {
                String uri = "amzn://apps/" + id;
                String url = "http://www.amazon.com/gp/mas/dl/" + id;
                MarketHelper.openLink(context, uri, url);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isPlayStoreAvailable()) {
            String url = MarketHelper.lookupMarketUrl(context, sublink);
            // A null or empty lookup opens nothing and shows no message.
            if (url != null && !url.equals("")) {
                MarketHelper.openLink(context, url, url);
            }
        } else {
            String uri = "market://" + sublink;
            String url;
            if (!sublink.startsWith("details?") && !sublink.startsWith("developer?")) {
                url = "http://play.google.com/store/" + sublink;
            } else {
                url = "http://play.google.com/store/apps/" + sublink;
            }

            MarketHelper.openLink(context, uri, url);
        }

    }
}

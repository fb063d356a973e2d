/*
 * Opened by a deep-link intent, it hands the intent's URI to DeepLinkAds, starts AppActivity and
 * finishes itself, so it never stays on screen.
 */
package org.cocos2dx.cpp.DeepLinks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.norvanex.cpp.AppActivity;
import org.cocos2dx.lib.ResizeLayout;

public class DeepLinkAdsActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Log.d("DeepLinkAdsActivity","Create");
        super.onCreate(savedInstanceState);
        setContentView(new ResizeLayout(this));

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        Uri uriData = intent.getData();
        // If DeepLinkAds.start has not run yet, the URI is only stored and no native callback
        // fires.
        DeepLinkAds.recieve(uriData);
        
        Intent nextActivityIntent = new Intent(this, AppActivity.class);
	    startActivity(nextActivityIntent);
	    
        finish();
        
    }
}

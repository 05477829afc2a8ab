// Stand-in for Google's mobile ads SDK, which no registry here serves: a banner that answers a load
// later on the main thread and, once loaded, shows as a solid bar with its ad unit id.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The real AdView is a ViewGroup that holds the ad's own view; this stub draws its text itself as
 * a TextView.
 */
public class AdView extends TextView {

    private String adUnitId = null;
    private AdListener adListener = new AdListener();
    private boolean destroyed = false;

    public AdView(Context context){
        super(context);
    }

    public void setAdUnitId(String adUnitId){
        this.adUnitId = adUnitId;
    }

    // The banner takes the size of the layout params that the caller gives it.
    public void setAdSize(AdSize adSize){
    }

    public void setAdListener(AdListener adListener){
        this.adListener = adListener;
    }

    public void loadAd(final AdRequest request){
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if(destroyed){
                    return;
                }
                int error = request.errorFor(getContext(), adUnitId);
                if(error != AdRequest.LOADED){
                    adListener.onAdFailedToLoad(error);
                    return;
                }
                setBackgroundColor(Color.rgb(0x1a, 0x3d, 0x7a));
                setTextColor(Color.WHITE);
                setGravity(Gravity.CENTER);
                setText(adUnitId);
                adListener.onAdLoaded();
            }
        });
    }

    public void destroy(){
        destroyed = true;
    }
}

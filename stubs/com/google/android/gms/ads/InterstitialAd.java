// Stand-in for Google's mobile ads SDK, which no registry here serves: an interstitial that answers a
// load later on the main thread and shows as a full-screen solid placeholder with its ad unit id, which
// the back key closes.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {

    private Context context;
    private String adUnitId = null;
    private AdListener adListener = new AdListener();
    private boolean loaded = false;

    public InterstitialAd(Context context){
        this.context = context;
    }

    public void setAdUnitId(String adUnitId){
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener){
        this.adListener = adListener;
    }

    public void loadAd(final AdRequest request){
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                int error = request.errorFor(context, adUnitId);
                if(error != AdRequest.LOADED){
                    adListener.onAdFailedToLoad(error);
                    return;
                }
                loaded = true;
                adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded(){
        return loaded;
    }

    public void show(){
        if(!loaded){
            return;
        }
        loaded = false;

        TextView placeholder = new TextView(context);
        placeholder.setBackgroundColor(Color.rgb(0x7a, 0x1a, 0x3d));
        placeholder.setTextColor(Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText(adUnitId);

        // The real SDK shows an interstitial in its own Activity, while this stub uses a
        // full-screen Dialog on the given context.
        Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(placeholder);
        dialog.show();
    }
}

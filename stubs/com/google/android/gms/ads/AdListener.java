// Stand-in for Google's mobile ads SDK, which no registry here serves: the callbacks of a load, which
// do nothing unless overridden.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded(){
    }

    public void onAdFailedToLoad(int errorCode){
    }
}

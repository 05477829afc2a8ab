// Stand-in for Google's mobile ads SDK, which no registry here serves: a request serves no real ad. It
// fails without an ad unit id or a connected network, else it loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AdRequest {

    static public final int ERROR_CODE_INVALID_REQUEST = 1;
    static public final int ERROR_CODE_NETWORK_ERROR = 2;

    static final int LOADED = -1;

    private AdRequest(){
    }

    public static class Builder {

        public AdRequest build(){
            return new AdRequest();
        }
    }

    // The error code that a load for this ad unit id meets now, or LOADED.
    int errorFor(Context context, String adUnitId){
        // The real SDK learns of load errors from its request to the ad server; this stub decides
        // them here from the id and the network state alone.
        if(adUnitId == null || adUnitId.isEmpty()){
            return ERROR_CODE_INVALID_REQUEST;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if(network == null || !network.isConnected()){
            return ERROR_CODE_NETWORK_ERROR;
        }
        return LOADED;
    }
}

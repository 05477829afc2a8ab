// Stand-in for Google's mobile ads SDK, which no registry here serves: an ad size in dp, converted to
// pixels with the context's display density.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    static public final AdSize BANNER = new AdSize(320, 50);

    private int width, height;

    private AdSize(int width, int height){
        this.width = width;
        this.height = height;
    }

    public int getWidthInPixels(Context context){
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context){
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}

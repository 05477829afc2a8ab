/*
 * Launcher Activity that stores itself and the display size in public static fields, then starts
 * the ad layer with GameAd.init(). The fields are filled before that call, so they already hold
 * values when it runs. showQuitDialog can be called from any thread: it works through the stored
 * Activity and builds its dialog on that Activity's UI thread.
 */
package com.BraneFen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.BraneFen.GameAd.GameAd;

/**
 * The game's launcher Activity. It hands itself and the screen size to the ad layer and starts it.
 */
public class GameFacade extends Activity {

    /**
     * Set in onCreate to the latest created instance; nothing in this class clears it.
     */
    static public Activity mContext = null;
    static public int screenW = 0, screenH = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels as the resources report them: a 540dp-wide screen at xhdpi (density 2) gives
        // 1080.
        screenW = metrics.widthPixels;
        screenH = metrics.heightPixels;

        GameAd.init();
    }

    /**
     * Asks whether to quit the game: confirming finishes the Activity, the other button only
     * closes the dialog.
     */
    public static void showQuitDialog(){
        final Activity gameActivity = mContext;

        // With no stored Activity the request is dropped silently.
        if(gameActivity != null){
            // Dialogs must be built on the UI thread, so callers such as a game thread can't show
            // one directly.
            gameActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new AlertDialog.Builder(gameActivity)
                            .setMessage("Quit the game?")
                            .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    gameActivity.finish();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                }
            });
        }
    }
}

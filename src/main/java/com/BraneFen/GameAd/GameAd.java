/*
 * Places a banner ad and an interstitial ad over the game's activity, inside a full-screen
 * RelativeLayout added on top of the game's content view. init builds the single static instance;
 * the constructor measures the banner and checks whether View offers setX/setY, then posts setup
 * to the UI thread, which creates the layout, both ads, their listeners and a back-key listener.
 * The public methods read the shared bannerView and interstitial fields and post their real work
 * through GameFacade.mContext.runOnUiThread. destroyAds clears those fields and the static
 * instance. Ad unit ids are picked from the static id fields at setup time, so those fields must
 * be set before init.
 */
package com.BraneFen.GameAd;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.BraneFen.GameFacade;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Method;
import java.util.Random;

public class GameAd {

    /**
     * Set by init and cleared by destroyAds, so getInstance returns null before the first init and
     * after a destroy has completed.
     */
    static public GameAd instance = null;

    /**
     * randAdId / rand2AdId 决定使用哪一组广告id
     */
    static public int randAdId =-1,rand2AdId = -1;
    /**
     * The random ids copy the values these fields hold when the class is initialized, so assigning
     * bannerId later does not change randBannerId or rand2BannerId.
     */
    static public String bannerId = "YOUR_BANNER_AD_UNIT_ID",interstitialId = "YOUR_INTERSTITIAL_AD_UNIT_ID",
            randBannerId = bannerId, randInterstitialId = interstitialId,
            rand2BannerId = randBannerId, rand2InterstitialId = randInterstitialId;

    public String testId = "success";

    private String tag = "GameAd";

    private AdView bannerView = null;
    private InterstitialAd interstitial = null;

    private Random rand = new Random();
    /**
     * Counts consecutive interstitial load failures. It is reset on a successful load and on every
     * showInterstitial call, and it limits automatic retries in onAdFailedToLoad.
     */
    private int interstitialFailedTimes = 0;

    /**
     * Banner size in pixels for the current context, used both for the banner's layout params and
     * for the position arithmetic in setBannerPos.
     */
    private int bannerW = 0, bannerH = 0;
    /**
     * When true, setBannerPos moves the banner with setX/setY; otherwise it places the banner by
     * setting margins on bannerLP.
     */
    private boolean canUseXY = false;

    private RelativeLayout layout = null;
    /**
     * layoutLP is kept so bringToFront can re-attach the layout, and bannerLP is shared so margin
     * changes in setBannerPos are reused when bringToFront re-adds the banner.
     */
    private RelativeLayout.LayoutParams layoutLP = null, bannerLP = null;

    /**
     * GameFacade.mContext must be set before this call: the constructor uses it for sizing, and
     * setup is skipped entirely when it is null.
     */
    public static void init(){
        instance = new GameAd();
    }

    public GameAd(){
        canUseXY = false;
        // Scans every public View method, including inherited ones, and sets the flag if either
        // setX or setY is found.
        Method[] methods = View.class.getMethods();
        for(int i = methods.length - 1; i >= 0; -- i){
            String mName = methods[i].getName();
            if(mName.equals("setX") || mName.equals("setY")){
                canUseXY = true;//判断setX是否被支持
                break;
            }
        }

        bannerW = AdSize.BANNER.getWidthInPixels(GameFacade.mContext);
        bannerH = AdSize.BANNER.getHeightInPixels(GameFacade.mContext);

        // Setup is only posted, so bannerView and interstitial stay null until the runnable runs.
        // Public calls made before then find null fields and do nothing.
        setupAd();
    }

    private void setupAd(){
        final Activity gameActivity = GameFacade.mContext;

        if (gameActivity != null) {
            gameActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.e(tag, "setup ad now");

                    try {
                        layout = new RelativeLayout(gameActivity);
                        layoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                        // The overlay is added on top of the game's existing content, so the ads
                        // draw above the game.
                        gameActivity.addContentView(layout,layoutLP);

                        // banner ad code
                        bannerView = new AdView(gameActivity);
                        // Must follow the AdView's assignment, because setBannerId does nothing
                        // while bannerView is null.
                        setBannerId();
                        bannerView.setAdSize(AdSize.BANNER);
                        bannerView.setVisibility(View.VISIBLE);

                        // The params carry no alignment rules, so the banner sits at the top-left
                        // until setBannerPos moves it.
                        bannerLP = new RelativeLayout.LayoutParams(bannerW,bannerH);

                        bannerView.setLayoutParams(bannerLP);

                        bannerView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded()  {
                                super.onAdLoaded();
                                if(bannerView != null) {
                                    // Re-adds and raises the banner once an ad arrives, so it ends
                                    // up above any views added while the request was pending.
                                    bringToFront();
                                    Log.e(tag, "banner loaded");
                                }
                            }
                        });

                        // The banner is attached here, but no ad is requested until showBanner
                        // calls loadAd.
                        layout.addView(bannerView);

                        Log.e(tag, "show banner now");

                        // interstitial ad code
                        interstitial = new InterstitialAd(gameActivity);
                        setInterstitialId();

                        interstitial.setAdListener(new AdListener(){

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                interstitialFailedTimes = 0;
                                if(interstitial != null){
                                    // Every successful load shows the interstitial at once,
                                    // including loads started by retries or by showInterstitial.
                                    interstitial.show();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);

                                // Trace: the first failure sees count 0, retries and makes it 1;
                                // the second sees 1, retries and makes it 2; the third sees 2, so
                                // there is no retry. That allows at most three loads per chain. A
                                // network error is never retried but is still counted.
                                if(interstitialFailedTimes < 2 && errorCode != AdRequest.ERROR_CODE_NETWORK_ERROR){//网络错误时不重试
                                    loadInterstitial();
                                }
                                ++ interstitialFailedTimes;
                                Log.e(tag, "interstitial loaded failed");
                            }
                        });

                        setKeyListener();

                    }
                    catch(Exception e) {
                        // Any exception ends setup early. Fields assigned before it keep their
                        // values, so for example bannerView may exist while interstitial stays
                        // null.
                        Log.e(tag, "setup ad error: " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    public void showBanner(){
        // Every call issues a fresh ad request, and bringToFront also makes the banner visible
        // again after hideBanner.
        if(GameFacade.mContext != null && bannerView != null){
            GameFacade.mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // destroyAds may have cleared the field between posting and running.
                    if(bannerView == null) return;
                    Log.e(tag, "show banner now");
                    bringToFront();
                    bannerView.loadAd(new AdRequest.Builder().build());
                }
            });
        }
    }

    public void hideBanner(){
        if(GameFacade.mContext != null && bannerView != null){
            GameFacade.mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if(bannerView != null) {
                        Log.e(tag, "hide banner");
                        // Hides the whole overlay layout. bringToFront, reached from showBanner,
                        // setBannerPos or a banner load, sets it visible again.
                        layout.setVisibility(View.INVISIBLE);
                        bannerView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    //概率显示interstitial广告
    public void showInterstitial(final float rate){
        // nextFloat returns a value in [0,1), so a rate of 0 or less never shows and a rate above
        // 1 always does. For example, 0.3 passes about 30% of the time.
        if(GameFacade.mContext != null && interstitial != null && rand.nextFloat() < rate){//概率
            GameFacade.mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // destroyAds may have cleared the field between posting and running.
                    if(interstitial == null) return;
                    // Resetting here gives each new show request its own two retries.
                    interstitialFailedTimes = 0;
                    if(interstitial.isLoaded()) {
                        interstitial.show();
                        Log.e(tag, "show interstitial now");
                    }
                    else{
                        // Nothing is shown now; the onAdLoaded listener shows the ad once the load
                        // succeeds.
                        loadInterstitial();
                    }
                }
            });
        }
    }


    /**
     * Called from the failure listener, which already runs on the UI thread. There runOnUiThread
     * executes the runnable immediately instead of queueing it.
     */
    private void loadInterstitial(){
        if(GameFacade.mContext != null && interstitial != null){
            GameFacade.mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    interstitial.loadAd(new AdRequest.Builder().build());
                    Log.e(tag, "load interstitial");
                }
            });
        }
    }

    /**
     * Uses the same three-way choice as setBannerId, so both ads take ids from the same group.
     */
    private void setInterstitialId(){
        if(GameFacade.mContext != null && interstitial != null) {
            if(randAdId < 0){//没有rand就用自己id
                interstitial.setAdUnitId(interstitialId);
            }
            else if(rand2AdId < 0) {//有1级随机就用random
                interstitial.setAdUnitId(randInterstitialId);
            }
            else {//有2级随机就用random2
                interstitial.setAdUnitId(rand2InterstitialId);
            }
        }
    }

    /**
     * Trace: randAdId -1 uses bannerId; randAdId 0 with rand2AdId -1 uses randBannerId; both 0 or
     * greater use rand2BannerId. rand2AdId is ignored while randAdId is negative.
     */
    private void setBannerId(){
        if(GameFacade.mContext != null && bannerView != null) {
            if(randAdId < 0){//没有rand就用自己id
                bannerView.setAdUnitId(bannerId);
            }
            else if(rand2AdId < 0) {//有1级随机就用random
                bannerView.setAdUnitId(randBannerId);
            }
            else {//有2级随机就用random2
                bannerView.setAdUnitId(rand2BannerId);
            }
        }
    }

    /**
     * Without an activity, the fields and the instance are cleared at once. Otherwise the banner
     * is destroyed on the UI thread, and the overlay layout stays attached to the activity.
     */
    public void destroyAds(){
        if(GameFacade.mContext == null){
            if(bannerView != null){
                bannerView = null;
            }
            if(interstitial != null){
                interstitial = null;
            }

            instance = null;
        }
        else {
            GameFacade.mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(bannerView != null){
                        // Destroy the AdView.
                        bannerView.destroy();
                        bannerView = null;
                        Log.e(tag, "destroy banner now");
                    }
                    if(interstitial != null){
                        interstitial = null;
                        Log.e(tag, "destroy interstitial now");
                    }

                    // Cleared on the UI thread after cleanup, unless init has already replaced this
                    // instance. getInstance returns null until init is called again.
                    if(instance == GameAd.this) instance = null;
                }
            });
        }
    }

    /**
     * A 3x3 grid of positions: the horizontal part comes first, then the vertical part.
     */
    public enum BannerPos{
        LEFT_TOP,MIDDLE_TOP,RIGHT_TOP,LEFT_MIDDLE,MIDDLE_MIDDLE,RIGHT_MIDDLE,LEFT_BOTTOM,MIDDLE_BOTTOM,RIGHT_BOTTOM
    }

    public void setBannerPos(final BannerPos pos){
        if(GameFacade.mContext != null && bannerView != null){
            GameFacade.mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // destroyAds may have cleared the field between posting and running.
                    if(bannerView == null) return;
                    // Trace for MIDDLE_TOP with screenW 1080 and bannerW 960: X = (1080 - 960) *
                    // 0.5 = 60 and Y = 0. Positions are offsets from the banner's top-left layout
                    // spot.
                    if(canUseXY) {
                        switch (pos) {
                            case LEFT_TOP:
                                bannerView.setX(0);
                                bannerView.setY(0);
                                break;

                            case MIDDLE_TOP:
                                bannerView.setX((GameFacade.screenW - bannerW) * 0.5f);
                                bannerView.setY(0);
                                break;

                            case RIGHT_TOP:
                                bannerView.setX(GameFacade.screenW - bannerW);
                                bannerView.setY(0);
                                break;

                            case LEFT_MIDDLE:
                                bannerView.setX(0);
                                bannerView.setY((GameFacade.screenH - bannerH) * 0.5f);
                                break;

                            case MIDDLE_MIDDLE:
                                bannerView.setX((GameFacade.screenW - bannerW) * 0.5f);
                                bannerView.setY((GameFacade.screenH - bannerH) * 0.5f);
                                break;

                            case RIGHT_MIDDLE:
                                bannerView.setX(GameFacade.screenW - bannerW);
                                bannerView.setY((GameFacade.screenH - bannerH) * 0.5f);
                                break;

                            case LEFT_BOTTOM:
                                bannerView.setX(0);
                                bannerView.setY(GameFacade.screenH - bannerH);
                                break;

                            case MIDDLE_BOTTOM:
                                bannerView.setX((GameFacade.screenW - bannerW) * 0.5f);
                                bannerView.setY(GameFacade.screenH - bannerH);
                                break;

                            case RIGHT_BOTTOM:
                                bannerView.setX(GameFacade.screenW - bannerW);
                                bannerView.setY(GameFacade.screenH - bannerH);
                                break;

                            default:
                                break;
                        }
                    }
                    else{
                        // Margins are set on all four sides so the fixed-size banner is boxed into
                        // its cell. With integer division, a width difference of 121 gives 60 on
                        // each side, dropping one pixel.
                        switch (pos){
                            case LEFT_TOP:
                                bannerLP.setMargins(0,0,GameFacade.screenW - bannerW,GameFacade.screenH - bannerH);
                                break;

                            case MIDDLE_TOP:
                                bannerLP.setMargins((GameFacade.screenW - bannerW)/2,0,(GameFacade.screenW - bannerW)/2,GameFacade.screenH - bannerH);
                                break;

                            case RIGHT_TOP:
                                bannerLP.setMargins(GameFacade.screenW - bannerW,0,0,GameFacade.screenH - bannerH);
                                break;

                            case LEFT_MIDDLE:
                                bannerLP.setMargins(0,(GameFacade.screenH - bannerH)/2,GameFacade.screenW - bannerW,(GameFacade.screenH - bannerH)/2);
                                break;

                            case MIDDLE_MIDDLE:
                                bannerLP.setMargins((GameFacade.screenW - bannerW)/2,(GameFacade.screenH - bannerH)/2,(GameFacade.screenW - bannerW)/2,(GameFacade.screenH - bannerH)/2);
                                break;

                            case RIGHT_MIDDLE:
                                bannerLP.setMargins(GameFacade.screenW - bannerW,(GameFacade.screenH - bannerH)/2,0,(GameFacade.screenH - bannerH)/2);
                                break;

                            case LEFT_BOTTOM:
                                bannerLP.setMargins(0,GameFacade.screenH - bannerH,GameFacade.screenW - bannerW,0);
                                break;

                            case MIDDLE_BOTTOM:
                                bannerLP.setMargins((GameFacade.screenW - bannerW)/2,GameFacade.screenH - bannerH,(GameFacade.screenW - bannerW)/2,0);
                                break;

                            case RIGHT_BOTTOM:
                                bannerLP.setMargins(GameFacade.screenW - bannerW,GameFacade.screenH - bannerH,0,0);
                                break;

                            default:
                                break;
                        }
                        // Re-applying the params makes the layout pick up the new margins.
                        bannerView.setLayoutParams(bannerLP);
                    }

                    bringToFront();
                }

            });
        }
    }

    /**
     * Must run on the UI thread with layout and bannerView already created. Removing the banner
     * and adding it again with bannerLP applies the current params and makes the banner the last
     * child.
     */
    public void bringToFront(){
        // Re-attaches the overlay if it has been detached from the window.
        if(layout.getParent() == null) GameFacade.mContext.getWindow().addContentView(layout,layoutLP);//layout不在界面上时重新加入
        if(bannerView.getParent() != null){
            layout.removeView(bannerView);
        }
        layout.addView(bannerView,bannerLP);
        layout.setVisibility(View.VISIBLE);
        bannerView.setVisibility(View.VISIBLE);
        layout.bringToFront();
        layout.bringChildToFront(bannerView);
    }

    private void setKeyListener(){
        // The layout must be focusable and hold focus for the key listener below to receive key
        // events.
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);


        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // 返回键：显示插屏并弹出退出对话框
                        showInterstitial(10.0f);

                        // Key events arrive on the UI thread, so showInterstitial's runnable has
                        // already run here: the interstitial has been shown, or a load has
                        // started, before the quit dialog is requested.
                        GameFacade.showQuitDialog();
                    }
                }
                // Returning false leaves the key unconsumed, so normal back handling still runs.
                return false;
            }
        });
    }

    /**
     * Returns null until init is called, and again once destroyAds has finished.
     */
    public static GameAd getInstance() {
        return instance;
    }

}

/*
 * Robolectric tests that launch GameFacade and drive the GameAd singleton it starts. Results are
 * checked through the view tree, the "GameAd" log tag and the latest shown dialog. The ad classes
 * used here are the stubs, which answer loads later on the main looper, so the helpers idle that
 * looper before they read anything. The static ad ids are reset before each test because some
 * tests change them.
 */
package com.BraneFen.GameAd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BraneFen.GameFacade;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameAdTest {

    private GameFacade activity;

    @Before
    public void resetIds() {
        // With -1 in both, the own ids are used; adUnitIdsFollowRandAdIds switches to the rand and
        // rand2 ids by setting these to 1.
        GameAd.randAdId = -1;
        GameAd.rand2AdId = -1;
        GameAd.bannerId = "own-banner";
        GameAd.interstitialId = "own-interstitial";
        GameAd.randBannerId = "rand-banner";
        GameAd.randInterstitialId = "rand-interstitial";
        GameAd.rand2BannerId = "rand2-banner";
        GameAd.rand2InterstitialId = "rand2-interstitial";
    }

    private GameAd launch() {
        // setup() takes the Activity through create and resume, so GameAd.init() has run before
        // getInstance() is read.
        activity = Robolectric.buildActivity(GameFacade.class).setup().get();
        return GameAd.getInstance();
    }

    private RelativeLayout overlay() {
        // Assumes the ad overlay is the first child of the content frame and the banner is the
        // overlay's first child; these casts fail if that order changes.
        return (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private AdView banner() {
        return (AdView) overlay().getChildAt(0);
    }

    // How often GameAd has logged msg, once the main looper has run all that is posted.
    private int logged(String msg) {
        // Stub loads report back through posts to the main looper, so counting before idling would
        // miss them.
        ShadowLooper.idleMainLooper();
        int count = 0;
        // Counts build up across several launches within one test until ShadowLog.reset() is
        // called.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameAd")) {
            if (item.msg.equals(msg)) count++;
        }
        return count;
    }

    // The ad unit id on the interstitial placeholder that shows, or null.
    private String shownInterstitial() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be the quit AlertDialog, which counts as no interstitial; a test
        // that reads the placeholder depends on it having been shown last.
        if (dialog == null || !dialog.isShowing() || dialog instanceof AlertDialog) return null;
        // The stub's placeholder is a single TextView whose text is its ad unit id.
        return ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void start() {
        GameAd ad = launch();

        assertNotNull(ad);
        assertSame(activity, GameFacade.mContext);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, GameFacade.screenW);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, GameFacade.screenH);
        assertEquals("com.BraneFen", activity.getPackageName());
        assertNull(activity.getActionBar());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // AdSize.BANNER is 320x50 dp, which equals pixels at the default density of 1.
        assertEquals(320, banner().getLayoutParams().width);
        assertEquals(50, banner().getLayoutParams().height);
    }

    @Test
    public void showBannerLoadsAndShowsTheBanner() {
        // The stub loads here because the id is not empty and Robolectric reports a connected
        // network by default.
        launch().showBanner();

        assertEquals(1, logged("banner loaded"));
        assertEquals("own-banner", banner().getText().toString());
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void hideBannerThenShowBanner() {
        GameAd ad = launch();
        ad.hideBanner();
        assertEquals(View.INVISIBLE, overlay().getVisibility());
        assertEquals(View.INVISIBLE, banner().getVisibility());

        ad.showBanner();
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(View.VISIBLE, banner().getVisibility());
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp-xhdpi")
    public void setBannerPosPlacesTheBanner() {
        GameAd ad = launch();
        // At xhdpi the density is 2, so the screen is 1080 px wide and the banner is 640x100 px.
        assertEquals(1080, GameFacade.screenW);

        ad.setBannerPos(GameAd.BannerPos.MIDDLE_TOP);
        // Idling first lets any posted placement run before getX() and getY() are read.
        ShadowLooper.idleMainLooper();
        // Centred horizontally: (1080 - 640) / 2 = 220.
        assertEquals((1080 - 640) * 0.5f, banner().getX(), 0);
        assertEquals(0, banner().getY(), 0);

        ad.setBannerPos(GameAd.BannerPos.RIGHT_BOTTOM);
        ShadowLooper.idleMainLooper();
        assertEquals(1080 - 640, banner().getX(), 0);
        // Right edge gives x = 440; bottom edge gives y = screen height minus the 100 px banner
        // height.
        assertEquals(GameFacade.screenH - 100, banner().getY(), 0);
    }

    @Test
    public void showInterstitialByRate() {
        GameAd ad = launch();
        // Rate 0 must not even start a load, while rate 1 loads and shows.
        ad.showInterstitial(0);
        assertEquals(0, logged("load interstitial"));
        assertNull(shownInterstitial());

        ad.showInterstitial(1);
        assertEquals(1, logged("load interstitial"));
        assertEquals("own-interstitial", shownInterstitial());
    }

    @Test
    public void failedInterstitialLoadsAreRetriedTwiceButNotOnNetworkErrors() {
        // An empty id makes the stub fail with ERROR_CODE_INVALID_REQUEST; three loads means the
        // first try plus two retries.
        GameAd.interstitialId = "";
        launch().showInterstitial(1);
        assertEquals(3, logged("load interstitial"));

        // Drops the three earlier entries so the next count starts from zero.
        ShadowLog.reset();
        GameAd.interstitialId = "own-interstitial";
        GameAd ad = launch();
        // With no active network the stub fails with ERROR_CODE_NETWORK_ERROR, which must not be
        // retried: one load and no placeholder.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ad.showInterstitial(1);
        assertEquals(1, logged("load interstitial"));
        assertNull(shownInterstitial());
    }

    private AlertDialog pressBack() {
        // Each call launches a fresh Activity, so the second half of the test does not run on the
        // one that the first half finished.
        launch();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backKeyShowsAnInterstitialAndTheQuitDialog() {
        AlertDialog quit = pressBack();
        assertTrue(quit.isShowing());
        assertEquals("own-interstitial", shownInterstitial());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // finish() on the positive button is what marks the Activity as finishing.
        assertTrue(activity.isFinishing());

        quit = pressBack();
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(quit.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyAdsStopsTheBannerAndClearsTheInstance() {
        GameAd ad = launch();
        ad.showBanner();
        ad.destroyAds();

        // The stub AdView ignores a posted load once destroy() has run, so no "banner loaded" is
        // logged.
        assertEquals(0, logged("banner loaded"));
        assertNull(GameAd.getInstance());

        // With no Activity only the references are dropped: the ad layer has no banner to load.
        ad = launch();
        // Clears the stored Activity to mimic having none; it is restored before showBanner so
        // that only the dropped instance can explain the missing log.
        GameFacade.mContext = null;
        ad.destroyAds();
        assertNull(GameAd.getInstance());
        GameFacade.mContext = activity;
        ad.showBanner();
        assertEquals(0, logged("banner loaded"));

        // The game's thread calls on while the cleanup is queued, then starts a new ad layer.
        final GameAd queued = launch();
        // Every call comes from a background thread. Work that GameAd posts runs only when the
        // looper is idled, and by then the cleanup from destroyAds is queued ahead of it.
        Thread game = new Thread(() -> {
            queued.destroyAds();
            queued.showBanner();
            queued.setBannerPos(GameAd.BannerPos.LEFT_TOP);
            queued.showInterstitial(1);
            GameAd.init();
        });
        game.start();
        // Joining makes sure every call has been issued before the asserts idle the looper.
        try { game.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
        assertEquals(0, logged("banner loaded"));
        assertNull(shownInterstitial());
        // The final GameAd.init() leaves a new instance, unlike the earlier destroyAds checks.
        assertNotNull(GameAd.getInstance());
    }

    @Test
    public void adUnitIdsFollowRandAdIds() {
        String[][] expected = {{"own-banner", "own-interstitial"}, {"rand-banner", "rand-interstitial"},
                {"rand2-banner", "rand2-interstitial"}};
        for (int level = 0; level < 3; level++) {
            // Level 0 leaves both ids at -1, level 1 sets only randAdId, and level 2 sets both,
            // which selects the rand2 ids.
            GameAd.randAdId = level > 0 ? 1 : -1;
            GameAd.rand2AdId = level > 1 ? 1 : -1;
            GameAd ad = launch();
            ad.showBanner();
            ad.showInterstitial(1);
            assertEquals(expected[level][1], shownInterstitial());
            // The banner is read after shownInterstitial() has idled the looper, so its load has
            // already been answered.
            assertEquals(expected[level][0], banner().getText().toString());
        }
    }
}

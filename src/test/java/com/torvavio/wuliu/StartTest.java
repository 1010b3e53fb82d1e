/*
 * Robolectric tests of app start, where the welcome screen leads to the guide, the guest screen or
 * the main screen and fills caches on the way. launch builds WelcomeActivity and waits until it
 * has started another activity, which next then picks up. Tests set user() flags before launch to
 * choose which path is taken.
 */
package com.torvavio.wuliu;

import com.torvavio.wuliu.pop.PopupCallPhone;
import com.torvavio.wuliu.tools.DataCacheManager;
import com.torvavio.wuliu.ui.GuestActivity;
import com.torvavio.wuliu.ui.GuideActivity;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppCase {

    private void launch() throws Exception {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The welcome screen hands over asynchronously, so wait until an activity start has been
        // recorded.
        waitFor(() -> app().peekNextStartedActivity() != null);
    }

    @Test
    public void firstLaunchShowsGuideOnceAndSkipLeadsToGuest() throws Exception {
        launch();
        GuideActivity guide = next(GuideActivity.class);
        guide.findViewById(R.id.skip).performClick();
        next(GuestActivity.class);
        // Skipping clears the flag, so the guide appears only on the first launch.
        assertFalse(user().isShowLeadPage);
        assertFalse(DataCacheManager.getInstance().getRegions().isEmpty());
        assertEquals("400-600-5656", PopupCallPhone.MengDianTongHotLine);
    }

    @Test
    public void laterGuestLaunchCachesCarDictionaries() throws Exception {
        user().isShowLeadPage = false;
        // commit stores the cleared flag, so the launch goes straight to the guest screen.
        user().commit();
        launch();
        next(GuestActivity.class);
        // Both cache times are set once the car length and type lists load.
        // isCacheNeedUpdate(true) must then report no update due.
        waitFor(() -> user().cacheTypeTime > 0 && user().cacheLengthTime > 0);
        assertFalse(DataCacheManager.getInstance().getCarLengthList().isEmpty());
        assertFalse(DataCacheManager.getInstance().getCarTypeList().isEmpty());
        assertFalse(user().isCacheNeedUpdate(true));
    }

    @Test
    public void finishedWelcomeLeavesTheActivityList() throws Exception {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(App.activities.contains(welcome.get()));
        // The welcome screen finishes itself after handing over. Its removal from App.activities
        // is checked only after destroy.
        waitFor(welcome.get()::isFinishing);
        welcome.pause().stop().destroy();
        assertFalse(App.activities.contains(welcome.get()));
    }

    @Test
    public void loggedInLaunchOpensMain() throws Exception {
        login(SHIPPER);
        // Forget activities started during login so that next finds the one launched by the
        // welcome screen.
        app().clearNextStartedActivities();
        user().isShowLeadPage = false;
        launch();
        assertTrue(next(MainActivity.class) != null);
    }
}

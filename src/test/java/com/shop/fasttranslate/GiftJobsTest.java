package com.shop.fasttranslate;

import static org.junit.Assert.assertNull;
import static com.shop.fasttranslate.AppHost.described;

import android.app.Dialog;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import stubs.StandInServer;

/**
 * The invite reward and daily gift dialogs, from the balance the app refreshes when the
 * assistant opens, shown once the main screen has the focus again: once per reward and once per
 * gift day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class GiftJobsTest {
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }

    private static final String GIFT = "今天的免费翻译额度已经到账。 +5 额度", INVITE = "邀请奖励已经到账。 +3 额度";

    @Test
    public void inviteRewardAndDailyGiftShowOnce() throws Exception {
        StandInServer server = AppHost.start();
        MainActivity activity = AppHost.signedIn(server, "+8613000130024", "Ivan");
        String id = SocialAccountState.load(activity).id;
        View main = activity.getWindow().getDecorView();
        server.grantDailyGift(id, "5.00");
        server.rewardInvite(id, "3.00");

        View sheet = sheet(main);
        AppHost.await(() -> AppHost.shows(sheet, "8.00"));
        close(sheet, main);
        View invite = AppHost.await(() -> shown(INVITE));
        AppHost.screenshot(invite, "gift-invite");
        close(AppHost.text(invite, "知道了"), main);
        View gift = AppHost.await(() -> shown(GIFT));
        AppHost.screenshot(gift, "gift-daily");
        close(AppHost.text(gift, "领取"), main);

        // The next refresh (a paid credit more, still below the gift) shows neither again.
        server.topUp(id, "1.00");
        View again = sheet(main);
        AppHost.await(() -> AppHost.shows(again, "9.00"));
        close(again, main);
        assertNull(shown(INVITE));
        assertNull(shown(GIFT));
    }

    /** The assistant avatar on the main screen opens the assistant sheet, which refreshes the balance. */
    private static View sheet(View main) {
        AppHost.frame(main);
        AppHost.find(main, v -> String.valueOf(v.getContentDescription()).startsWith("万俄大翻译")).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppHost.settle();
        return sheet;
    }

    /**
     * Taps the button (or the close button of a sheet) and gives the main screen the window focus
     * back, as a device does when a dialog goes away and Robolectric does not.
     */
    private static void close(View button, View main) {
        AppHost.tap(button.getRootView() == button ? described(button, "关闭") : button);
        ((ShadowViewRootImpl) Shadow.extract(main.getViewRootImpl())).callWindowFocusChanged(true);
        AppHost.settle();
    }

    /** The window of a shown dialog with this text, or null. */
    private static View shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View root = dialog.getWindow().getDecorView();
            if (dialog.isShowing() && AppHost.shows(root, message) != null) return root;
        }
        return null;
    }
}

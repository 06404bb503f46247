/*
 * Robolectric tests of the Me tab fragment. Each test hosts it in a bare BaseActivity that show()
 * builds and commits synchronously. The tests check the guest and logged-in views, daily sign-in,
 * the appointment count and the picture-in-picture switch. show() replaces both the host and the
 * fragment each time it is called, so calling it again builds a new tab that must read its state
 * back from SpHelper and the session.
 */
package com.obvizo.obvizo.me;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.user.AppointmentActivity;
import com.obvizo.obvizo.activity.user.LoginActivity;
import com.obvizo.obvizo.activity.user.TicketDetailsActivity;
import com.obvizo.obvizo.base.BaseActivity;
import com.obvizo.obvizo.fragment.TabMeFragment;
import com.obvizo.obvizo.model.Const;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.service.PipService;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.util.UserManager.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.obvizo.obvizo.me.MeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab (enabled by the lead once TabMeFragment builds with the main screen and the live room). */
@RunWith(RobolectricTestRunner.class)
public class TabMeTest {

    /** A screen of the app holding the tab, as the main screen does. */
    public static class Host extends BaseActivity {
        /**
         * The empty layout leaves android.R.id.content free for the tab.
         */
        @Override
        protected int getLayoutId() {
            return R.layout.view_empty;
        }
    }

    ActivityController<Host> host;
    TabMeFragment tab;

    /**
     * The fragment is added to a newly set-up host, so the previous host and tab are dropped from
     * the fields.
     */
    View show() {
        host = Robolectric.buildActivity(Host.class).setup();
        tab = new TabMeFragment();
        // commitNow makes the view exist before getView returns, without running the looper.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return tab.getView();
    }

    @Test
    public void guestThenLoggedInUser() {
        View v = show();
        assertEquals("登录/注册", text(v, R.id.tvUserName));
        assertEquals("登录可享更多功能", text(v, R.id.tvUserId));
        assertEquals("-", text(v, R.id.tvTicketNum));
        assertEquals(View.GONE, v.findViewById(R.id.ibtnSign).getVisibility());
        // the guest avatar "res:///2131099765" is this placeholder
        assertEquals(2131099765, R.mipmap.icon_default_head);
        v.findViewById(R.id.tvUserName).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
        v.findViewById(R.id.llTicket).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());

        // The extra fields are put on the server account before login, so the login reply carries
        // them into the session.
        JsonObject user = TestApp.server().accounts.create(newPhone(), "secret1");
        user.addProperty("im_id", "100088");
        user.addProperty("exp", 12000);
        user.addProperty("sex", "2");
        login(user, "secret1");
        // The tab picks up the new session on resume, so pausing and resuming stands in for
        // returning from the login screen.
        host.pause().resume();
        assertEquals(field(user, "nickname"), text(v, R.id.tvUserName));
        assertEquals("UID：100088", text(v, R.id.tvUserId));
        // The 12000 experience points are shown in units of 万 (10000): 12000 / 10000 = 1.2, giving
        // "1.2万".
        assertEquals("1.2万", text(v, R.id.tvExperienceNum));
        assertEquals("0", text(v, R.id.tvTicketNum));
        // sex "2" leaves cbSex unchecked but visible, whereas for a guest the check box is not
        // asserted.
        assertFalse(((CheckBox) v.findViewById(R.id.cbSex)).isChecked());
        assertEquals(View.VISIBLE, v.findViewById(R.id.cbSex).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ibtnSign).getVisibility());
        v.findViewById(R.id.llTicket).performClick();
        assertEquals(TicketDetailsActivity.class.getName(), shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dailySignInOnceAddsTickets() {
        JsonObject user = loggedInUser("secret1");
        View v = show();
        v.findViewById(R.id.ibtnSign).performClick();
        toast("签到成功");
        assertEquals("10", text(v, R.id.tvTicketNum));
        assertEquals(10, user.get("ticket").getAsInt());
        v.findViewById(R.id.ibtnSign).performClick();
        // The repeat tap's toast is read without waiting. settle then gives any request time to
        // land before the test checks that the ticket total is still 10.
        assertEquals("已经签到过了", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        TestApp.settle(200);
        assertEquals(10, user.get("ticket").getAsInt());
    }

    @Test
    public void appointmentCountFollowsACancel() {
        loggedInUser("secret1");
        for (String match : new String[]{"m503", "m504"}) {
            // Two appointments are made through the API before the tab exists, so its first load
            // must already count them.
            call(HttpManage.createApi().appointment(UrlConfig.getBaseUrl() + UrlConfig.APPOINTEMENT_PATH, match));
        }
        View v = show();
        TestApp.waitFor(() -> "2".equals(text(v, R.id.tvAppointmentNum)));
        AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lvData);
        TestApp.waitFor(() -> list.getAdapter().getCount() == 2);
        // Cancels through a freshly built row for position 0, whose button runs the cancel
        // handler.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnCancel).performClick();
        // The tab's count drops to 1 without being shown again, so it must follow the cancel made
        // in AppointmentActivity.
        TestApp.waitFor(() -> "1".equals(text(v, R.id.tvAppointmentNum)));
    }

    @Test
    public void pipSwitchKeptAndApplied() {
        Switch pip = (Switch) show().findViewById(R.id.switchPip);
        assertFalse(pip.isChecked());
        pip.performClick();
        assertTrue(SpHelper.getInstance().getBoolean(Const.SP_IS_PIP, false));
        assertTrue(((Switch) show().findViewById(R.id.switchPip)).isChecked());
        // off: kept, and the floating window's service is stopped
        ((Switch) tab.getView().findViewById(R.id.switchPip)).performClick();
        // The fallback is true here and false above, so each assertion shows that a value was
        // really written rather than a default read.
        assertFalse(SpHelper.getInstance().getBoolean(Const.SP_IS_PIP, true));
        // Switching off also stops PipService through the host.
        assertEquals(PipService.class.getName(), shadowOf(host.get()).getNextStoppedService().getComponent().getClassName());
        assertFalse(((Switch) show().findViewById(R.id.switchPip)).isChecked());
    }
}

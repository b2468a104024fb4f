package gr.obtedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;

import gr.TestSupport;
import gr.services.WifiChecker;
import gr.welnenia.smartmobiles.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void locationOff() {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    @Test
    public void startShowsMenuStartsWifiCheckerAndAsksForLocation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.inbox));
        assertEquals(WifiChecker.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(context.getString(R.string.main_prompt_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void noLocationPromptWhenReachedWithIsAsked() {
        Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("isAsked", true)).setup();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void infoPageOpensItsAddress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.click(activity, "About");

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(context.getString(R.string.aboutUrl), shadowOf((WebView) page.findViewById(R.id.browser)).getLastLoadedUrl());
    }

    @Test
    public void inboxAndPromotionsWithoutCardToast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String noCards = context.getString(R.string.ViewCardsActivity_dont_have_cards);
        shadowOf(activity).clearNextStartedActivities();

        TestSupport.click(activity, "Promotions");
        assertEquals(noCards, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.inbox).performClick();
        assertEquals(noCards, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backButtonsReturnToTheMenu() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestSupport.click(register, "Back");
        Intent menu = shadowOf(register).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("isAsked", false));
        assertTrue(register.isFinishing());

        InboxWebView inbox = Robolectric.buildActivity(InboxWebView.class).setup().get();
        TestSupport.click(inbox, "Back");
        assertEquals(MainActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        assertTrue(inbox.isFinishing());
    }
}

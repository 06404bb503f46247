/*
 * Tests the web video screen that a tape URL opens. The WebView is created at runtime as the first
 * child of flWebLayout, and the tests drive it through the WebViewClient and WebChromeClient held
 * by its shadow. They cover loading and progress, the URL bar, refresh, back through history and
 * finishing, the three-entry more menu (copy, share, open in a browser), and full screen. Full
 * screen is entered either through the page's custom view or through the script-side fullscreen
 * method.
 */
package com.obvizo.obvizo.record;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.LiveVideoWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the web video page a recording's tape opens. */
@RunWith(RobolectricTestRunner.class)
public class RecordWebTest {

    static final String URL = "https://m.bilibili.example/video/av1001";

    /**
     * The url extra is the only input the activity reads here; setup() brings it to resumed, so
     * the WebView has already loaded the URL.
     */
    static LiveVideoWebActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveVideoWebActivity.class).putExtra("url", URL);
        return Robolectric.buildActivity(LiveVideoWebActivity.class, intent).setup().get();
    }

    /**
     * The WebView has no id in the layout, so it is reached as child 0 of its container.
     */
    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(R.id.flWebLayout)).getChildAt(0);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pageLoadsShowsProgressAndUrlRefreshesAndBackWalksHistory() {
        LiveVideoWebActivity a = open();
        WebView web = web(a);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals(URL, text(a, R.id.tvUrl));
        assertTrue(web.getSettings().getJavaScriptEnabled());

        ProgressBar progress = a.findViewById(R.id.viewProgress);
        // Progress callbacks are called directly on the chrome client: below 100 the bar shows
        // that value, and 100 hides it.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        // the page's own full-screen button is hooked up for this site
        assertTrue(shadow.getLastLoadedUrl().contains("icon-widescreen"));
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        String next = "https://m.bilibili.example/video/av1002";
        // Two history entries let the WebView go back, so the back key steps back in the page
        // instead of closing the screen.
        shadow.pushEntryToHistory(URL);
        shadow.pushEntryToHistory(next);
        // onPageStarted puts the URL of the page now loading into the URL bar.
        shadow.getWebViewClient().onPageStarted(web, next, null);
        assertEquals(next, text(a, R.id.tvUrl));

        a.findViewById(R.id.ivRefresh).performClick();
        assertEquals(1, shadow.getReloadInvocations());

        // The back key is taken by the page history (one goBack, and the activity keeps running);
        // the title bar's back icon finishes the screen regardless.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.ivBack).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * Opens the more menu, finds its dialog under the empty tag and checks it has exactly three
     * entries. It then clicks entry `item` through the ListView so the dialog's item listener
     * runs; the two settle calls let the dialog show, act and dismiss.
     */
    static void menu(LiveVideoWebActivity a, int item) {
        a.findViewById(R.id.ivMoreMenu).performClick();
        TestApp.settle(100);
        // The menu is a framework DialogFragment, so it is found through getFragmentManager, not
        // the support manager.
        DialogFragment menu = (DialogFragment) a.getFragmentManager().findFragmentByTag("");
        ListView list = menu.getDialog().findViewById(R.id.lvMenu);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        TestApp.settle(400);
    }

    @Test
    public void menuCopiesSharesAndOpensInBrowser() {
        LiveVideoWebActivity a = open();
        menu(a, 0);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Entry 0 copies the current URL and dismisses the menu, so no fragment is left under the
        // tag.
        assertEquals(URL, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertEquals(null, a.getFragmentManager().findFragmentByTag(""));

        // Entry 1 shares the URL as ACTION_SEND text; entry 2 opens it with ACTION_VIEW.
        menu(a, 1);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(URL, share.getStringExtra(Intent.EXTRA_TEXT));

        menu(a, 2);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(URL, browser.getDataString());
    }

    @Test
    public void pageVideoGoesFullScreenAndBack() throws Exception {
        LiveVideoWebActivity a = open();
        WebView web = web(a);
        ShadowWebView shadow = shadowOf(web);
        View video = new View(a);
        // A custom view from the page takes the WebView's place: it goes into flVideo, the WebView
        // and title bar hide, and the screen turns landscape. onHideCustomView reverses all of
        // this and returns to portrait.
        shadow.getWebChromeClient().onShowCustomView(video, null);
        ViewGroup videoLayout = a.findViewById(R.id.flVideo);
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(video, videoLayout.getChildAt(0));
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rlTitle).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        shadow.getWebChromeClient().onHideCustomView();
        assertEquals(View.GONE, videoLayout.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlTitle).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

        // the page script's androidJs.fullscreen() toggles full screen, called from a web thread
        Object js = shadow.getJavascriptInterface("androidJs");
        Method fullscreen = js.getClass().getMethod("fullscreen");
        // The first call comes from a separate thread, as a page script's calls do; its effects
        // show up on screen only after settle runs the main looper.
        Thread t = new Thread(() -> {
            try {
                fullscreen.invoke(js);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        // join makes sure the call has returned before settle runs whatever it posted.
        t.join();
        TestApp.settle(100);
        assertEquals(View.GONE, a.findViewById(R.id.rlTitle).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // The second call, made on the test thread, toggles back and shows the title bar again.
        fullscreen.invoke(js);
        TestApp.settle(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlTitle).getVisibility());
    }
}

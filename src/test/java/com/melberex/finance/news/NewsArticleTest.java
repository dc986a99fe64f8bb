package com.melberex.finance.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.melberex.finance.R;
import com.melberex.finance.Served;
import com.melberex.finance.Waits;
import com.melberex.finance.m1010.fragment.NewsDetailFragment;
import com.melberex.finance.m1010.ui.M1010_NewsA;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;
import com.melberex.finance.news.storage.NewsDao;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** An article opened from a channel list: its pages, text size and favourite. */
@RunWith(RobolectricTestRunner.class)
public class NewsArticleTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
    }

    /** The WebView of the page that shows article nid. */
    public static WebView page(FragmentActivity activity, String nid) {
        // Looks through every fragment the screen's manager holds and matches the nid against each
        // NewsDetailFragment's "news_id" argument. A fragment with no view yet is skipped, and if
        // nothing matches the test fails.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsDetailFragment && nid.equals(f.getArguments().getString("news_id")) && f.getView() != null) {
                return f.getView().findViewById(R.id.webview);
            }
        }
        throw new AssertionError("no page of " + nid);
    }

    /** The article screen that row of the 新闻 tab's headlines opens. */
    static NewsDetailViewFA openArticle(int row) {
        M1010_NewsA news = NewsChannelsTest.openNewsTab();
        // 30 rows is the first page of headlines. Tapping before it has loaded would hit an empty
        // list.
        Waits.until("the headlines", () -> NewsChannelsTest.rows(NewsChannelsTest.shownList(news)) == 30);
        NewsChannelsTest.shownList(news).performItemClick(null, row, row);
        // The intent the list tap started is used as it is, so the detail screen gets the row's
        // position and the ids and titles of the loaded page.
        NewsDetailViewFA detail = Robolectric.buildActivity(NewsDetailViewFA.class,
                shadowOf(news).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /** An item of the screen's toolbar menu, once the screen has set its state (100 ms). */
    static MenuItem item(Activity activity, int id) {
        // Idles 200 ms, which is past the 100 ms the screen takes to set the menu's titles and
        // visibility, so the item is read in its final state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(id);
    }

    /** Chooses an item of the screen's toolbar menu as a tap does. */
    static MenuItem choose(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        item(activity, id);
        // performIdentifierAction goes through the same menu callback as a tap. The item is looked
        // up again afterwards because its title may have changed.
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return toolbar.getMenu().findItem(id);
    }

    @Test
    public void anArticleFromTheHeadlinesPagesTextSizeAndFavourite() {
        NewsDetailViewFA detail = openArticle(1);

        String url = shadowOf(page(detail, "100039")).getLastLoadedUrl();
        assertTrue(url, url.contains("/15/oem/detail.php?") && url.contains("&oid=1&nid=100039&"));
        ViewPager pager = detail.findViewById(R.id.keepvPager);
        // The pager opens on the tapped row, index 1, and moving to page 2 loads 100038.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page(detail, "100038")).getLastLoadedUrl().contains("&nid=100038&"));

        // text size: the choice is kept and every page is built again with it
        choose(detail, R.id.menu_webview_setting);
        // Picking the largest size gives a text zoom of 200 and is saved as index 4.
        detail.findViewById(R.id.textsize_largest).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, page(detail, "100038").getSettings().getTextZoom());
        assertEquals(4, com.melberex.finance.mxxxx.util.ThemeUtil.getTextSizeIndex(detail));

        // favourite: the page shown (pager page 2) is kept, then dropped
        MenuItem keep = choose(detail, R.id.menu_keep_news);
        assertEquals("取消收藏", keep.getTitle().toString());
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // The kept entry is the page on screen (100038), not the one the screen opened with.
        assertEquals("100038", new NewsDao(detail, "1").getKeptNews().get(0).getNewsID());
        assertEquals("头条：机构观点汇总（38）", new NewsDao(detail, "1").getKeptNews().get(0).getNewsTitle());
        keep = choose(detail, R.id.menu_keep_news);
        assertEquals("收藏", keep.getTitle().toString());
        assertFalse(new NewsDao(detail, "1").getKeptNewsIds().contains("100038"));
    }

    /** Share in the pager sends the shown article's title and link, page by page. */
    @Test
    public void shareFromThePagerSendsTheShownArticle() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewsDetailViewFA detail = openArticle(1);
        ViewPager pager = detail.findViewById(R.id.keepvPager);
        for (String nid : new String[]{"100039", "100038"}) {
            pager.setCurrentItem(nid.equals("100039") ? 1 : 2, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Cleared on each round, so the assertions below can only see the request made for
            // this page.
            WXAPIFactory.lastRequest = null;
            choose(detail, R.id.menu_share_news);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_wx).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            SendMessageToWX.Req wx = WXAPIFactory.lastRequest;
            // nid.substring(4) takes the last two digits, so 100039 expects a title that ends in
            // "（39）".
            assertTrue(wx.message.title, wx.message.title.endsWith("（" + nid.substring(4) + "）"));
            String link = ((WXWebpageObject) wx.message.mediaObject).webpageUrl;
            assertTrue(link, link.contains("&nid=" + nid + "&") && link.endsWith("&share=android"));
        }
    }

    @Test
    public void aLinkInAnArticleOpensTheLinkedArticleInItsPlace() {
        NewsDetailViewFA detail = openArticle(0);
        WebView web = page(detail, "100040");
        String html = Served.page(shadowOf(web).getLastLoadedUrl());
        Matcher link = Pattern.compile("href=\"(news://[^\"]+)\"").matcher(html);
        assertTrue(html, link.find());

        // A result of true means the client handles the link itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        Intent next = shadowOf(detail).getNextStartedActivity();
        // The new screen gets only the linked article, 100039, and the current screen finishes so
        // the new one takes its place.
        assertEquals("[100039]", next.getStringArrayListExtra("newsData_ids").toString());
        assertEquals("[头条：市场情绪小幅回暖（39）]", next.getStringArrayListExtra("newsData_titles").toString());
        assertTrue(detail.isFinishing());
    }
}

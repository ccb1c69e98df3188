/*
 * Robolectric tests of the two social feeds. Each test starts an update service through
 * MyWidgetProvider and lets Host run it until it stops itself. It then checks the stored rows, the
 * list widget's rows, the panel switching on the widget, and the click broadcasts that open a
 * browser. Each test starts a new StandInServer, which answers the feed requests, and places one
 * widget. tearDown stops every service before the server, so nothing started by one test carries
 * into the next.
 */
package com.alravia.dm2widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alravia.dm2widget.facebook.FBDbAdapter;
import com.alravia.dm2widget.facebook.FBListWidgetService;
import com.alravia.dm2widget.facebook.FBUpdateService;
import com.alravia.dm2widget.twitter.TwitterDbAdapter;
import com.alravia.dm2widget.twitter.TwitterListWidgetService;
import com.alravia.dm2widget.twitter.TwitterUpdateService;
import com.alravia.standin.StandInServer;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

@RunWith(StandInRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedsTest {
    private final Host host = new Host();
    private StandInServer standIn;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        // Battery at 80 percent and unplugged, sent before the widget is placed so the sticky
        // broadcast is already there when the provider's first update runs.
        Host.battery(80, 0);
        widgetId = Host.placeWidget();
        // This is a static field that keeps its value across tests in the same JVM, so every test
        // sets it again here.
        MyWidgetProvider.notificationBubbleMode = MyWidgetProvider.BUBBLE_TEXT_INFO;
    }

    @After
    public void tearDown() {
        // Services are destroyed first, so none is still fetching when the server goes away.
        host.stopAll();
        standIn.stop();
    }

    /** The list row the widget's factory gives at a position, applied as the host would. */
    private static View row(RemoteViewsService service, int position, RemoteViewsService.RemoteViewsFactory[] factoryOut) {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        // Called before getCount and getViewAt because a factory loads its data in
        // onDataSetChanged, as a real host would call it.
        factory.onDataSetChanged();
        // Handed back through a one-element array so the caller can read the factory's private
        // fields after the row is built.
        factoryOut[0] = factory;
        // Every caller expects exactly one list row.
        assertEquals(1, factory.getCount());
        RemoteViews views = factory.getViewAt(position);
        // the host's list adapter marks its rows so their fill-in intents apply
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        // apply inflates the row layout and runs its recorded actions against a throwaway parent,
        // so the returned view can be searched by id.
        return views.apply(Host.app(), new FrameLayout(Host.app()));
    }

    private static Intent fillIn(View row) {
        // The platform keeps a row's fill-in intent as a view tag under its internal fillInIntent
        // id, so that id is looked up by name in the system resources. The intent itself is then
        // read from the response's mFillIntent field by reflection.
        int tag = Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
        Object response = row.findViewById(R.id.listItem).getTag(tag);
        return org.robolectric.util.ReflectionHelpers.getField(response, "mFillIntent");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, not its superclasses.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private int panel() {
        // The index of the flipper's shown child. As the tests below assert, the tweet list is 1,
        // the Facebook list is 2, and closing either one returns to 0.
        return ((ViewFlipper) Host.widgetView(widgetId).findViewById(R.id.viewFlipperTopPanel)).getDisplayedChild();
    }

    private int visibility(int id) {
        // The view is fetched afresh on each call, so it reflects the latest views the provider
        // pushed.
        return Host.widgetView(widgetId).findViewById(id).getVisibility();
    }

    @Test
    public void twitterFeedIsStoredListedAndOpened() throws Exception {
        MyWidgetProvider.restartTwitterUpdateService(Host.app());
        // The update runs on its own thread, so the test waits until the service stops itself
        // before reading the database.
        host.runUntilStopped(TwitterUpdateService.class);
        TwitterDbAdapter db = new TwitterDbAdapter(Host.app()).open();
        Cursor tweets = db.fetchAllTweets();
        assertEquals(2, tweets.getCount());
        // Column 0 holds the tweet id as a full long, far beyond int range, so any narrowing on
        // the way to storage would fail here.
        assertEquals(412345678901234567L, tweets.getLong(0));
        db.close();
        // A successful update stamps the last update time in the default preferences.
        assertTrue(Host.prefs().getLong("KEY_LAST_UPDATE_TWITTER", 0) > 0);

        RemoteViewsService.RemoteViewsFactory[] factory = new RemoteViewsService.RemoteViewsFactory[1];
        View row = row(Robolectric.buildService(TwitterListWidgetService.class).create().get(), 0, factory);
        // The row's image view must hold a bitmap drawable.
        assertTrue(((ImageView) row.findViewById(R.id.textImageView)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Bello! The widget now shows the weather where you are.",
                ((TextView) field(factory[0], "textView")).getText().toString());
        // The tweet id travels in the row's fill-in intent; the click broadcast below carries the
        // same id.
        long id = fillIn(row).getLongExtra(MyWidgetProvider.EXTRA_TWEET_ID, 0);
        assertEquals(412345678901234567L, id);

        // Tapping the tweet button flips to panel 1 and swaps the plain button for its on state.
        Host.click(Host.widgetView(widgetId).findViewById(R.id.twitterButton));
        assertEquals(1, panel());
        assertEquals(View.VISIBLE, visibility(R.id.twitterButtonOn));
        assertEquals(View.GONE, visibility(R.id.twitterButton));
        // the home screen builds the widget afresh, from all it was given: the open feed stays whole
        shadowOf(Host.widgets()).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        assertEquals(1, panel());
        assertTrue(((ImageView) Host.widgetView(widgetId).findViewById(R.id.imageWeather)).getDrawable() instanceof BitmapDrawable);
        // Tapping the list's top bar closes it back to panel 0 and brings the plain button back;
        // the last animation broadcast must carry number 1.
        Host.click(Host.widgetView(widgetId).findViewById(R.id.twitterTop));
        assertEquals(0, panel());
        assertEquals(View.VISIBLE, visibility(R.id.twitterButton));
        assertEquals(1, Host.lastAnimation());

        // The item click is sent directly as the broadcast a tapped row would send, and idle lets
        // the receiver run.
        Host.app().sendBroadcast(new Intent(Host.app(), MyWidgetProvider.class)
                .setAction(MyWidgetProvider.ACTION_WIDGET_TWITTER_LIST_ITEM_CLICKED).putExtra(MyWidgetProvider.EXTRA_TWEET_ID, id));
        Host.idle();
        Intent browser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("twitter.com", browser.getData().getHost());
        // The browser is opened on twitter.com at an address ending in /status/ followed by the
        // tweet id.
        assertTrue(browser.getDataString().endsWith("/status/" + id));
    }

    @Test
    public void facebookFeedIsStoredListedAndOpened() throws Exception {
        MyWidgetProvider.restarFacebookUpdateService(Host.app());
        // The service fetches and stores the feed on its own thread; runUntilStopped waits for it
        // to stop itself.
        host.runUntilStopped(FBUpdateService.class);
        FBDbAdapter db = new FBDbAdapter(Host.app()).open();
        Cursor entries = db.fetchAllEntries();
        assertEquals(1, entries.getCount());
        assertEquals("1337", entries.getString(0));
        long published = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse("Wed, 11 Dec 2013 12:00:00 +0000").getTime();
        // Column 1 holds the publication time as text, in epoch milliseconds. It is computed here
        // with the same RFC 822 pattern and locale that MinionsFeedModel.getDateLong uses.
        assertEquals(String.valueOf(published), entries.getString(1));
        String link = "https://www.facebook.com/permalink.php?story_fbid=10151762&id=116750598347194";
        assertEquals(link, entries.getString(2));
        db.close();
        assertTrue(Host.prefs().getLong("KEY_LAST_UPDATE_FACEBOOK", 0) > 0);

        RemoteViewsService.RemoteViewsFactory[] factory = new RemoteViewsService.RemoteViewsFactory[1];
        View row = row(Robolectric.buildService(FBListWidgetService.class).create().get(), 0, factory);
        // The row text comes from the item's description rather than its title, as read from the
        // factory's textView field.
        assertEquals("New weather animations & sounds are here!", ((TextView) field(factory[0], "textView")).getText().toString());
        assertEquals(link, fillIn(row).getStringExtra(MyWidgetProvider.EXTRA_FACEBOOK_ALTERNATE_LINK));

        // The Facebook button flips to panel 2, and its on-state button closes the panel again and
        // is hidden once back at panel 0.
        Host.click(Host.widgetView(widgetId).findViewById(R.id.facebookButton));
        assertEquals(2, panel());
        assertEquals(View.VISIBLE, visibility(R.id.facebookButtonOn));
        Host.click(Host.widgetView(widgetId).findViewById(R.id.facebookButtonOn));
        assertEquals(0, panel());
        assertEquals(View.GONE, visibility(R.id.facebookButtonOn));

        // Earlier started activities are cleared, so only the taps below are counted.
        shadowOf(Host.app()).clearNextStartedActivities();
        // Three taps: an https link, an ftp link and plain text. Only the https link may start an
        // activity.
        for (String tapped : new String[] {link, "ftp://example.org/x", "no link"}) {
            Host.app().sendBroadcast(new Intent(Host.app(), MyWidgetProvider.class)
                    .setAction(MyWidgetProvider.ACTION_WIDGET_FB_LIST_ITEM_CLICKED).putExtra(MyWidgetProvider.EXTRA_FACEBOOK_ALTERNATE_LINK, tapped));
            Host.idle();
        }
        assertEquals(link, shadowOf(Host.app()).getNextStartedActivity().getDataString());
        // nextStarted returns null once no further start is queued, which shows the ftp and
        // plain-text taps opened nothing.
        assertNull(Host.nextStarted());
    }

    @Test
    public void aRefreshWithNoAnswerKeepsTheStoredFeeds() throws Exception {
        MyWidgetProvider.restartTwitterUpdateService(Host.app());
        host.runUntilStopped(TwitterUpdateService.class);
        MyWidgetProvider.restarFacebookUpdateService(Host.app());
        host.runUntilStopped(FBUpdateService.class);
        // Both stamps are set to a known 1000, so any new stamp written by a failed refresh would
        // show as a changed value.
        Host.prefs().edit().putLong("KEY_LAST_UPDATE_TWITTER", 1000).putLong("KEY_LAST_UPDATE_FACEBOOK", 1000).commit();
        // With the server stopped, the refresh's requests get no answer.
        standIn.stop();

        // The refresh button starts both update services; each must stop itself without stamping
        // and without clearing the stored rows.
        Host.click(Host.widgetView(widgetId).findViewById(R.id.refresh));
        host.runUntilStopped(TwitterUpdateService.class);
        host.runUntilStopped(FBUpdateService.class);
        // runUntilStopped gives up after 250 waits of 20 ms, about 5 s, without failing, so these
        // checks catch a service that never stops.
        assertFalse(host.running.containsKey(TwitterUpdateService.class.getName()));
        assertFalse(host.running.containsKey(FBUpdateService.class.getName()));
        assertEquals(1000, Host.prefs().getLong("KEY_LAST_UPDATE_TWITTER", 0));
        assertEquals(1000, Host.prefs().getLong("KEY_LAST_UPDATE_FACEBOOK", 0));

        // an answer whose feed has no items: the service still stops, nothing is stamped
        standIn = StandInServer.start();
        ((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(standIn, "posts")).clear();
        MyWidgetProvider.restarFacebookUpdateService(Host.app());
        host.runUntilStopped(FBUpdateService.class);
        assertFalse(host.running.containsKey(FBUpdateService.class.getName()));
        assertEquals(1000, Host.prefs().getLong("KEY_LAST_UPDATE_FACEBOOK", 0));
        // The rows stored by the first run survive both refreshes: 2 tweets and 1 entry.
        TwitterDbAdapter tweets = new TwitterDbAdapter(Host.app()).open();
        assertEquals(2, tweets.fetchAllTweets().getCount());
        tweets.close();
        FBDbAdapter entries = new FBDbAdapter(Host.app()).open();
        assertEquals(1, entries.fetchAllEntries().getCount());
        entries.close();
    }

    @Test
    public void aSwitchedOffFeedHasNoButton() {
        // Only the tweet feed is switched off. updateWeatherView rebuilds the widget, which must
        // hide that feed's button and keep the Facebook one.
        Host.prefs().edit().putBoolean("KEY_SOCIAL_TWITTER_ACTIVE", false).commit();
        MyWidgetProvider.updateWeatherView(Host.app());
        assertEquals(View.GONE, visibility(R.id.twitterButton));
        assertEquals(View.VISIBLE, visibility(R.id.facebookButton));
    }
}

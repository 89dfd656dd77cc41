/*
 * Exercises the trading simulator screen against prices that advance one step per simulated
 * second. Each test starts from a reset database and waits until the rates have loaded and the
 * chart fragment tagged "graphic" has a view. It then moves time on with tick(), which idles the
 * main looper for one second. Deals live in SharedPreferences under a resource-string key plus the
 * pair name, such as "eur_usd". storeDeal writes those keys, and dealValue reads back the value
 * the screen computes on each tick. The tests check the toolbar capital, the chart entries and
 * which fragment fills the placeholder.
 */
package com.daldatix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldatix.app.AppDatabaseHelper;
import com.daldatix.app.R;
import com.daldatix.app.TestSupport;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SimulatorActivityTest {

    private SimulatorActivity activity;
    /**
     * This is the simulator's preference file, named by pref_name. Tests write deals into it and
     * read back the capital and deal values.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the screen is built, so prices and deals from an earlier test do
        // not carry over.
        TestSupport.resetDatabase();
        activity = Robolectric.buildActivity(SimulatorActivity.class).setup().get();
        prefs = activity.getSharedPreferences(activity.getString(R.string.pref_name), 0);
        // Rates load off the main thread. The loop idles the main looper and sleeps until the
        // chart fragment and its view exist, and fails with "prices not loaded" after 20 real
        // seconds.
        long end = System.currentTimeMillis() + 20000;
        while (graphic() == null || graphic().getView() == null) {
            assertTrue("prices not loaded", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Null until the rates have loaded and the screen has added the chart, as the paused-load test
     * relies on.
     */
    private SimulatorGraphicFragment graphic() {
        return (SimulatorGraphicFragment) activity.getSupportFragmentManager().findFragmentByTag("graphic");
    }

    /**
     * Returns whichever fragment currently fills the placeholder: the chart, the deal form or the
     * close screen.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.your_placeholder);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click lets fragment transactions and posted work finish before the next
     * check.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advancing the looper clock by one second runs the screen's delayed work once, which these
     * tests treat as one price step.
     */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Counts the points in the chart's first data set, and throws if the chart has no data yet.
     */
    private int entries() {
        return ((LineChart) graphic().getView().findViewById(R.id.lineChart)).getData().getDataSetByIndex(0).getEntryCount();
    }

    /** Stores a deal under the pair's keys as the deal screen does. */
    private void storeDeal(String pair, float openCost, float sum, int leverage, float commission,
                           float profit, float loss, boolean up) {
        // Setting the in-progress flag to true makes the next tick treat the pair as holding an
        // open deal. apply() writes all eight keys in one edit.
        prefs.edit()
                .putFloat(activity.getString(R.string.pref_simulator_deal_open_cost) + pair, openCost)
                .putFloat(activity.getString(R.string.pref_simulator_deal_sum) + pair, sum)
                .putInt(activity.getString(R.string.pref_simulator_deal_leverage_coef) + pair, leverage)
                .putFloat(activity.getString(R.string.pref_simulator_deal_commission) + pair, commission)
                .putFloat(activity.getString(R.string.pref_simulator_deal_profit) + pair, profit)
                .putFloat(activity.getString(R.string.pref_simulator_deal_loss) + pair, loss)
                .putBoolean(activity.getString(R.string.pref_simulator_current_is_deal_in_up) + pair, up)
                .putBoolean(activity.getString(R.string.pref_simulator_current_is_deal_in_progress) + pair, true)
                .apply();
    }

    private float dealValue(String pair) {
        // NaN as the default tells a value the screen never wrote apart from a real zero.
        return prefs.getFloat(activity.getString(R.string.pref_simulator_deal_value) + pair, Float.NaN);
    }

    @Test
    public void startShowsThePriceItsChangeTheCapitalAndTheChart() {
        List<Double> prices = activity.getEurUsdPrices();
        assertTrue(prices.size() >= 250);
        assertEquals("5000$", text(R.id.textToolbarTitle));
        // At start the screen is expected to have at least 250 prices, a capital of 5000 and 45
        // chart points.
        assertEquals(45, entries());

        tick();
        // After one tick the shown price is the one just before the current index, so the index
        // points at the next price to show.
        float price = prices.get(activity.getEurUsdIndex() - 1).floatValue();
        assertEquals("$" + price, text(R.id.textValueOnGraphic));
        // The change is measured from the first price in the list. It gets a "+" only when
        // positive, and a negative value keeps its own minus sign from DecimalFormat, with up to
        // six decimals.
        double change = price - prices.get(0).floatValue();
        assertEquals((change > 0 ? "+" : "") + new DecimalFormat("##.######").format(change),
                text(R.id.textDifferenceOnGraphic));
        // A tick moves the chart along without adding points, so it still has 45.
        assertEquals(45, entries());
        View chart = graphic().getView().findViewById(R.id.lineChart);
        // The marker view shows the latest price as plain float text.
        assertEquals(price + "", ((TextView) ((LineChart) chart).getMarkerView().findViewById(R.id.tvContent)).getText());
    }

    @Test
    public void pairTabsAndRangeButtonsRebuildTheChart() {
        // Choosing a tab switches the shown pair and stores its key as the current currency.
        click(R.id.layoutUsdJpy);
        assertEquals("usd/jpy", text(R.id.textCurrency));
        assertEquals("usd_jpy", prefs.getString(activity.getString(R.string.pref_simulator_current_currency), ""));
        tick();
        assertEquals("$" + activity.getUsdJpyPrices().get(activity.getUsdJpyIndex() - 1).floatValue(),
                text(R.id.textValueOnGraphic));

        tick();
        // The index is read before the range button is clicked, because the assertion below
        // compares against the price stored there.
        int index = activity.getUsdJpyIndex();
        graphic().getView().findViewById(R.id.btnGraphic1M).performClick();
        // The 1M range rebuilds the chart with 240 points and 6h with 80, against 45 at start.
        assertEquals(240, entries());
        // The rebuilt history starts at the pair's current price.
        assertEquals(activity.getUsdJpyPrices().get(index).floatValue(), ((LineChart) graphic().getView()
                .findViewById(R.id.lineChart)).getData().getDataSetByIndex(0).getEntryForXPos(0).getY(), 0);
        graphic().getView().findViewById(R.id.btnGraphic6h).performClick();
        assertEquals(80, entries());
    }

    @Test
    public void ratesThatLoadWhilePausedStartTheChartOnResume() throws Exception {
        SQLiteDatabase database = AppDatabaseHelper.getInstance(activity).getWritableDatabase();
        ActivityController<SimulatorActivity> controller;
        // The open transaction holds the rate query back until the new screen is paused.
        database.beginTransaction();
        try {
            controller = Robolectric.buildActivity(SimulatorActivity.class).setup().pause();
        } finally {
            // Ending the transaction in finally releases the blocked rate query even if setup
            // throws. No changes were marked successful, so nothing is committed.
            database.endTransaction();
        }
        // The test relies on the rate load running on AsyncTask's serial executor. A task queued
        // there runs only after the earlier tasks, so once the latch opens the load has finished,
        // and the 20-second wait bounds a hang.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        // Idling delivers the loaded result while the screen is paused, and at that point no chart
        // fragment may exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        assertNull(fragments.findFragmentByTag("graphic"));

        // Resuming must add the chart and start the prices, which shows as an index above zero
        // after one tick.
        controller.resume();
        tick();
        assertNotNull(fragments.findFragmentByTag("graphic"));
        assertTrue(controller.get().getEurUsdIndex() > 0);
    }

    @Test
    public void openingADealTakesTheSumAndStoresItUnderThePair() {
        // The deal form opens from the chart. The spinners select by position, here the third sum
        // and the second leverage.
        graphic().getView().findViewById(R.id.layoutLocateDeal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = screen().getView();
        ((Spinner) form.findViewById(R.id.spinnerSumDeal)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spinnerLeverage)).setSelection(1);
        form.findViewById(R.id.btnProfitPlus).performClick();
        form.findViewById(R.id.btnLossCancel).performClick();
        // The open cost is read before the click, because the deal is expected to open at the
        // price at the current index.
        float openCost = activity.getEurUsdPrices().get(activity.getEurUsdIndex()).floatValue();
        form.findViewById(R.id.btnOpenInPlus).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The third sum is 300, so the capital drops from 5000 to 4700. The second leverage stores
        // 10. All deal keys get the "eur_usd" suffix of the pair the screen starts on.
        assertEquals(4700f, prefs.getFloat(activity.getString(R.string.pref_simulator_current_capital), 0), 0);
        assertEquals(300f, prefs.getFloat(activity.getString(R.string.pref_simulator_deal_sum) + "eur_usd", 0), 0);
        assertEquals(10, prefs.getInt(activity.getString(R.string.pref_simulator_deal_leverage_coef) + "eur_usd", 0));
        assertEquals(300f, prefs.getFloat(activity.getString(R.string.pref_simulator_deal_profit) + "eur_usd", 0), 0);
        // Cancel must store a loss limit of 0. The default of -1 would show if the key were
        // missing.
        assertEquals(0f, prefs.getFloat(activity.getString(R.string.pref_simulator_deal_loss) + "eur_usd", -1), 0);
        assertEquals(openCost, prefs.getFloat(activity.getString(R.string.pref_simulator_deal_open_cost) + "eur_usd", 0), 0);
        assertTrue(prefs.getBoolean(activity.getString(R.string.pref_simulator_current_is_deal_in_up) + "eur_usd", false));
        assertEquals("4700$", text(R.id.textToolbarTitle));
        assertNotNull(graphic());
        // After opening, the chart returns with the deal info panel shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutInfoBet).getVisibility());
    }

    @Test
    public void editingTheLimitsSavesThem() {
        // This is an up deal with a profit limit of 200 and a loss limit of 100. Selecting the
        // pair and pressing edit must load these into the form.
        storeDeal("eur_usd", 1f, 100, 1, 0, 200, 100, true);
        click(R.id.layoutEurUsd);
        click(R.id.btnEdit);
        View form = screen().getView();
        assertEquals("200", ((TextView) form.findViewById(R.id.textProfit)).getText().toString());
        form.findViewById(R.id.btnProfitMinus).performClick();
        form.findViewById(R.id.btnLossPlus).performClick();
        form.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // One minus and one plus step move the limits by 50 each, from 200 to 150 and from 100 to
        // 150, and saving returns to the chart.
        assertEquals(150f, prefs.getFloat(activity.getString(R.string.pref_simulator_deal_profit) + "eur_usd", 0), 0);
        assertEquals(150f, prefs.getFloat(activity.getString(R.string.pref_simulator_deal_loss) + "eur_usd", 0), 0);
        assertTrue(screen() instanceof SimulatorGraphicFragment);
    }

    @Test
    public void aDealPastItsLimitClosesOnceAndReturnsTheCapital() {
        // 4900 plus the stake of 100 makes 5000, the base the toolbar check below adds the deal
        // value to.
        prefs.edit().putFloat(activity.getString(R.string.pref_simulator_current_capital), 4900).apply();
        // An up deal opened at 0.5 with limits of 10. The test expects the first tick's price to
        // carry the value past the +10 profit limit.
        storeDeal("eur_usd", 0.5f, 100, 1, 0, 10, 10, true);
        tick();

        Fragment close = screen();
        assertTrue(close instanceof SimulatorCloseDealFragment);
        float value = dealValue("eur_usd");
        assertTrue(value > 10);
        assertEquals(new DecimalFormat("##.##").format(5000 + value) + "$", text(R.id.textToolbarTitle));
        assertEquals(activity.getString(R.string.simulator_success),
                ((TextView) close.getView().findViewById(R.id.textResult)).getText().toString());
        // A second tick must not close the deal again, so the same close fragment stays in place.
        tick();
        assertSame(close, screen());

        // Going to deals from the close screen brings back the chart.
        close.getView().findViewById(R.id.btnGoToDeals).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen() instanceof SimulatorGraphicFragment);
    }

    @Test
    public void dealValueFollowsDirectionLeverageAndCommission() {
        // The price moves 0.02 with a sum of 100 and leverage 10, worth 20. Commission 0.01 × 100
        // × 10 costs 10 in either direction, so up gives 20 − 10 = 10 and down gives −20 − 10 =
        // −30.
        storeDeal("eur_usd", 1.10f, 100, 10, 0.01f, 0, 0, true);
        storeDeal("gbp_usd", 1.10f, 100, 10, 0.01f, 0, 0, false);
        // Prices are written at the current index, which is the one the next tick reads.
        activity.getEurUsdPrices().set(activity.getEurUsdIndex(), 1.12);
        activity.getGbpUsdPrices().set(activity.getGbpUsdIndex(), 1.12);
        tick();

        assertEquals(10f, dealValue("eur_usd"), 0.01f);
        assertEquals(-30f, dealValue("gbp_usd"), 0.01f);
        // Both limits are 0, so neither deal closes whatever its value.
        assertTrue(screen() instanceof SimulatorGraphicFragment);
    }

    @Test
    public void aZeroLimitSwitchesItsSideOffAndAnExactHitDoesNotClose() {
        // Up at 1.0 with 100 and no leverage or commission: 1.5 is worth exactly +50, 0.5 is -50.
        storeDeal("eur_usd", 1f, 100, 1, 0, 0, 60, true);
        // A profit limit of 0 switches that side off, so a value of (3.0 − 1.0) × 100 = 200 must
        // not close the deal.
        activity.getEurUsdPrices().set(activity.getEurUsdIndex(), 3.0);
        tick();
        assertEquals(200f, dealValue("eur_usd"), 0.001f);
        assertTrue(screen() instanceof SimulatorGraphicFragment);

        // With limits of exactly 50, reaching +50 and then −50 must leave the deal open, so
        // closing needs the value to go past a limit.
        storeDeal("eur_usd", 1f, 100, 1, 0, 50, 50, true);
        activity.getEurUsdPrices().set(activity.getEurUsdIndex(), 1.5);
        tick();
        activity.getEurUsdPrices().set(activity.getEurUsdIndex(), 0.5);
        tick();
        assertEquals(-50f, dealValue("eur_usd"), 0);
        assertTrue(screen() instanceof SimulatorGraphicFragment);

        // At 0.3 the value is (0.3 − 1.0) × 100 = −70, past the −50 loss limit. The close screen
        // appears and the in-progress flag is cleared.
        activity.getEurUsdPrices().set(activity.getEurUsdIndex(), 0.3);
        tick();
        assertTrue(screen() instanceof SimulatorCloseDealFragment);
        assertFalse(prefs.getBoolean(activity.getString(R.string.pref_simulator_current_is_deal_in_progress) + "eur_usd", true));
    }
}

/*
 * Runs a currency trading simulator screen for four pairs: EUR/USD, USD/JPY, GBP/USD and USD/CAD.
 * At start a background task reads every stored rate from CurrencyTable into one price list per
 * pair. When it finishes, a handler tick every second advances each pair's index, updates the
 * header and chart for the selected pair, and recomputes any open deal's value. Deal parameters
 * and results live in a private SharedPreferences file under keys made of a resource string plus a
 * pair code such as eur_usd, and that file is how this activity and its fragments share state.
 * When a deal crosses its profit limit or stop loss, the content area switches to the close-deal
 * fragment and the deal's in-progress flag is cleared.
 */
package com.daldatix.app.ui;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldatix.app.AppController;
import com.daldatix.app.AppDatabaseHelper;
import com.daldatix.app.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds the selected pair in firstCurrency, secondCurrency and currentPair. It swaps graphic,
 * locate, edit and close fragments in and out of the single R.id.your_placeholder container, so
 * only one of them is shown at a time.
 */
public class SimulatorActivity extends AppCompatActivity {

    /**
     * Private preferences file named by R.string.pref_name. Per-pair keys are a resource string
     * followed by the pair code, for example the in-progress key followed by usd_jpy.
     */
    private SharedPreferences prefs;
    private LinearLayout layoutInfoBet;
    private LinearLayout layoutInfoBetMain;
    private LinearLayout layoutInfoBetAdd;
    private LinearLayout layoutCurrentPrice;
    private LinearLayout layoutNavigation;
    private LinearLayout layoutCurrency;
    private LinearLayout layoutMain;
    private RelativeLayout layoutEurUsd;
    private RelativeLayout layoutUsdJpy;
    private RelativeLayout layoutGbpUsd;
    private RelativeLayout layoutUsdCad;
    private ImageView imageEurUsd;
    private ImageView imageUsdJpy;
    private ImageView imageGbpUsd;
    private ImageView imageUsdCad;
    private TextView textOpenBet;
    private TextView textStartPrice;
    private TextView textCurrentPrice;
    private TextView textProfitLimit;
    private TextView textStopLoss;
    private TextView textBrokerCommission;
    private TextView textCurrency;
    private TextView textProfitDeal;
    private Button btnEdit;
    private TextView textValueOnGraphic;
    private TextView textDifferenceOnGraphic;
    private TextView textLeftBkt;
    private TextView textRightBkt;
    /**
     * Scratch copy of one pair's in-progress flag. Each tick overwrites it for all four pairs in
     * turn, so code that needs the selected pair's flag reads it from prefs again first.
     */
    private boolean dealInProgress;
    /**
     * Whether the open deal's detail rows are expanded. layoutNavigation and layoutMain toggle it,
     * and it is reset to true when a tab is chosen or the graphic screen is restored.
     */
    private boolean showDeal = true;
    private View viewArrowOpen;
    private View viewArrowHide;
    private View viewLine;
    private FragmentTransaction transaction;
    private Toolbar toolbar;
    private TextView textToolbarTitle;

    /**
     * Key suffix and fragment argument for the selected pair: the first and second codes joined by
     * an underscore, such as eur_usd. It stays empty until onCreate selects EUR/USD.
     */
    private String currentPair = "";
    private AppDatabaseHelper databaseHelper;
    private SQLiteDatabase database;
    private ContentValues contentValues;
    /**
     * Padding of the EUR/USD tab, captured in onCreate before any background is set and put back
     * on all four tabs after every background change.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private String firstCurrency;
    private String secondCurrency;
    private String pairLabel;
    private String language = "";

    private String usdCode = "usd";
    private String eurCode = "eur";
    private String jpyCode = "jpy";
    private String cadCode = "cad";
    private String gbpCode = "gbp";

    /**
     * Distinct prices for each pair in table order. Element 0 is the baseline for the change shown
     * in the header. The lists are filled on the background thread before any tick reads them.
     */
    private ArrayList<Double> eurUsdPrices;
    /**
     * Index of the price the next tick shows. It starts at the weekday code and wraps to 0 once it
     * passes the end of the list.
     */
    private int eurUsdIndex = 0;
    private ArrayList<Double> usdJpyPrices;
    private int usdJpyIndex = 0;
    private ArrayList<Double> gbpUsdPrices;
    private int gbpUsdIndex = 0;
    private ArrayList<Double> usdCadPrices;
    private int usdCadIndex = 0;

    private FirebaseAnalytics analytics;

    private final String logTag = "myLogs";
    /**
     * Created only when rates finish loading while the screen is visible. It stays null before
     * that, and both onResume and onDestroy test for that.
     */
    private Handler handler;
    private Runnable refreshTask;
    private RateLoadTask loadTask;
    /**
     * True between onResume and onPause. It gates auto-closing deals and starting the tick loop,
     * but ticks that are already running keep going during a pause.
     */
    private boolean isVisible = true;

    /**
     * Start offset shared by all four price lists, so replay begins further into the data later in
     * the week. On a Thursday every list starts at index 50, and a list with 50 or fewer prices
     * makes the first tick wrap to 0 instead.
     */
    private int getWeekdayCode() {
        // 10 - sunday
        // 20 - monday
        // 30 - tuesday
        // 40 - wednesday
        // 50 - thursday
        // 60 - friday
        // 70 - saturday
        int w = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Stays 0 only if DAY_OF_WEEK yields none of the seven Calendar constants.
        int code = 0;
        switch (w) {
            case Calendar.SUNDAY:
                code = 10;
                break;
            case Calendar.MONDAY:
                code = 20;
                break;
            case Calendar.TUESDAY:
                code = 30;
                break;
            case Calendar.WEDNESDAY:
                code = 40;
                break;
            case Calendar.THURSDAY:
                code = 50;
                break;
            case Calendar.FRIDAY:
                code = 60;
                break;
            case Calendar.SATURDAY:
                code = 70;
                break;
        }
        return code;
    }

    /**
     * One tick for EUR/USD: show the price at eurUsdIndex, feed it to the chart if this pair is
     * selected, refresh an open deal, then advance the index. The other three calculate methods
     * repeat these steps with their own list, index and tab image.
     */
    private void calculateEurUsd() {
        Log.d(logTag, "Calculate EurUsd");
        // An index at or past the end only resets to 0, so that tick shows nothing for this pair
        // and the next tick shows element 0. Example: 30 prices with a Wednesday start of 40 leave
        // the first tick blank. An empty list just resets every tick and never reaches get(0).
        if (eurUsdIndex < eurUsdPrices.size()) {
            String pair = eurCode + "_" + usdCode;
            float value = eurUsdPrices.get(eurUsdIndex).floatValue();
            // The change is measured from the first loaded price, not from the previous tick.
            // Prices 1.10 then 1.12 at index 1 give about +0.02, allowing for float arithmetic.
            float change = eurUsdPrices.get(eurUsdIndex).floatValue() - eurUsdPrices.get(0).floatValue();
            if (currentPair.equals(pair)) {
                showPriceChange(value, change);
                // Looked up by tag on every tick because the placeholder may hold another
                // fragment. After a replace without this tag the lookup returns null and the chart
                // update is skipped.
                SimulatorGraphicFragment graphicFragment =
                        (SimulatorGraphicFragment) getSupportFragmentManager().findFragmentByTag("graphic");
                if (graphicFragment != null) {
                    graphicFragment.showLocatePrice(value);
                    graphicFragment.addPrice(value);
                }
            }

            // Read for every pair, selected or not, so deals on tabs that are not selected still
            // get values and can still auto-close.
            dealInProgress = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + pair, false);
            if (dealInProgress) {
                // The tab's indicator image shows only while a deal is open, and updateDealState
                // picks its up or down arrow.
                imageEurUsd.setVisibility(View.VISIBLE);
                updateDealState(value, imageEurUsd, pair);
            } else {
                imageEurUsd.setVisibility(View.GONE);
            }

            eurUsdIndex++;
        } else {
            eurUsdIndex = 0;
        }
    }

    /**
     * Same tick as calculateEurUsd, using usdJpyPrices, usdJpyIndex and imageUsdJpy.
     */
    private void calculateUsdJpy() {
        Log.d(logTag, "Calculate UsdJpy");
        if (usdJpyIndex < usdJpyPrices.size()) {
            String pair = usdCode + "_" + jpyCode;
            float value = usdJpyPrices.get(usdJpyIndex).floatValue();
            float change = usdJpyPrices.get(usdJpyIndex).floatValue() - usdJpyPrices.get(0).floatValue();
            if (currentPair.equals(pair)) {
                showPriceChange(value, change);
                SimulatorGraphicFragment graphicFragment =
                        (SimulatorGraphicFragment) getSupportFragmentManager().findFragmentByTag("graphic");
                if (graphicFragment != null) {
                    graphicFragment.showLocatePrice(value);
                    graphicFragment.addPrice(value);
                }
            }

            dealInProgress = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + pair, false);
            if (dealInProgress) {
                imageUsdJpy.setVisibility(View.VISIBLE);
                updateDealState(value, imageUsdJpy, pair);
            } else {
                imageUsdJpy.setVisibility(View.GONE);
            }

            usdJpyIndex++;
        } else {
            usdJpyIndex = 0;
        }
    }

    /**
     * Same tick as calculateEurUsd, using gbpUsdPrices, gbpUsdIndex and imageGbpUsd.
     */
    private void calculateGbpUsd() {
        Log.d(logTag, "Calculate GbpUsd");
        if (gbpUsdIndex < gbpUsdPrices.size()) {
            String pair = gbpCode + "_" + usdCode;
            float value = gbpUsdPrices.get(gbpUsdIndex).floatValue();
            float change = gbpUsdPrices.get(gbpUsdIndex).floatValue() - gbpUsdPrices.get(0).floatValue();
            if (currentPair.equals(pair)) {
                showPriceChange(value, change);
                SimulatorGraphicFragment graphicFragment =
                        (SimulatorGraphicFragment) getSupportFragmentManager().findFragmentByTag("graphic");
                if (graphicFragment != null) {
                    graphicFragment.showLocatePrice(value);
                    graphicFragment.addPrice(value);
                }
            }

            dealInProgress = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + pair, false);
            if (dealInProgress) {
                imageGbpUsd.setVisibility(View.VISIBLE);
                updateDealState(value, imageGbpUsd, pair);
            } else {
                imageGbpUsd.setVisibility(View.GONE);
            }

            gbpUsdIndex++;
        } else {
            gbpUsdIndex = 0;
        }
    }

    /**
     * Same tick as calculateEurUsd, using usdCadPrices, usdCadIndex and imageUsdCad.
     */
    private void calculateUsdCad() {
        Log.d(logTag, "Calculate UsdCad");
        if (usdCadIndex < usdCadPrices.size()) {
            String pair = usdCode + "_" + cadCode;
            float value = usdCadPrices.get(usdCadIndex).floatValue();
            float change = usdCadPrices.get(usdCadIndex).floatValue() - usdCadPrices.get(0).floatValue();
            if (currentPair.equals(pair)) {
                showPriceChange(value, change);
                SimulatorGraphicFragment graphicFragment =
                        (SimulatorGraphicFragment) getSupportFragmentManager().findFragmentByTag("graphic");
                if (graphicFragment != null) {
                    graphicFragment.showLocatePrice(value);
                    graphicFragment.addPrice(value);
                }
            }

            dealInProgress = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + pair, false);
            if (dealInProgress) {
                imageUsdCad.setVisibility(View.VISIBLE);
                updateDealState(value, imageUsdCad, pair);
            } else {
                imageUsdCad.setVisibility(View.GONE);
            }

            usdCadIndex++;
        } else {
            usdCadIndex = 0;
        }
    }

    /**
     * Writes the header price and its change since the first price. A rise is green with a leading
     * plus, zero is black, and a fall is red with the minus already supplied by DecimalFormat.
     */
    private void showPriceChange(float value, double diff) {
        Log.d(logTag, "Update: " + firstCurrency + secondCurrency);
        textValueOnGraphic.setText("$" + value);
        textLeftBkt.setVisibility(View.VISIBLE);
        textRightBkt.setVisibility(View.VISIBLE);

        if (diff > 0) {
            textDifferenceOnGraphic.setTextColor(Color.parseColor("#54bf3b"));
            // The pattern keeps at most six fraction digits with half-even rounding, so 1.2345678
            // becomes 1.234568.
            String rounded = new DecimalFormat("##.######").format(diff);
            textDifferenceOnGraphic.setText("+" + rounded);
        } else if (diff == 0) {
            textDifferenceOnGraphic.setTextColor(Color.parseColor("#000000"));
            String rounded = new DecimalFormat("##.######").format(diff);
            textDifferenceOnGraphic.setText(rounded);
        } else {
            textDifferenceOnGraphic.setTextColor(Color.parseColor("#f64742"));
            String rounded = new DecimalFormat("##.######").format(diff);
            textDifferenceOnGraphic.setText(rounded);
        }
    }

    /**
     * Recomputes an open deal at the current price from its stored parameters. It saves the value
     * and closing price, sets the tab arrow, refreshes the details panel if the pair is selected,
     * and opens the close screen when a limit is crossed while the screen is visible.
     */
    private void updateDealState(float value, ImageView imageView, String pair) {
        float dealSum = prefs.getFloat(getString(R.string.pref_simulator_deal_sum) + pair, 1.0f);
        float profitLimit;
        float stopLoss;
        int leverage = prefs.getInt(getString(R.string.pref_simulator_deal_leverage_coef) + pair, 1);
        float dealCost = prefs.getFloat(getString(R.string.pref_simulator_deal_open_cost) + pair, 1.0f);
        float commission = prefs.getFloat(getString(R.string.pref_simulator_deal_commission) + pair, 1.0f);
        // Commission scales with the leveraged stake: a commission of 0.001, a sum of 100 and
        // leverage of 10 give 1.0.
        float realCommission = commission * dealSum * leverage;
        float currentDealSum;
        float dealValue;
        boolean isDealInUp;

        profitLimit = prefs.getFloat(getString(R.string.pref_simulator_deal_profit) + pair, 1.0f);
        stopLoss = prefs.getFloat(getString(R.string.pref_simulator_deal_loss) + pair, 1.0f);
        // The stop loss is stored as a positive amount but compared against the deal value as a
        // negative one, so a stored 20 triggers once the deal falls below -20.
        stopLoss = stopLoss * -1;

        // Saved so showDealDetails can display the commission without recomputing it.
        prefs.edit().putFloat(getString(R.string.pref_simulator_deal_real_commission) + pair, realCommission).apply();

        isDealInUp = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_up) + pair, true);
        currentDealSum = dealSum * leverage;
        if (isDealInUp) {
            // An up deal gains when the price rises. A stake of 1000 (100 x 10), open price
            // 1.1000, current price 1.1050 and commission 1.0 give 1105 - 1100 - 1, about 4.0. The
            // down branch gives 1100 - 1105 - 1, about -6.0.
            dealValue = (currentDealSum * value) - (currentDealSum * dealCost) - realCommission;
        } else {
            dealValue = (currentDealSum * dealCost) - (currentDealSum * value) - realCommission;
        }

        // Both values are written before showDealDetails runs below, because it reads them back
        // from the same file.
        prefs.edit().putFloat(getString(R.string.pref_simulator_deal_value) + pair, dealValue).apply();
        prefs.edit().putFloat(getString(R.string.pref_simulator_deal_close_cost) + pair, value).apply();

        // A value of exactly 0 counts as down.
        if (dealValue > 0) {
            if (imageView != null)
                imageView.setImageResource(R.drawable.ic_progress_triangle_up);
        } else {
            if (imageView != null)
                imageView.setImageResource(R.drawable.ic_progress_triangle_down);
        }

        Log.d(logTag, "Eur/Usd: " + dealValue);

        // Only the selected pair refreshes the details panel and the chart's profit; other pairs
        // update just their stored value and tab arrow.
        if (pair.equals(currentPair)) {
            showDealDetails(pair);
            SimulatorGraphicFragment graphicFragment =
                    (SimulatorGraphicFragment) getSupportFragmentManager().findFragmentByTag("graphic");
            if (graphicFragment != null) {
                graphicFragment.showProfit(dealValue);
            }
        }

        // A limit of 0 turns that side off, and when both are 0 the deal never auto-closes. With a
        // profit limit of 50 and a loss of 20, the deal closes below -20 or above 50. While paused
        // nothing closes; the next visible tick that still crosses a limit closes the deal.
        if ((profitLimit != 0) && (stopLoss != 0)) {
            if (((dealValue < stopLoss) || (dealValue > profitLimit)) && isVisible) {
                // openCloseDealScreen clears the in-progress flag, so later ticks hide the arrow
                // and do not reach this call again for the pair.
                openCloseDealScreen(pair);
            }
        } else if ((profitLimit == 0) && (stopLoss != 0)) {
            if ((dealValue < stopLoss) && isVisible) {
                openCloseDealScreen(pair);
            }
        } else if ((profitLimit != 0) && (stopLoss == 0)) {
            if ((dealValue > profitLimit) && isVisible) {
                openCloseDealScreen(pair);
            }
        }
    }

    /**
     * Shows capital with at most two decimals followed by a dollar sign, so 1234.567 shows as
     * 1234.57$.
     */
    public void showCapital(float capital) {
        textToolbarTitle.setText(new DecimalFormat("##.##").format(capital) + "$");
    }

    /**
     * Fills the deal panel only from stored values. The local prefs opens the same pref_name file
     * as the field, and absent keys show as 0.
     */
    private void showDealDetails(String pair) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

        float dealValue = prefs.getFloat(getString(R.string.pref_simulator_deal_value) + pair, 0.0f);
        float dealSum = prefs.getFloat(getString(R.string.pref_simulator_deal_sum) + pair, 0.0f);
        float dealCost = prefs.getFloat(getString(R.string.pref_simulator_deal_open_cost) + pair, 0.0f);
        float currentCost = prefs.getFloat(getString(R.string.pref_simulator_deal_close_cost) + pair, 0.0f);
        float limitProfit = prefs.getFloat(getString(R.string.pref_simulator_deal_profit) + pair, 0.0f);
        float limitLoss = prefs.getFloat(getString(R.string.pref_simulator_deal_loss) + pair, 0.0f);
        float commission = prefs.getFloat(getString(R.string.pref_simulator_deal_commission) + pair, 0.0f);
        float realCommission = prefs.getFloat(getString(R.string.pref_simulator_deal_real_commission) + pair, 0.0f);
        String leverage = prefs.getString(getString(R.string.pref_simulator_deal_leverage) + pair, "");
        int coef = prefs.getInt(getString(R.string.pref_simulator_deal_leverage_coef) + pair, 1);
        boolean isDealUp = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_up) + pair, true);

        // The leverage label is appended only when the coefficient is not 1: a sum of 100 with
        // coefficient 10 shows "$ 100.0 x (", then the stored label, then ")".
        if (coef == 1)
            textOpenBet.setText("$ " + dealSum);
        else
            textOpenBet.setText("$ " + dealSum + " x (" + leverage + ")");
        textStartPrice.setText(new DecimalFormat("##.######").format(dealCost));
        textProfitLimit.setText(String.valueOf(limitProfit));
        textStopLoss.setText(String.valueOf(limitLoss));
        textBrokerCommission.setText("-" + new DecimalFormat("##.##").format(realCommission));
        textCurrentPrice.setText(new DecimalFormat("##.######").format(currentCost));
        if (dealValue > 0) {
            textProfitDeal.setText("+ $" + new DecimalFormat("##.##").format(dealValue));
            textProfitDeal.setTextColor(Color.parseColor("#54bf3b"));
        } else {
            // The sign is written by hand, so a value of -12.5 shows as "- $12.5" in red. Zero
            // also falls into this red branch.
            textProfitDeal.setText("- $" + new DecimalFormat("##.##").format(dealValue * -1));
            textProfitDeal.setTextColor(Color.parseColor("#f64742"));
        }
    }

    /**
     * Expands or collapses the secondary deal rows, the edit button and the profit text together,
     * leaving the main deal row and the navigation bar unchanged.
     */
    private void setDealViewsVisible(boolean isVisible) {
        int visibility = View.GONE;
        if (isVisible) {
            visibility = View.VISIBLE;
        }
        layoutInfoBetAdd.setVisibility(visibility);
        btnEdit.setVisibility(visibility);
        textProfitDeal.setVisibility(visibility);
    }

    /**
     * Shows the deal panel expanded, with the hide arrow, when a deal is open, and otherwise falls
     * back to showEmptyState. It fills in no values; ticks do that through showDealDetails.
     */
    private void applyDealState(boolean dealInProgress) {
        if (dealInProgress) {
            viewLine.setVisibility(View.GONE);
            layoutInfoBet.setVisibility(View.VISIBLE);
            layoutInfoBetMain.setVisibility(View.VISIBLE);
            layoutNavigation.setVisibility(View.VISIBLE);

            viewArrowHide.setVisibility(View.VISIBLE);
            viewArrowOpen.setVisibility(View.GONE);
            setDealViewsVisible(true);
        } else {
            showEmptyState();
        }
    }

    /**
     * Hides the deal panel, edit button, profit text and navigation, and shows the separator line.
     * Used when no deal is open and before the locate screen.
     */
    public void showEmptyState() {
        viewLine.setVisibility(View.VISIBLE);
        btnEdit.setVisibility(View.GONE);
        textProfitDeal.setVisibility(View.GONE);
        layoutInfoBet.setVisibility(View.GONE);
        layoutNavigation.setVisibility(View.GONE);
    }

    /**
     * Logs the lot-open event to both analytics sinks, then puts the locate-deal fragment for the
     * selected currencies into the placeholder. That replace carries no tag, so ticks stop finding
     * the graphic fragment and the chart stops updating until a graphic screen is opened again.
     */
    public void openLocateDealScreen() {
        AppController.getInstance().trackEvent("emulator", "emulator lot open", "");
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "emulator");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "emulator lot open");
        analytics.logEvent("emulator_lot_open", params);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        float currentCost = prefs.getFloat(getString(R.string.pref_simulator_current_cost) + currentPair, 0.0f);

        layoutCurrentPrice.setVisibility(View.VISIBLE);
        showEmptyState();
        transaction = getSupportFragmentManager().beginTransaction();
        SimulatorLocateDealFragment fragment =
                SimulatorLocateDealFragment.newInstance(firstCurrency, secondCurrency);
        transaction.replace(R.id.your_placeholder, fragment);
        transaction.commit();
    }

    /**
     * Shows the close-deal fragment for the given pair and hides the header and price row. The
     * pair may differ from the selected one when another pair's limit is hit from a tick.
     */
    public void openCloseDealScreen(String pair) {
        transaction = getSupportFragmentManager().beginTransaction();
        SimulatorCloseDealFragment fragment =
                SimulatorCloseDealFragment.newInstance(pair);
        transaction.replace(R.id.your_placeholder, fragment);
        transaction.commit();

        layoutMain.setVisibility(View.GONE);
        layoutCurrentPrice.setVisibility(View.GONE);

        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit();
        // Clearing the flag is what stops updateDealState from requesting the close screen again
        // on the next tick.
        editor.putBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + pair, false);
        editor.apply();
    }

    /**
     * Puts a new chart fragment under the tag the tick code looks up and shows the header and
     * price row. It collapses to the empty state when the selected pair has no open deal. Called
     * on every tab click and when rates finish loading.
     */
    public void openGraphicScreen() {
        transaction = getSupportFragmentManager().beginTransaction();
        SimulatorGraphicFragment fragment =
                SimulatorGraphicFragment.newInstance(firstCurrency, secondCurrency);
        transaction.replace(R.id.your_placeholder, fragment, "graphic");
        transaction.commit();

        layoutMain.setVisibility(View.VISIBLE);
        layoutCurrentPrice.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        dealInProgress = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + currentPair, false);
        if (!dealInProgress) {
            showEmptyState();
        }
    }

    /**
     * Returns from another fragment to the chart, with the deal panel fully shown and the selected
     * pair's stored details. It re-enables tab clicks and reloads capital with the same 5000
     * default as onCreate. The in-progress flag is not checked here.
     */
    public void restoreGraphicScreen() {
        transaction = getSupportFragmentManager().beginTransaction();
        SimulatorGraphicFragment fragment =
                SimulatorGraphicFragment.newInstance(firstCurrency, secondCurrency);
        transaction.replace(R.id.your_placeholder, fragment, "graphic");
        transaction.commit();

        viewLine.setVisibility(View.GONE);
        layoutInfoBet.setVisibility(View.VISIBLE);
        layoutInfoBetMain.setVisibility(View.VISIBLE);
        layoutNavigation.setVisibility(View.VISIBLE);
        layoutCurrentPrice.setVisibility(View.VISIBLE);
        showDealDetails(currentPair);

        //enable clicking currency fields
        layoutEurUsd.setClickable(true);
        layoutUsdJpy.setClickable(true);
        layoutGbpUsd.setClickable(true);
        layoutUsdCad.setClickable(true);

        showDeal = true;
        viewArrowHide.setVisibility(View.VISIBLE);
        viewArrowOpen.setVisibility(View.GONE);
        setDealViewsVisible(showDeal);

        float currentCapital = prefs.getFloat(getString(R.string.pref_simulator_current_capital), 5000);
        showCapital(currentCapital);
    }

    /**
     * These accessors return the live list and index fields, not copies, so callers see prices
     * appended by the load task and the index as the tick loop moves it.
     */
    public ArrayList<Double> getEurUsdPrices() {
        return eurUsdPrices;
    }

    public int getEurUsdIndex() {
        return eurUsdIndex;
    }

    public ArrayList<Double> getUsdJpyPrices() {
        return usdJpyPrices;
    }

    public int getUsdJpyIndex() {
        return usdJpyIndex;
    }

    public ArrayList<Double> getGbpUsdPrices() {
        return gbpUsdPrices;
    }

    public int getGbpUsdIndex() {
        return gbpUsdIndex;
    }

    public ArrayList<Double> getUsdCadPrices() {
        return usdCadPrices;
    }

    public int getUsdCadIndex() {
        return usdCadIndex;
    }

    /**
     * Sets the locale, layout and analytics, gives each list its start index, binds views, selects
     * EUR/USD, wires the tab and panel listeners and finally starts the rate load. The tick loop
     * is not started here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language from default preferences is applied before setContentView, so the inflated
        // layout and later getString calls use it.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        language = sp.getString("pref_language", getString(R.string.pref_default_language));
        Locale myLocale = new Locale(language);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        setContentView(R.layout.activity_simulator);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        analytics = FirebaseAnalytics.getInstance(this);
        AppController.getInstance().trackEvent("emulator", "emulator launch", "");
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "emulator");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "emulator launch");
        analytics.logEvent("emulator_launch", params);

        // All four lists start at the same weekday offset.
        eurUsdIndex = getWeekdayCode();
        usdJpyIndex = getWeekdayCode();
        gbpUsdIndex = getWeekdayCode();
        usdCadIndex = getWeekdayCode();

        eurUsdPrices = new ArrayList<>();
        usdJpyPrices = new ArrayList<>();
        gbpUsdPrices = new ArrayList<>();
        usdCadPrices = new ArrayList<>();

        // The writable database handle is used by the load task's query on its background thread.
        databaseHelper = AppDatabaseHelper.getInstance(this);
        database = databaseHelper.getWritableDatabase();

        contentValues = new ContentValues();
        prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        // Capital defaults to 5000 when none has been stored yet.
        float currentCapital = prefs.getFloat(getString(R.string.pref_simulator_current_capital), 5000);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        textToolbarTitle = (TextView) toolbar.findViewById(R.id.textToolbarTitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        showCapital(currentCapital);

        layoutCurrency = (LinearLayout) findViewById(R.id.layoutCurrency);
        layoutEurUsd = (RelativeLayout) findViewById(R.id.layoutEurUsd);
        layoutUsdJpy = (RelativeLayout) findViewById(R.id.layoutUsdJpy);
        layoutGbpUsd = (RelativeLayout) findViewById(R.id.layoutGbpUsd);
        layoutUsdCad = (RelativeLayout) findViewById(R.id.layoutUsdCad);
        imageEurUsd = (ImageView) findViewById(R.id.imageViewEurUsd);
        imageUsdJpy = (ImageView) findViewById(R.id.imageViewUsdJpy);
        imageGbpUsd = (ImageView) findViewById(R.id.imageViewGbpUsd);
        imageUsdCad = (ImageView) findViewById(R.id.imageViewUsdCad);

        layoutInfoBet = (LinearLayout) findViewById(R.id.layoutInfoBet);
        layoutInfoBetMain = (LinearLayout) findViewById(R.id.layoutInfoBetMain);
        layoutInfoBetAdd = (LinearLayout) findViewById(R.id.layoutInfoBetAdd);
        layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
        layoutCurrentPrice = (LinearLayout) findViewById(R.id.layoutCurrentPrice);
        textOpenBet = (TextView) findViewById(R.id.textOpenBet);
        textStartPrice = (TextView) findViewById(R.id.textStartPrice);
        textCurrentPrice = (TextView) findViewById(R.id.textCurrentPrice);
        textProfitLimit = (TextView) findViewById(R.id.textProfitLimit);
        textStopLoss = (TextView) findViewById(R.id.textStopLoss);
        textBrokerCommission = (TextView) findViewById(R.id.textBrokerCommission);
        textCurrency = (TextView) findViewById(R.id.textCurrency);
        textProfitDeal = (TextView) findViewById(R.id.textProfitDeal);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        layoutNavigation = (LinearLayout) findViewById(R.id.layoutNavigation);
        viewArrowHide = findViewById(R.id.viewArrowHide);
        viewArrowOpen = findViewById(R.id.viewArrowOpen);
        viewLine = findViewById(R.id.viewLine);

        textValueOnGraphic = (TextView) findViewById(R.id.textValueOnGraphic);
        textDifferenceOnGraphic = (TextView) findViewById(R.id.textDifferenceOnGraphic);
        textLeftBkt = (TextView) findViewById(R.id.textLeftBkt);
        textRightBkt = (TextView) findViewById(R.id.textRightBkt);

        textLeftBkt.setVisibility(View.GONE);
        textRightBkt.setVisibility(View.GONE);
        layoutMain.setVisibility(View.VISIBLE);

        // EUR/USD is the pair selected at every start, whatever the current-currency key held
        // before.
        firstCurrency = eurCode;
        secondCurrency = usdCode;
        pairLabel = firstCurrency + "/" + secondCurrency;
        currentPair = firstCurrency + "_" + secondCurrency;

        Log.d(logTag, "Currency Activity: " + currentPair);
        prefs.edit().putString(getString(R.string.pref_simulator_current_currency), currentPair).apply();

        dealInProgress = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + currentPair, false);
        applyDealState(dealInProgress);

        // setBackgroundResource can replace a view's padding with the drawable's own, so the
        // padding is read before the first background change and set again on all four tabs
        // afterwards.
        paddingLeft = layoutEurUsd.getPaddingLeft();
        paddingTop = layoutEurUsd.getPaddingTop();
        paddingRight = layoutEurUsd.getPaddingRight();
        paddingBottom = layoutEurUsd.getPaddingBottom();
        layoutEurUsd.setBackgroundResource(R.drawable.border_bottom_selected);
        layoutUsdJpy.setBackgroundResource(0);
        layoutGbpUsd.setBackgroundResource(0);
        layoutUsdCad.setBackgroundResource(0);
        layoutEurUsd.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        layoutUsdJpy.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        layoutGbpUsd.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        layoutUsdCad.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        textCurrency.setText(pairLabel);
        layoutCurrentPrice.setVisibility(View.VISIBLE);

        // Each tab listener selects its pair: highlight the tab, set the currency fields and key,
        // store the key, apply that pair's deal state, then open a fresh chart. The four listeners
        // differ only in the tab highlighted and the codes used.
        layoutEurUsd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeal = true;
                layoutEurUsd.setBackgroundResource(R.drawable.border_bottom_selected);
                layoutUsdJpy.setBackgroundResource(0);
                layoutGbpUsd.setBackgroundResource(0);
                layoutUsdCad.setBackgroundResource(0);
                layoutEurUsd.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutUsdJpy.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutGbpUsd.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutUsdCad.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                firstCurrency = eurCode;
                secondCurrency = usdCode;
                pairLabel = firstCurrency + "/" + secondCurrency;
                currentPair = firstCurrency + "_" + secondCurrency;

                prefs.edit().putString(getString(R.string.pref_simulator_current_currency), currentPair).apply();

                // Read fresh because the field may still hold another pair's flag from the last
                // tick.
                dealInProgress = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + currentPair, false);
                applyDealState(dealInProgress);

                textCurrency.setText(pairLabel);
                // openGraphicScreen runs after applyDealState and repeats the empty-state check
                // for the new pair.
                openGraphicScreen();
            }
        });

        layoutUsdJpy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeal = true;
                layoutEurUsd.setBackgroundResource(0);
                layoutUsdJpy.setBackgroundResource(R.drawable.border_bottom_selected);
                layoutGbpUsd.setBackgroundResource(0);
                layoutUsdCad.setBackgroundResource(0);
                layoutEurUsd.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutUsdJpy.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutGbpUsd.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutUsdCad.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                firstCurrency = usdCode;
                secondCurrency = jpyCode;
                pairLabel = firstCurrency + "/" + secondCurrency;
                currentPair = firstCurrency + "_" + secondCurrency;

                prefs.edit().putString(getString(R.string.pref_simulator_current_currency), currentPair).apply();

                dealInProgress = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + currentPair, false);
                applyDealState(dealInProgress);

                textCurrency.setText(pairLabel);
                openGraphicScreen();
            }
        });

        layoutGbpUsd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeal = true;
                layoutEurUsd.setBackgroundResource(0);
                layoutUsdJpy.setBackgroundResource(0);
                layoutGbpUsd.setBackgroundResource(R.drawable.border_bottom_selected);
                layoutUsdCad.setBackgroundResource(0);
                layoutEurUsd.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutUsdJpy.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutGbpUsd.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutUsdCad.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                firstCurrency = gbpCode;
                secondCurrency = usdCode;
                pairLabel = firstCurrency + "/" + secondCurrency;
                currentPair = firstCurrency + "_" + secondCurrency;

                prefs.edit().putString(getString(R.string.pref_simulator_current_currency), currentPair).apply();

                dealInProgress = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + currentPair, false);
                applyDealState(dealInProgress);

                textCurrency.setText(pairLabel);
                openGraphicScreen();
            }
        });

        layoutUsdCad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeal = true;
                layoutEurUsd.setBackgroundResource(0);
                layoutUsdJpy.setBackgroundResource(0);
                layoutGbpUsd.setBackgroundResource(0);
                layoutUsdCad.setBackgroundResource(R.drawable.border_bottom_selected);
                layoutEurUsd.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutUsdJpy.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutGbpUsd.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                layoutUsdCad.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                firstCurrency = usdCode;
                secondCurrency = cadCode;
                pairLabel = firstCurrency + "/" + secondCurrency;
                currentPair = firstCurrency + "_" + secondCurrency;

                prefs.edit().putString(getString(R.string.pref_simulator_current_currency), currentPair).apply();

                dealInProgress = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + currentPair, false);
                applyDealState(dealInProgress);

                textCurrency.setText(pairLabel);
                openGraphicScreen();
            }
        });

        // Toggles the deal details whether or not a deal is open; the else-if branch is simply the
        // false case.
        layoutNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeal = !showDeal;
                Log.d(logTag, "IS deal: " + showDeal);
                if (showDeal) {
                    viewArrowHide.setVisibility(View.VISIBLE);
                    viewArrowOpen.setVisibility(View.GONE);
                    setDealViewsVisible(true);
                } else if (!showDeal) {
                    viewArrowHide.setVisibility(View.GONE);
                    viewArrowOpen.setVisibility(View.VISIBLE);
                    setDealViewsVisible(false);
                }
            }
        });

        // Same toggle as the navigation bar, but applied only when the selected pair has an open
        // deal, checked fresh from prefs.
        layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dealInProgress = prefs.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + currentPair, false);
                if (dealInProgress) {
                    showDeal = !showDeal;
                    Log.d(logTag, "IS deal: " + showDeal);
                    if (showDeal) {
                        viewArrowHide.setVisibility(View.VISIBLE);
                        viewArrowOpen.setVisibility(View.GONE);
                        setDealViewsVisible(true);
                    } else if (!showDeal) {
                        viewArrowHide.setVisibility(View.GONE);
                        viewArrowOpen.setVisibility(View.VISIBLE);
                        setDealViewsVisible(false);
                    }
                }
            }
        });

        // Swaps in the edit fragment and collapses the deal panel and navigation;
        // restoreGraphicScreen shows them again.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transaction = getSupportFragmentManager().beginTransaction();
                SimulatorEditDealFragment fragment =
                        SimulatorEditDealFragment.newInstance();
                transaction.replace(R.id.your_placeholder, fragment);
                transaction.commit();

                setDealViewsVisible(false);
                layoutNavigation.setVisibility(View.GONE);
            }
        });

        // Starts the background query; the graphic screen and the ticks follow in onRatesLoaded.
        startLoadingRates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler stays null until the ticks start. Then no callbacks are pending.
        if (handler != null)
            handler.removeCallbacks(refreshTask);
    }

    /**
     * The up arrow acts as back and plays the right-slide transition, matching the left-slide used
     * on entry. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag, "Lifecycle onPause");
        // The tick loop is not stopped here, so prices and deal values keep advancing, but no deal
        // auto-closes until the screen is visible again.
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "Lifecycle onResume");
        // isVisible has to be true before the check below, because onRatesLoaded starts the ticks
        // only when visible. loadTask is set in onCreate, and "OK" is the status queryRates
        // returns.
        isVisible = true;
        // Rates that finished loading while the screen was paused open the graphic screen and
        // start the ticks now.
        if (handler == null && loadTask.getStatus() == AsyncTask.Status.FINISHED)
            loadTask.onRatesLoaded("OK");
    }

    /**
     * Without the super call the fragment manager's state is not written either, so a recreated
     * activity rebuilds everything through onCreate and a fresh rate load.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is deliberately not saved.
    }

    /**
     * Loads every rate off the UI thread, then on completion opens the chart and starts the
     * one-second tick loop on the UI thread. The lists are read only by ticks, and ticks begin
     * after loading ends, so the background writes finish before any read.
     */
    private class RateLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Sorts each CurrencyTable row into one pair's list by its first and second currency; rows
         * for any other pair are ignored. It returns "OK" even when the table is empty, which
         * leaves all lists empty.
         */
        protected String queryRates(String... params) {
            String query = "SELECT * FROM CurrencyTable";
            String firstVal;
            String secondVal;
            double value;

            Cursor cursor = database.rawQuery(query, null);
            Log.d(logTag, "Count info: " + cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    firstVal = cursor.getString(cursor.getColumnIndex("first_currency"));
                    secondVal = cursor.getString(cursor.getColumnIndex("second_currency"));
                    value = cursor.getDouble(cursor.getColumnIndex("val_value"));

                    // contains() drops a price already present anywhere in the list, not only the
                    // previous one: rows 1.10, 1.11, 1.10 yield [1.10, 1.11]. Order follows each
                    // value's first occurrence in the cursor.
                    if (firstVal.equals(eurCode) && secondVal.equals(usdCode)) {
                        if (!eurUsdPrices.contains(value))
                            eurUsdPrices.add(value);
                    } else if (firstVal.equals(usdCode) && secondVal.equals(jpyCode)) {
                        if (!usdJpyPrices.contains(value))
                            usdJpyPrices.add(value);
                    } else if (firstVal.equals(gbpCode) && secondVal.equals(usdCode)) {
                        if (!gbpUsdPrices.contains(value))
                            gbpUsdPrices.add(value);
                    } else if (firstVal.equals(usdCode) && secondVal.equals(cadCode)) {
                        if (!usdCadPrices.contains(value))
                            usdCadPrices.add(value);
                    }

                } while (cursor.moveToNext());
            } else {
                Log.d(logTag, "NO SELECT FROM TABLE WITH PARAMETERS!!!");
            }

            cursor.close();

            return "OK";
        }

        /**
         * Runs on the UI thread, either through onPostExecute or from onResume.
         */
        protected void onRatesLoaded(String status) {
            super.onPostExecute(status);
            // If the activity is paused when loading finishes, the graphic screen is not opened
            // and the tick loop is not started here, but in onResume.
            if (isVisible) {
                openGraphicScreen();
                // Each run reposts itself, so the loop continues until onDestroy removes the
                // callback.
                handler = new Handler();
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        calculateEurUsd();
                        calculateUsdJpy();
                        calculateGbpUsd();
                        calculateUsdCad();
                        // schedule the next tick in one second
                        handler.postDelayed(refreshTask, 1000);
                    }
                };
                // Runs the first tick immediately instead of waiting one second.
                refreshTask.run();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return queryRates(params);
        }

        @Override
        protected void onPostExecute(String status) {
            onRatesLoaded(status);
        }
    }

    /**
     * Creates a new task on each call because an AsyncTask instance can be executed only once;
     * onCreate is the only caller.
     */
    private void startLoadingRates() {
        loadTask = new RateLoadTask();
        loadTask.execute();
    }
}

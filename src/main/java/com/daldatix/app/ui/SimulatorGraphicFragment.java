/*
 * Shows one currency pair's simulated prices as a line chart and keeps it moving with prices
 * pushed in from the hosting SimulatorActivity. At view creation the pair from the arguments
 * selects a price list and a start index from the activity. initChart then builds an empty chart
 * that addHistoryEntries fills with a fixed number of points five minutes apart. Range buttons
 * rebuild the chart with a different point count and live step, and addPrice appends one point per
 * call while removing one. A per-pair preference picks the open-deal or close-deal panel, and
 * showProfit and showLocatePrice let the activity update those panels' text.
 */
package com.daldatix.app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldatix.app.AppDatabaseHelper;
import com.daldatix.app.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.formatter.FormattedStringCache;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Must be attached to a SimulatorActivity, because prices, start indices and both deal screens are
 * reached by casting the stored context to it.
 */
public class SimulatorGraphicFragment extends Fragment {

    private final String logTag = "myLogs";
    private AppDatabaseHelper databaseHelper;
    private SQLiteDatabase database;
    private ContentValues contentValues;
    private View rootView;
    /**
     * Set in onAttach and cleared in onDetach, so every cast of it to SimulatorActivity here only
     * works while the fragment is attached.
     */
    private Context context;
    private SharedPreferences preferences;

    private LineChart chart;
    private Handler handler;
    private Runnable tickRunnable;
    EntryMarkerView markerView;
    /**
     * Timestamp in milliseconds of the newest chart point; history starts it at the current time
     * and every added point moves it forward.
     */
    long lastTime;

    private Button button10Min, button30Min, button6h, button1D, button1W, button1M;
    private final String currencyKey = "myCurrency", timeKey = "time", valueKey = "value";
    private String firstCurrency = "", secondCurrency = "";
    private RelativeLayout layoutLocateDeal;
    private RelativeLayout layoutCloseDeal;
    private TextView textLocateDeal, textProfitDeal;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean isDealInProgress;
    /**
     * Price list held by the activity for this pair; history reads it by index and wraps, and this
     * class never modifies it.
     */
    private ArrayList<Double> prices;
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Gates addPrice: false while the chart is rebuilt, and true once addHistoryEntries has run,
     * even if that run added no points.
     */
    private boolean dataLoaded;
    /**
     * Minutes between live points added by addPrice; history points always use five minutes,
     * whatever this holds.
     */
    private int tickMinutes = 0;
    /**
     * Index in prices where history starts; reread from the activity on every chart rebuild.
     */
    private int simulatorOffset = 0;

    private final String usdCode = "usd", eurCode = "eur", jpyCode = "jpy", cadCode = "cad", gbpCode = "gbp";

    /**
     * Returns the activity's current index for this fragment's pair, matched on the lowercase
     * codes above; any other pair gives 0.
     */
    private int getPairIndex() {
        int offset = 0;
        if (firstCurrency.equals(eurCode) && secondCurrency.equals(usdCode)) {
            offset = ((SimulatorActivity) context).getEurUsdIndex();
        } else if (firstCurrency.equals(usdCode) && secondCurrency.equals(jpyCode)) {
            offset = ((SimulatorActivity) context).getUsdJpyIndex();
        } else if (firstCurrency.equals(gbpCode) && secondCurrency.equals(usdCode)) {
            offset = ((SimulatorActivity) context).getGbpUsdIndex();
        } else if (firstCurrency.equals(usdCode) && secondCurrency.equals(cadCode)) {
            offset = ((SimulatorActivity) context).getUsdCadIndex();
        }
        return offset;
    }

    private float currentRate = 0;


    /**
     * The pair travels in the arguments so it is still known if the system recreates the fragment;
     * onCreateView reads both keys back.
     */
    public static SimulatorGraphicFragment newInstance(String currencyFirst, String currencySecond) {
        SimulatorGraphicFragment simulatorGraphicFragment = new SimulatorGraphicFragment();
        Bundle args = new Bundle();
        args.putString("first_currency", currencyFirst);
        args.putString("second_currency", currencySecond);
        simulatorGraphicFragment.setArguments(args);
        return simulatorGraphicFragment;
    }

    /**
     * Sets all six range buttons to black before marking the chosen one orange, so exactly one
     * stays highlighted.
     */
    private void highlightButton(Button button) {
        button10Min.setTextColor(Color.parseColor("#000000"));
        button30Min.setTextColor(Color.parseColor("#000000"));
        button6h.setTextColor(Color.parseColor("#000000"));
        button1D.setTextColor(Color.parseColor("#000000"));
        button1W.setTextColor(Color.parseColor("#000000"));
        button1M.setTextColor(Color.parseColor("#000000"));
        button.setTextColor(Color.parseColor("#ff9900"));
    }

    /**
     * Builds the single black line, plotted against the right axis; circles are off, and a value
     * text size of 0 hides the number at each point.
     */
    private LineDataSet createDataSet() {
        LineDataSet set = new LineDataSet(null, "");
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set.setColor(Color.BLACK);
        set.setDrawCircles(false);
        set.setCircleColor(Color.BLACK);
        set.setLineWidth(1f);
        set.setCircleRadius(3f);
        set.setDrawCircleHole(false);
        set.setValueTextSize(0f);
        return set;
    }

    /**
     * Replaces the chart's data with an empty LineData, sets up touch, the marker and the axes,
     * then fills it with entriesCount history points. Every range change rebuilds through here.
     */
    private void initChart(int entriesCount) {
        chart.setDrawGridBackground(false);
        chart.setDescription("");
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(false);

        markerView = new EntryMarkerView(context, R.layout.custom_marker_view);
        chart.setMarkerView(markerView);

        LineData data = new LineData();
        chart.setData(data);
        chart.invalidate();

        XAxis xl = chart.getXAxis();
        // Granularity is in x units, which are epoch milliseconds here, so labels fall at least
        // one second apart.
        xl.setGranularity(1000f);

        xl.setValueFormatter(new AxisValueFormatter() {

            private FormattedStringCache.Generic<Long, Date> formatCache
                    = new FormattedStringCache.Generic<>(new SimpleDateFormat("HH:mm"));
            @Override
            public int getDecimalDigits() {  return 0; }
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                Long time = (long) value;
                return formatCache.getFormattedValue(new Date(time), time);
            }
        });

        // The x axis and the left axis are hidden; the data set uses the right axis, which is not
        // disabled here.
        chart.getXAxis().setEnabled(false);
        chart.getAxisLeft().setEnabled(false);

        Legend legend = chart.getLegend();
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        legend.setEnabled(false);

        addHistoryEntries(entriesCount);
    }

    /**
     * Sets lastTime to now, makes sure data set 0 exists, then appends count prices, each five
     * minutes after the previous one. The newest point therefore lies count times five minutes
     * ahead of now, which is 225 minutes for 45 points.
     */
    private void addHistoryEntries(int count) {
        lastTime = System.currentTimeMillis();
        LineData data = chart.getData();
        ILineDataSet set = data.getDataSetByIndex(0);

        if (set == null) {
            set = createDataSet();
            data.addDataSet(set);
        }

        // History is read from the pair's simulator index upward, and wraps to index 0 after the
        // last price, so count points are always taken. For example, with 100 prices, index 70
        // and count 45 it reads indices 70 to 99 and then 0 to 14. An index past the end, which
        // the next tick resets, reads from 0.
        int offset = simulatorOffset < prices.size() ? simulatorOffset : 0;

        // Nothing is plotted unless there are more prices than requested points, so 45 points need
        // at least 46 prices; otherwise only dataLoaded is set.
        if (prices.size() > count) {
            for (int i = 0; i < count; i++) {

                double price = prices.get(offset);
                lastTime += 1000L * 60L * 5L;

                // With the single data set built here, Math.random() times 1 stays below 1, so the
                // cast always gives index 0.
                int datasetIndex = (int) (Math.random() * data.getDataSetCount());
                data.addEntry(new Entry(lastTime, (float) price), datasetIndex);


                data.notifyDataChanged();

                // wrap around to the start of the price history
                if (offset < prices.size() - 1)
                    offset++;
                else
                    offset = 0;
            }
            chart.notifyDataSetChanged();
            // The visible window is capped at 90,000,000 ms, which is 25 hours, and its left edge
            // is moved to 25 hours before the newest point so that point sits at the right edge.
            chart.setVisibleXRangeMaximum(90000000f);
            data.notifyDataChanged();
            chart.moveViewToX(lastTime - 90000000L);
        }

        dataLoaded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_simulator_graphic, container, false);
        databaseHelper = AppDatabaseHelper.getInstance(getActivity());
        database = databaseHelper.getWritableDatabase();
        contentValues = new ContentValues();

        // Relies on context from onAttach, which the fragment lifecycle runs before this method.
        preferences = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        firstCurrency = getArguments().getString("first_currency");
        secondCurrency = getArguments().getString("second_currency");

        // Selects the activity's price list for the pair, using the same four matches as
        // getPairIndex.
        if (firstCurrency.equals(eurCode) && secondCurrency.equals(usdCode)) {
            prices = ((SimulatorActivity) context).getEurUsdPrices();
        } else if (firstCurrency.equals(usdCode) && secondCurrency.equals(jpyCode)) {
            prices = ((SimulatorActivity) context).getUsdJpyPrices();
        } else if (firstCurrency.equals(gbpCode) && secondCurrency.equals(usdCode)) {
            prices = ((SimulatorActivity) context).getGbpUsdPrices();
        } else if (firstCurrency.equals(usdCode) && secondCurrency.equals(cadCode)) {
            prices = ((SimulatorActivity) context).getUsdCadPrices();
        }

        dataLoaded = false;

        // Must come after both currencies are read, since getPairIndex matches on those fields.
        simulatorOffset = getPairIndex();

        chart = (LineChart) rootView.findViewById(R.id.lineChart);
        button10Min = (Button) rootView.findViewById(R.id.btnGraphic10Min);
        button30Min = (Button) rootView.findViewById(R.id.btnGraphic30Min);
        button6h = (Button) rootView.findViewById(R.id.btnGraphic6h);
        button1D = (Button) rootView.findViewById(R.id.btnGraphic1D);
        button1W = (Button) rootView.findViewById(R.id.btnGraphic1W);
        button1M = (Button) rootView.findViewById(R.id.btnGraphic1M);
        layoutLocateDeal = (RelativeLayout) rootView.findViewById(R.id.layoutLocateDeal);
        layoutCloseDeal = (RelativeLayout) rootView.findViewById(R.id.layoutCloseDeal);
        textLocateDeal = (TextView) rootView.findViewById(R.id.textLocateDeal);
        textProfitDeal = (TextView) rootView.findViewById(R.id.textProfitDeal);

        // The starting range matches the 10-minute button: 45 history points and a live step of 3
        // minutes.
        tickMinutes = 3;
        initChart(45);
        highlightButton(button10Min);

        // Padding is saved before any background change so showProfit can reapply it, since
        // setBackgroundResource may replace a view's padding with the drawable's own.
        paddingLeft = layoutCloseDeal.getPaddingLeft();
        paddingTop = layoutCloseDeal.getPaddingTop();
        paddingRight = layoutCloseDeal.getPaddingRight();
        paddingBottom = layoutCloseDeal.getPaddingBottom();

        // The key is suffixed with this fragment's own pair, as "first_second".
        isDealInProgress = preferences.getBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + firstCurrency + "_" + secondCurrency, false);

        // Exactly one of the two deal panels is visible, chosen by the stored flag.
        if (isDealInProgress) {

            layoutLocateDeal.setVisibility(View.GONE);
            layoutCloseDeal.setVisibility(View.VISIBLE);

        } else {

            layoutLocateDeal.setVisibility(View.VISIBLE);
            layoutCloseDeal.setVisibility(View.GONE);

        }

        // Each range button follows the same order: stop pending ticks, empty the chart, block
        // addPrice, reread the start index, set the live step, highlight the button and rebuild.
        // Only the step and the point count differ.
        button10Min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (handler != null) handler.removeCallbacks(tickRunnable);
                if (chart != null) {
                    chart.clear();

                    if (chart.getData() != null) {
                        chart.getData().clearValues();
                    }
                }

                // addPrice skips from here until addHistoryEntries has refilled the chart and set
                // this back to true.
                dataLoaded = false;
                simulatorOffset = getPairIndex();
                tickMinutes = 3;
                highlightButton(button10Min);
                initChart(45);

            }
        });

        // 60 history points, five minutes apart, cover 300 minutes; live points then come every 3
        // minutes.
        button30Min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (handler != null) handler.removeCallbacks(tickRunnable);
                if (chart != null) {
                    chart.clear();

                    if (chart.getData() != null) {
                        chart.getData().clearValues();
                    }
                }

                dataLoaded = false;
                simulatorOffset = getPairIndex();
                tickMinutes = 3;
                highlightButton(button30Min);
                initChart(60);

            }
        });

        // 80 history points cover 400 minutes; live points then come every 5 minutes.
        button6h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (handler != null) handler.removeCallbacks(tickRunnable);
                if (chart != null) {
                    chart.clear();

                    if (chart.getData() != null) {
                        chart.getData().clearValues();
                    }
                }

                dataLoaded = false;
                simulatorOffset = getPairIndex();
                tickMinutes = 5;
                highlightButton(button6h);
                initChart(80);

            }
        });

        // 120 history points cover 600 minutes; live points then come every minute.
        button1D.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (handler != null) handler.removeCallbacks(tickRunnable);
                if (chart != null) {
                    chart.clear();

                    if (chart.getData() != null) {
                        chart.getData().clearValues();
                    }
                }

                dataLoaded = false;
                simulatorOffset = getPairIndex();
                tickMinutes = 1;
                highlightButton(button1D);
                initChart(120);

            }
        });

        // 180 history points cover 900 minutes; live points then come every minute.
        button1W.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    if (handler != null) handler.removeCallbacks(tickRunnable);
                    if (chart != null) {
                        chart.clear();

                        if (chart.getData() != null) {
                            chart.getData().clearValues();
                        }
                    }

                dataLoaded = false;
                simulatorOffset = getPairIndex();
                tickMinutes = 1;
                highlightButton(button1W);
                initChart(180);

            }
        });

        // 240 history points cover 1,200 minutes; live points then come every minute.
        button1M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (handler != null) handler.removeCallbacks(tickRunnable);
                if (chart != null) {
                    chart.clear();

                    if (chart.getData() != null) {
                        chart.getData().clearValues();
                    }
                }

                dataLoaded = false;
                simulatorOffset = getPairIndex();
                tickMinutes = 1;
                highlightButton(button1M);
                initChart(240);

            }
        });

        layoutLocateDeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((SimulatorActivity) context).openLocateDealScreen();

            }
        });

        layoutCloseDeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The pair is passed in the same "first_second" form used to suffix the deal
                // preference key.
                String currencyPair = firstCurrency + "_" + secondCurrency;

                ((SimulatorActivity) context).openCloseDealScreen(currencyPair);

            }
        });

        return rootView;
    }

    /**
     * Appends price as the newest point, one live step after lastTime, and removes one entry from
     * data set 0, so the point count stays level. Does nothing until history has loaded.
     */
    public void addPrice(float price) {

        if (dataLoaded) {
            LineData data = chart.getData();
            ILineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createDataSet();
                data.addDataSet(set);
            }

            lastTime += 1000L * 60L * tickMinutes;
            int datasetIndex = (int) (Math.random() * data.getDataSetCount());
            Entry entry = new Entry(lastTime, price);
            data.addEntry(entry, datasetIndex);
            // getEntryForXPos searches by x, and the x values are large timestamps, so the entry
            // nearest the small value count minus one is the earliest point. Removing it slides
            // the window forward.
            data.removeEntry(set.getEntryForXPos(set.getEntryCount() - 1), 0);
            data.notifyDataChanged();

            chart.notifyDataSetChanged();
            chart.setVisibleXRangeMaximum(90000000f);
            data.notifyDataChanged();
            // Puts the view's left edge 600,000 ms, that is 10 minutes, before the newest point.
            chart.moveViewToX(lastTime - 600000L);
            // Refreshes the marker with the new entry so it shows the latest price.
            chart.getMarkerView().refreshContent(entry, null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * A gain shows green with "+ $". Zero or a loss shows red with "- $" and the magnitude. The
     * format keeps at most two decimals and drops trailing zeros, so -2.5 shows as "- $2.5" and 3
     * as "+ $3".
     */
    public void showProfit(float profit) {

        if (profit > 0) {

            layoutCloseDeal.setBackgroundResource(R.drawable.ic_background_green);
            textProfitDeal.setText("+ $" + new DecimalFormat("##.##").format(profit));

        } else {

            layoutCloseDeal.setBackgroundResource(R.drawable.ic_background_red);
            textProfitDeal.setText("- $" + new DecimalFormat("##.##").format(-1f * profit));

        }

        layoutCloseDeal.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    /**
     * Uses the float's own string form with no rounding, so 1.1 shows as "$1.1".
     */
    public void showLocatePrice(float price) {

        textLocateDeal.setText("$" + price);
    }

    /**
     * The lifecycle callbacks from here on only log the event, with the pair's first currency,
     * under the shared tag.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "Fragment1 onStart"+firstCurrency);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(logTag, "Fragment1 onStop"+firstCurrency);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(logTag, "Fragment1 onDestroyView"+firstCurrency);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "Fragment1 onResume"+firstCurrency);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "Fragment1 onPause"+firstCurrency);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "Fragment1 onDestroy"+firstCurrency);
    }

}

/*
 * Form for opening a simulated trade on one currency pair. The user picks a deal sum and a
 * leverage in two spinners, sets profit and loss amounts with step buttons, then opens the deal
 * upward or downward. Opening subtracts the sum from the stored capital and writes the deal's
 * fields into shared preferences under keys suffixed with the current pair, taking the open price
 * from the host SimulatorActivity's price lists. The host must be a SimulatorActivity, the
 * fragment must be built through newInstance so the currency arguments exist, and onAttach must
 * have stored the context before onCreateView runs.
 */
package com.daldatix.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldatix.app.R;

import java.util.ArrayList;

public class SimulatorLocateDealFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; onCreateView and saveDeal read it, and saveDeal and
     * lookupOpenCost cast it to SimulatorActivity.
     */
    private Context context;
    /**
     * Pair read from preferences in onCreateView, eur/usd when none is stored; it is the suffix of
     * every key saveDeal writes.
     */
    private String currencyPair = "";
    private Spinner sumDealSpinner;
    /**
     * Taken from the fragment arguments; lookupOpenCost compares them with the lowercase codes
     * below using equals, so only exact lowercase codes find a price.
     */
    private String firstCurrency;
    private String secondCurrency;
    private String usdCurrency = "usd";
    private String eurCurrency = "eur";
    private String jpyCurrency = "jpy";
    private String cadCurrency = "cad";
    private String gbpCurrency = "gbp";
    /**
     * Indexed by the leverage spinner's position, so it must keep the length and order of the
     * leverages array in onCreateView: position 0 (no leverage) gives 1, position 3 (1:50) gives
     * 50.
     */
    private int[] leverageCoefficients = {1, 10, 25, 50, 100};

    private TextView profitText;
    private TextView lossText;
    private TextView commissionText;

    private Button profitMinusButton;
    private Button profitPlusButton;
    private Button profitCancelButton;

    private Button lossMinusButton;
    private Button lossPlusButton;
    private Button lossCancelButton;

    private Button openInMinusButton;
    private Button openInPlusButton;

    /**
     * Profit and loss start at 250 and move in steps of 50 between 0 and 500, so they stay
     * multiples of 50 inside that range.
     */
    private int profitValue = 250;
    private int lossValue = 250;
    private double commissionRate = 0.021;

    private Spinner leverageSpinner;
    private View rootView;

    public SimulatorLocateDealFragment() {}

    /**
     * Packs the two currency codes under the keys onCreateView reads back; a fragment made any
     * other way has null arguments there and fails.
     */
    public static SimulatorLocateDealFragment newInstance(String firstCurrency, String secondCurrency) {
        SimulatorLocateDealFragment fragment = new SimulatorLocateDealFragment();
        Bundle args = new Bundle();
        args.putString("first_currency", firstCurrency);
        args.putString("second_currency", secondCurrency);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_simulator_locate_deal, container, false);

        firstCurrency = getArguments().getString("first_currency");
        secondCurrency = getArguments().getString("second_currency");

        // The lifecycle calls onAttach before onCreateView, so context is already the host here.
        SharedPreferences pref = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        // The stored pair only names the preference keys; the price lookup in saveDeal uses the
        // argument currencies instead.
        currencyPair = pref.getString(getString(R.string.pref_simulator_current_currency), "eur/usd");
        Log.d("myLogs", "Currency Locate Deal: "  + currencyPair);

        sumDealSpinner = (Spinner) rootView.findViewById(R.id.spinnerSumDeal);
        leverageSpinner = (Spinner) rootView.findViewById(R.id.spinnerLeverage);

        profitText = (TextView) rootView.findViewById(R.id.textProfit);
        lossText = (TextView) rootView.findViewById(R.id.textLoss);
        commissionText = (TextView) rootView.findViewById(R.id.textCommission);

        profitMinusButton = (Button) rootView.findViewById(R.id.btnProfitMinus);
        profitPlusButton = (Button) rootView.findViewById(R.id.btnProfitPlus);
        profitCancelButton = (Button) rootView.findViewById(R.id.btnProfitCancel);

        lossMinusButton = (Button) rootView.findViewById(R.id.btnLossMinus);
        lossPlusButton = (Button) rootView.findViewById(R.id.btnLossPlus);
        lossCancelButton = (Button) rootView.findViewById(R.id.btnLossCancel);

        openInMinusButton = (Button) rootView.findViewById(R.id.btnOpenInMinus);
        openInPlusButton = (Button) rootView.findViewById(R.id.btnOpenInPlus);

        profitText.setText(String.valueOf(profitValue));
        lossText.setText(String.valueOf(lossValue));
        commissionText.setText(String.valueOf(commissionRate));

        // Every entry parses as a number, which saveDeal relies on when it turns the selected item
        // into the deal sum.
        String[] sumDeals = { "100", "200", "300", "400", "500" };
        ArrayAdapter<String> adapterSumDeal = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, sumDeals);
        adapterSumDeal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sumDealSpinner.setAdapter(adapterSumDeal);

        // Five labels matching leverageCoefficients by position; the first, the localised word for
        // none, maps to a coefficient of 1.
        String[] leverages = { getString(R.string.no), "1:10", "1:25", "1:50", "1:100" };
        ArrayAdapter<String> adapterLeverage = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, leverages);
        adapterLeverage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leverageSpinner.setAdapter(adapterLeverage);

        profitMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 0 the value is left as is, so it cannot go below zero; from the starting 250,
                // three clicks give 100.
                if (profitValue == 0) {

                } else {
                    profitValue = profitValue - 50;
                }
                profitText.setText(String.valueOf(profitValue));
            }
        });

        profitPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because values move from 250 in steps of 50, they reach 500 exactly and this
                // check stops them there.
                if (profitValue == 500) {

                } else {
                    profitValue = profitValue + 50;
                }
                profitText.setText(String.valueOf(profitValue));
            }
        });

        profitCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profitValue = 0;
                profitText.setText(String.valueOf(profitValue));
            }
        });

        // Loss buttons use the same rules as profit: steps of 50, clamped to 0 and 500, with
        // cancel dropping to 0.
        lossMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lossValue == 0) {

                } else {
                    lossValue = lossValue - 50;
                }
                lossText.setText(String.valueOf(lossValue));
            }
        });

        lossPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lossValue == 500) {

                } else {
                    lossValue = lossValue + 50;
                }
                lossText.setText(String.valueOf(lossValue));
            }
        });

        lossCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lossValue = 0;
                lossText.setText(String.valueOf(lossValue));
            }
        });

        // Both open buttons go through saveDeal; only the stored direction differs, false here and
        // true for the plus button.
        openInMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDeal(false);
            }
        });

        openInPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDeal(true);
            }
        });

        return rootView;
    }

    /**
     * Opens a deal for currencyPair from the current form state: reserves the sum from capital,
     * records sum, open price, profit, loss, commission and leverage, flags the pair as having a
     * deal in progress with its direction, then applies the edits and asks the host to show its
     * graph screen again.
     */
    private void saveDeal(boolean direction) {

        float mOpenCost = 0;
        float mSumDeal;

        double mCommission = 0.00021;

        int mLeverageCoef;
        // The label is saved as text while its position picks the numeric coefficient; with 1:100
        // selected the saved label is "1:100" and the coefficient 100.
        String mLeverage = leverageSpinner.getSelectedItem().toString();
        int leverageSelectedItem = leverageSpinner.getSelectedItemPosition();
        mLeverageCoef = leverageCoefficients[leverageSelectedItem];
        
        // Save the opening position for the deal, the sum of the deal, the size of the leverage and activity
        // of the trading status for the current currency pair
        mSumDeal = Float.parseFloat(sumDealSpinner.getSelectedItem().toString());

        SharedPreferences pref = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Lock up the money
        float currentCapital = pref.getFloat(getString(R.string.pref_simulator_current_capital), 5000);
        // Capital defaults to 5000 when nothing is stored yet, so a first deal of 300 leaves 4700.
        currentCapital = currentCapital - mSumDeal;
        editor.putFloat(getString(R.string.pref_simulator_current_capital), currentCapital);

        // The running deal value starts from 0 for the new deal.
        editor.putFloat(getString(R.string.pref_simulator_deal_value) + currencyPair, 0);
        editor.putFloat(getString(R.string.pref_simulator_deal_sum) + currencyPair, mSumDeal);
        Log.d("myLogs", "mSumDeal: " + mSumDeal);

        // Price at the host's current index for the argument pair, or 0 when the pair is not
        // handled or has no prices.
        mOpenCost = lookupOpenCost(firstCurrency, secondCurrency);
        editor.putFloat(getString(R.string.pref_simulator_deal_open_cost) + currencyPair, mOpenCost);

        // Save profit value
        editor.putFloat(getString(R.string.pref_simulator_deal_profit) + currencyPair, (profitValue));

        // Save loss value
        editor.putFloat(getString(R.string.pref_simulator_deal_loss) + currencyPair, (lossValue));

        // Narrowed to float because SharedPreferences has no setter for double.
        editor.putFloat(getString(R.string.pref_simulator_deal_commission) + currencyPair, (float) mCommission);
        editor.putString(getString(R.string.pref_simulator_deal_leverage) + currencyPair, mLeverage);
        editor.putInt(getString(R.string.pref_simulator_deal_leverage_coef) + currencyPair, mLeverageCoef);

        // Together these mark that the pair has an open deal and whether it was opened upward
        // (true) or downward (false).
        editor.putBoolean(getString(R.string.pref_simulator_current_is_deal_in_progress) + currencyPair, true);
        editor.putBoolean(getString(R.string.pref_simulator_current_is_deal_in_up) + currencyPair, direction);

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the host sees the new values when it redraws.
        editor.apply();

        ((SimulatorActivity) context).restoreGraphicScreen();
    }

    /**
     * Matches four pairs, eur/usd, usd/jpy, gbp/usd and usd/cad, and for the match asks the host
     * for that pair's price list and current index, returning the price found there. Any other
     * pair leaves the list null and the result 0, and an empty list also gives 0.
     */
    private float lookupOpenCost(String firstCurrency, String secondCurrency) {
        int i = 0;
        ArrayList<Double> mCurrentPrices = null;
        float mOpenCost = 0;
        if (firstCurrency.equals(eurCurrency) && secondCurrency.equals(usdCurrency)) {
            i = ((SimulatorActivity) context).getEurUsdIndex();
            mCurrentPrices = ((SimulatorActivity) context).getEurUsdPrices();
        } else if (firstCurrency.equals(usdCurrency) && secondCurrency.equals(jpyCurrency)) {
            i = ((SimulatorActivity) context).getUsdJpyIndex();
            mCurrentPrices = ((SimulatorActivity) context).getUsdJpyPrices();
        } else if (firstCurrency.equals(gbpCurrency) && secondCurrency.equals(usdCurrency)) {
            i = ((SimulatorActivity) context).getGbpUsdIndex();
            mCurrentPrices = ((SimulatorActivity) context).getGbpUsdPrices();
        } else if (firstCurrency.equals(usdCurrency) && secondCurrency.equals(cadCurrency)) {
            i = ((SimulatorActivity) context).getUsdCadIndex();
            mCurrentPrices = ((SimulatorActivity) context).getUsdCadPrices();
        }

        if ((mCurrentPrices != null) && (mCurrentPrices.size() != 0))
            mOpenCost = mCurrentPrices.get(i).floatValue();
        else
            mOpenCost = 0;

        return mOpenCost;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity; saveDeal and
        // lookupOpenCost need it set.
        context = null;
    }

}

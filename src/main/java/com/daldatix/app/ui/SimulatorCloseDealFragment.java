/*
 * Shows the result of a closed simulated deal for one currency pair and returns the deal's stake
 * and result to the simulator capital. onCreateView reads the per-pair deal values that other
 * screens saved in shared preferences and fills the labels. It logs a success or fail analytics
 * event depending on the sign of the result, then writes the new capital back and asks the hosting
 * SimulatorActivity to display it. Its two buttons either return to the chart screen through the
 * activity or open the partner page in a browser.
 */
package com.daldatix.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daldatix.app.AppController;
import com.daldatix.app.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;

public class SimulatorCloseDealFragment extends Fragment {

    // data vars
    private String currency = "";

    // layout vars
    private View rootView;
    /**
     * Set in onAttach and cleared in onDetach; onCreateView and both click listeners use it to
     * read preferences and to cast to the hosting SimulatorActivity.
     */
    private Context context;
    private FirebaseAnalytics analytics;

    private TextView openBetText;
    private TextView startPriceText;
    private TextView endPriceText;
    private TextView profitLimitText;
    private TextView stopLossText;
    private TextView brokerCommissionText;
    private TextView resultText;
    private TextView resultDealText;
    private TextView profitText;
    private Button goToDealsButton;
    private Button openDemoButton;

    /**
     * Stores the currency pair under the argument key pref_currency. onCreateView reads it back
     * and appends it to every per-deal preference key, so the fragment shows the deal saved for
     * that pair.
     */
    public static SimulatorCloseDealFragment newInstance(String currency) {
        SimulatorCloseDealFragment fragment = new SimulatorCloseDealFragment();
        Bundle args = new Bundle();
        args.putString("pref_currency", currency);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_simulator_close_deal, container, false);

        analytics = FirebaseAnalytics.getInstance(context);

        currency = getArguments().getString("pref_currency");

        openBetText = (TextView) rootView.findViewById(R.id.textOpenBet);
        startPriceText = (TextView) rootView.findViewById(R.id.textStartPrice);
        endPriceText = (TextView) rootView.findViewById(R.id.textEndPrice);
        profitLimitText = (TextView) rootView.findViewById(R.id.textProfitLimit);
        stopLossText = (TextView) rootView.findViewById(R.id.textStopLoss);
        brokerCommissionText = (TextView) rootView.findViewById(R.id.textBrokerCommission);
        resultText = (TextView) rootView.findViewById(R.id.textResult);
        resultDealText = (TextView) rootView.findViewById(R.id.textResultDeal);
        profitText = (TextView) rootView.findViewById(R.id.textProfit);
        goToDealsButton = (Button) rootView.findViewById(R.id.btnGoToDeals);
        openDemoButton = (Button) rootView.findViewById(R.id.btnOpenDemo);

        // User data
        SharedPreferences sharedPreferences = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("pref_language", getString(R.string.pref_default_language));

        // Load data
        float currentCapital = sharedPreferences.getFloat(getString(R.string.pref_simulator_current_capital), 5000f);
        // Each deal key is the base preference name followed by the currency, so deals for
        // different pairs are stored apart. Missing entries read as 0, and a missing leverage
        // coefficient reads as 1.
        float value = sharedPreferences.getFloat(getString(R.string.pref_simulator_deal_value) + currency, 0f);
        float dealSum = sharedPreferences.getFloat(getString(R.string.pref_simulator_deal_sum) + currency, 0f);
        float startPrice = sharedPreferences.getFloat(getString(R.string.pref_simulator_deal_open_cost) + currency, 0f);
        float endPrice = sharedPreferences.getFloat(getString(R.string.pref_simulator_deal_close_cost) + currency, 0f);
        float profitLimit = sharedPreferences.getFloat(getString(R.string.pref_simulator_deal_profit) + currency, 0f);
        float lossLimit = sharedPreferences.getFloat(getString(R.string.pref_simulator_deal_loss) + currency, 0f);
        float commission = sharedPreferences.getFloat(getString(R.string.pref_simulator_deal_commission) + currency, 0f);
        float finalCommission = sharedPreferences.getFloat(getString(R.string.pref_simulator_deal_real_commission) + currency, 0f);
        String leverage = sharedPreferences.getString(getString(R.string.pref_simulator_deal_leverage) + currency, "");
        // A coefficient of 1 shows the bet as the plain sum. Any other coefficient appends the
        // stored leverage string in parentheses, e.g. a sum of 100 shows as "$ 100.0 x (L)", where
        // L is that string.
        int leverageCoef = sharedPreferences.getInt(getString(R.string.pref_simulator_deal_leverage_coef) + currency, 1);

        // Display data
        if (leverageCoef == 1)
            openBetText.setText("$ " + dealSum);
        else
            openBetText.setText("$ " + dealSum + " x (" + leverage + ")");

        // Prices show up to six decimals and the commission up to four, with trailing zeros
        // dropped. The commission label always gets a leading minus sign.
        startPriceText.setText(new DecimalFormat("##.######").format(startPrice));
        endPriceText.setText(new DecimalFormat("##.######").format(endPrice));
        profitLimitText.setText(String.valueOf(profitLimit));
        stopLossText.setText(String.valueOf(lossLimit));
        brokerCommissionText.setText("-" + new DecimalFormat("##.####").format(finalCommission));

        // A positive value counts as a profit; zero or a negative value takes the loss branch.
        // Both branches log the same event name and differ only in the result parameter, the texts
        // and the colour.
        if (value > 0) {

            // Firebase analytics
            AppController.getInstance().trackEvent("emulator", "emulator lot closed", "success");

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "emulator");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "emulator lot closed");
            bundle.putString("result", "success");

            analytics.logEvent("emulator_lot_closed", bundle);

            resultText.setText(getString(R.string.simulator_success));
            resultDealText.setText(getString(R.string.simulator_profit));
            // The format keeps at most two decimals, e.g. a value of 12.5 shows as "+ $12.5".
            profitText.setText("+ $" + new DecimalFormat("##.##").format(value));
            profitText.setTextColor(Color.parseColor("#54bf3b"));
            resultText.setTextColor(Color.parseColor("#54bf3b"));

        } else {

            // Firebase analytics
            AppController.getInstance().trackEvent("emulator", "emulator lot closed", "fail");

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "emulator");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "emulator lot closed");
            bundle.putString("result", "fail");

            analytics.logEvent("emulator_lot_closed", bundle);

            resultText.setText(getString(R.string.simulator_fail));
            resultDealText.setText(getString(R.string.simulator_loss));
            // The loss is negated so the number carries no sign of its own after the "- $" prefix,
            // e.g. -40 shows as "- $40".
            profitText.setText("- $" + new DecimalFormat("##.##").format(-1 * value));
            profitText.setTextColor(Color.parseColor("#f64742"));
            resultText.setTextColor(Color.parseColor("#f64742"));
        }

        // fill free capital
        float freeCapital = currentCapital + dealSum + value;
        // The stake comes back together with the signed result. With the default capital of 5000,
        // a deal sum of 100 and a value of -30, the stored and displayed capital becomes 5070.
        sharedPreferences.edit().putFloat(getString(R.string.pref_simulator_current_capital), freeCapital).apply();
        ((SimulatorActivity)context).showCapital(freeCapital);

        // button listeners
        goToDealsButton.setOnClickListener(new View.OnClickListener() {
            // Navigation back to the chart goes through the host activity, so this fragment does
            // not replace itself.
            @Override
            public void onClick(View v) {
                ((SimulatorActivity)context).openGraphicScreen();
            }
        });

        // Logs the broker-transition event, then opens the partner page in a browser with the
        // saved language passed as the lang query parameter.
        openDemoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Firebase analytics
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Переход на брокера");
                analytics.logEvent("Переход_на_брокера_emulator", bundle);

                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://partner.example/offer/?lang=" + language));
                startActivity(urlIntent);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference stops the fragment from holding on to the activity after it
        // detaches.
        context = null;
    }
}

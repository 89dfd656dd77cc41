/*
 * Builds the currency-pair selector screen of the simulator. Four pair rows act as tabs. Tapping a
 * row gives it the selected bottom border, clears the border on the other three and shows that
 * pair's label in the currency text. EUR/USD is selected when the view is first created.
 */
package com.daldatix.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldatix.app.R;

public class SimulatorFragment extends Fragment {

    private Spinner spinner;

    /**
     * At most one of these four rows carries the selected border at a time, and every click
     * handler below keeps it that way.
     */
    private RelativeLayout eurUsdLayout;
    private RelativeLayout usdJpyLayout;
    private RelativeLayout gbpUsdLayout;
    private RelativeLayout usdCadLayout;
    private LinearLayout sellLayout;
    private LinearLayout buyLayout;

    private TextView currencyText;
    private TextView percentText;
    private TextView sellValueText;
    private TextView buyValueText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_simulator, container, false);

        eurUsdLayout = (RelativeLayout) rootView.findViewById(R.id.layoutEurUsd);
        usdJpyLayout = (RelativeLayout) rootView.findViewById(R.id.layoutUsdJpy);
        gbpUsdLayout = (RelativeLayout) rootView.findViewById(R.id.layoutGbpUsd);
        usdCadLayout = (RelativeLayout) rootView.findViewById(R.id.layoutUsdCad);

        currencyText = (TextView) rootView.findViewById(R.id.textCurrency);
        percentText = (TextView) rootView.findViewById(R.id.textPercent);
        sellValueText = (TextView) rootView.findViewById(R.id.textSellValue);
        buyValueText = (TextView) rootView.findViewById(R.id.textBuyValue);

        spinner = (Spinner) rootView.findViewById(R.id.spinner);
        sellLayout = (LinearLayout) rootView.findViewById(R.id.linSell);
        buyLayout = (LinearLayout) rootView.findViewById(R.id.linBuy);

        // The initial state matches what the EUR/USD row's click handler sets, so the screen opens
        // as if that row had been tapped.
        eurUsdLayout.setBackgroundResource(R.drawable.border_bottom_selected);
        // Resource id 0 removes the background, which is how the unselected rows lose their
        // border.
        usdJpyLayout.setBackgroundResource(0);
        gbpUsdLayout.setBackgroundResource(0);
        usdCadLayout.setBackgroundResource(0);

        currencyText.setText("EUR/USD");

        // listeners
        eurUsdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                eurUsdLayout.setBackgroundResource(R.drawable.border_bottom_selected);
                usdJpyLayout.setBackgroundResource(0);
                gbpUsdLayout.setBackgroundResource(0);
                usdCadLayout.setBackgroundResource(0);

                // Only the label changes on selection; no stored value or preference is updated
                // here.
                currencyText.setText("EUR/USD");
            }
        });

        usdJpyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                eurUsdLayout.setBackgroundResource(0);
                usdJpyLayout.setBackgroundResource(R.drawable.border_bottom_selected);
                gbpUsdLayout.setBackgroundResource(0);
                usdCadLayout.setBackgroundResource(0);

                currencyText.setText("USD/JPY");
            }
        });

        gbpUsdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                eurUsdLayout.setBackgroundResource(0);
                usdJpyLayout.setBackgroundResource(0);
                gbpUsdLayout.setBackgroundResource(R.drawable.border_bottom_selected);
                usdCadLayout.setBackgroundResource(0);

                currencyText.setText("GBP/USD");
            }
        });

        usdCadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                eurUsdLayout.setBackgroundResource(0);
                usdJpyLayout.setBackgroundResource(0);
                gbpUsdLayout.setBackgroundResource(0);
                usdCadLayout.setBackgroundResource(R.drawable.border_bottom_selected);

                currencyText.setText("USD/CAD");
            }
        });

        sellLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        buyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}

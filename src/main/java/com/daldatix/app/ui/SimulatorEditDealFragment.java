/*
 * Lets the user adjust the profit limit and stop loss of the current currency's simulated deal in
 * steps of 50, then saves them to shared preferences. onCreateView reads the current currency and
 * both stored limits. The plus, minus and cancel buttons change only the in-memory fields and
 * their labels. The save button alone writes the limits under currency-suffixed keys and asks
 * SimulatorActivity to restore the chart screen.
 */
package com.daldatix.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daldatix.app.R;

public class SimulatorEditDealFragment extends Fragment {

    // data vars
    private int profitValue = 250;
    /**
     * Both limits start at 250 but are replaced by the stored values in onCreateView. They are
     * kept as whole numbers even though they are stored as floats.
     */
    private int lossValue = 250;
    private String currency = "";

    // layout vars
    private View rootView;
    private Context context;

    private TextView profitText;
    private TextView lossText;
    private Button profitMinusButton;
    private Button profitPlusButton;
    private Button profitCancelButton;
    private Button lossMinusButton;
    private Button lossPlusButton;
    private Button lossCancelButton;
    private Button saveButton;

    /**
     * No arguments are set; the currency comes from the saved current-currency preference instead.
     */
    public static SimulatorEditDealFragment newInstance() {
        SimulatorEditDealFragment fragment = new SimulatorEditDealFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Writes both limits under the same currency-suffixed keys that SimulatorCloseDealFragment
     * reads for its profit and stop-loss labels, then hands control back to the chart screen.
     */
    private void saveDeal() {

        SharedPreferences sharedPreferences = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putFloat(getString(R.string.pref_simulator_deal_profit) + currency, profitValue);
        editor.putFloat(getString(R.string.pref_simulator_deal_loss) + currency, lossValue);
        editor.apply();

        ((SimulatorActivity)context).restoreGraphicScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_simulator_edit_deal, container, false);

        profitText = (TextView) rootView.findViewById(R.id.textProfit);
        lossText = (TextView) rootView.findViewById(R.id.textLoss);
        profitMinusButton = (Button) rootView.findViewById(R.id.btnProfitMinus);
        profitPlusButton = (Button) rootView.findViewById(R.id.btnProfitPlus);
        profitCancelButton = (Button) rootView.findViewById(R.id.btnProfitCancel);
        lossMinusButton = (Button) rootView.findViewById(R.id.btnLossMinus);
        lossPlusButton = (Button) rootView.findViewById(R.id.btnLossPlus);
        lossCancelButton = (Button) rootView.findViewById(R.id.btnLossCancel);
        saveButton = (Button) rootView.findViewById(R.id.btnSave);

        // User data
        SharedPreferences sharedPreferences = context.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        // Load data
        currency = sharedPreferences.getString(getString(R.string.pref_simulator_current_currency), "eur/usd");
        // The stored floats are truncated to int, e.g. 262.7 becomes 262. Missing entries default
        // to 250.
        profitValue = (int) sharedPreferences.getFloat(getString(R.string.pref_simulator_deal_profit) + currency, 250f);
        lossValue = (int) sharedPreferences.getFloat(getString(R.string.pref_simulator_deal_loss) + currency, 250f);

        // Display data
        profitText.setText(String.valueOf(profitValue));
        lossText.setText(String.valueOf(lossValue));

        // Button listeners
        profitMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stepping stops when the value equals 0. Starting from a multiple of 50, such as
                // the default 250, this keeps the value between 0 and 500.
                if (profitValue != 0) {

                    profitValue = profitValue - 50;
                }

                profitText.setText(String.valueOf(profitValue));
            }
        });

        profitPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cap is checked by equality, e.g. 450 goes to 500, and further taps leave it
                // at 500.
                if (profitValue != 500) {

                    profitValue = profitValue + 50;
                }

                profitText.setText(String.valueOf(profitValue));
            }
        });

        profitCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel sets the limit straight to 0 without saving; the value is stored only
                // when save is tapped.
                profitValue = 0;
                profitText.setText(String.valueOf(profitValue));
            }
        });

        lossMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Applies the same stepping rule as the profit limit to the stop-loss value.
                if (lossValue != 0) {

                    lossValue = lossValue - 50;
                }

                lossText.setText(String.valueOf(lossValue));
            }
        });

        lossPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (lossValue != 500) {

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

        // This is the only listener that writes to preferences or leaves the screen.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveDeal();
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

        context = null;
    }
}

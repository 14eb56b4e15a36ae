/*
 * Shows the user's bonus and cashless balances as a simple list. onCreate asks BalanceProvider for
 * the data. The callback moves to the UI thread before refreshInfo rebuilds the list from the
 * result. Each balance appears only when its use flag is set. Follow-up lines about thresholds are
 * added depending on how the balance compares with its minimums.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.BalanceProvider;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class BalanceInfoActivity extends TaxiCallerActivity {

    /**
     * Tolerance for comparing money held as doubles, half of 0.01, so rounding noise does not flip
     * a threshold check.
     */
    private final double EPSILON = 0.005;

    private ListView mBalanceItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; in that case no layout or
        // request is set up.
        if (!isFinishing()) {
            setContentView(R.layout.activity_balance_info);
            BalanceProvider.instance().getInfo(this, new ApiWrapper.BalanceInfoListener() {
                @Override
                public void onResult(final BalanceProvider.BalanceInfo balanceInfo) {
                    // refreshInfo touches views, so it is posted to the UI thread whatever thread
                    // delivers the result.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshInfo(balanceInfo);
                        }
                    });
                }
            });

            mBalanceItems = (ListView) findViewById(R.id.balanceItems);
        }
    }

    private void refreshInfo(BalanceProvider.BalanceInfo balanceInfo) {
        List<String> balanceStrings = new ArrayList<String>();

        BalanceProvider.BalanceInfo.Bonus bonus = balanceInfo.getBonus();
        if (bonus.use()) {
            balanceStrings.add(getString(R.string.bonusBalanceFormat, bonus.getValue()));
            // Example: value 80, minimum 100. Since 80 < 99.995, it shows the minimum 100 and the
            // 20 still needed. Bonus amounts are not passed through the currency format.
            if (bonus.useMinimalValueForStart() && bonus.getValue() < bonus.getMinimalValueForStart() - EPSILON) {
                balanceStrings.add(getString(R.string.bonusBalanceForStartFormat, bonus.getMinimalValueForStart()));
                balanceStrings.add(getString(R.string.bonusBalanceLeftFormat, bonus.getMinimalValueForStart() - bonus.getValue()));
            }
        }

        BalanceProvider.BalanceInfo.Cashless cashless = balanceInfo.getCashless();
        String currencyFormat = Customization.getCurrencyFormat();
        if (cashless.use()) {
            balanceStrings.add(getString(R.string.cashlessBalanceFormat, String.format(currencyFormat, cashless.getValue())));
            // Reaching the start minimum within EPSILON still counts as not enough: value 100,
            // minimum 100 gives 100 < 100.005. Then the shortfall is shown only if
            // useMinimalValueForStart is set.
            if (cashless.getValue() < cashless.getMinimalValueForStart() + EPSILON) {
                if (cashless.useMinimalValueForStart()) {
                    balanceStrings.add(getString(R.string.cashlessBalanceForStartFormat, String.format(currencyFormat, cashless.getMinimalValueForStart())));
                    balanceStrings.add(getString(R.string.cashlessBalanceLeftFormat, String.format(currencyFormat, cashless.getMinimalValueForStart() - cashless.getValue())));
                }
            } else if (cashless.useMinimalValue()) {
                balanceStrings.add(getString(R.string.cashlessBalanceLimitFormat, String.format(currencyFormat, cashless.getMinimalValue())));
                balanceStrings.add(getString(R.string.cashlessBalanceAvailableFormat, String.format(currencyFormat, cashless.getValue() - cashless.getMinimalValue())));
            }
            if (cashless.useByDefault()) {
                balanceStrings.add(getString(R.string.balanceCashlessByDefault));
            }
        }

        // A new adapter replaces the list contents on every call.
        mBalanceItems.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_simple, balanceStrings));
    }

    @Override
    protected int getIgnoredMenuItemId() {

        return R.string.menuViewBalance;
    }

    @Override
    public boolean isSupportingActivity() {

        return true;
    }
}

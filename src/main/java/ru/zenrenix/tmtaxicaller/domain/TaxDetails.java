/*
 * Shows how a finished order was paid for: cash, cashless, bonus and bank card. setupView looks up
 * four value/prompt TextView pairs in the group layout, then calls updateView. updateView fills
 * the pairs from the order's statistics, so it needs setupView to have run first, or the fields
 * are still null. Each amount is formatted and wrapped in a shared template, and a pair is hidden
 * when its amount is zero. The part is visible only when the order's state code is "finished".
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class TaxDetails extends OrderPart {

    private TextView mBonusPrompt;

    private TextView mBonusValue;

    private TextView mCardPrompt;

    private TextView mCardValue;

    private TextView mCashPrompt;

    private TextView mCashValue;

    private TextView mCashlessPrompt;

    private TextView mCashlessValue;

    public TaxDetails(Context context, Order order) {

        super(context, order);
    }

    /**
     * No title and, from getImageResource, no icon resource (0); the layout from getGroupLayoutId
     * carries the content.
     */
    @Override
    protected String getTitle() {

        return null;
    }

    @Override
    public boolean isVisible() {

        return mOrder.getState().getCode().equals("finished");
    }

    @Override
    protected int getImageResource() {

        return 0;
    }

    @Override
    protected void setupView(View view) {

        mCashValue = (TextView) view.findViewById(R.id.cashValue);
        mCashPrompt = (TextView) view.findViewById(R.id.cashPrompt);

        mCashlessValue = (TextView) view.findViewById(R.id.cashlessValue);
        mCashlessPrompt = (TextView) view.findViewById(R.id.cashlessPrompt);

        mBonusValue = (TextView) view.findViewById(R.id.bonusValue);
        mBonusPrompt = (TextView) view.findViewById(R.id.bonusPrompt);

        mCardValue = (TextView) view.findViewById(R.id.cardValue);
        mCardPrompt = (TextView) view.findViewById(R.id.cardPrompt);

        updateView();
    }

    @Override
    public void updateView() {

        OrderStatistics.TaxDetailsInfo taxDetails = mOrder.getStatistics().getTaxDetails();

        // Cash, cashless and bank card use the configured currency format; bonus uses its own
        // bonus_format string.
        setTextAndVisibility(mCashValue, mCashPrompt, taxDetails.getCash());
        setTextAndVisibility(mCashlessValue, mCashlessPrompt, taxDetails.getCashless());
        setTextAndVisibility(mBonusValue, mBonusPrompt, mContext.getString(R.string.bonus_format), taxDetails.getBonus());
        setTextAndVisibility(mCardValue, mCardPrompt, taxDetails.getBankCard());
    }

    private void setTextAndVisibility(TextView valueView, TextView promptView, double value) {
        String currencyFormat = Customization.getCurrencyFormat();
        setTextAndVisibility(valueView, promptView, currencyFormat, value);
    }

    private void setTextAndVisibility(TextView valueView, TextView promptView, String format, double value) {
        // The amount is formatted first, then placed into tripTaxValueFormat. The text is set even
        // when the pair is about to be hidden.
        valueView.setText(mContext.getString(R.string.tripTaxValueFormat, String.format(format, value)));
        // Exact comparison with zero, so 0.001 stays visible. This method only hides views and
        // never makes them visible again.
        if (value == 0) {
            ViewUtils.setViewVisible(valueView, false);
            ViewUtils.setViewVisible(promptView, false);
        }
    }

    @Override
    protected int getGroupLayoutId() {
        return R.layout.group_item_tax_details;
    }
}

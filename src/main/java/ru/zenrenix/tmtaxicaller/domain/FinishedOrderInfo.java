/*
 * Shows the distance, time and total cost of a finished trip in group mode, and is visible only
 * while the order state code is "finished". setupView finds the three value views and fills them
 * right away. updateView reads the order statistics each time it runs, and it formats the cost
 * with the currency format from Customization before putting it into the localized template.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class FinishedOrderInfo extends OrderPart {
    private TextView mDistanceValue;
    private TextView mTimeValue;
    private TextView mTaxValue;

    public FinishedOrderInfo(Context context, Order order) {
        super(context, order);

        // Fixed to group mode when constructed.
        this.mMode = Mode.Group;
    }

    @Override
    protected String getTitle() {
        return mContext.getString(R.string.orderStateFinished);
    }

    @Override
    public boolean isVisible() {
        return mOrder.getState().getCode().equals("finished");
    }

    @Override
    protected int getImageResource() {
        return R.drawable.ic_big_car;
    }

    @Override
    protected void setupView(View view) {
        mDistanceValue = (TextView) view.findViewById(R.id.distanceValue);
        mTimeValue = (TextView) view.findViewById(R.id.timeValue);
        mTaxValue = (TextView) view.findViewById(R.id.taxValue);

        // The base setupView is not called here; finding the views and filling them is all the
        // setup this part does.
        updateView();
    }

    @Override
    public void updateView() {
        mDistanceValue.setText(mContext.getString(R.string.tripDistanceValueFormat, mOrder.getStatistics().getDistance()));
        mTimeValue.setText(mContext.getString(R.string.tripTimeValueFormat, mOrder.getStatistics().getTimeAsString()));

        String currencyFormat = Customization.getCurrencyFormat();
        // The cost is formatted twice: first with the currency pattern, then inside the trip tax
        // template.
        mTaxValue.setText(mContext.getString(R.string.tripTaxValueFormat, String.format(currencyFormat, mOrder.getStatistics().getFullTax())));
    }

    @Override
    protected int getGroupLayoutId() {
        return R.layout.group_item_finished_info;
    }
}

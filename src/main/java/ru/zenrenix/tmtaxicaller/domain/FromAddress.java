/*
 * The pickup address of an order, which adds entrance, apartment and comment details to the base
 * address. In card mode the header opens the address picker, and the summary or expand control
 * opens a details editor; each uses startActivityForResult with its own request code. The summary
 * text and layout depend on hasSummary, which needs card mode and address details enabled in
 * Customization. In card mode, visibility follows the order-wishes setting; in group mode it
 * follows the order state.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class FromAddress extends Address {
    private String mEntrance;
    private String mApartment;
    private String mComment;
    private View mExpandSummary;

    public FromAddress(Context context, Order order) {
        super(context, order);
    }

    public FromAddress(Context context, String source, Order order) {
        super(context, source, order);
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_item_with_summary;
    }

    @Override
    protected int getGroupLayoutId() {
        // Because hasSummary needs card mode, group mode always gets the layout without a summary.
        return hasSummary() ? R.layout.group_item_with_summary : R.layout.group_item_without_summary;
    }

    @Override
    public String getTitle() {
        String result;

        // With no address text, card mode shows the caption as a prompt and group mode shows
        // "value not specified".
        if (hasValue()) {
            result = getSource();
        } else {
            switch (mMode) {
            case Card:
                result = getCaption();
                break;
            case Group:
                result = mContext.getString(R.string.valueNotSpecified);
                break;
            default:
                result = null;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // With no summary the text is empty, which is always the case in group mode.
        if (!hasSummary()) {
            return "";
        }

        // When all three details are empty, the "without details" text stands in.
        if (StringUtils.isEmpty(mEntrance) && StringUtils.isEmpty(mApartment) && StringUtils.isEmpty(mComment)) {
            return withoutDetailString();
        } else {
            StringUtils.Builder result = new StringUtils.Builder();

            // Each detail is added only when it is non-empty, and the built text is capitalized.
            result.addLineIfNotEmpty(mContext, R.string.entranceFormat, mEntrance).addWithCommaAndSpaceIfNotEmpty(mContext, R.string.apartmentFormat, mApartment)
                    .addLineIfNotEmpty(mComment);

            return result.capitalize().build();
        }
    }

    public String withoutDetailString() {
        String result;
        // Only card mode has this text; in any other mode the result is null.
        switch (mMode) {
        case Card:
            result = mContext.getString(R.string.withoutDetails);

            break;
        default:
            result = null;
        }

        return result;
    }

    @Override
    protected void selectAddressFromList(Activity activity) {
        // FROM_ADDRESS_REQUEST picks the address. FROM_ADDRESS_DETAILS_REQUEST edits the details,
        // and the activity results must match on these codes.
        activity.startActivityForResult(ActivityUtils.getSelectFromAddressIntent(SelectAddressActivity.class, activity, this), ActivityUtils.FROM_ADDRESS_REQUEST);
    }

    private void selectAddressDetails(Activity activity) {
        activity.startActivityForResult(ActivityUtils.getFromAddressDetailsIntent(activity, this), ActivityUtils.FROM_ADDRESS_DETAILS_REQUEST);
    }

    @Override
    protected View.OnClickListener getSelectAddressDetailsHandler(final Activity activity) {
        // Group mode gets no details handler, so the summary listener is set to null.
        if (mMode == Mode.Card) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAddressDetails(activity);
                }
            };
        }

        return null;
    }

    @Override
    public boolean isVisible() {
        boolean result = true;

        switch (mMode) {
        case Card:
            // When all order wishes are hidden, the pickup card is hidden too.
            if (Customization.areAllOrderWishesHidden(mContext)) {
                result = false;
            }
            break;
        case Group:
            // In group mode the address shows while the order is in process or after it was
            // aborted.
            result = mOrder.getState().isInProcess() || mOrder.getState().getCode().equals("aborted");
        }

        return result;
    }

    public String getEntrance() {
        return mEntrance;
    }

    public String getApartment() {
        return mApartment;
    }

    public String getComment() {
        return mComment;
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_from;
    }

    @Override
    public boolean hasSummary() {
        // Needs both card mode and the address-details switch in Customization.
        return mMode == Mode.Card && Customization.canUseAddressDetails();
    }

    @Override
    protected void setupSelectAddressAction() {
        super.setupSelectAddressAction();

        // mExpandSummary, from setupView or setExpandSummary, must be non-null whenever a summary
        // is shown.
        if (hasSummary()) {
            mExpandSummary.setOnClickListener(getSelectAddressDetailsHandler((Activity) mContext));
        }
    }

    public void setEntrance(String entrance) {
        this.mEntrance = entrance;
    }

    public void setApartment(String apartment) {
        this.mApartment = apartment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

    public void setExpandSummary(View expandSummary) {
        mExpandSummary = expandSummary;
    }

    @Override
    protected void setupView(View view) {
        // Found before the base setup, because that setup calls setupControlsListeners, which
        // leads to setupSelectAddressAction attaching a listener to this view.
        mExpandSummary = view.findViewById(R.id.expandSummary);

        super.setupView(view);
    }

    @Override
    public String getCaption() {
        return mContext.getString(R.string.fromAddressTitle);
    }

    @Override
    public void updateView() {
        super.updateView();

        // Without a summary, the expand control and the group summary are hidden, each only if
        // that view exists.
        if (!hasSummary()) {
            if (mExpandSummary != null) {
                ViewUtils.setViewVisibleInHorizontalLayout(mExpandSummary, false);
            }

            if (getGroupSummary() != null) {
                ViewUtils.setViewVisible(getGroupSummary(), false);
            }
        }
    }

}

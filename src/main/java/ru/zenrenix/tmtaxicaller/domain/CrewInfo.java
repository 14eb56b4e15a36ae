/*
 * Shows the taxi crew assigned to an order: the car's mark and model as the title, its color as
 * the summary and its number in a separate text view. Car and Driver are inner classes, so Car can
 * reach the outer context for notification strings. Both are created once and filled through their
 * setters. The part is visible only in the four states from crew assignment to calculation, and
 * only when the car has a mark, model or number. An id of -1 means no crew is assigned.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

public class CrewInfo extends OrderPart {
    /**
     * -1 means no crew is assigned; see assigned().
     */
    private int mId = -1;
    /**
     * Created once and filled in place through setters, so a reference returned by getCar stays
     * current.
     */
    private final Car mCar = new Car();
    private final Driver mDriver = new Driver();
    private double mLatitude;
    private double mLongitude;

    @Override
    protected String getTitle() {
        return mCar.toString();
    }

    @Override
    protected boolean hasSummary() {
        // The summary is the car color, so it shows only when a color is set.
        return !StringUtils.isEmpty(getCar().getColor());
    }

    @Override
    public String toString() {
        return getCar().getColor();
    }

    @Override
    public boolean isVisible() {
        String orderState = mOrder.getState().getCode();

        // Both parts must hold. For example, state crew_at_place with only a number set is
        // visible, while state finished is never visible.
        return (orderState.equals("crew_assigned") || orderState.equals("crew_at_place") || orderState.equals("client_inside") || orderState
                .equals("calc_completed"))
                && (!StringUtils.isEmpty(mCar.getMark()) || !StringUtils.isEmpty(mCar.getModel()) || !StringUtils.isEmpty(mCar.getNumber()));
    }

    @Override
    protected int getGroupLayoutId() {
        return R.layout.group_crew_info;
    }

    @Override
    protected int getImageResource() {
        return R.drawable.ic_car;
    }

    @Override
    protected void setupView(View view) {
        // Must be found before updateView runs, because updateView writes to it without a null
        // check.
        mCarNumber = (TextView) view.findViewById(R.id.carNumber);

        super.setupView(view);
    }

    @Override
    public void updateView() {
        super.updateView();

        mCarNumber.setText(getCar().getNumber());
        // The number view is hidden when the number is null or empty.
        ViewUtils.setViewVisible(mCarNumber, !StringUtils.isEmpty(getCar().getNumber()));
    }

    public class Car {
        /**
         * Mark and model, separated by one space.
         */
        private static final String CAR_INFO_FORMAT = "%1$s %2$s";
        private String mColor;
        private String mMark;
        private String mModel;
        private String mNumber;

        public String getMark() {
            return mMark;
        }

        public void setMark(String mark) {
            this.mMark = mark;
        }

        public String getModel() {
            return mModel;
        }

        public void setModel(String model) {
            this.mModel = model;
        }

        public String getColor() {
            return mColor;
        }

        public void setColor(String color) {
            this.mColor = color;
        }

        public String getNumber() {
            return mNumber;
        }

        public void setNumber(String number) {
            this.mNumber = number;
        }

        public boolean isNull() {
            // True only when none of the four fields has been set, not even to an empty string.
            return mMark == null && mModel == null && mColor == null && mNumber == null;
        }

        /**
         * For example, mark "X" with no model formats as "X " and trim leaves "X".
         */
        @Override
        public String toString() {
            // An unset mark or model is left out.
            return String.format(CAR_INFO_FORMAT, StringUtils.isEmpty(getMark()) ? "" : getMark(), StringUtils.isEmpty(getModel()) ? "" : getModel()).trim();
        }

        /**
         * Two lines from resource formats: mark, model and color in the first, the number in the
         * second.
         */
        public String[] getNotificationStrings() {
            return new String[] {
                    mContext.getString(R.string.notificationCarInfoFormat1, getMark(), getModel(), getColor()),
                    mContext.getString(R.string.notificationCarInfoFormat2, getNumber()) };
        }

        /**
         * Null fields are equal to each other; a non-Car argument ends in an exception and returns
         * false. hashCode is not overridden.
         */
        @Override
        public boolean equals(Object o) {
            try {
                Car car = (Car) o;

                return TextUtils.equals(mMark, car.mMark) && TextUtils.equals(mModel, car.mModel) && TextUtils.equals(mColor, car.mColor)
                        && TextUtils.equals(mNumber, car.mNumber);
            } catch (Exception e) {
                return false;
            }
        }
    }

    public class Driver {
        private String mName;
        private String mPhone;

        public String getName() {
            return mName;
        }

        public void setName(String mName) {
            this.mName = mName;
        }

        public String getPhone() {
            return mPhone;
        }

        public void setPhone(String mPhone) {
            this.mPhone = mPhone;
        }
    }

    public CrewInfo(Context context, Order order) {
        super(context, order);
    }

    /**
     * Assigned in setupView and used by updateView.
     */
    private TextView mCarNumber;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public Car getCar() {
        return mCar;
    }

    public Driver getDriver() {
        return mDriver;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public boolean assigned() {
        // True once setId gives any value other than -1.
        return mId != -1;
    }
}

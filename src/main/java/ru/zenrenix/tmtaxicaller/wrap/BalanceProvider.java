/*
 * Keeps one shared copy of the customer's bonus and cashless balance, fetched through
 * ApiWrapper.getBalanceInfo, and answers whether either can be used. A needRefresh flag starts
 * true and is cleared at the start of every fetch. While the flag is false,
 * checkUseBonusOrCashless answers from the stored BalanceInfo without a request, and
 * setNeedRefresh(true) makes the next check fetch again. getInfo always fetches and passes true as
 * ApiWrapper's own refresh argument, while the check passes false.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

public class BalanceProvider {
    /**
     * Holds the last BalanceInfo delivered by ApiWrapper. It is null until the first result
     * arrives.
     */
    private BalanceInfo mBalanceInfo;

    private static BalanceProvider mInstance;

    /**
     * Creates the single shared instance lazily on first use.
     */
    public static BalanceProvider instance() {
        if (mInstance == null) {
            synchronized (BalanceProvider.class) {
                if (mInstance == null) {
                    mInstance = new BalanceProvider();
                }
            }
        }
        return mInstance;
    }

    /**
     * Starts true so that the first check performs a fetch.
     */
    private boolean mNeedRefresh = true;

    public boolean needRefresh() {
        return mNeedRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        mNeedRefresh = needRefresh;
    }

    /**
     * When the flag is false and no info has arrived yet, the answer is false. Because the flag is
     * cleared as a fetch starts, a check made while that fetch is still pending also answers from
     * the old value.
     */
    public void checkUseBonusOrCashless(final Context context, final UsingResult usingResult) {
        if (!needRefresh()) {
            boolean use = false;
            if (mBalanceInfo != null) {
                use = mBalanceInfo.use();
            }
            usingResult.onResult(use);
            return;
        }
        refresh(context, false, new ApiWrapper.BalanceInfoListener() {
            @Override
            public void onResult(BalanceInfo balanceInfo) {
                // refresh's callback has already stored the result in mBalanceInfo before this
                // runs, so this reads the same value. A null result gives false.
                boolean use = mBalanceInfo == null ? false : mBalanceInfo.use();
                usingResult.onResult(use);
            }
        });
    }

    /**
     * Always goes to the network, and also updates the stored info and clears the flag.
     */
    public void getInfo(Context context, ApiWrapper.BalanceInfoListener balanceInfoListener) {
        refresh(context, true, balanceInfoListener);
    }

    private void refresh(Context context, boolean needRefresh, final ApiWrapper.BalanceInfoListener balanceInfoListener) {
        // The flag is cleared when the request is issued, not when the answer arrives.
        setNeedRefresh(false);
        ApiWrapper.getBalanceInfo(context, needRefresh, new ApiWrapper.BalanceInfoListener() {
            @Override
            public void onResult(BalanceInfo balanceInfo) {
                // The result is stored before it is forwarded, so the listener and later checks
                // see the same value.
                mBalanceInfo = balanceInfo;
                balanceInfoListener.onResult(mBalanceInfo);
            }
        });
    }

    public static class BalanceInfo {
        private Bonus mBonus;

        public Bonus getBonus() {
            return mBonus;
        }

        private Cashless mCashless;

        public Cashless getCashless() {
            return mCashless;
        }

        public BalanceInfo(Bonus bonus, Cashless cashless) {
            mBonus = bonus;
            mCashless = cashless;
        }

        /**
         * Needs both Bonus and Cashless to be present. For example, bonus use false, cashless
         * default false and a cashless value of 150.0 gives true.
         */
        public boolean use() {
            return getBonus().use() || getCashless().use();
        }

        public static class Bonus {
            private boolean mUse;

            public boolean use() {
                return mUse;
            }

            private boolean mUseMinimalValueForStart;

            public boolean useMinimalValueForStart() {
                return mUseMinimalValueForStart;
            }

            private double mMinimalValueForStart;

            public double getMinimalValueForStart() {
                return mMinimalValueForStart;
            }

            private double mValue;

            public double getValue() {
                return mValue;
            }

            public Bonus(boolean use, boolean useMinimalValueForStart, double minimalValueForStart, double value) {
                mUse = use;
                mUseMinimalValueForStart = useMinimalValueForStart;
                mMinimalValueForStart = minimalValueForStart;
                mValue = value;
            }
        }

        public static class Cashless {
            private boolean mUseByDefault;

            public boolean use() {
                // Cashless counts as usable when it is on by default or its balance is positive. A
                // value of 0.0 with the flag off gives false.
                return useByDefault() || getValue() > 0.0;
            }

            public boolean useByDefault() {
                return mUseByDefault;
            }

            private boolean mUseMinimalValueForStart;

            public boolean useMinimalValueForStart() {
                return mUseMinimalValueForStart;
            }

            private double mMinimalValueForStart;

            public double getMinimalValueForStart() {
                return mMinimalValueForStart;
            }

            private boolean mUseMinimalValue;

            public boolean useMinimalValue() {
                return mUseMinimalValue;
            }

            private double mMinimalValue;

            public double getMinimalValue() {
                return mMinimalValue;
            }

            private double mValue;

            public double getValue() {
                return mValue;
            }

            public Cashless(boolean use, boolean useMinimalValueForStart, double minimalValueForStart, boolean useMinimalValue, double minimalValue, double value) {
                // The constructor's use argument is kept as the default flag. use() combines that
                // flag with the balance.
                mUseByDefault = use;
                mUseMinimalValueForStart = useMinimalValueForStart;
                mMinimalValueForStart = minimalValueForStart;
                mUseMinimalValue = useMinimalValue;
                mMinimalValue = minimalValue;
                mValue = value;
            }
        }
    }

    /**
     * Receives the combined answer from checkUseBonusOrCashless.
     */
    public interface UsingResult {
        void onResult(boolean use);
    }
}

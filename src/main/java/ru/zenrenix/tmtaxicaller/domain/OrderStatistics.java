/*
 * Holds the results of a trip as plain values: the full price, how it splits by payment method,
 * the trip time and the distance. Nothing here is computed; callers set each value and read it
 * back, and the time is returned only as text formatted by DateTimeUtils.
 */
package ru.zenrenix.tmtaxicaller.domain;

import ru.zenrenix.tmtaxicaller.utils.DateTimeUtils;

/**
 * Итоги поездки: стоимость с разбивкой по способам оплаты, время и расстояние.
 */
public class OrderStatistics {

	/**
	 * Сколько оплачено наличными, безналом, бонусами и картой.
	 */
	public static class TaxDetailsInfo {
		/**
		 * Amounts start at 0, so a payment method that is never set reads as zero.
		 */
		private double mCash;
		private double mCashless;
		private double mBonus;
		private double mBankCard;

		public double getCash() {
			return mCash;
		}

		public void setCash(double value) {
			mCash = value;
		}

		public double getCashless() {
			return mCashless;
		}

		public void setCashless(double value) {
			mCashless = value;
		}

		public double getBonus() {
			return mBonus;
		}

		public void setBonus(double value) {
			mBonus = value;
		}

		public double getBankCard() {
			return mBankCard;
		}

		public void setBankCard(double value) {
			mBankCard = value;
		}
	}

	/**
	 * The full price is stored on its own and is not checked against the sum of the details.
	 */
	private double mFullTax;
	/**
	 * Starts as an empty details object, so getTaxDetails is not null until setTaxDetails replaces
	 * it.
	 */
	private TaxDetailsInfo mTaxDetails = new TaxDetailsInfo();
	// время поездки в секундах
	private int mTime;
	private int mDistance;

	public double getFullTax() {
		return mFullTax;
	}

	public void setFullTax(double value) {
		mFullTax = value;
	}

	public TaxDetailsInfo getTaxDetails() {
		return mTaxDetails;
	}

	public void setTaxDetails(TaxDetailsInfo value) {
		mTaxDetails = value;
	}

	public void setTime(int value) {
		mTime = value;
	}

	public String getTimeAsString() {
		// Formats the seconds stored in mTime into text.
		return DateTimeUtils.formatTimeSpan(mTime);
	}

	public int getDistance() {
		return mDistance;
	}

	public void setDistance(int value) {
		mDistance = value;
	}
}

/*
 * Enums for the billing service's reply codes and order states, each looked up from an int by
 * position, with a fixed answer for numbers outside the range.
 */
package com.draderel.subwaysurf;

/**
 * Codes the store's billing service answers with, in the order of their numeric values.
 */
public class Consts
{
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		// Unknown values read as RESULT_ERROR.
		public static ResponseCode valueOf(int index) {
			// Lookup follows declaration order, so reordering the constants changes their meaning:
			// 0 gives RESULT_OK, 6 gives RESULT_ERROR, and -1 or 7 also give RESULT_ERROR.
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				// Out-of-range states such as 3 or -1 read as CANCELED.
				return CANCELED;
			}
			return values[index];
		}
	}
}

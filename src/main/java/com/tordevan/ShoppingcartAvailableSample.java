package com.tordevan;

/**
 * The cart's free samples (presents) that the buyer may pick, up to the block's maximum.
 */
public class ShoppingcartAvailableSample {

	/**
	 * One sample. mImageUrl is a full URL; mIsSelected is the buyer's pick, sent with the order as
	 * its sku id.
	 */
	public static class SampleItem extends ProductItemBaseViewTypeHelper.ProductInfoItemData {
		private static final long serialVersionUID = 5260714924391852276L;
		/** The sample's own id, sent as a "presentIds" entry of the order. */
		public int mSampleId;
	}
}

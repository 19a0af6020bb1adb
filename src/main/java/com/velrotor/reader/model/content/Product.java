/*
 * Serializable value object pairing a product id with a type string; both can be replaced after
 * construction. The constants hold key names and type values that other code compares against.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;

public class Product implements Serializable {
	/**
	 * Type values for getType(); Provisional's test entries use the "singleissue" and
	 * "subscription" strings literally rather than these constants.
	 */
	public static final String MANAGED = "manage";
	public static final String SUBSCRIPTION = "subscription";
	public static final String SINGLEISSUE = "singleissue";
	public static final String PRODUCTS = "products";
	public static final String PRODUCT = "product";

    public static final String PRODUCT_ID = "product_id";
	public static final String SUBSCRIPTION_POSTFIX = "_parent";
	public static final String TYPE = "type";

    private String mProductId;
	private String mType;

    public Product(String productId, String type) {
        this.mProductId = productId;
        this.mType = type;
    }

    public String getProductId() {
        return mProductId;
    }
    public void  setProductId(String productId){
	    this.mProductId = productId;
    }
	public String getType() { return mType; }

	public void setType(String type) { this.mType = type; }
}

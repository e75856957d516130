/*
 * Mutable SKU record: skuID starts as an empty string, while type and price start null.
 */
package com.selverix.blur.model;

public class BillingSkuDetails
{

  public String skuID;

  public String skuType;

  public String skuPrice;


  public BillingSkuDetails() {
    this.skuID = "";
  }

}

/*
 * Mutable purchase record: the token and order ID start as empty strings, skuID starts null and
 * purchaseTime starts at 0.
 */
package com.selverix.blur.model;

public class BillingPurchaseDetails
{

  public String purchaseToken;

  public String orderID;

  public String skuID;

  public long purchaseTime;


  public BillingPurchaseDetails() {
    this.purchaseToken = "";
    this.orderID = "";
  }

}

// Stand-in for Braintree (payment service): a test builds one for a chosen card.
package com.braintreepayments.api.models;

public class PaymentMethodNonce implements java.io.Serializable {
  private final String nonce, typeLabel, description;
  public PaymentMethodNonce(String n, String t, String d) { nonce = n; typeLabel = t; description = d; }
  public String getNonce() { return nonce; }
  public String getTypeLabel() { return typeLabel; }
  public String getDescription() { return description; }
}

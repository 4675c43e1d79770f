// Stand-in for Braintree drop-in (payment service); one framework icon for all types.
package com.braintreepayments.api.dropin.utils;

public enum PaymentMethodType {
  VISA("Visa"), MASTERCARD("MasterCard"), AMEX("American Express"), PAYPAL("PayPal"), UNKNOWN("Unknown");
  private final String label;
  PaymentMethodType(String l) { label = l; }
  public int getDrawable() { return android.R.drawable.ic_menu_agenda; }
  public static PaymentMethodType forType(String l) {
    for (PaymentMethodType t : values()) if (t.label.equalsIgnoreCase(l)) return t;
    return UNKNOWN;
  }
}

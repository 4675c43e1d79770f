// Stand-in for Braintree drop-in (payment service): takes no payment, returns cancelled; manifest must declare it.
package com.braintreepayments.api.dropin;

public class DropInActivity extends android.app.Activity {
  public static final String EXTRA_ERROR = "com.braintreepayments.api.dropin.EXTRA_ERROR";
  @Override protected void onCreate(android.os.Bundle b) {
    super.onCreate(b);
    setResult(RESULT_CANCELED);
    finish();
  }
}

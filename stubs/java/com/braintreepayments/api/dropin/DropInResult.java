// Stand-in for Braintree drop-in (payment service): no saved card; only a test sets a nonce.
package com.braintreepayments.api.dropin;

import android.os.*;
import com.braintreepayments.api.dropin.utils.PaymentMethodType;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class DropInResult implements Parcelable {
  public static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";
  public interface DropInResultListener { void onResult(DropInResult r); void onError(Exception e); }
  private PaymentMethodNonce nonce;
  public DropInResult paymentMethodNonce(PaymentMethodNonce n) { nonce = n; return this; }
  public PaymentMethodType getPaymentMethodType() { return nonce == null ? null : PaymentMethodType.forType(nonce.getTypeLabel()); }
  public PaymentMethodNonce getPaymentMethodNonce() { return nonce; }
  public static void fetchDropInResult(android.app.Activity a, String token, DropInResultListener l) {
    // Always posts onResult(null) and ignores the activity and token, unlike the library, which
    // looks up the customer's last payment method.
    new Handler(Looper.getMainLooper()).post(() -> l.onResult(null));
  }
  public int describeContents() { return 0; }
  public void writeToParcel(Parcel p, int f) { p.writeSerializable(nonce); }
  public static final Creator<DropInResult> CREATOR = new Creator<DropInResult>() {
    public DropInResult createFromParcel(Parcel p) { return new DropInResult().paymentMethodNonce((PaymentMethodNonce) p.readSerializable()); }
    public DropInResult[] newArray(int n) { return new DropInResult[n]; }
  };
}

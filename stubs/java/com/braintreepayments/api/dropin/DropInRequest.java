// Stand-in for Braintree drop-in (payment service): opens the stand-in DropInActivity.
package com.braintreepayments.api.dropin;

import android.content.*;

public class DropInRequest {
  private String token;
  private boolean vault;
  public DropInRequest clientToken(String t) { token = t; return this; }
  public DropInRequest vaultManager(boolean v) { vault = v; return this; }
  public Intent getIntent(Context c) { return new Intent(c, DropInActivity.class).putExtra("client_token", token).putExtra("vault_manager", vault); }
}

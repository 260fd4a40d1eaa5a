// Stand-in for the Square Point of Sale SDK (com.squareup.sdk.pos), which the registry does not
// serve: it hands a charge to the Point of Sale app and reads the app's answer. The app is the
// boundary: without it installed, createChargeIntent() fails as the SDK does. The currencies of a charge.
package com.squareup.sdk.pos;

public enum CurrencyCode { USD, CAD, GBP, EUR, AUD, JPY }

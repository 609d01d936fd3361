// Stand-in for the Google Mobile Ads SDK, which is not served here: the status handed on
// completion of MobileAds.initialize.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

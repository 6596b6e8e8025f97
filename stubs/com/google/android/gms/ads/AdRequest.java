// Stand-in for the ad service's ad request: the ad service is not rebuilt here. It carries
// nothing; it only lets the app build a request and hand it to AdView.loadAd.
package com.google.android.gms.ads;

public class AdRequest {

  public static class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}

/*
 * Stand-in for the admobadapter library's NativeExpressAdViewHolder (not served here): holds the ad
 * view of an ad row.
 */
package admobadapter.expressads;

import com.google.android.gms.ads.NativeExpressAdView;

public class NativeExpressAdViewHolder {

    private final NativeExpressAdView adView;

    NativeExpressAdViewHolder(NativeExpressAdView adView) {
        this.adView = adView;
    }

    public NativeExpressAdView getAdView() {
        return adView;
    }
}

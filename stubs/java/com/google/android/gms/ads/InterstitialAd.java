/*
 * Stand-in for play-services-ads' InterstitialAd (not served by any registry). There is no ad
 * network here: loadAd "loads" at once and reports onAdLoaded; show puts up a plain placeholder
 * dialog in place of the ad, and closing it reports onAdClosed.
 */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class InterstitialAd {
    private final Context mContext;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * The request is ignored and no ad unit ID is needed; the real loadAd throws
     * IllegalStateException without one.
     */
    public void loadAd(AdRequest request) {
        mLoaded = true;
        if (mAdListener != null) {
            mAdListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        new AlertDialog.Builder(mContext)
                .setTitle("Ad")
                .setMessage(mAdUnitId)
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (mAdListener != null) {
                            mAdListener.onAdClosed();
                        }
                    }
                })
                .show();
    }
}

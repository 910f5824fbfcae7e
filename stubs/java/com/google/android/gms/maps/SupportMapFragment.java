// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps for Android): a support
// Fragment showing the stand-in GoogleMap as a plain view. getMapAsync hands the map to the callback
// on the main thread, after the call returns (callbacks still pending when the fragment is
// destroyed are dropped).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDestroyed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        mMap.attachView(view);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }
}

// Stand-in for Google Maps' SupportMapFragment (a map renderer, not rebuilt here): a support
// Fragment whose view is a plain FrameLayout with a light background. It draws no map and no
// markers. Each view gets a fresh GoogleMap that only keeps state (markers, camera).
// getMapAsync hands that map to the callback on the main thread: posted at once when the view
// exists, otherwise once onViewCreated runs.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    /** A light grey close to an empty map's land colour. */
    private static final int BACKGROUND_COLOR = 0xFFE8E6E1;

    private final Handler iMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> iPendingCallbacks = new ArrayList<>();
    @Nullable private GoogleMap iMap;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(BACKGROUND_COLOR);
        iMap = new GoogleMap(inflater.getContext().getResources().getDisplayMetrics().density);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverPendingCallbacks();
    }

    @Override
    public void onDestroyView() {
        iMap = null;
        super.onDestroyView();
    }

    /** Must be called on the main thread, like the real one. */
    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        iPendingCallbacks.add(callback);
        if (getView() != null) {
            deliverPendingCallbacks();
        }
    }

    private void deliverPendingCallbacks() {
        iMainHandler.post(() -> {
            // The view may be gone by now; the callbacks then wait for the next onViewCreated.
            if (iMap == null) {
                return;
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<>(iPendingCallbacks);
            iPendingCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(iMap);
            }
        });
    }
}

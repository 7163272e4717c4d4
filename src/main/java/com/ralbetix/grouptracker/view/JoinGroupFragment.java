/*
 * Lets the user join a group either by typing an invite code or by scanning a QR code with the
 * camera, and hands each request to the host activity. When the view is created it binds the
 * views, sets up upper-case entry and a QR-only decoder, then asks for camera permission: a grant
 * turns scanning on, a denial turns it off and shows a toast. The iEnableScanning flag decides
 * whether onResume restarts the scanner, while onPause always pauses it. Each join request is a
 * Completable from FragmentListener held in iJoinSubscription: scanning pauses when it is
 * subscribed and comes back after it ends, and a new request disposes the previous one.
 */
package com.ralbetix.grouptracker.view;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.logic.FragmentTraits;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class JoinGroupFragment extends BaseFragment {

    /**
     * Contract the host activity must meet, checked in onAttach; the fragment subscribes to each
     * returned Completable and disposes it in onDestroyView or when a newer request replaces it.
     */
    public interface FragmentListener {
        @NonNull
        Completable onJoinGroupRequestedWithInviteCode(@NonNull String inviteCode);
        @NonNull
        Completable onJoinGroupRequestedWithLink(@NonNull String link);
    }

    private FragmentListener iListener;

    /**
     * Starts as an empty disposable so that dispose() can be called before any request exists,
     * both here and in onDestroyView.
     */
    private Disposable iJoinSubscription = Disposables.empty();
    private Disposable iPermissionsRequestSubscription = Disposables.empty();

    /**
     * Set to false while a join request runs or after permission is denied, so onResume and the
     * end of a request do not restart the camera in those states.
     */
    private boolean iEnableScanning = true;

    /**
     * Surface found inside iScannerView in setupView and used only on the pause path to stop
     * decoding; it is cleared in onDestroyView together with the bound views.
     */
    private BarcodeView iBarcodeView;


    @BindView(R.id.qr_code_edit)
    protected InteractiveEditText iBarcodeText;

    @BindView(R.id.view_barcode)
    protected CompoundBarcodeView iScannerView;

    @BindView(R.id.progress_bar)
    protected ProgressBar iProgressBar;

    @BindView(R.id.container)
    protected View iContainer;

    private Unbinder iUnbinder;


    public static JoinGroupFragment newInstance() {
        JoinGroupFragment fragment = new JoinGroupFragment();
        FragmentTraits.setTitleIdToFragment(fragment, R.string.join_group_fragment_title);
        return fragment;
    }

    /**
     * Passes each decoded text to onQrCodeScanned and ignores candidate result points.
     */
    private BarcodeCallback iBarcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(@NonNull BarcodeResult result) {
            onQrCodeScanned(result.getText());
        }
        @Override
        public void possibleResultPoints(@NonNull List<ResultPoint> resultPoints) {}
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement FragmentListener fails at once with an
        // IllegalArgumentException naming both classes.
        Preconditions.checkArgument(context instanceof FragmentListener,
                "%s must implement %s", context.getClass(), FragmentListener.class);
        iListener = (FragmentListener) context;
    }


    @Override
    public @Nullable View onCreateView(@NonNull final LayoutInflater inflater,
                                final @Nullable ViewGroup parent,
                                final @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join_group, parent, false);
    }


    @Override
    public void onViewCreated(@NonNull final View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding must come before setupView, which uses the bound views; the Unbinder is kept so
        // that onDestroyView can release them.
        iUnbinder = ButterKnife.bind(this, view);

        setupView();

        // Runs each time the view is created, so scanning starts only once the permission result
        // arrives.
        requestPermissionsIfNeeded();
    }


    @Override
    public void onResume() {
        super.onResume();

        resumeScanningIfPossible();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Pauses without clearing iEnableScanning, so the next onResume starts scanning again.
        resumeOrPauseScanning(false);
    }


    @Override
    public void onDestroyView() {
        // Disposing both subscriptions before unbinding stops their callbacks from running against
        // views that are about to be nulled.
        iPermissionsRequestSubscription.dispose();
        iJoinSubscription.dispose();
        iBarcodeView = null;
        iBarcodeText.setOnEditorActionListener(null);
        iUnbinder.unbind();

        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        iListener = null;

        super.onDetach();
    }


    private void setupView() {
        // Returning true consumes every editor action, but only Done submits the current text.
        iBarcodeText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onInviteCodeEntered(iBarcodeText.getText().toString());
            }
            return true;
        });
        iBarcodeText.setTextInteractionListener(this::onInviteCodeEntered);
        setUpperCase(iBarcodeText);

        // Restricting the decoder to QR_CODE means other barcode formats are never reported to
        // iBarcodeCallback.
        Set<BarcodeFormat> barcodeFormats = Collections.singleton(BarcodeFormat.QR_CODE);
        iScannerView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(barcodeFormats));
        iBarcodeView = iScannerView.findViewById(R.id.zxing_barcode_surface);
    }


    /**
     * Adds AllCaps after the existing filters instead of replacing them; with one existing filter
     * the new array has length 2 and AllCaps sits at index 1.
     */
    private void setUpperCase(@NonNull final EditText editText) {
        InputFilter[] filters = editText.getFilters();
        InputFilter[] inputFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, inputFilters, 0, filters.length);
        inputFilters[filters.length] = new InputFilter.AllCaps();
        editText.setFilters(inputFilters);
    }


    private void resumeScanningIfPossible() {
        // The isResumed check keeps the camera off when a permission result or a finished request
        // arrives while the fragment is paused.
        if (iEnableScanning && isResumed()) {
            resumeOrPauseScanning(true);
        }
    }


    private void enableScanningAndResumeIfPossible() {
        iEnableScanning = true;
        resumeScanningIfPossible();
    }


    private void disableScanningAndPause() {
        iEnableScanning = false;
        resumeOrPauseScanning(false);
    }


    /**
     * Resuming registers the continuous callback before starting the camera; pausing waits for the
     * camera to stop and then stops decoding on the inner surface.
     */
    private void resumeOrPauseScanning(final boolean aShouldResume) {
        if (aShouldResume) {
            iScannerView.decodeContinuous(iBarcodeCallback);
            iScannerView.resume();
        } else {
            iScannerView.pauseAndWait();
            iBarcodeView.stopDecoding();
        }
    }


    private void onInviteCodeEntered(@NonNull final String aInviteCode) {
        // Null or empty text sends no request and leaves any pending request running.
        if (Strings.isNullOrEmpty(aInviteCode)) {
            return;
        }

        // Disposing first keeps at most one join request alive; because scans use the same field,
        // a typed code cancels a pending scanned link and the other way round.
        iJoinSubscription.dispose();
        // Scanning pauses on subscribe so no further scans fire during the request, and returns
        // after either completion or error; errors are only logged through Timber.
        iJoinSubscription = iListener.onJoinGroupRequestedWithInviteCode(aInviteCode)
                .doOnSubscribe(disposable -> disableScanningAndPause())
                .doAfterTerminate(this::enableScanningAndResumeIfPossible)
                .subscribe(() -> {
                }, Timber::e);
    }


    private void onQrCodeScanned(@NonNull final String aLink) {
        if (Strings.isNullOrEmpty(aLink)) {
            return;
        }

        iJoinSubscription.dispose();
        iJoinSubscription = iListener.onJoinGroupRequestedWithLink(aLink)
                .doOnSubscribe(disposable -> disableScanningAndPause())
                .doAfterTerminate(this::enableScanningAndResumeIfPossible)
                .subscribe(() -> {
                }, Timber::e);
    }


    private void requestPermissionsIfNeeded() {
        iPermissionsRequestSubscription.dispose();

        // The flatMap turns a denial into an error, so a denial and a failed request both reach
        // the same error handler.
        iPermissionsRequestSubscription = new RxPermissions(requireActivity())
                .request(Manifest.permission.CAMERA)
                .flatMap(granted -> {
                    if (granted) {
                        return Observable.just(true);
                    } else {
                        return Observable.error(new RuntimeException(
                                "Camera permission is not granted"));
                    }
                })
                .subscribe(
                        (granted) -> enableScanningAndResumeIfPossible(),
                        (error) -> {
                            // Clearing the flag here keeps onResume from restarting the camera
                            // without permission.
                            disableScanningAndPause();
                            Toast.makeText(getContext(),
                                    R.string.error_runtime_permissions_revoked,
                                    Toast.LENGTH_LONG).show();
                        }
                );
    }
}

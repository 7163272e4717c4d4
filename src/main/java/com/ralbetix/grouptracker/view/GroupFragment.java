/*
 * Offers create-group and join-group buttons and forwards each press to the hosting activity,
 * which must implement FragmentListener and returns a Completable for the action. Clicks are
 * throttled, accepted only while the fragment is resumed, and dropped while an earlier action
 * runs. The shared iActionInProgress flag set through blockButtons lets only one action of either
 * button run at a time. All click subscriptions and the view unbinding share one
 * CompositeDisposable, which is cleared in onDestroyView.
 */
package com.ralbetix.grouptracker.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.jakewharton.rxbinding2.view.RxView;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.logic.FragmentTraits;

import io.reactivex.Completable;
import io.reactivex.CompletableTransformer;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposables;

import java.util.concurrent.TimeUnit;

public class GroupFragment extends BaseFragment {

    /**
     * Implemented by the host activity. Each method returns the work for one button, and the
     * fragment ignores further presses until that work completes or fails.
     */
    public interface FragmentListener {

        @NonNull
        Completable onCreateGroupRequested();

        @NonNull
        Completable onJoinGroupRequested();
    }

    @BindView(R.id.create_group_button)
    protected Button iCreateGroupButton;

    @BindView(R.id.join_group_button)
    protected Button iJoinGroupButton;

    @Nullable
    private FragmentListener iListener;

    @NonNull
    private final CompositeDisposable iDisposables = new CompositeDisposable();

    /**
     * True from subscription to a listener Completable until it terminates; read by
     * clicksThrottled on the main thread.
     */
    private boolean iActionInProgress = false;

    public GroupFragment() {
        // Required empty public constructor
    }

    public static GroupFragment newInstance() {

        GroupFragment fragment = new GroupFragment();
        FragmentTraits.setTitleIdToFragment(fragment, R.string.group_fragment_title);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Fails fast with IllegalArgumentException when the host does not implement
        // FragmentListener, naming both classes in the message.
        Preconditions.checkArgument(context instanceof FragmentListener, "%s must implement %s", context.getClass(), FragmentListener.class);
        iListener = (FragmentListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_group, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Unbinder unbinder = ButterKnife.bind(this, view);
        // The unbinder is wrapped as a disposable, so clearing iDisposables in onDestroyView also
        // nulls the bound buttons.
        iDisposables.add(Disposables.fromAction(unbinder::unbind));
        setupView();
    }

    @Override
    public void onDestroyView() {

        iDisposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        iListener = null;
        super.onDetach();
    }

    private void setupView() {

        // switchMapCompletable would cancel a running action when a new click arrives, but the
        // in-progress filter stops clicks from reaching it until the action ends.
        iDisposables.add(clicksThrottled(iCreateGroupButton)
                .switchMapCompletable(o -> iListener.onCreateGroupRequested().compose(blockButtons()))
                .subscribe());

        iDisposables.add(clicksThrottled(iJoinGroupButton)
                .switchMapCompletable(o -> iListener.onJoinGroupRequested().compose(blockButtons()))
                .subscribe());
    }

    @NonNull
    private Observable<Object> clicksThrottled(@NonNull View view) {

        // throttleFirst passes the first click and ignores others for 500 ms; for example, taps at
        // 0, 200 and 600 ms let through 0 and 600. takeWhile completes the stream at the first
        // click seen while not resumed.
        return RxView.clicks(view)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .takeWhile(o -> isResumed())
                .filter(unit -> !iActionInProgress);
    }

    @NonNull
    private CompletableTransformer blockButtons() {

        // The flag is raised when the action is subscribed and cleared after it completes or
        // errors.
        return completable -> completable
                .doOnSubscribe(disposable -> iActionInProgress = true)
                .doAfterTerminate(() -> iActionInProgress = false);
    }
}

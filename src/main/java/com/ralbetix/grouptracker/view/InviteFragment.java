/*
 * Shows the invite for the user's current group. It takes the UsersService from the host's
 * IServiceLocator, waits for the current user and then the first joined group, and renders the
 * invite link as a QR image along with the invite code. A progress bar replaces the content while
 * loading. The share menu action appears only once iCurrentGroup is set and sends the invite link
 * as a text share intent. The load is retried on each 15-second timeout, and its subscription is
 * disposed together with the view.
 */
package com.ralbetix.grouptracker.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.zxing.WriterException;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.helpers.QrHelper;
import com.ralbetix.grouptracker.logic.FragmentTraits;
import com.ralbetix.grouptracker.logic.data.IServiceLocator;
import com.ralbetix.grouptracker.logic.data.UsersService;
import com.ralbetix.grouptracker.logic.data.models.Group;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class InviteFragment extends BaseFragment {

    @BindView(R.id.short_code_text)
    protected TextView iShortCodeText;

    @BindView(R.id.qr_code_image)
    protected ImageView iQrImageView;

    @BindView(R.id.qr_code_selectable_text)
    protected TextView iCodeSelectable;

    @BindView(R.id.container)
    protected View iContainer;

    @BindView(R.id.progress_bar)
    protected ProgressBar iProgress;

    @Nullable
    private Unbinder iUnbinder;

    /**
     * Set in onAttach from the host and cleared in onDetach, so the load in setupView runs only
     * while the fragment is attached.
     */
    @Nullable
    private UsersService iUsersService;

    /**
     * Null until the first group arrives; onPrepareOptionsMenu bases the share item's visibility
     * on it.
     */
    @Nullable
    private Group iCurrentGroup;

    @NonNull
    private Disposable iJoinGroupSubscription = Disposables.empty();

    public InviteFragment() {
        // Required empty public constructor
    }

    public static InviteFragment newInstance() {
        Bundle args = new Bundle();
        InviteFragment fragment = new InviteFragment();
        fragment.setArguments(args);
        FragmentTraits.setTitleIdToFragment(fragment, R.string.invite_fragment_title);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The host must implement IServiceLocator; otherwise attaching fails with
        // IllegalArgumentException naming both classes.
        Preconditions.checkArgument(context instanceof IServiceLocator, "%s must implement %s", context.getClass(), IServiceLocator.class);
        IServiceLocator serviceLocator = (IServiceLocator) context;
        iUsersService = serviceLocator.getUsersService();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Required for the framework to call onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_invite, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        iUnbinder = ButterKnife.bind(this, view);
        setupView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_share);
        // Hidden until a group is loaded; handleResponse invalidates the menu so that this runs
        // again with the group set.
        item.setVisible(iCurrentGroup != null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() != R.id.action_share) {
            return super.onOptionsItemSelected(item);
        }

        // Reached only while the share item is visible, and that requires iCurrentGroup to be set.
        shareGroupLink(iCurrentGroup.getInviteLink());
        return true;
    }

    @Override
    public void onDestroyView() {

        // Unbinds the views and cancels the load together, so a late response does not reach the
        // nulled view fields.
        iUnbinder.unbind();
        iJoinGroupSubscription.dispose();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        iUsersService = null;
        super.onDetach();
    }

    private void setupView() {

        iJoinGroupSubscription.dispose();
        // For each user emitted, take(1) keeps only the first joined group. timeout raises
        // TimeoutException when 15 seconds pass without a next item, and retryWhen then
        // resubscribes from getCurrentUser.
        iJoinGroupSubscription = iUsersService.getCurrentUser(false)
                .flatMap(user -> iUsersService.getCurrentJoinedGroup(false).take(1))
                .timeout(15, TimeUnit.SECONDS)
                .retryWhen(flowable -> flowable.flatMap(e -> {

                    // Emitting an item for a TimeoutException triggers the resubscription; any
                    // other error is passed on to handleError.
                    if (e instanceof TimeoutException) {
                        return Flowable.just(new Object());
                    }
                    else {
                        return Flowable.error(e);
                    }
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> showProgress(true))
                .subscribe(this::handleResponse, this::handleError);
    }

    private void shareGroupLink(@NonNull String link) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    /**
     * Each emitted group replaces the current one and redraws the QR image and the code.
     */
    private void handleResponse(@NonNull Group group) {

        iCurrentGroup = group;
        try {
            // QrHelper encodes the invite link. On WriterException the image and code are left as
            // they were, but the progress bar is still hidden below.
            Bitmap bitmap = QrHelper.getQRCodeImage(group.getInviteLink());
            iQrImageView.setImageBitmap(bitmap);
            iCodeSelectable.setText(group.getInviteCode());
        }
        catch (WriterException ex) {
            ex.printStackTrace();
        }

        showProgress(false);

        // getActivity is null once detached. Otherwise the menu is rebuilt so the share item
        // becomes visible.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Shows a short toast for any error that retryWhen passed through.
     */
    private void handleError(Throwable e) {

        String message = getResources().getString(R.string.invite_fetch_data_error_message);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows either the progress bar or the content container, never both.
     */
    private void showProgress(boolean show) {

        iProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        iContainer.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}

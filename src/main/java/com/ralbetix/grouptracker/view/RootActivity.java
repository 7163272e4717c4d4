/*
 * Forwards the app's launch to MainActivity and finishes itself. A launch from a notification, or
 * an intent without a data URI, goes straight on. Otherwise the Firebase dynamic link is resolved
 * and the invite code taken from it is handed to MainActivity. A missing link, an empty code or
 * any error leads to the plain start.
 */
package com.ralbetix.grouptracker.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.helpers.QrHelper;
import com.ralbetix.grouptracker.helpers.RxFirebaseHelper;
import com.ralbetix.grouptracker.logic.NotificationService;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import timber.log.Timber;

public class RootActivity extends BaseActivity {
    @BindView(R.id.toolbar) protected Toolbar iToolbar;

    private Unbinder iUnbinder;
    /**
     * Starts already disposed, so onDestroy can dispose it even when no link was resolved.
     */
    private Disposable iResponseSubscription = Disposables.disposed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        iUnbinder = ButterKnife.bind(this);
        setSupportActionBar(iToolbar);
        checkInvitationLinkAndProceed();
    }

    @Override
    protected void onDestroy() {
        iResponseSubscription.dispose();
        iUnbinder.unbind();
        super.onDestroy();
    }

    private boolean doesIntentContainDynamicLink(@NonNull Intent intent) {
        // Any data URI at all is treated as a possible dynamic link.
        return intent.getData() != null;
    }

    private boolean isIntentFromNotification(@NonNull Intent intent) {
        return NotificationService.ACTION_VIEW.equals(intent.getAction());
    }

    private void checkInvitationLinkAndProceed() {
        Intent intent = getIntent();
        // The notification check comes first, so its data URI is never resolved as a link.
        if (isIntentFromNotification(intent)) {
            startMainActivityAndFinish();
        } else if (!doesIntentContainDynamicLink(intent)) {
            startMainActivityAndFinish();
        } else {
            iResponseSubscription.dispose();
            iResponseSubscription = RxFirebaseHelper
                .maybeFrom(FirebaseDynamicLinks.getInstance().getDynamicLink(intent))
                .doOnError(Crashlytics::logException)
                .map(PendingDynamicLinkData::getLink)
                .toSingle(Uri.EMPTY)
                .map(QrHelper::getInviteCodeFromLink)
                .subscribe(
                    this::startMainActivityAndFinish,
                    error -> {
                        Timber.e(error);
                        startMainActivityAndFinish();
                    });
        }
    }

    private void startMainActivityAndFinish(@Nullable String invitationCode) {
        // A null or empty code falls back to the start without an invitation.
        if (Strings.isNullOrEmpty(invitationCode)) {
            startMainActivityAndFinish();
        } else {
            startActivity(MainActivity.createIntent(this, invitationCode));
            finish();
        }
    }

    private void startMainActivityAndFinish() {
        startActivity(MainActivity.createIntent(this));
        finish();
    }
}

/*
 * Shows an about screen. newInstance attaches a title resource through FragmentTraits, and
 * onCreateView inflates the layout. onViewCreated binds the annotated views with ButterKnife, then
 * setupView fills in the name, company, link and formatted version text. The Unbinder kept from
 * binding is released in onDestroyView, so the view fields are cleared while the fragment object
 * outlives its view.
 */
package com.ralbetix.grouptracker.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ralbetix.grouptracker.BuildConfig;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.logic.FragmentTraits;

public class AboutFragment extends BaseFragment {

    @BindView(R.id.image_logo)
    ImageView iLogoImage;

    @BindView(R.id.application_name)
    TextView iApplicationNameText;

    @BindView(R.id.application_link)
    TextView iLinkText;

    @BindView(R.id.company_name_text)
    TextView iDescriptionText;

    @BindView(R.id.version_name)
    TextView iVersionText;

    private Unbinder iUnbinder;

    /**
     * Factory used instead of the constructor so the title id is attached to each instance before
     * it is shown.
     */
    public static AboutFragment newInstance() {

        AboutFragment fragment = new AboutFragment();
        FragmentTraits.setTitleIdToFragment(fragment, R.string.about_fragment_title);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Binding has to come before setupView because the text view fields stay null until
        // ButterKnife assigns them.
        iUnbinder = ButterKnife.bind(this, view);
        setupView();
    }

    @Override
    public void onDestroyView() {

        // Unbinding before super nulls the view fields; a second unbind of the same Unbinder
        // throws IllegalStateException, so this must run once per created view.
        iUnbinder.unbind();
        super.onDestroyView();
    }

    private void setupView() {

        // Prefixes the build's version name with "v. ", so a version name X is shown as "v. X".
        String version = String.format("v. %s", BuildConfig.VERSION_NAME);
        iApplicationNameText.setText(R.string.about_application_name);
        iDescriptionText.setText(R.string.about_application_company_name);
        iLinkText.setText(R.string.about_application_link);
        iVersionText.setText(version);
    }
}

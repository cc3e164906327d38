package com.galdador.cloudbaselib.fragment;

import android.support.v4.app.Fragment;

/** The contact-us pane of the settings: the feedback form. */
public class ContactUsFragment extends FeedbackFragment {

    public static Fragment newInstance() {
        return new ContactUsFragment();
    }

    /** True when the pane handled back itself; the form has no inner steps. */
    public boolean canGoBack() {
        return false;
    }
}

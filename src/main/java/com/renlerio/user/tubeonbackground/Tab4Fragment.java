/*
 * Supplies the fourth and last intro page: onCreateView inflates fragment_tab4 with the
 * container's layout parameters and lets the fragment manager attach it.
 */
package com.renlerio.user.tubeonbackground;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Intro page 4 of AboutActivity: that calls and other apps' sound pause playback.
 */
public class Tab4Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab4, container, false);
    }
}

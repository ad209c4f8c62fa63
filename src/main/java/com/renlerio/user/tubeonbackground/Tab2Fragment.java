/*
 * Supplies the second intro page: onCreateView inflates fragment_tab2 with the container's layout
 * parameters but leaves attaching the view to the fragment manager.
 */
package com.renlerio.user.tubeonbackground;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Intro page 2 of AboutActivity: how to share a YouTube link to the app.
 */
public class Tab2Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab2, container, false);
    }
}

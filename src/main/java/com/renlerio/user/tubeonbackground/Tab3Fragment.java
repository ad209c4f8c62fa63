/*
 * Supplies the third intro page by inflating fragment_tab3 with the container's layout parameters
 * and leaving attachment to the fragment manager.
 */
package com.renlerio.user.tubeonbackground;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Intro page 3 of AboutActivity: the playback controls.
 */
public class Tab3Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab3, container, false);
    }
}

/*
 * Inflates a fixed layout and returns it, with no state or logic; it passes false so the fragment
 * manager, not the inflater, attaches the view to the container.
 */
package com.melberex.finance.a1006.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melberex.finance.R;

public class BlankFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.a1006_fragment_blank, container, false);
    }

}

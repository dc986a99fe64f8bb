/*
 * Shows one of three intro layouts, chosen by the position argument. The last page's button opens
 * MainA and finishes the hosting activity, so going back does not return to the intro.
 */
package com.melberex.finance.intro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.MainA;

public class IntroFragment extends Fragment {

    private static int[] layouts = {R.layout.a1000_view_01, R.layout.a1000_view_02, R.layout.a1000_view_03};
    /**
     * Derived from the layout array, so adding a layout adds a page to IntroPagerAdapter.
     */
    public static final int pageCount = layouts.length;
    private int position;

    public IntroFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs arguments with a position from 0 to pageCount - 1, as IntroPagerAdapter sets; any
        // other value runs past the layout array.
        Bundle bundle = getArguments();
        position = bundle.getInt("position");

        View view = inflater.inflate(layouts[position], container, false);

        // With three layouts only position 2 gets the button, which must exist in that layout.
        if (position == pageCount - 1) {
            View confirmBtn = view.findViewById(R.id.btn_introdutcion);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MainA.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        }

        return view;
    }
}

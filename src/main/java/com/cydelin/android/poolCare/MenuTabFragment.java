/*
 * Supplies the menu_tab layout as this fragment's view, inflated without attaching to the
 * container, because the fragment manager attaches it itself.
 */
package com.cydelin.android.poolCare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class MenuTabFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_tab, container, false);
    }
}

/*
 * Inflates the drawer's layout. The host calls setUp once the DrawerLayout and Toolbar exist, to
 * tie the toolbar's button to the drawer.
 */
package com.selmenix.mycashflow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NavigationDrawerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    //Une el boton del toolbar con el DrawerLayout
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_abrir, R.string.drawer_cerrar);
        // As a listener, the toggle updates the toolbar icon while the drawer slides.
        drawerLayout.addDrawerListener(mDrawerToggle);
        // Makes the icon match the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }
}

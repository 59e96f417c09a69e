package com.garvilia.jb4_mobile;

/**
 * A page of SectionsPagerAdapter that no file gives any content or member yet.
 */
public class ModsListFragment extends android.support.v4.app.Fragment {
}

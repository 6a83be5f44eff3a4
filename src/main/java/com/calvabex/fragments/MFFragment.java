package com.calvabex.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base of the library's fragments.
 */
public class MFFragment extends Fragment {
}

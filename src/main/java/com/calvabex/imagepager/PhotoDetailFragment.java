/*
 * A pager page that holds only its position. newInstance stores the position in the arguments,
 * onCreateView inflates the layout and keeps its image view, and onViewCreated asks the host
 * MediaViewerActivity's image worker to load that position into the view. cancelWork lets the
 * pager stop a pending load.
 */
package com.calvabex.imagepager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.mflib_common.R;

/**
 * One page of the media viewer: the image of the media item at its position.
 */
public class PhotoDetailFragment extends Fragment {

    private static final String POSITION = "position";

    private ImageView imageView;

    public static PhotoDetailFragment newInstance(int position) {
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        Bundle args = new Bundle();
        // The position goes in the arguments rather than a field so that it survives the fragment
        // being recreated.
        args.putInt(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = view.findViewById(R.id.imageView);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MediaViewerActivity) requireActivity()).getImageWorker().loadImage(requireArguments().getInt(POSITION), imageView);
    }

    public void cancelWork() {
        // Skips when no view was created or the fragment is detached, because there is then no
        // image view or worker to cancel against.
        if (imageView != null && getActivity() != null) {
            ((MediaViewerActivity) getActivity()).getImageWorker().cancelWork(imageView);
        }
    }
}

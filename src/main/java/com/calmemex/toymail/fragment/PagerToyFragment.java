package com.calmemex.toymail.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calmemex.toymail.R;
import com.calmemex.toymail.adapter.ToysFragmentPagerAdapter;
import com.calmemex.toymail.model.Toy;
import com.google.gson.Gson;

/**
 * One carousel page per toy. The toy and listener live in fields set by the two-argument
 * constructor. A page the framework makes again with the no-arg constructor gets the toy from its
 * arguments and the listener from the settings screen it belongs to.
 */
public class PagerToyFragment extends Fragment {

    private Button mEditButton;
    private View mContentView;
    private ToysFragmentPagerAdapter.OnClickEditToyListener mListener;
    private Toy mToy;
    private int mToyType;
    private static final String EXTRA_TOY_TYPE = "extra_toy_type";

    public PagerToyFragment(ToysFragmentPagerAdapter.OnClickEditToyListener listener, Toy t) {
        mListener = listener;
        mToy = t;
    }

    public static Fragment newInstance(Toy toy,
            ToysFragmentPagerAdapter.OnClickEditToyListener listener) {
        PagerToyFragment fragment = new PagerToyFragment(listener, toy);
        Bundle args = new Bundle();
        args.putString("toy", new Gson().toJson(toy));
        fragment.setArguments(args);

        return fragment;
    }

    public PagerToyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.carousel_toy_item, container, false);
        if (mToy == null && getArguments() != null) {
            mToy = new Gson().fromJson(getArguments().getString("toy"), Toy.class);
            mListener = (ToysFragmentPagerAdapter.OnClickEditToyListener) getFragmentManager().findFragmentById(R.id.settings_frame);
        }

        // Without a toy, the bare layout is returned with no background change and no edit click
        // handler.
        if (mToy == null) {
            return mContentView;
        }

        mToyType = mToy.getType();
        View toyContainer = mContentView.findViewById(R.id.toySettingsContainer);

        // Background image depends on the toy type
        switch (mToyType) {
        case Toy.SNORT:
            toyContainer.setBackgroundResource(R.drawable.snort_full);
            break;
        case Toy.ROCHESTER:
            toyContainer.setBackgroundResource(R.drawable.rochester_full);
            break;
        case Toy.MILKSOP:
            toyContainer.setBackgroundResource(R.drawable.milksop_full);
            break;
        case Toy.FAIRFAX:
            toyContainer.setBackgroundResource(R.drawable.fairfax_full);
            break;
        case Toy.BUCK:
            toyContainer.setBackgroundResource(R.drawable.buck_full);
            break;
        default:
            break;
        }
        mEditButton = (Button) mContentView.findViewById(R.id.buttonEdit);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is reached only when mToy is known, and mListener is set with it.
                mListener.onClickEditToy(mToy);
            }
        });

        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

package me.evnts.android.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.inject.InjectView;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.Strs;

/**
 * Shows a title in its own toolbar and an HTML description, e.g. of a product or a merchant.
 */
public class DescriptionFragment extends BaseFragment {

    public static final String TITLE_EXTRA = "title_extra_key";
    public static final String CONTENT_EXTRA = "content_extra_key";

    @InjectView(R.id.description) private TextView mDescription;

    private String mTitle;
    private String mContent;

    /**
     * @param title   toolbar title
     * @param content HTML description, null shows nothing
     * @return {@link DescriptionFragment} instance
     */
    public static DescriptionFragment newInstance(String title, String content) {
        final DescriptionFragment fragment = new DescriptionFragment();

        final Bundle args = new Bundle();
        args.putString(TITLE_EXTRA, title);
        args.putString(CONTENT_EXTRA, content);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString(TITLE_EXTRA);
            mContent = args.getString(CONTENT_EXTRA);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        final View v = inflater.inflate(R.layout.description_fragment, container, false);

        // The previous screen's toolbar leaves with it, so this screen brings its own.
        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        final BaseActivity atv = getBaseActivity();
        if (atv != null) {
            atv.setSupportActionBar(toolbar);
            ViewCompat.setElevation(toolbar, Dimms.dpToPx(4f));
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDescription.setText(Html.fromHtml(Strs.nullToEmpty(mContent)));
        mDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        adjustActionBar();
    }

    protected void adjustActionBar() {
        final ActionBar actionBar = getBaseActivity().getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (isRootDrawerVisible()) {
                actionBar.setTitle(R.string.mintpay);
            } else {
                actionBar.setTitle(Strs.nullToEmpty(mTitle));
            }
        }
    }
}

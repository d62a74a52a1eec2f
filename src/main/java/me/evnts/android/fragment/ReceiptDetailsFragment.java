package me.evnts.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.inject.InjectView;

import me.evnts.android.R;
import me.evnts.android.adapter.list.MintReceiptDetailsListAdapter;
import me.evnts.android.entity.mint.MintReceiptEntity;

/**
 * Lists the fields of one receipt. The hosting activity owns the action bar.
 */
public class ReceiptDetailsFragment extends BaseFragment {

    public static final String RECEIPT_EXTRA = "receipt_key";

    @InjectView(R.id.list) private ListView mList;

    private MintReceiptEntity mReceipt;

    /**
     * @param receipt receipt to list
     * @return {@link ReceiptDetailsFragment} instance
     */
    public static ReceiptDetailsFragment newInstance(MintReceiptEntity receipt) {
        final ReceiptDetailsFragment fragment = new ReceiptDetailsFragment();

        final Bundle args = new Bundle();
        args.putSerializable(RECEIPT_EXTRA, receipt);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            mReceipt = (MintReceiptEntity) args.getSerializable(RECEIPT_EXTRA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // A bare list with id "list", the same layout the help list uses.
        return inflater.inflate(R.layout.help_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mReceipt != null) {
            mList.setAdapter(new MintReceiptDetailsListAdapter(getActivity(), mReceipt));
        }
    }
}

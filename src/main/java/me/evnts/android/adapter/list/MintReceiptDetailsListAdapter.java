/*
 * Shows one receipt as a fixed list of seven read-only rows. Each row has an icon glyph, a label
 * and a value taken from the receipt. getView maps a position to its field. Items are neither
 * returned nor selectable, so the list only displays data.
 */
package me.evnts.android.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import me.evnts.android.R;
import me.evnts.android.entity.CurrencyEntity;
import me.evnts.android.entity.mint.MintReceiptEntity;
import me.evnts.android.util.Dates;
import me.evnts.android.util.Strs;

public class MintReceiptDetailsListAdapter extends BaseAdapter {

    /**
     * Must match the number of position branches in getView, positions 0 through 6. A larger count
     * would show rows with the fallback glyph, the "none" label and an empty value.
     */
    public static final int ITEMS_COUNT = 7;
    
    private Context mContext;
    private MintReceiptEntity mReceiptEntity;

    public MintReceiptDetailsListAdapter(final Context ctx, final MintReceiptEntity receiptEntity) {
        this.mContext = ctx;
        this.mReceiptEntity = receiptEntity;
    }

    @Override
    public int getCount() {
        return ITEMS_COUNT;
    }

    /**
     * Rows are built straight from mReceiptEntity, so there is no item object or id to return.
     */
    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0L;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            holder = new ViewHolder();
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.receipt_details_list_item, parent, false);
            holder.mSymbol = (TextView) view.findViewById(R.id.symbol);
            holder.mTitle = (TextView) view.findViewById(R.id.title);
            holder.mDesc = (TextView) view.findViewById(R.id.description);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // These fallbacks apply only to a position that no branch below matches.
        int symbol = R.string.icon_ticket;
        int title = R.string.none;
        String desc = "";

        if (pos == 0) {
            symbol = R.string.icon_cart;
            title = R.string.product;
            desc = mReceiptEntity.getTitle();
        } else if (1 == pos) {
            symbol = R.string.icon_user;
            title = R.string.buyer;
            desc = mReceiptEntity.getOwner();
        } else if (2 == pos) {
            symbol = R.string.icon_map_marker;
            title = R.string.venue;
            desc = mReceiptEntity.getAddress();            
        } else if (3 == pos) {
            symbol = R.string.icon_calendar;
            title = R.string.purchase_date;
            desc = Dates.displayFormat(mReceiptEntity.getPurchasedAt());            
        } else if (4 == pos) {
            symbol = R.string.icon_money;
            title = R.string.amount;
            // The currency is built from the receipt's code, and the price is formatted through
            // it.
            final CurrencyEntity currency = new CurrencyEntity(mReceiptEntity.getCurrencyCode());
            desc = CurrencyEntity.displayFormat(currency, mReceiptEntity.getPrice());
        } else if (5 == pos) {
            symbol = R.string.icon_user_group;
            title = R.string.merchant;
            desc = mReceiptEntity.getMerchant();            
        } else if (6 == pos) {
            symbol = R.string.icon_ticket;
            title = R.string.receipt;
            // Row 6 shows the masked uuid followed by the short id, for example "abcde***yz
            // (#42)".
            desc = maskUuid(mReceiptEntity.getUuid());
            desc += " (#" + mReceiptEntity.getShortId() + ")";
        }

        holder.mSymbol.setText(symbol);
        holder.mTitle.setText(title);
        // Values from the receipt can be null; they are shown as empty text.
        holder.mDesc.setText(Strs.nullToEmpty(desc));

        return view;
    }

    /**
     * Null or empty input comes back as an empty string. Otherwise the first five and last two
     * characters are kept around "***", so a 36-character uuid becomes 5 + 3 + 2 = 10 characters.
     */
    protected String maskUuid(String uuid) {
        String masked;
        if (Strs.isNullOrEmpty(uuid)) {
            masked = Strs.nullToEmpty(uuid);
        } else {
            final String start = uuid.substring(0, 5);
            final String end = uuid.substring(uuid.length() - 2, uuid.length());
            masked = start + "***" + end;
        }
        return masked;
    }

    /**
     * Every row is disabled, so taps do not select rows.
     */
    @Override
    public boolean isEnabled(int pos) {
        return false;
    }

    private static class ViewHolder {
        TextView mSymbol;
        TextView mTitle;
        TextView mDesc;
    }
}

/*
 * Builds the rows of a price list from an array of prices. Each row shows a money icon, the price
 * title, the amount formatted in its currency and when the price first becomes available. Rows are
 * recycled through the view tag, so getView fills every field on each call. Instances come from
 * newInstance because the constructor is private.
 */
package me.evnts.android.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import me.evnts.android.R;
import me.evnts.android.entity.CurrencyEntity;
import me.evnts.android.entity.product.PriceEntity;
import me.evnts.android.util.Dates;
import me.evnts.android.util.Strs;

public class PricesListAdapter extends ArrayAdapter<PriceEntity>
{
    private static class ViewHolder
    {
        TextView mSymbol;
        TextView mCost;
        TextView mTitle;
        TextView mSchedule;
    }

    public static PricesListAdapter newInstance(Context ctx, PriceEntity[] arr)
    {
        return new PricesListAdapter(ctx, arr);
    }

    private PricesListAdapter(Context ctx, PriceEntity[] prices)
    {
        // The resource id is 0 because getView inflates prices_list_item itself and never relies
        // on ArrayAdapter's own row inflation.
        super(ctx, 0, prices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View view = convertView;

        // A null convertView means no recycled row is available. The layout is inflated and its
        // views are looked up once, then stored in the tag so later calls skip findViewById.
        if (view == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.prices_list_item, parent, false);
            holder.mSymbol = (TextView) view.findViewById(R.id.symbol);
            holder.mCost = (TextView) view.findViewById(R.id.cost);
            holder.mTitle = (TextView) view.findViewById(R.id.title);
            holder.mSchedule = (TextView) view.findViewById(R.id.schedule);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        PriceEntity price = getItem(position);
        CurrencyEntity currency = new CurrencyEntity(price.getCurrency());
        holder.mSymbol.setText(R.string.icon_money);
        holder.mTitle.setText(price.getTitle());
        holder.mCost.setText(CurrencyEntity.displayFormat(currency, price.getAmount()));

        // Every branch sets both the enabled state and the text, since a recycled row may still
        // carry the previous price's disabled look. Today is tested before tomorrow, and any other
        // date falls through to its weekday name.
        if (price.getFirstAvailableAt() == null)
        {
            holder.mSchedule.setEnabled(false);
            holder.mSchedule.setText(R.string.schedule_not_available);
        }
        else if (Dates.isToday(price.getFirstAvailableAt()))
        {
            holder.mSchedule.setEnabled(true);
            holder.mSchedule.setText(R.string.schedule_today);
        }
        else if (Dates.isTomorrow(price.getFirstAvailableAt()))
        {
            holder.mSchedule.setEnabled(true);
            holder.mSchedule.setText(R.string.schedule_tomorrow);
        }
        else
        {
            // "EEEE" gives the full day name in the default locale for a date that is neither
            // today nor tomorrow; it is then passed through Strs.capitalize.
            String weekDay = new SimpleDateFormat("EEEE").format(price.getFirstAvailableAt());
            holder.mSchedule.setEnabled(true);
            holder.mSchedule.setText(Strs.capitalize(weekDay));
        }

        return view;
    }
}

/*
 * Builds the navigation drawer's items and renders each by delegating to the item itself. The
 * first section depends on connectivity and sign-in: offline gives a single offline entry. Online
 * gives an auth entry, plus purchases when a user is present, then wall, events, taxi and booking.
 * The downloads entry, a separator and four outer entries are added in every case.
 */
package me.evnts.android.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.entity.NavItemEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Roles;

public class NavigationListAdapter extends ArrayAdapter<NavItemEntity> {

    /**
     * Item counts: offline gives 1 + 1 + 1 + 4 = 7; online without a user gives 1 + 4 + 1 + 1 + 4
     * = 11; online with a user gives 12. Any code that maps positions to screens depends on this
     * order.
     */
    public static List<NavItemEntity> items(
            final Context ctx,
            @Nullable final UserEntity usr,
            final boolean offline) {
        final List<NavItemEntity> items = Collects.newArrayList();

        if (!offline) {
            final String authSymbol;
            final String authTitle;
            final String authSubtitle;

            // With no user, the auth entry is a sign-in prompt; with a user, it shows the email
            // and the role name, and purchases is added right after it.
            if (usr == null) {
                authSymbol = ctx.getString(R.string.icon_lock);
                authTitle = ctx.getString(R.string.authorization);
                authSubtitle = ctx.getString(R.string.authorize_short_notice);

                items.add(new NavItemEntity(NavItemEntity.TYPE_AUTH, authTitle, authSymbol, authSubtitle));
            } else {
                authSymbol = ctx.getString(R.string.icon_user);
                authTitle = usr.getEmail();
                authSubtitle = Roles.toString(ctx, usr.getRole());

                final String purchasesSymbol = ctx.getString(R.string.icon_cart);
                final String purchasesTitle = ctx.getString(R.string.nav_purchases);

                items.add(new NavItemEntity(NavItemEntity.TYPE_AUTH, authTitle, authSymbol, authSubtitle));
                items.add(new NavItemEntity(NavItemEntity.TYPE_INNER, purchasesTitle, purchasesSymbol, null));
            }

            final String wallSymbol = ctx.getString(R.string.icon_home);
            final String wallTitle = ctx.getString(R.string.nav_wall);

            final String eventsSymbol = ctx.getString(R.string.icon_star);
            final String eventsTitle = ctx.getString(R.string.nav_afisha);

            final String taxiSymbol = ctx.getString(R.string.icon_taxi);
            final String taxiTitle = ctx.getString(R.string.taxi);

            final String bookingSymbol = ctx.getString(R.string.icon_calendar);
            final String bookingTitle = ctx.getString(R.string.booking);

            items.add(new NavItemEntity(NavItemEntity.TYPE_INNER, wallTitle, wallSymbol, null));
            items.add(new NavItemEntity(NavItemEntity.TYPE_INNER, eventsTitle, eventsSymbol, null));
            items.add(new NavItemEntity(NavItemEntity.TYPE_INNER, taxiTitle, taxiSymbol, null));
            items.add(new NavItemEntity(NavItemEntity.TYPE_INNER, bookingTitle, bookingSymbol, null));
        } else {
            // The offline glyph is a literal character, unlike every other symbol, which is read
            // from string resources.
            final String offlineSymbol = "\uf1e6";
            final String offlineTitle = ctx.getString(R.string.offline);
            final String offlineSubtitle = ctx.getString(R.string.offline_notice);
            items.add(new NavItemEntity(NavItemEntity.TYPE_AUTH, offlineTitle, offlineSymbol, offlineSubtitle));
        }

        // The downloads entry is added in both branches, so it is also available offline.
        final String etkTitle = ctx.getString(R.string.nav_my_etks);
        final String etkSymbol = ctx.getString(R.string.icon_cloud_download);
        items.add(new NavItemEntity(NavItemEntity.TYPE_INNER, etkTitle, etkSymbol, null));

        final String scannerSymbol = ctx.getString(R.string.icon_qr);
        final String scannerTitle = ctx.getString(R.string.scanner);

        final String settingsSymbol = ctx.getString(R.string.icon_gear);
        final String settingsTitle = ctx.getString(R.string.settings);

        final String rateSymbol = ctx.getString(R.string.icon_thumbs_up);
        final String rateTitle = ctx.getString(R.string.nav_rate_app);

        final String helpSymbol = ctx.getString(R.string.icon_question_circle);
        final String helpTitle = ctx.getString(R.string.help);


        // The separator is built with the two-argument constructor, so it carries no title or
        // symbol.
        items.add(new NavItemEntity(NavItemEntity.TYPE_SEPARATOR, null));

        items.add(new NavItemEntity(NavItemEntity.TYPE_OUTER, scannerTitle, scannerSymbol, null));
        items.add(new NavItemEntity(NavItemEntity.TYPE_OUTER, settingsTitle, settingsSymbol, null));
        items.add(new NavItemEntity(NavItemEntity.TYPE_OUTER, rateTitle, rateSymbol, null));
        items.add(new NavItemEntity(NavItemEntity.TYPE_OUTER, helpTitle, helpSymbol, null));

        return items;
    }

    /**
     * The items are fixed at construction; a change of user or connectivity needs a new adapter.
     */
    public NavigationListAdapter(Context ctx, @Nullable final UserEntity user, boolean offline) {
        super(ctx, 0, items(ctx, user, offline));
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so each call builds a fresh row through the item's toView.
        return getItem(pos).toView(inflater, parent);
    }
}

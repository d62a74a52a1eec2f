/*
 * Shows a merchant's public profile, built either from an id that must be fetched with
 * MerchantRequest or from a merchant object passed in directly. Both paths end in
 * MerchantListener.onRequestSuccess, which stores the entity, retitles the toolbar and fills the
 * contacts, image, title and description, license and blocked sections. Clicks on the products and
 * description sections are forwarded to the registered listener, and contact taps open
 * ContactsIntentDialog. mMerchantEntity is the state shared between the loader, the click handler
 * and adjustActionBar.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.dialog.ContactsIntentDialog;
import me.evnts.android.entity.LinkEntity;
import me.evnts.android.entity.merchant.PublicMerchantEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.MerchantRequest;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Uris;
import me.evnts.android.util.Views;
import me.evnts.android.view.LinksView;
import me.evnts.android.view.SectionView;

import org.apache.commons.lang3.ArrayUtils;

public class MerchantFragment extends BaseFragment implements View.OnClickListener, LinksView.OnLinkClickListener {

	/**
	 * Arguments hold either this id or the merchant object under MERCHANT_EXTRA, depending on
	 * which factory was used.
	 */
	public final static String MERCHANT_ID_EXTRA = "merchant_id_extra_key";

	public final static String MERCHANT_EXTRA = "merchant_extra_key";

	@InjectView(R.id.image) private ImageView mImage;

	@InjectView(R.id.blocked) private SectionView mBlocked;

	@InjectView(R.id.verified) private SectionView mVerified;

	@InjectView(R.id.merchant) private SectionView mMerchant;

	@InjectView(R.id.products) private SectionView mEvents;

	@InjectView(R.id.links) private LinksView mContacts;

	@Progress @InjectView(R.id.progress) private View mProgress;

	@Content @InjectView(R.id.content) private View mContent;

	private OnMerchantFragmentClickListener mClickListener;

	/**
	 * Zero means no id was given; onCreate then takes the serialized merchant instead.
	 */
	private long mMerchantId;

	/**
	 * Contacts last shown in the links view, set from the merchant's links.
	 */
	private LinkEntity[] mContactEntities;

	private PublicMerchantEntity mMerchantEntity;

	public static MerchantFragment newInstance(long organizer) {
		final MerchantFragment fragment = new MerchantFragment();

		Bundle args = new Bundle();
		args.putLong(MERCHANT_ID_EXTRA, organizer);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Passing the entity skips the network request entirely, because onViewCreated feeds it
	 * straight to the success handler.
	 */
	public static MerchantFragment newInstance(PublicMerchantEntity organizer) {
		final MerchantFragment fragment = new MerchantFragment();

		Bundle args = new Bundle();
		args.putSerializable(MERCHANT_EXTRA, organizer);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (null != args) {
			// Since zero is the default, an id of 0 is indistinguishable from no id; for example,
			// newInstance(0L) falls through to MERCHANT_EXTRA, which is absent, so the entity
			// stays null.
			mMerchantId = args.getLong(MERCHANT_ID_EXTRA, 0);
			if (0 == mMerchantId) { // no id, take the passed merchant
				mMerchantEntity = (PublicMerchantEntity) args.getSerializable(MERCHANT_EXTRA);
			}
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		final View v = inflater.inflate(R.layout.merchant_fragment, container, false);

		final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		final BaseActivity atv = getBaseActivity();
		if (null != atv) {
			atv.setSupportActionBar(toolbar);
			ViewCompat.setElevation(toolbar, Dimms.dpToPx(4f));
		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// progress state
		setState(States.PROGRESS);

		mEvents.setOnClickListener(this);

		// With neither a non-zero id nor an entity, nothing is started and the progress state
		// remains.
		if (0 != mMerchantId && null == mMerchantEntity) { // organizer id-based
			final Context ctx = getBaseActivity().getApplicationContext();
			execute(new MerchantRequest(ctx, mMerchantId), new MerchantListener());

		} else if (null != mMerchantEntity){ // organizer-based
			// This is a synchronous call on the current thread, so all views are filled before
			// onViewCreated returns.
			new MerchantListener().onRequestSuccess(mMerchantEntity);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		adjustActionBar();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		// Each branch needs a registered listener; the description branch is reachable only after
		// onRequestSuccess has made the section clickable, so the entity is loaded by then.
		if (R.id.products == id && null != mClickListener) { // organizer events
			mClickListener.onMerchantProductsClick(mMerchantEntity);

		} else if (R.id.merchant == id && null != mClickListener) { // organizer description
			mClickListener.onMerchantDescriptionClick(
					mMerchantEntity.getTitle(), mMerchantEntity.getDescription());
		}
	}

	@Override
	public void onContactClick(LinkEntity contact) {
		ContactsIntentDialog.show(this, contact);
	}

	public void setOrganizerFragmentClickListener(OnMerchantFragmentClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * Title priority: the drawer title while the root drawer is visible, the generic merchant
	 * string before any merchant is known, otherwise the merchant's own title as given.
	 */
	protected void adjustActionBar() {
		final ActionBar actionBar = getBaseActivity().getSupportActionBar();
		final boolean isDrawerVisible = isRootDrawerVisible();

		if (null != actionBar) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (isDrawerVisible) {
				actionBar.setTitle(R.string.mintpay);
			} else if (null == mMerchantEntity) {
				actionBar.setTitle(R.string.merchant);
			} else {
				actionBar.setTitle(mMerchantEntity.getTitle());
			}
		}
	}

	public interface OnMerchantFragmentClickListener {
		void onMerchantProductsClick(PublicMerchantEntity merchant);

		void onMerchantDescriptionClick(String title, String description);
	}

	private class MerchantListener implements RequestListener<PublicMerchantEntity> {

		@Override
		public void onRequestFailure(SpiceException ex) {
			// content state
			setState(States.NORMAL);

			ResponseHelper.NetError e = ResponseHelper.handleSpiceException(ex, getBaseActivity());
			Snackbar.make(mContent, e.getMessage(), Snackbar.LENGTH_LONG).show();
		}

		@Override
		public void onRequestSuccess(PublicMerchantEntity entity) {
			final Context ctx = getBaseActivity().getApplicationContext();

			// Keeping the id and the entity here lets adjustActionBar and onClick use the loaded
			// data.
			mMerchantId = entity.getId();
			mMerchantEntity = entity;
			// Called again because the menu may have been created before the merchant was known,
			// which left the generic title.
			adjustActionBar();

			// merchant contacts
			if (null != entity.getLinks() && !ArrayUtils.isEmpty(entity.getLinks().getItems())) {
				// Contacts are rendered only for a non-empty array; otherwise the links view shows
				// its empty state.
				mContactEntities = entity.getLinks().getItems();
				// ContactsListener is reused directly, with no request, to render the links and
				// register this fragment for contact taps.
				new ContactsListener().onRequestSuccess(mContactEntities);
			} else {
				mContacts.setEmpty();
			}

			// An empty image URL is turned into null before being passed to Uris.unSecureUrl and
			// then to Glide.
			final String image = Uris.unSecureUrl(Strs.emptyToNull(entity.getImageUrl()));
			final String description = entity.getDescription();
			Glide.with(ctx).load(image).into(mImage);

			// short info
			mMerchant.setText(entity.getTitle());
			if (!Strs.isNullOrEmpty(description)) {
				// The HTML description is reduced to plain text for the notice, and only then does
				// the section become clickable, so the description callback never fires for a
				// merchant without a description.
				mMerchant.setTextNotice(Html.fromHtml(description).toString());
				mMerchant.setOnClickListener(MerchantFragment.this);
			} else {
				mMerchant.setTextNotice(R.string.none);
			}

			// license
			if (entity.isVerified()) {
				// A verified merchant shows its license, or an empty string if it has none; an
				// unverified one gets a warning symbol, background and text instead.
				mVerified.setText(Strs.nullToEmpty(entity.getLicense()));
			} else {
				mVerified.setSymbol(R.string.icon_waring);
				mVerified.setText(R.string.not_verified);
				mVerified.setSymbolBackgroundResource(R.drawable.circle_warning);
			}

			// A blocked merchant's section keeps the visibility it has in the layout.
			if (!entity.isBlocked()) {
				Views.setGone(mBlocked);
			}

			// content state
			setState(States.NORMAL);
		}

	}

	/**
	 * Fills the links view; on success it stores the array and routes contact taps to
	 * onContactClick.
	 */
	private class ContactsListener implements RequestListener<LinkEntity[]> {

		@Override
		public void onRequestFailure(SpiceException ex) {
			mContacts.setError();
		}

		@Override
		public void onRequestSuccess(LinkEntity[] contacts) {
			mContactEntities = contacts;
			mContacts.setLinks(contacts);
			mContacts.setContactClickListener(MerchantFragment.this);
		}

	}
}

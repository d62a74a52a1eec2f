/*
 * Drives a receipt scanner screen: camera frames are decoded off the main thread, and the decoded
 * text is either verified on a server or opened as a link. onResume starts the preview and asks
 * for one frame; onSinglePreviewFrame hands it to DecodeThread, which reports back through
 * DecodeHandler. DecodeHandler asks for another frame after an error, or routes the text to a
 * verify request, an HRC query, a product screen or an invalid result. CheckListener turns the
 * server answer into a status for showResult, which draws the overlay and plays feedback.
 * mCurrentStatus is shared between showResult and onClick and decides whether a tap retries,
 * resumes scanning or is ignored.
 */
package me.evnts.android.activity;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;

import me.evnts.android.R;
import me.evnts.android.camera.DecodeThread;
import me.evnts.android.camera.NotAvailableException;
import me.evnts.android.camera.SimpleCamera;
import me.evnts.android.entity.CurrencyEntity;
import me.evnts.android.entity.ext.hrc.HrcQueryEntity;
import me.evnts.android.entity.receipt.VerifyResultEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.put.VerifyReceiptRequest;
import me.evnts.android.util.Dates;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Uris;
import me.evnts.android.util.Validators;
import me.evnts.android.util.Views;

public class ScannerActivity extends BaseActivity implements SimpleCamera.OnSinglePreviewFrameListener, View.OnClickListener {

	@InjectView(R.id.preview)
	private SurfaceView mSurfaceView;

	@InjectView(R.id.overlay)
	private RelativeLayout mOverlay;

	@InjectView(R.id.positive)
	private Button mPositive;

	@InjectView(R.id.negative)
	private Button mNegative;

	@InjectView(R.id.title_container)
	private View mTitleContainer;

	@InjectView(R.id.title)
	private TextView mTitle;

	@InjectView(R.id.price_container)
	private View mPriceContainer;

	@InjectView(R.id.price)
	private TextView mPrice;

	@InjectView(R.id.date_container)
	private View mDateContainer;

	@InjectView(R.id.date)
	private TextView mDate;

	@InjectView(R.id.symbol)
	private TextView mSymbol;

	@InjectView(R.id.result)
	private TextView mResult;

	@InjectView(R.id.notice)
	private TextView mNotice;

	@InjectView(R.id.preview_notice)
	private View mPreviewNotice;

	public static final long VIBRATE_LENGTH = 150L; // in milliseconds

	public static final String POSITIVE_SOUND = "scan_success.mp3";
	public static final String NEGATIVE_SOUND = "scan_failure.mp3";

	/**
	 * These status values are only compared for equality and used as switch keys, so each one must
	 * stay distinct.
	 */
	public static final int STATUS_NO_OVERLAY = 0x00000001;
	public static final int STATUS_CAMERA_UNAVAILABLE = 0x00000002;

	public static final int STATUS_CHECKING = 0x00001001;
	public static final int STATUS_NETWORK_ERROR = 0x00008008;
	public static final int STATUS_NETWORK_UNAUTHORIZED = 0x00008009;

	public static final int STATUS_SUCCESS = 0x00002002;
	public static final int STATUS_INVALID = 0x00003003;
	public static final int STATUS_ALREADY_CHECKED = 0x00004004;
	public static final int STATUS_BLOCKED = 0x00005005;
	public static final int STATUS_RETURNED = 0x00006006;
	public static final int STATUS_CONFLICT = 0x00007007;

	/**
	 * Starts at STATUS_NO_OVERLAY, which showResult has no case for; any status other than
	 * checking or network error lets a tap resume scanning.
	 */
	private int mCurrentStatus = STATUS_NO_OVERLAY;

	/**
	 * Obtained and opened in onStart, previewed between onResume and onPause, and closed in
	 * onStop.
	 */
	private SimpleCamera mCamera;
	/**
	 * Tracks whether the torch is lit so the menu icon and the toggle in onOptionsItemSelected
	 * agree; onPause turns it off.
	 */
	private boolean mIsTorchOn = false;

	private Handler mHandler;
	private DecodeThread mDecodeThread;

	/**
	 * Opened lazily on the first sound in playSoundIfSet and kept until onDestroy closes them.
	 */
	private AssetFileDescriptor mPositiveSound;
	private AssetFileDescriptor mNegativeSound;
	/**
	 * One player is reused for every result sound and released in onPause; playSoundIfSet
	 * recreates it when null.
	 */
	private MediaPlayer mPlayer;

	/**
	 * Set to the scanned UUID just before its verify request is executed.
	 */
	private String mFixture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scanner_activity);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			Drawable d = getResources().getDrawable(R.drawable.transblack_rectangle);

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setBackgroundDrawable(d);

			actionBar.setHomeAsUpIndicator(null);
		}

		mNegative.setOnClickListener(this);
		mPositive.setOnClickListener(this);

		// Built on the main thread, so the default Handler constructor binds it to the main looper
		// and decode results are handled on the UI thread.
		mHandler = new DecodeHandler(this);
		mDecodeThread = new DecodeThread(mHandler);
		mDecodeThread.start();
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// If the camera cannot be had, the overlay shows the unavailable state instead of a
			// preview.
			mCamera = SimpleCamera.getInstance(this, mSurfaceView.getHolder());
			mCamera.open();
		} catch (NotAvailableException nae) {
			showResult(STATUS_CAMERA_UNAVAILABLE, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Starts the frame loop: each failed frame asks for the next one in DecodeHandler. After a
			// decoded one, a tap on the result overlay (onClick) or coming back here asks again.
			if (!mCamera.isPreviewing()) {
				mCamera.startPreview();
				mCamera.requestSingleFrame(this);
			}
		} catch (IllegalStateException ise) {
			showResult(STATUS_CAMERA_UNAVAILABLE, null);
		}
	}

	@Override
	protected void onPause() {
		// Stopping the preview here makes the isPreviewing check in onResume restart the preview
		// and the frame loop on return.
		if (mCamera.isPreviewing()) {
			mCamera.stopPreview();
		}

		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}

			mPlayer.release();
			mPlayer = null;
		}

		// The torch is switched off whenever the screen leaves the foreground, and the menu is
		// rebuilt so its icon matches mIsTorchOn again.
		if (mCamera != null && mCamera.hasFlashLight() && mIsTorchOn) {
			mCamera.setFlashLight(SimpleCamera.FLASH_LIGHT_OFF);
			mIsTorchOn = false;
			invalidateOptionsMenu();
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		if (mCamera.isOpened()) {
			mCamera.close();
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The decode thread started in onCreate is stopped here; the asset descriptors are closed
		// last, and a failed close is ignored.
		mDecodeThread.quit();
		try {
			if (mPositiveSound != null) {
				mPositiveSound.close();
			}
			if (mNegativeSound != null) {
				mNegativeSound.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.scanner_menu, menu);

		MenuItem flashlight = menu.findItem(R.id.action_flash);
		if (flashlight != null) {
			// The icon shows the action a tap will take: the flash-on icon while the torch is off,
			// the flash-off icon while it is on.
			if (!mIsTorchOn) {
				flashlight.setIcon(R.drawable.ic_flash_on_white_24dp);
			} else {
				flashlight.setIcon(R.drawable.ic_flash_off_white_24dp);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();

		// Without a camera or a flash, the flash item falls through to the superclass handler.
		if (R.id.action_flash == id && mCamera != null && mCamera.hasFlashLight()) {
			if (!mIsTorchOn) {
				mCamera.setFlashLight(SimpleCamera.FLASH_LIGHT_TORCH);
				mIsTorchOn = true;
			} else {
				mCamera.setFlashLight(SimpleCamera.FLASH_LIGHT_OFF);
				mIsTorchOn = false;
			}

			invalidateOptionsMenu();

		} else if (R.id.action_help == id) {
			HelpActivity.start(this, R.string.help_checking_title);

		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// In the network-error state only the Retry button, which is mNegative, reacts: it shows
		// the checking overlay and repeats the request.
		if (mCurrentStatus == STATUS_NETWORK_ERROR) {
			if (R.id.negative == id) {
				showResult(STATUS_CHECKING, null);
				retryLastRequest();
			}

		} else if (mCurrentStatus != STATUS_CHECKING) {
			hideResult();
			mCamera.requestSingleFrame(this);
		}
	}

	@Override
	public void onSinglePreviewFrame(byte[] frame, int width, int height, SimpleCamera camera) {
		// The frame is handed to the decode thread, whose outcome comes back as a message to
		// DecodeHandler.
		mDecodeThread.decode(frame, width, height);
	}

	public void showResult(final int result, final VerifyResultEntity entity) {
		// The status is stored at once on the calling thread, while the views change later on the
		// UI thread, so onClick already acts on the new status.
		mCurrentStatus = result;

		// Posting to the overlay lets CheckListener and DecodeHandler call this from any thread
		// while the views are still only touched on the UI thread.
		mOverlay.post(new Runnable() {
			@Override
			public void run() {
				switch (result) {
					case STATUS_CAMERA_UNAVAILABLE:
						mSymbol.setText(R.string.scanner_icon_failure);
						mSymbol.setBackgroundResource(R.drawable.circle_alert);
						mResult.setText(R.string.scanner_unavailable);
						mNotice.setText(R.string.scanner_unavailable_notice);
						Views.setInvisible(mPositive, mNegative);
						break;

					case STATUS_CHECKING:
						mSymbol.setText(R.string.scanner_icon_progress);
						mSymbol.setBackgroundResource(R.drawable.circle_inactive);
						mResult.setText(R.string.scanner_checking);
						mNotice.setText(R.string.scanner_checking_notice);
						Views.setInvisible(mPositive, mNegative);
						break;

					case STATUS_SUCCESS:
						playSoundIfSet(true);
						vibrateIfSet();
						mSymbol.setText(R.string.scanner_icon_success);
						mSymbol.setBackgroundResource(R.drawable.circle_normal);
						mResult.setText(R.string.scanner_success);
						mNotice.setText(R.string.scanner_success_notice);
						mPositive.setText(android.R.string.ok);
						Views.setVisible(mPositive);
						Views.setGone(mNegative);
						break;

					// Unlike the other failures, mPositive is left as it was; after
					// STATUS_CHECKING it is invisible, so only Retry is offered.
					case STATUS_NETWORK_ERROR:
						playSoundIfSet(false);
						vibrateIfSet();
						mSymbol.setText(R.string.scanner_icon_failure);
						mSymbol.setBackgroundResource(R.drawable.circle_alert);
						mResult.setText(R.string.scanner_network_error);
						mNotice.setText(R.string.scanner_network_error_notice);
						mNegative.setText(R.string.retry);
						Views.setVisible(mNegative);
						break;

					case STATUS_NETWORK_UNAUTHORIZED:
						playSoundIfSet(false);
						vibrateIfSet();
						mSymbol.setText(R.string.scanner_icon_failure);
						mSymbol.setBackgroundResource(R.drawable.circle_alert);
						mResult.setText(R.string.scanner_network_auth_error);
						mNotice.setText(R.string.scanner_network_auth_error_notice);
						mPositive.setText(android.R.string.ok);
						Views.setVisible(mPositive);
						Views.setGone(mNegative);
						break;

					case STATUS_ALREADY_CHECKED:
						playSoundIfSet(false);
						vibrateIfSet();
						mSymbol.setText(R.string.scanner_icon_failure);
						mSymbol.setBackgroundResource(R.drawable.circle_warning);
						mResult.setText(R.string.scanner_already_checked);
						mNotice.setText(R.string.scanner_already_checked_notice);
						mPositive.setText(android.R.string.ok);
						Views.setVisible(mPositive);
						Views.setGone(mNegative);
						break;

					case STATUS_BLOCKED:
						playSoundIfSet(false);
						vibrateIfSet();
						mSymbol.setText(R.string.scanner_icon_failure);
						mSymbol.setBackgroundResource(R.drawable.circle_alert);
						mResult.setText(R.string.scanner_blocked);
						mNotice.setText(R.string.scanner_blocked_notice);
						mPositive.setText(android.R.string.ok);
						Views.setVisible(mPositive);
						Views.setGone(mNegative);
						break;

					case STATUS_INVALID:
						playSoundIfSet(false);
						vibrateIfSet();
						mSymbol.setText(R.string.scanner_icon_failure);
						mSymbol.setBackgroundResource(R.drawable.circle_alert);
						mResult.setText(R.string.scanner_invalid);
						mNotice.setText(R.string.scanner_invalid_notice);
						mPositive.setText(android.R.string.ok);
						Views.setVisible(mPositive);
						Views.setGone(mNegative);
						break;

					case STATUS_RETURNED:
						playSoundIfSet(false);
						vibrateIfSet();
						mSymbol.setText(R.string.scanner_icon_failure);
						mSymbol.setBackgroundResource(R.drawable.circle_alert);
						mResult.setText(R.string.scanner_returned);
						mNotice.setText(R.string.scanner_returned_notice);
						mPositive.setText(android.R.string.ok);
						Views.setVisible(mPositive);
						Views.setGone(mNegative);
						break;

					case STATUS_CONFLICT:
						playSoundIfSet(false);
						vibrateIfSet();
						mSymbol.setText(R.string.scanner_icon_failure);
						mSymbol.setBackgroundResource(R.drawable.circle_warning);
						mResult.setText(R.string.scanner_conflict);
						mNotice.setText(R.string.scanner_conflict_notice);
						mPositive.setText(android.R.string.ok);
						Views.setVisible(mPositive);
						Views.setGone(mNegative);
						break;
				}

				// A null entity hides the title, price and date rows; the verify outcomes pass the
				// server entity so those rows are filled.
				renderResultInfo(entity);

				// After the switch, every status shows the overlay and hides the preview hint.
				Views.setVisible(mOverlay);
				Views.setGone(mPreviewNotice);
			}
		});
	}

	public void hideResult() {
		mOverlay.post(new Runnable() {
			@Override
			public void run() {
				Views.setGone(mOverlay);
				Views.setVisible(mPreviewNotice);
			}
		});
	}

	protected void renderResultInfo(VerifyResultEntity entity) {
		if (entity != null) {
			Views.setVisible(mTitleContainer, mPriceContainer, mDateContainer);

			// The price is always formatted as BYR, whatever the entity holds.
			CurrencyEntity currencyEntity = new CurrencyEntity("BYR");

			mTitle.setText(Strs.nullToEmpty(entity.getTitle()));
			mPrice.setText(CurrencyEntity.displayFormat(currencyEntity, entity.getAmount()));
			mDate.setText(Dates.displayFormat(entity.getReceipt().getBoughtAt()));

		} else {
			Views.setGone(mTitleContainer, mPriceContainer, mDateContainer);
		}
	}

	protected void vibrateIfSet() {
		// Vibration only happens when the stored scanner setting allows it, and is skipped on
		// devices that report no vibrator.
		if (getStorage().isScannerVibrateOn()) {
			Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null && v.hasVibrator()) {
				v.vibrate(VIBRATE_LENGTH);
			}
		}
	}

	protected void playSoundIfSet(boolean positive) {
		if (getStorage().isScannerSoundsOn()) {
			AssetManager am = this.getAssets();
			try {
				// Both descriptors are opened on first use, even when only one sound is needed, so
				// later results only pick one.
				if (mPositiveSound == null) {
					mPositiveSound = am.openFd(POSITIVE_SOUND);
				}
				if (mNegativeSound == null) {
					mNegativeSound = am.openFd(NEGATIVE_SOUND);
				}

				AssetFileDescriptor afd = (positive) ? mPositiveSound : mNegativeSound;
				FileDescriptor fd = afd.getFileDescriptor();

				// A sound still playing from the previous result is stopped before the new one
				// starts.
				if (mPlayer == null) {
					mPlayer = new MediaPlayer();
				} else if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}

				// reset puts the player back in the idle state, which MediaPlayer requires before
				// setDataSource can be called again.
				mPlayer.reset();

				// An asset descriptor covers the whole package file, so the start offset and
				// length are what select this one sound inside it.
				mPlayer.setDataSource(fd, afd.getStartOffset(), afd.getLength());

				// prepare is synchronous, so start can follow at once; an IOException only means
				// no sound, and the overlay is still shown.
				mPlayer.prepare();
				mPlayer.start();
			} catch (IOException ioe) {
				// ignore
			}
		}
	}

	protected void openProduct(long id) {
		try {
			// A failed launch is swallowed so the handler keeps running; the preview restarts
			// through onResume when the user comes back.
			RootActivity.startViewProduct(this, id);
		} catch (Exception e) {
			// ignore
		}
	}

	protected void openHrcQuery(HrcQueryEntity query) {
		try {
			RootActivity.startViewHrcQuery(this, query);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Static with a weak reference, so messages still queued after the activity is destroyed do
	 * not keep it in memory.
	 */
	private static class DecodeHandler extends Handler {

		private WeakReference<ScannerActivity> mAtvRef;

		public DecodeHandler(ScannerActivity atv) {
			mAtvRef = new WeakReference<>(atv);
		}

		@Override
		public void handleMessage(Message msg) {
			ScannerActivity atv = mAtvRef.get();

			// Messages that arrive after the activity is gone are dropped.
			if (atv != null) {
				if (DecodeThread.RESULT_MESSAGE == msg.what) {
					Context ctx = atv.getApplicationContext();

					Result r = (Result) msg.obj;
					String fixture = r.getText();
					// Example: non-UUID text for which parseHrcQuery gives null and parseProductId
					// gives 0 ends in STATUS_INVALID with no entity, and a tap on OK resumes
					// scanning.
					if (Validators.isUuid(fixture)) {
						atv.mFixture = fixture;
						atv.showResult(STATUS_CHECKING, null);
						atv.execute(new VerifyReceiptRequest(ctx, fixture), atv.new CheckListener());

					} else {
						HrcQueryEntity hrcQuery = Uris.parseHrcQuery(fixture);
						if (hrcQuery != null) {
							atv.openHrcQuery(hrcQuery);

						} else {
							long productId = Uris.parseProductId(fixture);
							// A product id of 0 is treated as no product id found.
							if (0 != productId) {
								atv.openProduct(productId);

							} else {
								atv.showResult(STATUS_INVALID, null);
							}
						}
					}
				} else if (DecodeThread.ERROR_MESSAGE == msg.what) {
					// A frame that could not be decoded simply asks for the next one, which is
					// what keeps the scan loop running.
					atv.mCamera.requestSingleFrame(atv);
				}
			}
		}
	}

	/**
	 * An inner class, so its showResult calls update this activity's overlay and mCurrentStatus.
	 */
	private class CheckListener implements RequestListener<VerifyResultEntity> {

		@Override
		public void onRequestFailure(SpiceException e) {
			ResponseHelper.NetError error =
					ResponseHelper.handleSpiceException(e, ScannerActivity.this);

			int kind = error.getKind();
			// Both the unauthorized and forbidden kinds map to the auth overlay with only OK;
			// every other error kind gets the retryable network error.
			if (ResponseHelper.NetError.KIND_UNAUTHORIZED == kind ||
					ResponseHelper.NetError.KIND_FORBIDDEN == kind) {
				showResult(STATUS_NETWORK_UNAUTHORIZED, null);

			} else {
				showResult(STATUS_NETWORK_ERROR, null);
			}
		}

		@Override
		public void onRequestSuccess(VerifyResultEntity result) {
			int code = result.getCode();
			// Each known server code maps to one status, and the result entity is passed along so
			// the title, price and date rows are shown.
			switch (code) {
				case VerifyResultEntity.SUCCESS:
					showResult(STATUS_SUCCESS, result);
					break;

				case VerifyResultEntity.ALREADY_VERIFIED:
					showResult(STATUS_ALREADY_CHECKED, result);
					break;

				case VerifyResultEntity.BLOCKED:
					showResult(STATUS_BLOCKED, result);
					break;

				case VerifyResultEntity.INVALID:
					showResult(STATUS_INVALID, result);
					break;

				case VerifyResultEntity.REFUNDED:
					showResult(STATUS_RETURNED, result);
					break;

				case VerifyResultEntity.VERIFIER_CONFLICT:
					showResult(STATUS_CONFLICT, result);
					break;
			}
		}
	}

}

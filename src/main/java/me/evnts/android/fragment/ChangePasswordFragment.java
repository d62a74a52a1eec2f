/*
 * Form for changing the user's password. Both fields must be non-empty; each value is then hashed
 * with Cryptos.md5HexString and sent as a PasswordEditableEntity through ChangePasswordRequest,
 * using BaseFragment.execute with this fragment as the listener. setState switches to PROGRESS
 * while the request runs, and either outcome switches back to NORMAL. On success the returned
 * UserEntity goes to the listener set by the host; on failure the error message appears in a
 * Snackbar.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import me.evnts.android.R;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.entity.PasswordEditableEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.put.ChangePasswordRequest;
import me.evnts.android.util.Cryptos;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;

public class ChangePasswordFragment extends BaseFragment
    implements View.OnClickListener, RequestListener<UserEntity> {

  public interface OnPasswordChangeListener {

    void onPasswordChange(UserEntity newUserEntity);
  }

  private OnPasswordChangeListener mPasswordChangeListener;

  @Content @InjectView(R.id.content) private View mContent;
  @Progress @InjectView(R.id.progress) private View mProgress;
  @InjectView(R.id.old_password) private EditText mOldPassword;
  @InjectView(R.id.new_password) private EditText mNewPassword;
  @InjectView(R.id.change_password) private Button mChangePassword;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    return inflater.inflate(R.layout.change_password_fragment, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mChangePassword.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    int id = v.getId();

    if (R.id.change_password == id) {
      changePassword();
    }
  }

  /**
   * Restores the form first, then shows the message from the NetError that ResponseHelper builds
   * out of the Spice exception.
   */
  @Override public void onRequestFailure(SpiceException spiceException) {
    // content state
    setState(States.NORMAL);
    ResponseHelper.NetError e =
        ResponseHelper.handleSpiceException(spiceException, getBaseActivity());
    Snackbar.make(mContent, e.getMessage(), Snackbar.LENGTH_LONG).show();
  }

  @Override public void onRequestSuccess(UserEntity userEntity) {
    // content state
    setState(States.NORMAL);

    // The listener is optional; without one the returned user is dropped after the form is
    // restored.
    if (mPasswordChangeListener != null) {
      mPasswordChangeListener.onPasswordChange(userEntity);
    }
  }

  public void setPasswordChangeListener(OnPasswordChangeListener listener) {
    mPasswordChangeListener = listener;
  }

  /**
   * Only the first empty field is flagged: if both are empty, only mOldPassword gets the error,
   * and no request is sent.
   */
  protected void changePassword() {
    final String error = getString(R.string.must_not_be_empty_error);
    String oldPass = Views.getText(mOldPassword);
    String newPass = Views.getText(mNewPassword);

    if (Strs.isNullOrEmpty(oldPass)) {
      mOldPassword.setError(error);
    } else if (Strs.isNullOrEmpty(newPass)) {
      mNewPassword.setError(error);
    } else {
      // progress state
      setState(States.PROGRESS);

      Context ctx = getBaseActivity().getApplicationContext();
      // The request entity is built from these hex digests, not from the typed text.
      String oldHash = Cryptos.md5HexString(oldPass);
      String newHash = Cryptos.md5HexString(newPass);
      PasswordEditableEntity entity = new PasswordEditableEntity(oldHash, newHash);
      execute(new ChangePasswordRequest(ctx, entity), this);
    }
  }

}

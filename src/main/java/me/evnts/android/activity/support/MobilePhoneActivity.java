/*
 * Shows MobilePhoneFragment in the content view and closes as soon as the fragment reports a save;
 * the saved name and number are not used here.
 */
package me.evnts.android.activity.support;

import android.os.Bundle;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.fragment.MobilePhoneFragment;

public class MobilePhoneActivity extends BaseActivity implements MobilePhoneFragment.OnTaxiMobileListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_phone_activity);
        final MobilePhoneFragment fragment = new MobilePhoneFragment();
        fragment.setTaxiMobileListener(this);
        replaceFragmentSimple(R.id.content, fragment);
    }

    @Override
    public void onTaxiMobileSave(String name, String number) {
        finish();
    }

}

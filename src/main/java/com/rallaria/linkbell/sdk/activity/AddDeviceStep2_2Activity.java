/*
 * Collects the device access password, checks it as it is typed, and opens the next setup screen
 * with that password and the setup data this screen received. onCreate reads the FROM, DEV_TYPE,
 * BAT_TYPE, UID, WIFI_SSID and WIFI_PWD extras, then sets the title and which prompt, confirmation
 * field and buttons show from FROM and the OEM vendor. Both password fields get their own
 * DevPasswordTextWatcher, and both watchers write the shared mIsPasswordValid flag. The click
 * listener reads that flag with the field contents before starting AddDeviceStep2_4Activity, or
 * AddDeviceStep2_3Activity for the AP button, always with the username "admin".
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;

import java.util.Locale;

public class AddDeviceStep2_2Activity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private TextView mTextPrompt;
    private EditText mEditPassword;
    private EditText mEditPasswordConfirmed;
    private LinearLayout mLayoutConfirmPassword;
    private Button mBtnSave;
    private Button mBtnStartSmartConfig;
    private Button mBtnStartAPConfig;

    /**
     * Flow selector from the FROM extra: 0 asks for a password plus confirmation and forwards the
     * Wi-Fi data, 1 hides the prompt and confirmation field and sends NET_CONFIG false; any other
     * value keeps the layout's title and makes Save and smart-config clicks do nothing.
     */
    private int mFrom;
    private int mDevType;
    private int mBatType;
    private String mWifiSsid;
    private String mWifiPassword;

    private String mUid;
    /**
     * Written by both text watchers on every change, so it reflects whichever field was edited
     * last; it starts true so untouched fields never block a click, and empty fields are caught in
     * the click handler instead.
     */
    private boolean mIsPasswordValid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_device_step2_2);
        // A missing FROM extra defaults to 0, the flow with confirmation.
        mFrom = getIntent().getIntExtra("FROM", 0);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mBatType = getIntent().getIntExtra("BAT_TYPE", 0);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTextPrompt = (TextView) findViewById(R.id.tv_add_device_step2_3_setup_access_password_prompt);
        mEditPassword = (EditText) findViewById(R.id.et_usr_account_password);
        mEditPasswordConfirmed = (EditText) findViewById(R.id.et_usr_account_password_confirmed);
        mLayoutConfirmPassword = (LinearLayout) findViewById(R.id.layout_add_device_step2_3_confirm_password);
        mBtnSave = (Button) findViewById(R.id.btn_usr_account_save);
        mBtnStartSmartConfig = (Button) findViewById(R.id.btn_start_smartconfig);
        mBtnStartAPConfig = (Button) findViewById(R.id.btn_start_ap_config);

        Locale locale = Locale.getDefault();
        int direction = TextUtils.getLayoutDirectionFromLocale(locale);
        // In right-to-left locales the password text is aligned to the end so it sits on the
        // reading side.
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            mEditPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mEditPasswordConfirmed.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }

        mTextPrompt.setText(R.string.add_device_step2_3_setup_access_password_prompt);
        if (mFrom == 0) {
            if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                mToolbar.setTitle(R.string.add_device_step2_3_title_ylt);
            }else {
                mToolbar.setTitle(R.string.add_device_step2_3_title);
            }
        } else if (mFrom == 1) {
            if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                mToolbar.setTitle(R.string.add_device_step2_3_title_1_ylt);
            }else {
                mToolbar.setTitle(R.string.add_device_step2_3_title_1);
            }
            mTextPrompt.setVisibility(View.GONE);
            mLayoutConfirmPassword.setVisibility(View.GONE);
        }
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // For the YLT vendor in flow 0, Save is hidden and the smart-config button takes its
        // place; it shares Save's click branch, so it runs the same checks and navigation.
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT) && mFrom == 0) {
            mBtnStartSmartConfig.setVisibility(View.VISIBLE);
            if(mDevType == 7) {
                //该设备类型支持两种配网方式。
                mBtnStartAPConfig.setVisibility(View.VISIBLE);
            }
            mBtnSave.setVisibility(View.GONE);
        }

        // These extras are null when absent; mWifiSsid is later trimmed in flow 0 and the AP path.
        mUid = getIntent().getStringExtra("UID");
        mWifiSsid = getIntent().getStringExtra("WIFI_SSID");
        mWifiPassword = getIntent().getStringExtra("WIFI_PWD");

        // Each field gets its own watcher so that setError marks the field actually being edited.
        mEditPassword.addTextChangedListener(new DevPasswordTextWatcher(mEditPassword));
        mEditPasswordConfirmed.addTextChangedListener(new DevPasswordTextWatcher(mEditPasswordConfirmed));

        mBtnSave.setOnClickListener(mOnClickListener);
        mBtnStartSmartConfig.setOnClickListener(mOnClickListener);
        mBtnStartAPConfig.setOnClickListener(mOnClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class DevPasswordTextWatcher implements TextWatcher {
        private EditText mEdit;

        /**
         * The accepted characters: ASCII letters, digits and the listed symbols. Any byte not found
         * here marks the text invalid.
         */
        private String validPasswordChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?'";


        private DevPasswordTextWatcher(EditText edt) {
            this.mEdit = edt;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The limit counts UTF-16 chars, so 17 characters of any kind fail here before the
            // character check runs.
            if (s.length() > 16) {
                mIsPasswordValid = false;
                mEdit.setError(getString(R.string.add_device_step2_3_password_length_error_prompt));
            } else if (s.length() > 0) {
                boolean haveInvalidChar = false;
                // Each encoded byte is looked up with indexOf(int); on Android the default charset
                // is UTF-8, so a non-ASCII character such as "é" becomes bytes with negative
                // values that never match, and the text is marked invalid.
                byte[] bytes = s.toString().getBytes();
                for (byte ch : bytes) {
                    if (validPasswordChars.indexOf(ch) == -1) {
                        haveInvalidChar = true;
                        break;
                    }
                }
                if (haveInvalidChar == false) {
                    mIsPasswordValid = true;
                } else {
                    // The error text lists the accepted symbols after the localized message so the
                    // user sees what is allowed.
                    mEdit.setError(
                            getString(R.string.add_device_step2_3_password_format_error_prompt) +
                                    "\n" +
                            "@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?'");

                    mIsPasswordValid = false;
                }
            } else {
                mIsPasswordValid = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Username is fixed to "admin"; only the password comes from the user.
            if (v == mBtnSave || v == mBtnStartSmartConfig) {
                String usr = "admin";
                String pwd = mEditPassword.getText().toString();
                String pwdConfirmed = mEditPasswordConfirmed.getText().toString();
                if (mFrom == 0) {
                    // Checks run in a fixed order and only the first failure is reported: empty,
                    // then the shared validity flag, then equality; for example "abc" and "abd"
                    // pass the first two and fail the match check.
                    if ("".equals(pwd) || "".equals(pwdConfirmed)) {
                        Toast.makeText(AddDeviceStep2_2Activity.this, getString(R.string.add_device_step2_3_user_pass_cannot_empty), Toast.LENGTH_SHORT).show();
                    } else if (mIsPasswordValid == false) {
                        Toast.makeText(AddDeviceStep2_2Activity.this, getString(R.string.add_device_step2_3_password_check_fail_prompt), Toast.LENGTH_SHORT).show();
                    } else if (pwd.equals(pwdConfirmed) == false) {
                        Toast.makeText(AddDeviceStep2_2Activity.this, getString(R.string.add_device_step2_3_confirmed_password_not_math), Toast.LENGTH_SHORT).show();
                    } else {
                        // Device type 14 is sent on without the Wi-Fi name, Wi-Fi password and
                        // battery type extras that other types receive.
                        if(mDevType == 14) {
                            Intent intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_4Activity.class);
                            intent.putExtra("UID", mUid);
                            intent.putExtra("USERNAME", usr);
                            intent.putExtra("PASSWORD", pwd);
                            intent.putExtra("NET_CONFIG", true);
                            intent.putExtra("DEV_TYPE", mDevType);
                            startActivity(intent);
                        }else {
                            Intent intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_4Activity.class);
                            intent.putExtra("UID", mUid);
                            intent.putExtra("USERNAME", usr);
                            intent.putExtra("PASSWORD", pwd);
                            // The Wi-Fi name is trimmed; the password is passed as typed, since
                            // its leading and trailing spaces belong to it.
                            intent.putExtra("WIFI_SSID", mWifiSsid.trim());
                            intent.putExtra("WIFI_PWD", mWifiPassword);
                            // NET_CONFIG is true in flow 0 and false in flow 1, letting the next
                            // screen tell the two flows apart.
                            intent.putExtra("NET_CONFIG", true);
                            intent.putExtra("DEV_TYPE", mDevType);
                            intent.putExtra("BAT_TYPE", mBatType);
                            startActivity(intent);
                        }
                    }
                } else if (mFrom == 1) {
                    // Flow 1 checks only the first field because the confirmation layout is hidden
                    // there.
                    if ("".equals(pwd)) {
                        Toast.makeText(AddDeviceStep2_2Activity.this, getString(R.string.add_device_step2_3_user_pass_cannot_empty), Toast.LENGTH_SHORT).show();
                    } else if (mIsPasswordValid == false) {
                        Toast.makeText(AddDeviceStep2_2Activity.this, getString(R.string.add_device_step2_3_password_check_fail_prompt), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_4Activity.class);
                        intent.putExtra("UID", mUid);
                        intent.putExtra("USERNAME", usr);
                        intent.putExtra("PASSWORD", pwd);
                        intent.putExtra("NET_CONFIG", false);
                        intent.putExtra("DEV_TYPE", mDevType);
                        intent.putExtra("BAT_TYPE", mBatType);
                        startActivity(intent);
                    }
                }
            } else if (v == mBtnStartAPConfig) {
                //该设备类型支持两种配网方式。
                String pwd = mEditPassword.getText().toString();
                // The AP path repeats the flow-0 checks whatever mFrom is, then hands the
                // credentials and Wi-Fi data to the access-point step instead of going straight to
                // step 2_4.
                String pwdConfirmed = mEditPasswordConfirmed.getText().toString();
                String usr = "admin";
                if ("".equals(pwd) || "".equals(pwdConfirmed)) {
                    Toast.makeText(AddDeviceStep2_2Activity.this, getString(R.string.add_device_step2_3_user_pass_cannot_empty), Toast.LENGTH_SHORT).show();
                } else if (mIsPasswordValid == false) {
                    Toast.makeText(AddDeviceStep2_2Activity.this, getString(R.string.add_device_step2_3_password_check_fail_prompt), Toast.LENGTH_SHORT).show();
                } else if (pwd.equals(pwdConfirmed) == false) {
                    Toast.makeText(AddDeviceStep2_2Activity.this, getString(R.string.add_device_step2_3_confirmed_password_not_math), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_3Activity.class);
                    intent.putExtra("UID", mUid);
                    intent.putExtra("USERNAME", usr);
                    intent.putExtra("PASSWORD", pwd);
                    intent.putExtra("WIFI_SSID", mWifiSsid.trim());
                    intent.putExtra("WIFI_PWD", mWifiPassword);
                    intent.putExtra("DEV_TYPE", mDevType);
                    intent.putExtra("BAT_TYPE", mBatType);
                    startActivity(intent);
                }
            }
        }
    };
}

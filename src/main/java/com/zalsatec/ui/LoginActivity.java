/*
 * Login screen that talks to DataService through the ITask binder. onCreate starts and binds the
 * service. Once connected, the callback is registered and, if credentials are saved, a login
 * starts without user action. doLogin checks storage and the input fields, then calls
 * mService.login. The answer arrives asynchronously on mCallback.optResp, which either stores the
 * account in Params and opens MainActivity, or clears the stored credentials and shows an error.
 * When MainActivity returns, onActivityResult closes this screen or reloads and retries; onDestroy
 * unregisters, unbinds and stops the service.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.service.DataService;
import com.zalsatec.service.ITask;
import com.zalsatec.service.ITaskCallback;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.ParseJson;
import com.zalsatec.tools.Tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoginActivity extends Activity
{
    private static final String TAG = "LoginActivity";
    private static final boolean mDebug = false;
    private static final int REQUEST_MAIN = 0;
    private static final int REQUEST_WEB = 1;
    
    private Button mLoginBtn = null;
    private Button mSwitchBtn = null;
    private EditText mEditUser = null;
    private EditText mEditPassword = null;
    private EditText mEditSubAccount = null;
    private ImageView mLoginImg = null;
    private ImageButton mSettingBtn = null;
    private View mSubAccountLayout = null;
    /**
     * True when the sub-account form is active. It is loaded from Params in onCreate and toggled
     * by the switch button. It picks the validation rule in checkRegular and the third argument
     * passed to login.
     */
    private boolean mSubAccount = false;
    private ITask mService = null;
    private Params mParams = null;
    private TextView mSignTxt = null;
    private TextView mSignDescTxt = null;
    private ProgressDialog mProgressDlg = null;
    /**
     * Records whether MainActivity was opened after a server login (true) or directly without one
     * (false). It is passed as the "connect" extra and read back in onActivityResult.
     */
    private boolean mConnectLogin = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            mService = ITask.Stub.asInterface(service);
            try {
                mService.registerCallback(mCallback);
                // Automatic login only runs when saving is on and both the stored user name and
                // password are non-empty.
                if (mParams.getSaveAccount() 
                        && !mParams.getUserName().equals("")
                        && !mParams.getPasswd().equals("")) {
                    // With any network status other than 3, the login image is shown and a silent
                    // login begins. With status 3, MainActivity opens at once with connect=false,
                    // without contacting the server.
                    if (Tools.getNetStatus(LoginActivity.this) != 3) {
                        if (Tools.isPad(LoginActivity.this)) {
                            mLoginImg.setImageResource(R.drawable.pad_login);
                        } else {
                            mLoginImg.setImageResource(R.drawable.phone_login);
                        }
                        doLogin(true);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(LoginActivity.this, MainActivity.class);
                        mConnectLogin = false;
                        Bundle bl = new Bundle();
                        bl.putBoolean("connect", mConnectLogin);
                        intent.putExtras(bl);
                        startActivityForResult(intent, REQUEST_MAIN);
                    }
                }
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
    
    private ITaskCallback mCallback = new ITaskCallback.Stub() {
        @Override
        public void optResp(int receiver, boolean success, String msg) {
            // Only replies for receiver 0 are handled here; all other receivers are ignored.
            if (receiver == 0) {
                dismissProgressDlg();
                if (success) {
                    String result = ParseJson.getValue(msg, "result");
                    // A result of "1" means the login was accepted. The returned dirid becomes
                    // both the current and the root directory.
                    if (result.equals("1")) {
                        String dirid = ParseJson.getValue(msg, "dirid");
                        String issub = ParseJson.getValue(msg, "issubaccount");
                        if ((issub != null) && issub.equals("1")) {
                            mParams.setRealSubAccount(true);
                        } else {
                            mParams.setRealSubAccount(false);
                        }
                        // When a different user logs in, the stored user data is cleared before
                        // the new name is saved, so values from the previous account are not
                        // carried over.
                        if ((mParams.getUserName() != null) && 
                            !mParams.getUserName().equals(
                            mEditUser.getText().toString())) {
                            mParams.clearUserData();
                            mParams.setUserName(mEditUser.getText().toString());
                        }
                        mParams.setPasswd(mEditPassword.getText().toString());
                        if (mSubAccount) {
                            mParams.setDomain(
                                    mEditSubAccount.getText().toString());
                        } else {
                            mParams.setDomain("");
                        }
                        mParams.setCurrentDirId(dirid);
                        mParams.setRootDirId(dirid);
                        Intent intent = new Intent();
                        intent.setClass(LoginActivity.this, MainActivity.class);
                        mConnectLogin = true;
                        Bundle bl = new Bundle();
                        bl.putBoolean("connect", mConnectLogin);
                        intent.putExtras(bl);
                        startActivityForResult(intent, REQUEST_MAIN);
                    } else {
                        // A rejected login clears the saved user name and password, so the next
                        // onCreate will not attempt an automatic login.
                        mLoginImg.setVisibility(View.GONE);
                        mParams.setUserName("");
                        mParams.setPasswd("");
                        msg = ParseJson.getValue(msg, "errmsg");
                        // Messages containing either transport prefix are replaced by the generic
                        // login_error text; any other errmsg is shown as it stands.
                        if (msg.indexOf("http returned code: ") != -1 ||
                                msg.indexOf("http catch: ") != -1) {
                            Tools.showDialog(LoginActivity.this, 
                                    getString(R.string.error), 
                                    getString(R.string.login_error));
                        } else {
                            Tools.showDialog(LoginActivity.this, 
                                    getString(R.string.error), msg);
                        }
                    }
                } else {
                    // Here the call itself reported failure, so msg is tested as-is rather than
                    // parsed as JSON.
                    mLoginImg.setVisibility(View.GONE);
                    mParams.setUserName("");
                    mParams.setPasswd("");
                    if (msg.indexOf("http returned code: ") != -1 ||
                        msg.indexOf("http catch: ") != -1) {
                        Tools.showDialog(LoginActivity.this, 
                                getString(R.string.error), 
                                getString(R.string.login_error));
                    } else {
                        Tools.showDialog(LoginActivity.this, 
                                getString(R.string.error), msg);
                    }
                }
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	mParams = new Params(this);

        // Pads are locked to landscape and phones to portrait, each with its own layout. The
        // lookups below expect both layouts to contain the same view ids.
        if (Tools.isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.login_pad);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.login);
        }
        mEditUser = (EditText)findViewById(R.id.edit_user);
        mEditPassword = (EditText)findViewById(R.id.edit_password);
        mEditPassword.setInputType(
                InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mEditSubAccount = (EditText)findViewById(R.id.edit_sub_account);
        mLoginImg = (ImageView)findViewById(R.id.img_login);
        mSettingBtn = (ImageButton)findViewById(R.id.btn_setting);
        mSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
        // loadInfo(true) fills the fields only when saving is on, and hides the login image unless
        // a complete saved account exists.
        loadInfo(true);
        mSubAccount = mParams.getSubAccount();
        mSubAccountLayout = findViewById(R.id.layout_sub_account);
        mLoginBtn = (Button)findViewById(R.id.btn_login);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		doLogin(false);
        	}
        });
        mSwitchBtn = (Button)findViewById(R.id.btn_switch);
        mSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSubAccount = !mSubAccount;
                mParams.setSubAccount(mSubAccount);
                setSubAccountLayout();
            }
        });
        mSignTxt = (TextView)findViewById(R.id.txt_sign);
        mSignDescTxt = (TextView)findViewById(R.id.txt_sign_desc);
        mSignTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("https://www.cloudstore.example/account/signup"));
                // Tries the stock browser component first. If it is missing, the component is
                // cleared so that any activity handling the view intent can open the page.
                it.setClassName("com.android.browser", 
                        "com.android.browser.BrowserActivity");
                try {
                    startActivityForResult(it, REQUEST_WEB);
                } catch (ActivityNotFoundException e) {
                    it.setComponent(null);
                    startActivityForResult(it, REQUEST_WEB);
                }
            }
        });
    	// startService keeps the service running apart from the binding. The bind leads to
    	// onServiceConnected, where the automatic login happens.
    	Intent intent = new Intent(this, DataService.class);
    	startService(intent);
    	bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        Tools.checkDir(Tools.getMainDirPath());
        setSubAccountLayout();
        // The config resource is copied only on the first run. setFirstTime is called afterwards
        // so later launches skip the copy.
        if (mParams.getFirstTime()) {
            copyConfig();
            mParams.setFirstTime();
        }
        // Runs last so its visibility changes override the sub-account layout set just above.
        checkPrivate();
    }
    
    /**
     * Streams the raw config resource into Tools.getConfigFile() in 4096-byte chunks until read
     * returns -1. I/O errors are printed and otherwise ignored.
     */
    private void copyConfig() {
        try {
            AssetFileDescriptor fd = 
                    getResources().openRawResourceFd(R.raw.config);
            if (fd != null) {
                InputStream input = fd.createInputStream();
                FileOutputStream output = new FileOutputStream(
                        Tools.getConfigFile());
                byte[] buffer = new byte[4096];
                int count = 0;
                
                while (true) {
                    count = input.read(buffer);
                    if (-1 == count) {
                        break;
                    }
                    
                    output.write(buffer, 0, count);
                }
                
                input.close();
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * In private mode, the sign-up and sub-account controls are blanked or hidden and the settings
     * button stays. Otherwise, only the settings button is hidden.
     */
    private void checkPrivate() {
        if (Tools.isPrivate()) {
            mSignTxt.setText("");
            mSignTxt.setEnabled(false);
            mSignDescTxt.setText("");
            mSwitchBtn.setVisibility(View.GONE);
            mSubAccountLayout.setVisibility(View.GONE);
            mEditUser.setHint(R.string.login_user);
        } else {
            mSettingBtn.setVisibility(View.GONE);
        }
    }
    
    /**
     * Returns true only if every check passes; each failure shows one error dialog and returns
     * false. The checks run in this order: user name non-empty, password non-empty, password
     * length 6 to 16 (5 characters fails, 16 passes). Then, outside private mode only, every
     * sub-account character must pass Tools.isNumber or Tools.isChar, or, for a master account,
     * the user name must contain "@".
     */
    private boolean checkRegular() {
        boolean result = false;
        String user = mEditUser.getText().toString();
        String psw = mEditPassword.getText().toString();
        String subAccount = mEditSubAccount.getText().toString();
        
        if ((user != null) && !user.equals("")) {
            if ((psw != null) && !psw.equals("")) {
                if (psw.length() < 6 || psw.length() > 16) {
                    Tools.showDialog(LoginActivity.this, 
                            getString(R.string.error), 
                            getString(R.string.login_password_error));
                } else {
                    if (!Tools.isPrivate()) {
                        if (mSubAccount) {
                            // An empty sub-account string passes this loop, since it has no
                            // characters to reject.
                            for (int i = 0; i < subAccount.length(); i++) {
                                if (!Tools.isNumber(subAccount.charAt(i)) && 
                                !Tools.isChar(subAccount.charAt(i))) {
                                    Tools.showDialog(LoginActivity.this, 
                                            getString(R.string.error), 
                                            getString(R.string.login_domain_error));
                                    return result;
                                }
                            }
                        } else {
                            if (user.indexOf("@") == -1) {
                                Tools.showDialog(LoginActivity.this, 
                                        getString(R.string.error), 
                                        getString(R.string.login_username_error));
                                return result;
                            }
                        }
                    }
                    result = true;
                }
            } else {
                Tools.showDialog(LoginActivity.this, getString(R.string.error),
                        getString(R.string.login_password_null));
            }
        } else {
            Tools.showDialog(LoginActivity.this, getString(R.string.error), 
                    getString(R.string.login_username_null));
        }
        
        return result;
    }
    /**
     * auto=true skips the progress dialog; it is used for silent logins after the service connects
     * and after MainActivity returns. Nothing is sent while mService is still unbound. The third
     * login argument is the domain address in private mode, the sub-account text when mSubAccount
     * is set, and null otherwise.
     */
    private void doLogin(boolean auto) {
        if (checkSdcard()) {
            if (!checkRegular()) {
                mLoginImg.setVisibility(View.GONE);
            } else {
                try {
                    if (mService != null) {
                        if (!auto) {
                            showProgressDlg(getString(R.string.connect));
                        }
                        if (Tools.isPrivate()) {
                            mService.login(mEditUser.getText().toString(), 
                                    mEditPassword.getText().toString(), 
                                    Tools.getDomainAddr());
                        } else {
                            if (mSubAccount) {
                                mService.login(mEditUser.getText().toString(), 
                                        mEditPassword.getText().toString(), 
                                        mEditSubAccount.getText().toString());
                            } else {
                                mService.login(mEditUser.getText().toString(), 
                                        mEditPassword.getText().toString(), 
                                        null);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onDestroy() {
        // The callback is unregistered before unbinding, so the service no longer calls into this
        // activity after it is destroyed.
        Tools.clearData();
        try {
            if (mService != null) {
                mService.unregisterCallback(mCallback);
            }
        } catch (RemoteException e) {
        }
        Intent intent = new Intent(this, DataService.class);
        unbindService(mConnection);
        stopService(intent);
        super.onDestroy();
    }
    private void setSubAccountLayout() {
        if (mSubAccount) {
            mSwitchBtn.setText(R.string.login_switch_master);
            mSubAccountLayout.setVisibility(View.VISIBLE);
            mEditUser.setHint(R.string.login_user);
        } else {
            mSwitchBtn.setText(R.string.login_switch_sub);
            mSubAccountLayout.setVisibility(View.GONE);
            mEditUser.setHint(R.string.login_mail);
        }
    }
    /**
     * Any dialog already showing is dismissed first, so mProgressDlg never refers to more than one
     * dialog.
     */
    private void showProgressDlg(String message) {
        if (mProgressDlg != null) {
            dismissProgressDlg();
        }
        mProgressDlg = ProgressDialog.show(LoginActivity.this, "", message);
    }
    private void dismissProgressDlg() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode 0 is Activity.RESULT_CANCELED, and in that case the login screen closes as
        // well. Otherwise, after a server session the fields are reloaded from Params with the
        // image hidden, and after a direct entry a silent login is retried.
        if (requestCode == 0) {
            if (resultCode == 0) {
                finish();
            } else {
                if (mConnectLogin) {
                    loadInfo(false);
                } else {
                    doLogin(true);
                }
            }
        }
    }
    /**
     * With auto=false, the stored values are always copied into the fields, whatever the save
     * setting, and the login image is hidden.
     */
    private void loadInfo(boolean auto) {
        if (mParams.getSaveAccount() || !auto) {
            mEditUser.setText(mParams.getUserName());
            mEditPassword.setText(mParams.getPasswd());
            mEditSubAccount.setText(mParams.getDomain());
        }
        if (auto) {
            if (!mParams.getSaveAccount() || 
                mParams.getUserName().equals("") || 
                mParams.getPasswd().equals("")) {
                mLoginImg.setVisibility(View.GONE);
            }
        } else {
            mLoginImg.setVisibility(View.GONE);
        }
    }
    /**
     * Returns false, hides the login image and shows an info dialog unless the external storage
     * state is MEDIA_MOUNTED.
     */
    private boolean checkSdcard() {
        boolean result = true;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
        }
        else{
            mLoginImg.setVisibility(View.GONE);
            result = false;
            Tools.showDialog(LoginActivity.this, getString(R.string.info), 
                    getString(R.string.without_sdcard));
        }
        return result;
    }
}

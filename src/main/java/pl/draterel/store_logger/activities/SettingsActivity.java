/*
 * Edits the logger's stored settings on one screen. onCreate fills the form from
 * SettingManager.load. Every text or spinner change then calls hasUnsavedChanges, which copies the
 * form into the shared settings field, compares it with a fresh load, and shows or hides the
 * unsaved-changes bar. Leaving the screen goes through finish: it closes at once when nothing
 * differs, and otherwise asks whether to save. The positive answer validates the form, writes
 * every field to shared preferences and closes. A broadcast receiver registered in onCreate and
 * removed in onDestroy passes Wi-Fi scan results to the open device dialog.
 */
package pl.draterel.store_logger.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;

import unnamed.BleDeviceInfo;
import unnamed.BleScanClickListener;
import unnamed.CloseSettingsClickListener;
import unnamed.InputTextDialog;
import unnamed.DeviceDialog;
import unnamed.DeviceUtils;
import unnamed.EmailSubmitListener;
import unnamed.MessageDialogFragment;
import unnamed.PasswordDialog;
import unnamed.PasswordDialogHandler;
import unnamed.PasswordStore;
import unnamed.ScrollToEmailRunnable;
import unnamed.StoreDatabase;
import unnamed.TextBuilder;
import unnamed.DialogListener;
import unnamed.WifiScanClickListener;

/**
 * The activity registers itself as the text watcher on every edit box and as the selection
 * listener on all four spinners, so every user edit runs the same change check.
 */
public class SettingsActivity extends AppCompatActivity implements TextWatcher, AdapterView.OnItemSelectedListener {

    public static final int DEFAULT_CODE = 0;
    public EditText nameEdit;
    public Spinner moduleTypeSpinner;
    public Spinner devicesCountSpinner;
    public Spinner clearTypeSpinner;
    public EditText portEdit;
    public EditText ssidEdit;
    public EditText passwordEdit;
    public EditText ipEdit;
    public EditText gatewayEdit;
    public EditText lbxIpEdit;
    public EditText lbxPortEdit;
    public EditText proxyLoginEdit;
    public EditText proxyPasswordEdit;
    public EditText emailServerEdit;
    public EditText emailPortEdit;
    public EditText emailUserEdit;
    public EditText emailPasswordEdit;
    public Spinner emailSecuritySpinner;
    /**
     * Obtained from the application context in onCreate; used both to read scan results and to
     * remove saved networks during saving.
     */
    public WifiManager wifiManager;
    public MenuItem lockMenuItem;
    /**
     * Gate for finish: while false, finish runs the unsaved-changes check instead of closing, and
     * each path that really closes sets it to true just before calling finish.
     */
    public boolean closeConfirmed = false;
    /**
     * Both flags are recomputed on every hasUnsavedChanges call. After a successful save, a
     * changed name is sent to StoreDataService and a changed module type clears
     * MainActivity.currentStatus.
     */
    public boolean nameChanged = false;
    public boolean moduleTypeChanged = false;
    public CardView ipSettingsCard;
    public CardView wifiSettingsCard;
    public View rootView;
    /**
     * Receives Wi-Fi scan results; while it is null the results are built and then dropped.
     */
    public DeviceDialog deviceDialog;
    public LinearLayout unsavedChangesLayout;
    /**
     * Working copy that hasUnsavedChanges overwrites from the form on each call. The save path
     * writes this object's fields rather than the edit boxes, so it holds whatever the last check
     * read from the form.
     */
    public SettingManager settings = new SettingManager();

    // Passes the Wi-Fi scan results (SSID and upper-case BSSID) to the open device dialog.
    public final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the scan-results action is handled; the filter registered in onCreate also
            // delivers STATE_CHANGE, which falls through here with no effect.
            if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
                List<ScanResult> scanResults = SettingsActivity.this.wifiManager.getScanResults();
                ArrayList<BleDeviceInfo> devices = new ArrayList<>();
                for (ScanResult result : scanResults) {
                    // Upper-casing keeps addresses in one case, so "ab:cd" becomes "AB:CD" before
                    // it reaches the dialog.
                    String address = result.BSSID.toUpperCase();
                    BleDeviceInfo info = new BleDeviceInfo();
                    info.name = result.SSID;
                    info.address = address;
                    devices.add(info);
                }
                // Read into a local once so the null check and the update use the same reference.
                DeviceDialog dialog = SettingsActivity.this.deviceDialog;
                if (dialog != null) {
                    dialog.updateItems(devices);
                }
            }
        }
    };

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs on every keystroke, so each change reloads the stored settings and recomputes the
        // diff, and the bar follows the form live.
        hasUnsavedChanges();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void finish() {
        // Second pass: the flag is already set, so the platform finish runs, followed by the
        // closing animation.
        if (this.closeConfirmed) {
            super.finish();
            overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
        } else if (!hasUnsavedChanges()) {
            this.closeConfirmed = true;
            finish();
        } else {
            // Differences exist, so the save dialog decides; the activity stays open until one of
            // its buttons closes it.
            validateAndSave();
        }
    }

    /**
     * Depth first: every descendant is enabled or disabled, but viewGroup itself keeps its own
     * state.
     */
    public final void setEnabledRecursive(boolean enabled, ViewGroup viewGroup) {
        for (int index = 0; index < viewGroup.getChildCount(); index++) {
            View childAt = viewGroup.getChildAt(index);
            childAt.setEnabled(enabled);
            if (childAt instanceof ViewGroup) {
                setEnabledRecursive(enabled, (ViewGroup) childAt);
            }
        }
    }

    // Copies the form into the settings object and compares it with the stored settings.
    public final boolean hasUnsavedChanges() {
        boolean changed;
        // A fresh load on each call, so the comparison is against what is stored now rather than
        // what onCreate loaded.
        SettingManager load = SettingManager.load(this);
        this.settings.name = TextBuilder.getTrimmedText(this.nameEdit);
        this.settings.moduleType = this.moduleTypeSpinner.getSelectedItemPosition();
        // Spinner positions start at 0 for one device, so the position is shifted up by one;
        // onCreate reverses this with devicesCount - 1, e.g. position 2 is stored as 3.
        this.settings.devicesCount = this.devicesCountSpinner.getSelectedItemPosition() + 1;
        this.settings.clearType = this.clearTypeSpinner.getSelectedItemPosition();
        SettingManager settingManager = this.settings;
        // clearValue is looked up by the selected clear type, so the order of the clear_types
        // array must match SettingManager.clearValues index for index.
        settingManager.clearValue = SettingManager.clearValues[settingManager.clearType];
        this.settings.ssid = TextBuilder.getTrimmedText(this.ssidEdit);
        this.settings.password = TextBuilder.getTrimmedText(this.passwordEdit);
        this.settings.ip = TextBuilder.getTrimmedText(this.ipEdit);
        // Gateway and port are taken as typed, unlike the trimmed fields around them.
        this.settings.gateway = this.gatewayEdit.getText().toString();
        this.settings.port = this.portEdit.getText().toString();
        this.settings.proxyLogin = TextBuilder.getTrimmedText(this.proxyLoginEdit);
        this.settings.proxyPassword = TextBuilder.getTrimmedText(this.proxyPasswordEdit);
        this.settings.lbxIp = TextBuilder.getTrimmedText(this.lbxIpEdit);
        this.settings.lbxPort = TextBuilder.getTrimmedText(this.lbxPortEdit);
        this.settings.emailServer = TextBuilder.getTrimmedText(this.emailServerEdit);
        this.settings.emailPort = TextBuilder.getTrimmedText(this.emailPortEdit);
        this.settings.emailUser = TextBuilder.getTrimmedText(this.emailUserEdit);
        this.settings.emailPassword = TextBuilder.getTrimmedText(this.emailPasswordEdit);
        // Stored as the position in text form, e.g. position 2 becomes "2"; onCreate parses it
        // back into a selection.
        this.settings.emailSecurity = "" + this.emailSecuritySpinner.getSelectedItemPosition();
        // The GUID is filled in before the equality check, so it takes part in the comparison with
        // the stored settings.
        this.settings.guid = DeviceUtils.getOrCreateGuid(this);
        boolean typeChanged = true;
        if (!this.settings.equals(load)) {
            changed = true;
        } else {
            changed = false;
        }
        // XOR with true negates the equality: stored "Shop" and typed "Shop " gives false, because
        // the typed name was trimmed at the start of this method.
        this.nameChanged = true ^ TextUtils.equals(this.settings.name, load.name);
        if (this.settings.moduleType == load.moduleType) {
            typeChanged = false;
        }
        this.moduleTypeChanged = typeChanged;
        // The bar reflects the latest result; callers also use the returned value to choose
        // between closing and asking.
        if (changed) {
            this.unsavedChangesLayout.setVisibility(View.VISIBLE);
        } else {
            this.unsavedChangesLayout.setVisibility(View.GONE);
        }
        return changed;
    }

    /**
     * Asks whether to save. The negative button sets closeConfirmed and closes without writing
     * anything. The positive button validates the current form and, only if validation passes,
     * persists and closes. When a check fails, the dialog simply ends and the activity stays open
     * with focus or a message on the problem.
     */
    public final void validateAndSave() {
        new MessageDialogFragment(new DialogListener() {
            @Override
            public void onNegativeClick() {
                SettingsActivity.this.closeConfirmed = true;
                SettingsActivity.this.finish();
            }

            @Override
            public void onNeutralClick() {
            }

            @Override
            public void onSelectedItem(int which) {
            }

            @Override
            public void onPositiveClick() {
                SettingsActivity activity = SettingsActivity.this;
                // valid is set only by the final branches of the checks; any break out of the
                // labelled block leaves it false, so saving is skipped.
                boolean valid = false;
                DeviceUtils.hideKeyboard(activity);
                // Checks run in order, and the first failure breaks out after setting an error,
                // focus or a toast, so at most one problem is reported per attempt.
                validation:
                {
                    if (TextUtils.isEmpty(activity.nameEdit.getText())) {
                        activity.nameEdit.setError(activity.getString(R.string.error_name_required));
                        activity.nameEdit.requestFocus();
                        break validation;
                    }
                    // Wi-Fi module: port, network credentials and gateway are required.
                    if (activity.moduleTypeSpinner.getSelectedItemPosition() == 0) {
                        String port = activity.portEdit.getText().toString();
                        try {
                            // "70000" parses but exceeds 65535 and "abc" throws, and in both cases
                            // the field is reset to 2000 and a message naming 2000 is shown.
                            if (Integer.parseInt(port) > 65535) {
                                activity.portEdit.setText("2000");
                                activity.portEdit.requestFocus();
                                Toast.makeText(activity, activity.getString(R.string.error_port, Integer.valueOf(2000)), Toast.LENGTH_SHORT).show();
                                break validation;
                            }
                        } catch (NumberFormatException e) {
                            activity.portEdit.setText("2000");
                            Toast.makeText(activity, activity.getString(R.string.error_port, Integer.valueOf(2000)), Toast.LENGTH_SHORT).show();
                            break validation;
                        }
                        // SSID and password each need at least two characters. The password must
                        // then reach eight, so a six-character password passes this check and
                        // fails the next one.
                        if (activity.ssidEdit.getText().length() < 2 || activity.passwordEdit.getText().length() < 2) {
                            activity.ssidEdit.requestFocus();
                            Toast.makeText(activity, activity.getString(R.string.error_wifi_credentials), Toast.LENGTH_SHORT).show();
                            break validation;
                        }
                        if (activity.passwordEdit.getText().length() < 8) {
                            activity.passwordEdit.requestFocus();
                            Toast.makeText(activity, activity.getString(R.string.alert_wifi_password_too_short, Integer.valueOf(8)), Toast.LENGTH_SHORT).show();
                            break validation;
                        }
                        // When DeviceUtils.removeWifiNetworkBySsid returns false, the dialog
                        // pointing to the system Wi-Fi settings is shown and saving stops.
                        if (!DeviceUtils.removeWifiNetworkBySsid(activity.wifiManager, activity.ssidEdit.getText().toString())) {
                            SettingsActivity.showWifiSettingsDialog(activity);
                            break validation;
                        }
                        String gateway = activity.gatewayEdit.getText().toString();
                        // The gateway must match Patterns.IP_ADDRESS exactly as it sits in the
                        // field.
                        if (!Patterns.IP_ADDRESS.matcher(gateway).matches()) {
                            Toast.makeText(activity, activity.getString(R.string.error_gateway), Toast.LENGTH_SHORT).show();
                            break validation;
                        }
                    }
                    // The LBX section is checked for every module type. An empty address is
                    // accepted. A non-empty one must match either an IP address or a web URL, and
                    // then needs a numeric port no larger than 65535.
                    String lbxIp = TextBuilder.getTrimmedText(activity.lbxIpEdit);
                    String lbxPort = TextBuilder.getTrimmedText(activity.lbxPortEdit);
                    if (lbxIp.length() > 0 && !Patterns.IP_ADDRESS.matcher(lbxIp).matches()
                            && !Patterns.WEB_URL.matcher(lbxIp).matches()) {
                        Toast.makeText(activity, activity.getString(R.string.error_lbx_address), Toast.LENGTH_SHORT).show();
                    } else if (lbxIp.length() > 0) {
                        try {
                            if (Integer.parseInt(lbxPort) > 65535) {
                                activity.lbxPortEdit.setText("19522");
                                Toast.makeText(activity, activity.getString(R.string.error_port, Integer.valueOf(19522)), Toast.LENGTH_SHORT).show();
                            } else {
                                valid = true;
                            }
                        } catch (NumberFormatException e) {
                            activity.lbxPortEdit.setText("19522");
                            Toast.makeText(activity, activity.getString(R.string.error_port, Integer.valueOf(19522)), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        valid = true;
                    }
                }
                // Invalid input ends the handler here, so nothing below is written and the
                // activity stays open.
                if (!valid) {
                    return;
                }
                // A changed name is also sent to StoreDataService as a "name" command, in addition
                // to being written to preferences below.
                if (activity.nameChanged) {
                    String name = activity.nameEdit.getText().toString();
                    Intent intent = new Intent(activity, StoreDataService.class);
                    intent.putExtra("command", "name");
                    intent.putExtra("name", name);
                    activity.startService(intent);
                }
                if (activity.moduleTypeChanged) {
                    // Clearing the shared status makes the null checks in this screen and in
                    // StartActivity treat the logger as not online.
                    MainActivity.currentStatus = null;
                }
                // For module type 1, a stored SSID is removed through
                // DeviceUtils.removeWifiNetworks and the four Wi-Fi fields are blanked in the
                // settings object before it is written.
                if (activity.moduleTypeSpinner.getSelectedItemPosition() == 1 && !TextUtils.isEmpty(activity.settings.ssid)) {
                    DeviceUtils.removeWifiNetworks(activity.wifiManager, activity.settings.ssid);
                    activity.settings.ssid = "";
                    activity.settings.password = "";
                    activity.settings.ip = "";
                    activity.settings.gateway = "";
                }
                // Writes the settings object as refreshed by the last hasUnsavedChanges call, plus
                // the Wi-Fi blanking above, to the preferences file named by
                // SettingManager.getPreferencesName.
                SettingManager settingManager = activity.settings;
                SharedPreferences.Editor editor = activity.getSharedPreferences(SettingManager.getPreferencesName(), Context.MODE_MULTI_PROCESS).edit();
                editor.putInt("devicesCount", settingManager.devicesCount);
                editor.putInt("clearType", settingManager.clearType);
                editor.putInt("clearValue", settingManager.clearValue);
                editor.putInt("moduleType", settingManager.moduleType);
                editor.putString("ssid", settingManager.ssid);
                editor.putString("password", settingManager.password);
                editor.putString("ip", settingManager.ip);
                editor.putString("gateway", settingManager.gateway);
                editor.putString("port", settingManager.port);
                editor.putString("proxyLogin", settingManager.proxyLogin);
                editor.putString("proxyPassword", settingManager.proxyPassword);
                // The LBX fields are stored under the keys ipLBX and portLBX, which differ from
                // the field names.
                editor.putString("ipLBX", settingManager.lbxIp);
                editor.putString("portLBX", settingManager.lbxPort);
                editor.putString("emailServer", settingManager.emailServer);
                editor.putString("emailPort", settingManager.emailPort);
                editor.putString("emailSecurity", settingManager.emailSecurity);
                editor.putString("emailUser", settingManager.emailUser);
                editor.putString("emailPassword", settingManager.emailPassword);
                editor.putString("name", settingManager.name);
                editor.putString("guid", settingManager.guid);
                // apply commits in the background, so the activity closes below without waiting
                // for the write.
                editor.apply();
                StoreDatabase storeDatabase = new StoreDatabase(activity);
                storeDatabase.close();
                // The flag must be set before finish, or finish would rerun the change check.
                SettingsActivity.this.closeConfirmed = true;
                SettingsActivity.this.finish();
            }
        }, getString(R.string.dialog_save_changes), getString(R.string.no), getString(R.string.yes)).show(getFragmentManager(), "Dialog");
    }

    /**
     * Three outcomes. If any of the four SMTP fields is blank after trimming, a snackbar is shown.
     * If the logger status is missing or offline, an info dialog is shown. Otherwise the user is
     * asked for an address, and EmailSubmitListener handles the reply.
     */
    public void onClickSendTestMessage(View view) {
        if (TextUtils.isEmpty(this.emailServerEdit.getText().toString().trim()) || TextUtils.isEmpty(this.emailPortEdit.getText().toString().trim()) || TextUtils.isEmpty(this.emailUserEdit.getText().toString().trim()) || TextUtils.isEmpty(this.emailPasswordEdit.getText().toString().trim())) {
            DeviceUtils.showSnackbar(this, this.rootView, R.string.alert_smtp_fields_required);
        } else if (MainActivity.currentStatus == null || !MainActivity.currentStatus.online) {
            new MessageDialogFragment(null, getString(R.string.alert_test_email_offline), null, getString(R.string.ok)).show(getFragmentManager(), "Dialog");
        } else {
            new InputTextDialog(new EmailSubmitListener(this), getString(R.string.alert_test_email_prompt), getString(R.string.email_hint), getString(R.string.cancel), getString(R.string.send)).show(getFragmentManager(), "Dialog");
        }
    }

    /**
     * Static and tied to the passed activity, so any AppCompatActivity can show it. The positive
     * button opens the system Wi-Fi settings screen; the negative button only dismisses.
     */
    public static void showWifiSettingsDialog(final AppCompatActivity activity) {
        new MessageDialogFragment(new DialogListener() {
            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onNeutralClick() {
            }

            @Override
            public void onSelectedItem(int which) {
            }

            @Override
            public void onPositiveClick() {
                activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }
        }, activity.getString(R.string.alert_remove_wifi_network), activity.getString(R.string.cancel), activity.getString(R.string.go_to_wifi_settings)).show(activity.getFragmentManager(), "Dialog");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        this.rootView = findViewById(R.id.settings_root);
        this.unsavedChangesLayout = findViewById(R.id.unsaved_changes_bar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }
        CardView bleDeviceWrapper = findViewById(R.id.card_ble);
        if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            bleDeviceWrapper.setVisibility(View.GONE);
        }
        this.moduleTypeSpinner = findViewById(R.id.spinner_module_type);
        // Spinner positions index these string arrays, and stored ints such as moduleType and
        // clearType are used directly as positions.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.item_device, getResources().getStringArray(R.array.module_types));
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.moduleTypeSpinner.setAdapter(arrayAdapter);
        this.devicesCountSpinner = findViewById(R.id.spinner_devices_count);
        ArrayAdapter arrayAdapter2 = new ArrayAdapter(this, R.layout.item_device, getResources().getStringArray(R.array.devices_count));
        arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.devicesCountSpinner.setAdapter(arrayAdapter2);
        this.clearTypeSpinner = findViewById(R.id.spinner_clear_type);
        ArrayAdapter arrayAdapter3 = new ArrayAdapter(this, R.layout.item_device, getResources().getStringArray(R.array.clear_types));
        arrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.clearTypeSpinner.setAdapter(arrayAdapter3);
        this.nameEdit = findViewById(R.id.edit_name);
        this.ssidEdit = findViewById(R.id.edit_ssid);
        this.passwordEdit = findViewById(R.id.edit_password);
        this.ipEdit = findViewById(R.id.edit_ip);
        this.gatewayEdit = findViewById(R.id.edit_gateway);
        this.portEdit = findViewById(R.id.edit_port);
        this.lbxIpEdit = findViewById(R.id.edit_lbx_ip);
        this.lbxPortEdit = findViewById(R.id.edit_lbx_port);
        this.proxyLoginEdit = findViewById(R.id.edit_proxy_login);
        this.proxyPasswordEdit = findViewById(R.id.edit_proxy_password);
        this.emailServerEdit = findViewById(R.id.edit_email_server);
        this.emailPortEdit = findViewById(R.id.edit_email_port);
        this.emailUserEdit = findViewById(R.id.edit_email_user);
        this.emailPasswordEdit = findViewById(R.id.edit_email_password);
        this.emailSecuritySpinner = findViewById(R.id.spinner_email_security);
        // The application context is used for the Wi-Fi service rather than the activity itself.
        this.wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
        ((ImageButton) findViewById(R.id.button_close)).setOnClickListener(new CloseSettingsClickListener(this));
        // The form is filled before the text watchers are attached further down, so these setText
        // calls do not trigger the change check.
        SettingManager load = SettingManager.load(this);
        this.nameEdit.setText(load.name);
        this.moduleTypeSpinner.setSelection(load.moduleType);
        // Reverses the +1 applied in hasUnsavedChanges, e.g. a stored devicesCount of 3 selects
        // position 2.
        this.devicesCountSpinner.setSelection(load.devicesCount - 1);
        this.clearTypeSpinner.setSelection(load.clearType);
        this.portEdit.setText(load.port);
        this.ssidEdit.setText(load.ssid);
        this.passwordEdit.setText(load.password);
        this.ipEdit.setText(load.ip);
        this.gatewayEdit.setText(load.gateway);
        this.lbxIpEdit.setText(load.lbxIp);
        this.lbxPortEdit.setText(load.lbxPort);
        this.proxyLoginEdit.setText(load.proxyLogin);
        this.proxyPasswordEdit.setText(load.proxyPassword);
        this.emailServerEdit.setText(load.emailServer);
        this.emailPortEdit.setText(load.emailPort);
        this.emailUserEdit.setText(load.emailUser);
        this.emailPasswordEdit.setText(load.emailPassword);
        // An empty stored value selects position 0; any other value goes through Integer.parseInt,
        // which throws NumberFormatException for non-numeric text.
        this.emailSecuritySpinner.setSelection(Integer.parseInt(TextUtils.isEmpty(load.emailSecurity) ? "0" : load.emailSecurity));
        IntentFilter intentFilter = new IntentFilter("android.net.wifi.SCAN_RESULTS");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(this.wifiScanReceiver, intentFilter);
        ((Button) findViewById(R.id.button_scan_wifi)).setOnClickListener(new WifiScanClickListener(this));
        ((Button) findViewById(R.id.button_scan_ble)).setOnClickListener(new BleScanClickListener(this));
        // Each edit box and spinner reports to this activity, which reruns hasUnsavedChanges on
        // every change.
        this.nameEdit.addTextChangedListener(this);
        this.portEdit.addTextChangedListener(this);
        this.ipEdit.addTextChangedListener(this);
        this.ssidEdit.addTextChangedListener(this);
        this.passwordEdit.addTextChangedListener(this);
        this.gatewayEdit.addTextChangedListener(this);
        this.lbxIpEdit.addTextChangedListener(this);
        this.lbxPortEdit.addTextChangedListener(this);
        this.proxyLoginEdit.addTextChangedListener(this);
        this.proxyPasswordEdit.addTextChangedListener(this);
        this.emailServerEdit.addTextChangedListener(this);
        this.emailPortEdit.addTextChangedListener(this);
        this.emailUserEdit.addTextChangedListener(this);
        this.emailPasswordEdit.addTextChangedListener(this);
        this.moduleTypeSpinner.setOnItemSelectedListener(this);
        this.devicesCountSpinner.setOnItemSelectedListener(this);
        this.emailSecuritySpinner.setOnItemSelectedListener(this);
        this.clearTypeSpinner.setOnItemSelectedListener(this);
        FrameLayout wifiNotice = findViewById(R.id.locked_wifi);
        FrameLayout ipNotice = findViewById(R.id.locked_ip);
        FrameLayout lbxNotice = findViewById(R.id.locked_lbx);
        FrameLayout bleNotice = findViewById(R.id.locked_ble);
        FrameLayout emailNotice = findViewById(R.id.locked_email);
        this.wifiSettingsCard = findViewById(R.id.card_wifi);
        this.ipSettingsCard = findViewById(R.id.card_ip);
        CardView lbxCard = findViewById(R.id.card_lbx);
        CardView emailCard = findViewById(R.id.card_email);
        CardView devicesCard = findViewById(R.id.card_devices);
        CardView bleCard = findViewById(R.id.card_ble);
        // While the logger is online the connection settings are locked and the notices are shown.
        if (MainActivity.currentStatus != null && MainActivity.currentStatus.online) {
            // The locked cards are dimmed to 70% opacity, and every view inside them is disabled.
            this.wifiSettingsCard.setAlpha(0.7f);
            this.ipSettingsCard.setAlpha(0.7f);
            lbxCard.setAlpha(0.7f);
            emailCard.setAlpha(0.7f);
            bleCard.setAlpha(0.7f);
            setEnabledRecursive(false, this.wifiSettingsCard);
            setEnabledRecursive(false, this.ipSettingsCard);
            setEnabledRecursive(false, emailCard);
            setEnabledRecursive(false, lbxCard);
            setEnabledRecursive(false, bleCard);
            wifiNotice.setVisibility(View.VISIBLE);
            ipNotice.setVisibility(View.VISIBLE);
            lbxNotice.setVisibility(View.VISIBLE);
            bleNotice.setVisibility(View.VISIBLE);
            emailNotice.setVisibility(View.VISIBLE);
        }
        // The scroll is posted so that it runs after the layout pass, when the scroll view has its
        // final size.
        if (getIntent().getBooleanExtra("showEmail", false)) {
            ScrollView scrollView = findViewById(R.id.settings_scroll);
            scrollView.post(new ScrollToEmailRunnable(scrollView));
        }
        // The BLE and device-count cards are hidden at the end of setup, after the feature and
        // lock handling above.
        bleCard.setVisibility(View.GONE);
        devicesCard.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Takes the first item of menu_settings as the lock item; its icon switches to the lock
        // image when password_store holds a password.
        this.lockMenuItem = menu.getItem(0);
        if (getSharedPreferences("password_store", Context.MODE_PRIVATE).getString("password", null) != null) {
            this.lockMenuItem.setIcon(R.drawable.ic_lock);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(this.wifiScanReceiver);
        super.onDestroy();
    }

    /**
     * Any spinner change reruns the diff. Module type 0 shows the IP and Wi-Fi cards, and any
     * other type hides them.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        hasUnsavedChanges();
        if (this.moduleTypeSpinner.getSelectedItemPosition() == 0) {
            this.ipSettingsCard.setVisibility(View.VISIBLE);
            this.wifiSettingsCard.setVisibility(View.VISIBLE);
            return;
        }
        this.ipSettingsCard.setVisibility(View.GONE);
        this.wifiSettingsCard.setVisibility(View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The Up arrow goes through the same unsaved-changes check.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId != R.id.action_lock) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            // Opens the password dialog preset with the stored password; PasswordDialogHandler
            // receives the result together with the same store.
            final PasswordStore passwordStore = new PasswordStore(this);
            new PasswordDialog(new PasswordDialogHandler(this, passwordStore), passwordStore.getPassword()).show(getFragmentManager(), "PassDialog");
            return true;
        }
    }
}

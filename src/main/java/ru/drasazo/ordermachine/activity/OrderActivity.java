/*
 * Hosts the order screens for a signed-in user. On a fresh start it makes sure an account exists,
 * adding one first if needed, and then runs startApp. startApp starts courier location tracking
 * when fine location is granted, schedules the health-check service every minute, and opens system
 * settings screens for notification-policy access, auto start and battery optimization. It also
 * registers the FCM token with the server and shows the order list. The list and settings
 * fragments call back into this activity to open an order's details, show settings or log out, and
 * logout clears stored account and order data before relaunching the activity from its own intent.
 */
package ru.drasazo.ordermachine.activity;

import android.Manifest;
import android.accounts.Account;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Calendar;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.fragment.OrderDetailFragment;
import ru.drasazo.ordermachine.fragment.OrderListFragment;
import ru.drasazo.ordermachine.fragment.SettingsFragment;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.receiver.LocationReceiver;
import ru.drasazo.ordermachine.service.HealthCheckService;
import ru.drasazo.ordermachine.service.LocationService;
import ru.drasazo.ordermachine.service.fcm.FcmJobService;
import ru.drasazo.ordermachine.service.fcm.FcmMessagingService;
import ru.drasazo.ordermachine.util.AutoStartHelper;

import timber.log.Timber;

public class OrderActivity extends AppCompatActivity implements OrderListFragment.OrderListFragmentCallbacks,
        SettingsFragment.SettingsFragmentCallbacks, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Key under which onOrderSelected puts the chosen order id into the detail fragment's
     * arguments.
     */
    public static final String EXTRA_ORDER_ID = "ru.drasazo.ordermachine.Activity.OrderActivity.BUNDLE_ORDER_ID";
    public static final String TAG = "OrderActivity";
    /**
     * Request code for the location prompt; onRequestPermissionsResult acts only on this code and
     * passes every other code to the superclass.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    /**
     * These service intents are static and reassigned in every onCreate, so they stay null until
     * this activity has been created at least once.
     */
    public static Intent mFCMMessagingService;
    public static Intent mLocationService;
    public static Intent mHealthCheckService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        mFCMMessagingService = new Intent(this, FcmMessagingService.class);
        mLocationService = new Intent(this, LocationService.class);
        mHealthCheckService = new Intent(this, HealthCheckService.class);

        // Runs only on a fresh creation; after recreation the fragment manager restores the
        // fragments itself, and the services, alarm and prompts in startApp are not set up a
        // second time.
        if (savedInstanceState == null) {
            // Check that user is authorized
            Account currentAccount = UserManager.get().getCurrentAccount(this);
            if (currentAccount != null) {
                startApp();
            }

            if (currentAccount == null) {
                // Adding an account is asynchronous: cancelling it closes the activity, and
                // completing it starts the app as if an account had already been found.
                UserManager.get().addDrasazoAccount(this, future -> {
                    if (future.isCancelled()) {
                        finish();
                    } else {
                        startApp();
                    }
                });
            }
        }
    }

    private void startApp() {
        User user = UserManager.get().getCurrentUser(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Start sending and checking location
            try {
                // Only courier accounts send locations; an IllegalStateException from startService
                // is logged and the rest of startApp still runs.
                if (user != null && user.getAccountType().equals(UserType.courier)) {
                    startService(mLocationService);
                }
            } catch (IllegalStateException e) {
                Timber.d(e.getMessage());
            }
        } else {
            // Explain why do we need this permission
            if (user != null && user.getAccountType().equals(UserType.courier)) {
                // Without the permission, couriers first see an explanation dialog whose button
                // makes the actual request, answered in onRequestPermissionsResult.
                showLocationBackgroundDescriptionAlert();
            }
        }

        // Schedule checking every minute
        PendingIntent healthCheckPendingIntent = PendingIntent.getService(this, 0, mHealthCheckService, 0);
        // The PendingIntent uses request code 0 and the same intent each time, so a later startApp
        // call gets the same PendingIntent and setRepeating replaces the earlier alarm instead of
        // adding another.
        AlarmManager alarmManager = (AlarmManager) MyApp.get().getSystemService(Context.ALARM_SERVICE);
        // The first trigger is now and then every 60000 ms, one minute; RTC_WAKEUP wakes the
        // device for each run.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 60000, healthCheckPendingIntent);

        // Started immediately as well, so a check runs without waiting for the alarm.
        startService(mHealthCheckService);

        // Ask user for Do not Disturb Mode privilege. Only its settings screen grants it; a runtime
        // permission request cannot. This opens on every startApp call until access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            }
        }

        // Ask for AutoStart permission
        SharedPreferences appPref = getSharedPreferences(SettingsFragment.PREFERENCES, Context.MODE_PRIVATE);
        // An empty or missing "autoStart" value shows the auto-start prompt; any non-empty stored
        // value skips it.
        String autoStartTime = appPref.getString("autoStart", "");
        if (autoStartTime.equals("")) {
            AutoStartHelper.getInstance().getAutoStartPermission(this);
        }

        // Ask for Battery optimization exception
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // The settings dialog opens only while the app is not yet exempt, so it repeats on
                // each startApp call until the user grants the exemption.
                boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
                if (!isIgnoringBatteryOptimizations) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
            }
        }

        // Register to FCM
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
            // The token is saved locally because onLogout reads it back to send with the logout
            // request; a failed upload is only logged.
            String gcmToken = instanceIdResult.getToken();
            Timber.d("FCM token: %s", gcmToken);

            UserManager.get().setGcmToken(OrderActivity.this, gcmToken);

            RequestBuilder.buildPutGcmTokenTask(OrderActivity.this, gcmToken,
                    response -> Timber.d("putGcmTokenRequest is successful"),
                    error -> Timber.d("putGcmTokenRequest error %s", error.getMessage())).execute();
        });

        // Get notification data
        FcmJobService.NOTIFICATION_TYPE notificationType = (FcmJobService.NOTIFICATION_TYPE) getIntent()
                .getSerializableExtra(FcmJobService.ARG_NOTIFICATION_TYPE);
        // -1 marks a launch without an order id. Example: a notification for order 42 of a type
        // other than ORDER_CANCELLED shows the list and then details of 42; a cancelled order or a
        // missing id shows only the list.
        long orderId = getIntent().getLongExtra(FcmJobService.ARG_ORDER_ID, -1);

        // Show fragment with order list
        OrderListFragment orderListFragment = new OrderListFragment();
        // commitAllowingStateLoss lets the transaction go through even if startApp runs from the
        // account callback after the state has been saved.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, orderListFragment, OrderListFragment.TAG)
                .commitAllowingStateLoss();

        // If ID has been specified start OrderDetailFragment
        if (orderId != -1 && notificationType != FcmJobService.NOTIFICATION_TYPE.ORDER_CANCELLED) {
            // Show Order details
            onOrderSelected(orderId);
        }
    }

    /**
     * The detail fragment replaces whatever is in the container and goes on the back stack, so
     * Back returns to the previous screen.
     */
    @Override
    public void onOrderSelected(long orderId) {
        // Status bar style
        setDefaultStatusBarColor();
        // Start OrderDetailFragment
        OrderDetailFragment orderDetailFragment = new OrderDetailFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_ORDER_ID, orderId);
        orderDetailFragment.setArguments(args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The four animations are for enter, exit, pop-enter and pop-exit, so going back slides
        // the screens the opposite way.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.addToBackStack(null);
        ft.replace(R.id.container, orderDetailFragment, "MyOrderListFragment");
        ft.commitAllowingStateLoss();
    }

    /**
     * Settings is added on top of the current fragment rather than replacing it, so the list stays
     * underneath and Back pops settings off.
     */
    @Override
    public void onSettingsClicked() {
        // Change toolbar to original one
        Toolbar toolbar = findViewById(R.id.list_toolbar);
        setSupportActionBar(toolbar);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Add animation to appear from bottom
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_stay,
                R.anim.slide_out_stay, R.anim.slide_out_bottom);
        // Drop SettingsFragment on screen
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(R.id.container, new SettingsFragment(), null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The success and error callbacks clean up the same way, so the local logout happens even when
     * the server cannot be reached; only the error path shows a toast.
     */
    @Override
    public void onLogout() {
        ProgressDialog progressDialog = new ProgressDialog(OrderActivity.this);
        progressDialog.setMessage("Выполняется выход ...");
        progressDialog.setCancelable(false);
        // The dialog cannot be dismissed by the user, which blocks the screen until the logout
        // request finishes.
        progressDialog.setCanceledOnTouchOutside(false);

        String gcmToken = UserManager.get().getGcmToken(OrderActivity.this);
        progressDialog.show();
        RequestBuilder.buildLogoutTask(OrderActivity.this, gcmToken,
                response -> {
                    Timber.d("LogoutTask is successful");
                    // Clean account
                    UserManager.get().setCurrentAccountByName(OrderActivity.this, null);
                    UserManager.get().clearIboxProAccount(OrderActivity.this);
                    OrderManager.get().clear();

                    // Closing every activity and relaunching from the current intent restarts
                    // onCreate with no current account, which opens the add-account flow again.
                    finishAffinity();
                    startActivity(getIntent());

                    progressDialog.dismiss();
                },
                error -> {
                    Timber.d("LogoutTask failed");
                    Toast.makeText(OrderActivity.this, "Ошибка подключения к интернету", Toast.LENGTH_SHORT).show();
                    // Clean account
                    UserManager.get().setCurrentAccountByName(OrderActivity.this, null);
                    UserManager.get().clearIboxProAccount(OrderActivity.this);
                    OrderManager.get().clear();

                    finishAffinity();
                    startActivity(getIntent());

                    progressDialog.dismiss();
                }).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        User user = UserManager.get().getCurrentUser(this);
        boolean isCourier = false;

        if (user != null && user.getAccountType().equals(UserType.courier)) {
            isCourier = true;
        }

            switch (requestCode) {
                case PERMISSION_REQUEST_FINE_LOCATION:
                    // For request ACCESS_FINE_LOCATION
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Start Location Service
                        if (isCourier) {
                            startService(mLocationService);
                        }
                    }
                    break;
                default:
                    // Other request codes go to the default handling.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

    }

    @Override
    protected void onDestroy() {
        // Notify LocationReceiver through an explicit broadcast
        // create a new intent (explicit).
        Intent locationIntent = new Intent();
        // The broadcast is explicit, naming LocationReceiver as its class, and is sent before
        // super.onDestroy while the context is still usable.
        locationIntent.setAction(LocationService.BROADCAST_ACTION_LOCATION);
        // Setting the explicit receiver class.
        locationIntent.setClass(OrderActivity.this, LocationReceiver.class);

        // broadcast the intent
        this.sendBroadcast(locationIntent);

        super.onDestroy();
    }

    private void setDefaultStatusBarColor() {
        // setStatusBarColor exists only from Lollipop, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primary_dark));
        }
    }

    private void showLocationBackgroundDescriptionAlert() {
        // setCancelable(false) applies to the dialog after it is shown, so only the positive
        // button closes it; that button asks for fine and background location under one request
        // code.
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_background_location_title)
                .setMessage(R.string.alert_background_location_message)

                .setPositiveButton(R.string.alert_background_location_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(OrderActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION }, PERMISSION_REQUEST_FINE_LOCATION);
                    }
                })
                .show()
                .setCancelable(false);
    }
}

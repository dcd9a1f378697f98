/*
 * Runs as a foreground service that requests high-accuracy fused location updates delivered on the
 * main looper. Each update is posted to the server, broadcast with BROADCAST_ACTION_LOCATION,
 * stored through LocationManager and checked against the restaurants of accepted orders, so an
 * arrival notification can be raised inside an order's pickup area. initLocationClients lazily
 * creates the shared request, broadcast intent, clients and callback, and startLocationUpdates
 * always calls it first. GPS availability changes toggle the foreground state. onDestroy removes
 * updates, disconnects and sends an explicit broadcast to LocationReceiver.
 */
package ru.drasazo.ordermachine.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import org.json.JSONObject;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.LocationManager;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.fragment.SettingsFragment;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.receiver.ConfirmNearPlaceReceiver;
import ru.drasazo.ordermachine.receiver.LocationReceiver;

import timber.log.Timber;

/**
 * Location service for sending updated position to server & local database.<br/>
 * Send broadcast with location {@link Location} to all inner components.
 *
 */
public class LocationService extends Service implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

  public static final String TAG = "LocationService";

  /**
   * Extra key that carries the order id to OrderActivity when the arrival notification is tapped.
   */
  public static final String ARG_ORDER_ID = "ru.drasazo.ordermachine.ORDER_ID";

  /**
   * Action used for the per-update location broadcast, for the broadcast on task removal and for
   * the explicit broadcast to LocationReceiver in onDestroy.
   */
  public static final String BROADCAST_ACTION_LOCATION = "LocationService.BROADCAST_ACTION_LOCATION";

  /**
   * The desired interval for location updates. Inexact. Updates may be more or less frequent.
   */
  private static final int INTERVAL_MILLS = 30000;

  /**
   * The fastest rate for active location updates. Updates will never be more frequent than this value.
   */
  private static final int FASTEST_INTERVAL_MILLS = 10000;

  /**
   * Extra key under which each update's Location is put into mBroadcastIntent.
   */
  public static final String BROADCAST_EXTRA_LOCATION = "LocationService.BROADCAST_EXTRA_LOCATION";

  public static final String NOTIFICATION_CHANNEL_ID = "locationRequest";
  /**
   * Id of the foreground polling notification; stopLocationUpdates cancels the notification by
   * this id.
   */
  public static final int NOTIFICATION_ID = 121412;

  /**
   * Provides the entry point to Google Play services.
   */
  private GoogleApiClient mGoogleApiClient;
  /**
   * Stores parameters for requests to the FusedLocationProviderApi.
   */
  private LocationRequest mLocationRequest;

  /**
   * Created once in initLocationClients and used both to request updates and to remove them with
   * locationCallback.
   */
  private FusedLocationProviderClient mFusedLocationClient;

  public LocationService() {
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Starting updates here already puts the service into the foreground before onStartCommand
    // runs.
    startCommand();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start reruns the lazy setup, which does nothing after the first call. It then connects
    // the GoogleApiClient, whose onConnected requests updates again, and requests updates
    // directly. START_STICKY asks the system to recreate the service if it is killed.
    initLocationClients();
    mGoogleApiClient.connect();
    startLocationUpdates();
    return START_STICKY;
  }

  private void startCommand() {
    startLocationUpdates();
  }

  /**
   * Set true when updates are requested and false when the foreground state is dropped.
   * onLocationAvailability reads it to avoid requesting again while a request is active.
   */
  private boolean mRequestingLocationUpdates = false;

  /**
   * Broadcast intent with location to every component of app.
   */
  private Intent mBroadcastIntent;

  /**
   * Newest location, assigned in onLocationChanged before restaurant distances are measured from
   * it.
   */
  private Location mLastLocation;

  /**
   * Kept as one instance because removeLocationUpdates must receive the same callback that was
   * registered.
   */
  private LocationCallback locationCallback;

  /**
   * Null results are ignored. Only the newest location in each batch is sent to the server and
   * handed to onLocationChanged, which broadcasts it and runs the arrival checks.
   */
  private LocationCallback createLocationCallback() {
    return new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        if (locationResult == null) {
          return;
        }
        // The batch's newest location is posted to the server and then processed locally. Earlier
        // locations in the batch are dropped.
        postCourierLocationRequest(locationResult.getLastLocation());
        onLocationChanged(locationResult.getLastLocation());
      }

      @Override
      public void onLocationAvailability(LocationAvailability locationAvailability) {
        super.onLocationAvailability(locationAvailability);
        // GPS state is read separately for each check. If GPS is on and nothing is requested,
        // updates restart. If GPS is off, only the foreground state and notification are removed.
        if (GPSEnabled() &&
            !mRequestingLocationUpdates) {
          startLocationUpdates();
        }
        if (!GPSEnabled()) {
          stopLocationUpdates();
        }
      }
    };
  }

  private void initLocationClients() {
    // Each field is created only while null, so repeated calls from onStartCommand and
    // startLocationUpdates keep the same instances.
    if (mLocationRequest == null) {
      mLocationRequest = createLocationRequest();
    }
    if (mBroadcastIntent == null) {
      mBroadcastIntent = new Intent(BROADCAST_ACTION_LOCATION);
    }
    if (mFusedLocationClient == null) {
      mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
    }
    if (mGoogleApiClient == null) {
      buildGoogleApiClient();
    }
    if (locationCallback == null) {
      locationCallback = createLocationCallback();
    }
  }

  /**
   * Turn off location services such as GoogleApiClient and FuseLocationClient
   */
  private void stopLocationClients() {
    // The null checks let this run even if initialization never happened.
    if (mGoogleApiClient != null) {
      mGoogleApiClient.disconnect();
    }
    if (mFusedLocationClient != null && locationCallback != null) {
      mFusedLocationClient.removeLocationUpdates(locationCallback);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopLocationClients();

    // This broadcast is explicit to LocationReceiver and carries the location action but no
    // location extra.
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ACTION_LOCATION);
    broadcastIntent.setClass(this, LocationReceiver.class);
    sendBroadcast(broadcastIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null makes the service start-only.
    return null;
  }


  @Override
  public void onConnected(Bundle connectionHint) {
    Timber.d("GoogleApiClient onConnected");
    try {
      // Once Play services connect, updates are requested again. A missing location permission
      // stops the service instead.
      startLocationUpdates();
    } catch (SecurityException ex) {
      stopSelf();
      Timber.e("ACCESS_FINE_LOCATION not granted, location service will not started.");
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // The broadcast has no BROADCAST_EXTRA_LOCATION, so receivers of this action must handle an
    // intent without a location.
    sendBroadcast(new Intent(BROADCAST_ACTION_LOCATION));
  }

  @Override
  public void onConnectionSuspended(int cause) {
    // The connection to Google Play services was lost for some reason.
    Timber.d("GoogleApiClient onConnectionSuspended");
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult result) {
    // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
    // onConnectionFailed.
    Timber.d("GoogleApiClient onConnectionFailed: %s", result.toString());
  }

  @Override
  public void onLocationChanged(@NonNull Location location) {
    Timber.d("onLocationChanged: %s", location.toString());

    // Steps run in order: store, broadcast, hand to LocationManager, then run the arrival checks
    // only for a signed-in user who may send arriving notifications. The location is shared even
    // when there is no user.
    mLastLocation = location;

    mBroadcastIntent.putExtra(BROADCAST_EXTRA_LOCATION, location);
    sendBroadcast(mBroadcastIntent);

    LocationManager.get().updateLocation(location);
    if (UserManager.get().getCurrentUser(this) == null) {
      return;
    }
    // get all accepted orders
    final List<Order> orders = OrderManager.get().getAcceptedOrders();
    boolean canSendArriving = UserManager.get().canSendArrivingNotification(this);
    if (!canSendArriving) {
      return;
    }
    // Each accepted order whose restaurant has coordinates gets its own distance check and
    // possibly its own notification.
    for (Order currentOrder : orders) {
      if (currentOrder == null) {
        continue;
      }

      OrderManager orderManager = OrderManager.get();
      if (orderManager == null) {
        continue;
      }

      final Restaurant restaurant =
          orderManager.getRestaurantById(currentOrder.getRestaurantId());

      // A restaurant without coordinates gives no distance to check.
      if (restaurant == null || restaurant.getLatitude() == null || restaurant.getLongitude() == null) {
        continue;
      }

      final double restaurantLatitude = restaurant.getLatitude();
      final double restaurantLongitude = restaurant.getLongitude();
      final Location restaurantLocation = new Location("restaurant");
      final long radius;
      final float distance;

      restaurantLocation.setLatitude(restaurantLatitude);
      restaurantLocation.setLongitude(restaurantLongitude);

      // Location.distanceTo returns meters, so distance and the pickup area are compared as
      // meters.
      distance = mLastLocation.distanceTo(restaurantLocation);
      final boolean arrivingSent = UserManager.get().isArrivingSent(this, currentOrder.getMessages());

      // With no features or pickup area, radius is 0. Since distance is never negative, such
      // orders never notify. Example: an area of 150 and a distance of 120.5 notifies, but a
      // distance of 150.0 does not.
      radius = ((currentOrder.getFeatures() != null) && (currentOrder.getFeatures().getCourierPickupArea() != null)) ? currentOrder.getFeatures().getCourierPickupArea() : 0;

      // A notification is raised only while isArrivingSent reports false for the order's messages.
      if ((distance < radius) && (!arrivingSent)) {
        final Long orderId = currentOrder.getId();
        final Intent confirmIntent = new Intent(this, ConfirmNearPlaceReceiver.class);
        final Intent notificationIntent = new Intent(this, OrderActivity.class);

        confirmIntent.putExtra(ConfirmNearPlaceReceiver.ORDER_ID, orderId.longValue());
        notificationIntent.putExtra(ARG_ORDER_ID, orderId);

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(notificationIntent);
        final PendingIntent pendingIntent;

        // Both PendingIntents and the notification id use orderId.hashCode(). Long.hashCode is
        // (int)(value ^ (value >>> 32)), so id 42 gives 42. Each order gets its own slot, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent.
        pendingIntent = stackBuilder.getPendingIntent(orderId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent confirmNearAction = PendingIntent.getBroadcast(
            getApplicationContext(), orderId.hashCode(), confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Loud mode defaults to false. When on, the bundled raw sound is addressed through an
        // android.resource URI; otherwise the system default notification sound is used.
        final boolean isLoudMode = sharedPreferences.getBoolean(SettingsFragment.PREF_LOUD_NOTIFICATIONS, false);
        final Uri defaultSoundUri;

        if (isLoudMode) {
          defaultSoundUri = Uri.parse("android.resource://" + this.getPackageName() + "/"
                  + R.raw.driver_notification);
        } else {
          defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Posted on channel "OrderMachine", not NOTIFICATION_CHANNEL_ID.
        final NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, "OrderMachine")
                .setSmallIcon(R.drawable.ic_place_black_24dp)
                .setContentTitle(getString(R.string.message_close_to_restaurant))
                .setContentText(getString(R.string.message_submit_close_to_restaurant))
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(defaultSoundUri)
                .addAction(R.drawable.ic_place_black_24dp, "Подтвердить", confirmNearAction)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager =
            NotificationManagerCompat.from(this);

        // Reusing the same id replaces any shown notification for the order. With
        // setOnlyAlertOnce, repeated updates inside the radius change the notification silently.
        notificationManager.notify(orderId.hashCode(), notificationBuilder.build());
      }

    }

  }

  public Notification createLocationUpdatesNotification() {
    // Channels exist only from API 26. Creating one with an existing id does not add a duplicate,
    // so calling this on every start is allowed.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "*******",
          NotificationManager.IMPORTANCE_HIGH);

      notificationManager.createNotificationChannel(channel);
    }

    // The channel id is set on the builder only on API 26 and later, after the version check
    // below.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_place_black_24dp)
        .setContentTitle(getString(R.string.notification_courier_location_polling_title))
        .setContentText(getString(R.string.notification_courier_location_polling_message))
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH);

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setChannelId(NOTIFICATION_CHANNEL_ID);
    }

    return builder.build();
  }


  /**
   * Checks if GPS is enabled
   */
  public boolean GPSEnabled() {
    Context context = getApplicationContext();
    android.location.LocationManager manager =
        (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Only the GPS provider counts, so availability from the network provider alone is treated as
    // GPS off.
    return manager.isProviderEnabled( android.location.LocationManager.GPS_PROVIDER );
  }

  /**
   * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the LocationServices API.
   */
  protected synchronized void buildGoogleApiClient() {
    Timber.d("buildGoogleApiClient");
    // The service itself receives connection callbacks and failures.
    mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
  }

  /**
   * Requests location updates from the FusedLocationApi.
   */
  private void startLocationUpdates() {
    Timber.d("startLocationUpdates");

    // Ensures the client, request and callback exist even when called from onCreate before
    // onStartCommand.
    initLocationClients();

    Notification notification = createLocationUpdatesNotification();
    // Each call posts the same notification id again, so the polling notification is replaced
    // rather than duplicated.
    startForeground(NOTIFICATION_ID, notification);
    mRequestingLocationUpdates = true;
    try {
      // Updates arrive on the main looper, so the callback, server post and notifications run on
      // the UI thread. A SecurityException, raised when location permission is missing, stops the
      // service.
      mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                                  locationCallback,
                                                  Looper.getMainLooper());
    } catch (SecurityException ex) {
      stopSelf();
      Timber.e("ACCESS_FINE_LOCATION not granted, location service will not started.");
    }
  }

  /**
   * Stops the foreground state and removes the location polling notification.
   */
  protected void stopLocationUpdates() {
    Timber.d("stopLocationUpdates");

    try {
      // The fused request stays registered here; only the foreground state and notification go
      // away. Any exception is logged so the availability callback keeps working.
      stopForeground(true);
      mRequestingLocationUpdates = false;
      NotificationManager notificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(NOTIFICATION_ID);
    } catch (Exception e) {
      Timber.e(e);
    }

  }

  /**
   * Указание курьером своего местоположения
   * @param location - текущее местоположение курьера
   */
  private void postCourierLocationRequest(Location location) {
    // The request is fire-and-forget: success and failure are only logged, with no retry.
    RequestBuilder.buildPostCourierLocationTask(this, location,
        (JSONObject response) -> Timber.d("postCourierLocationRequest is successful"),
        (VolleyError error) -> {
          error.printStackTrace();
          Timber.d("postCourierLocationRequest error");
        })
        .execute();
  }

  /**
   * Sets up the location request with a high accuracy priority and an update interval
   * of {@link #FASTEST_INTERVAL_MILLS}.
   */
  private static LocationRequest createLocationRequest() {
    LocationRequest res = LocationRequest.create();

    // Interval and fastest interval are both FASTEST_INTERVAL_MILLS, so updates are requested
    // about every 10000 ms.
    res.setInterval(FASTEST_INTERVAL_MILLS);
    res.setFastestInterval(FASTEST_INTERVAL_MILLS);
    res.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    return res;
  }
}

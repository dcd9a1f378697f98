/*
 * Shows one order, picked by the id in the fragment arguments, and lets the signed-in user move it
 * through its statuses. Requests built by RequestBuilder run as AsyncTasks. Their JSON replaces
 * the cached order in OrderManager, and notifyOrderChanged, notifyItemsChanged and setUpMap then
 * redraw the views from that cache. Most action buttons hide themselves, show a progress bar and
 * send a request; on success that request fetches the order again. A 5-second timer, EventBus
 * OrderChanged events and swipe-to-refresh lead back to the same fetch, and location broadcasts
 * lead to the arrival and delivery-area checks. EventBus and the timer are set up in onStart and
 * released in onStop; the location receiver is registered in onResume, and it is unregistered in
 * onPause along with the pending tasks being cancelled.
 */
package ru.drasazo.ordermachine.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.LocationManager;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.OrganizationManager;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.Action;
import ru.drasazo.ordermachine.enums.ExternalDeliveryType;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.PaymentSource;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.events.OrderChanged;
import ru.drasazo.ordermachine.model.Bonus;
import ru.drasazo.ordermachine.model.Courier;
import ru.drasazo.ordermachine.model.ExternalDelivery;
import ru.drasazo.ordermachine.model.Item;
import ru.drasazo.ordermachine.model.Message;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.Organization;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.receiver.LocationReceiver;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;
import ru.drasazo.ordermachine.service.LocationService;
import ru.drasazo.ordermachine.util.LocaleCurrency;
import ru.drasazo.ordermachine.view.BonusItemView;
import ru.drasazo.ordermachine.view.DrawableView;
import ru.drasazo.ordermachine.view.OrderItemView;
import ru.drasazo.ordermachine.view.OrderMessageView;
import ru.drasazo.ordermachine.view.SelectItemAlertDialog;

import timber.log.Timber;

public class OrderDetailFragment extends Fragment
    implements
    SwipeRefreshLayout.OnRefreshListener,
    OnMapReadyCallback,
    LocationReceiver.ILocationListener {

  public static final String TAG = "OrderDetailFragment";

  @BindView(R.id.tv_detail_toolbar_order_number) TextView tvNumber;
  @BindView(R.id.tv_detail_toolbar_order_status) TextView tvStatus;
  @BindView(R.id.order_detail_scrollview) ScrollView layoutContent;
  @BindView(R.id.tv_order_detail_restaurant_name) TextView tvRestaurantName;
  @BindView(R.id.tv_order_detail_restaurant_address) TextView tvRestaurantAddress;
  @BindView(R.id.tv_order_detail_restaurant_phone) TextView tvRestaurantPhone;
  @BindView(R.id.tv_order_detail_courier_name) TextView tvCourierName;
  @BindView(R.id.tv_order_detail_courier_phone) TextView tvCourierPhone;
  @BindView(R.id.tv_order_detail_client_name) TextView tvClientName;
  @BindView(R.id.tv_order_detail_client_address) TextView tvClientAddress;
  @BindView(R.id.tv_order_detail_client_phone) TextView tvClientPhone;
  @BindView(R.id.tv_order_detail_delivery_price) TextView tvDeliveryPrice;
  @BindView(R.id.tv_order_detail_total_sum) TextView tvTotalSum;
  @BindView(R.id.tv_order_detail_used_bonuses) TextView tvUsedBonuses;
  @BindView(R.id.tv_order_detail_used_bonuses1) TextView tvUsedBonusesLabel;
  @BindView(R.id.tv_order_detail_final_sum) TextView tvFinalSum;
  /**
   * Its tag carries the Action chosen by notifyOrderChanged; the click handlers read that tag
   * back, and a null tag makes them return without sending anything.
   */
  @BindView(R.id.btnNextAction) Button btnNextAction;
  @BindView(R.id.btnClientSign) Button btnClientSign;
  @BindView(R.id.btnAcceptNearRestaurant) Button btnAcceptNearRestaurant;
  @BindView(R.id.btnUndo) Button btnUndo;
  @BindView(R.id.btnDispose) Button btnDispose;
  @BindView(R.id.btnPlaceOutsource) Button btnPlaceOutsource;
  @BindView(R.id.btnCancelOutsource) Button btnCancelOutsource;
  @BindView(R.id.tv_order_detail_pick_up_time) TextView tvPickUpTime;
  @BindView(R.id.tv_order_detail_delivery_time) TextView tvDeliveryTime;
  @BindView(R.id.order_detail_map_container) FrameLayout mapContainer;
  @BindView(R.id.rl_order_detail_client_info) RelativeLayout rlClientInfo;
  @BindView(R.id.iv_order_detail_client) ImageView ivClientIcon;
  @BindView(R.id.iv_order_detail_courier) ImageView ivCourierIcon;
  @BindView(R.id.order_detail_refresh) SwipeRefreshLayout mSwipeRefreshLayout;
  @BindView(R.id.layout_order_detail_items_content) LinearLayout layoutItemsContent;
  @BindView(R.id.layout_order_detail_bonuses_content) LinearLayout layoutBonusesContent;
  @BindView(R.id.layout_order_messages_content) LinearLayout layoutMessagesContent;
  @BindView(R.id.tv_order_detail_payment_source) TextView tvPaymentSource;
  @BindView(R.id.tv_cant_set_as_delivered) TextView tvCantSetAsDelivery;
  @BindView(R.id.progress_bar_order_detail_btn) ProgressBar pbOrderDetailButton;
  @BindView(R.id.tv_order_detail_payment_change) TextView tvChange;
  @BindView(R.id.tv_address_comment) TextView tvAddressComment;
  @BindView(R.id.tv_order_comment) TextView tvOrderComment;
  @BindView(R.id.layout_order_detail_payment_change) RelativeLayout layoutChange;
  @BindView(R.id.btnAcceptPayment) Button btnAcceptPayment;
  @BindView(R.id.pb_order_detail_item_list) ProgressBar pbItems;
  /**
   * One spacer shared by seven of the eight visibility setters (all but setSignButtonVisibility),
   * so whichever of them runs last decides whether it shows.
   */
  @BindView(R.id.view_order_detail_margin) View marginBottom;
  @BindView(R.id.tv_order_source_name) TextView tvOrderSourceName;
  @BindView(R.id.tv_cancel_reason) TextView cancelReason;
  @BindView(R.id.tv_cancel_comment) TextView cancelComment;
  @BindView(R.id.tv_order_detail_payment_status) TextView tvPaymentStatus;
  @BindView(R.id.tv_order_detail_payment_status1) TextView tvPaymentStatusTitle;
  @BindView(R.id.layout_address_comment) ViewGroup layoutAddressComment;
  @BindView(R.id.layout_order_bonuses) LinearLayout layoutBonuses;
  @BindView(R.id.own_courier) RelativeLayout ownCourierSection;
  @BindView(R.id.external_courier) RelativeLayout externalCourierSection;
  @BindView(R.id.tv_order_detail_external_courier_status) TextView tvExternalCourierStatus;
  @BindView(R.id.tv_order_detail_external_courier_name) TextView tvExternalCourierName;
  @BindView(R.id.tv_order_detail_external_courier_phone) TextView tvExternalCourierPhone;
  @BindView(R.id.tv_order_detail_external_courier_status_label) TextView tvExternalCourierProvider;
  @BindView(R.id.tv_order_detail_no_courier) TextView tvNoCourier;
  @BindView(R.id.external_order_messages) CardView externalOrderMessages;
  @BindView(R.id.order_external_messages_divider) View messagesDivider;

  /**
   * Id of the shown order, read from the fragment arguments in onCreateView; every OrderManager
   * lookup and every request here uses it.
   */
  private long mOrderId;
  /**
   * AsyncTasks started by actions and refreshes, kept so onPause can cancel them; the restaurant
   * and courier list fetches are not added here.
   */
  private List<AsyncTask> mRequests = new ArrayList<>();
  private SupportMapFragment mMapFragment;
  /**
   * Set by onMapReady once the child map fragment is ready and null until then, which is why
   * notifyOrderChanged checks it before calling setUpMap.
   */
  private GoogleMap mMap;
  /**
   * Request code passed to startActivityForResult for the payment app and matched again in
   * onActivityResult.
   */
  private static final int REQUEST_ACCEPT_PAYMENT = 123;
  /**
   * Default preferences holding the payment-app switch, login and tax-percent keys read by the
   * payment code and by notifyOrderChanged.
   */
  private SharedPreferences mSharedPreferences;
  /**
   * Host activity kept by onAttach; used as Context for requests, as the source of the support
   * fragment manager and to post work to the UI thread.
   */
  private OrderActivity mActivity;
  /**
   * Body of one purchase object without its braces, which the caller adds. The placeholders take
   * title, price, quantity, the tax percent appended to the VAT prefix, and two codes that differ
   * between item rows and the delivery row. Example: a tax setting of 20 gives "TaxCode":
   * ["VAT20"].
   */
  private static final String PURCHASE_ITEM_FORMAT = "\"Title\": \"%s\","
                                               + "\"Price\": \"%s\","
                                               + "\"Quantity\": \"%s\","
                                               + "\"TaxCode\": [\"VAT%s\"],"
                                               + "\"1212\": \"%s\","
                                               + "\"1214\": \"%s\"";
  /**
   * Forwards location broadcasts to onLocationReceived; created in onCreateView, registered in
   * onResume and unregistered in onPause.
   */
  private LocationReceiver mLocationReceiver;
  /**
   * True from the arrived-button click until that request fails; while true, both arrival checks
   * keep the arrived button hidden.
   */
  private boolean mSendingArrivedStatus;
  /**
   * Replaced on every onStart by updateOrderTask and cancelled in onStop.
   */
  private Timer timer;

  /**
   * Polls the order every 5000 ms, starting at once. It passes false so polling neither rebuilds
   * the map nor shows error toasts. A cancelled Timer cannot be rescheduled, so a new one is
   * created on every onStart. Each refresh runs on the main thread, where mRequests is used.
   */
  public void updateOrderTask() {
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
          // TimerTask.run executes on the Timer's own thread, so the refresh is posted to the
          // activity instead of being called directly.
          mActivity.runOnUiThread(() -> refreshOrder(mOrderId, false));
      }
    }, 0, 5000);
  }

  /**
   * Keeps the host as OrderActivity; a host of any other type makes this cast throw
   * ClassCastException.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mActivity = (OrderActivity) context;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    // Inflates the detail layout without attaching it; the container adds the returned view
    // itself.
    View v = inflater.inflate(R.layout.fragment_order_detail, container, false);
    ButterKnife.bind(this, v);

    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    mLocationReceiver = new LocationReceiver(this);

    // Tints the pull-to-refresh spinner with the app accent color.
    mSwipeRefreshLayout.setColorSchemeColors(
        MyApp.get().getResources().getColor(R.color.accent));

    mSwipeRefreshLayout.setOnRefreshListener(this);

    // getLong gives 0 when the extra is absent, so the caller must put the order id under
    // EXTRA_ORDER_ID.
    mOrderId = getArguments()
        .getLong(OrderActivity.EXTRA_ORDER_ID);

    // Reads the cached copy. It can be null before the first fetch; the content then stays hidden
    // until refreshOrder succeeds and shows it.
    Order order = OrderManager.get()
        .getOrderById(mOrderId);

    if (order == null) {
      layoutContent.setVisibility(View.GONE);
    } else {

      // getCurrentUser must return a user here; its account type picks the layout and the buttons
      // below.
      User user = UserManager.get().getCurrentUser(mActivity);

      boolean isCourier = user.getAccountType().equals(UserType.courier);

      boolean isManager = user.getAccountType().equals(UserType.manager);

      // Managers get no map, no client block and no client icon; the courier icon is re-anchored
      // instead.
      if(isManager){
        mapContainer.setVisibility(View.GONE);
        rlClientInfo.setVisibility(View.GONE);
        ivClientIcon.setVisibility(View.GONE);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.ABOVE,R.id.tv_order_detail_delivery_time);
        //noinspection deprecation
        param.addRule(RelativeLayout.CENTER_IN_PARENT, R.id.order_detail_time_view);
        ivCourierIcon.setLayoutParams(param);
        // Alpha 0 hides the delivery time while the view keeps its place, so the courier icon laid
        // out above it still has an anchor.
        tvDeliveryTime.setAlpha(0);
      }

      // Couriers never get the undo button, whatever the status.
      if (isCourier) {
        setUndoButtonVisibility(View.GONE);
      } else {
        // Other users see undo only while the order is pending.
        setUndoButtonVisibility(
            order.getStatus() == OrderStatus.pending ? View.VISIBLE : View.GONE
        );

        // Dispose appears only for a prepared order whose shelf life has already ended, and stays
        // hidden when no shelf-life date is set. Example: status prepared and a shelf life that
        // ended five minutes ago show the button.
        Date shelfLifeTill = order.getShelfLifeTill();

        if (shelfLifeTill != null) {

          Date currentTime = new Date();

          boolean expired = currentTime.after(shelfLifeTill);

          setDisposeButtonVisibility(
                  (order.getStatus() == OrderStatus.prepared && expired) ? View.VISIBLE : View.GONE
          );

        } else {
          setDisposeButtonVisibility(View.GONE);
        }

        // Outsource buttons apply only when an external delivery exists, no own courier is set and
        // the status is confirm. Place shows when the external request is inactive and cancel when
        // it is active, so the two never show together.
        ExternalDelivery externalDelivery = order.getExternalDelivery();
        boolean isDelivery = externalDelivery != null;
        boolean hasCourier = order.getCourierId() != null;
        boolean isInactive = false;
        if (isDelivery && !hasCourier) {
          isInactive = !externalDelivery.getActive();
          setPlaceOutsourceVisibility(
                  order.getStatus() == OrderStatus.confirm && isInactive ? View.VISIBLE : View.GONE
          );
          setCancelOutsourceVisibility(
                  order.getStatus() == OrderStatus.confirm && !isInactive ? View.VISIBLE : View.GONE
          );
        } else {
          setPlaceOutsourceVisibility(View.GONE);
          setCancelOutsourceVisibility(View.GONE);
        }

      }

      // Draws the cached order and items at once, so the screen is filled before the network
      // answers.
      notifyOrderChanged();
      notifyItemsChanged();
    }

    // The item list waits behind a progress bar until refreshBuddies finishes, whether it succeeds
    // or fails.
    layoutItemsContent.setVisibility(View.GONE);
    pbItems.setVisibility(View.VISIBLE);

    // Starts the first fetch; with no flag, refreshOrder treats it as a first load and creates the
    // map fragment.
    onRefresh();

    return v;
  }

  /**
   * EventBus registration and the poll timer last from here until onStop, which undoes both.
   */
  @Override
  public void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
    updateOrderTask();
  }

  /**
   * Location broadcasts are received only while the fragment is resumed; onPause unregisters the
   * receiver.
   */
  @Override
  public void onResume() {
    super.onResume();

    mActivity.registerReceiver(mLocationReceiver,
        new IntentFilter(LocationService.BROADCAST_ACTION_LOCATION));
  }

  /**
   * cancel(true) asks each tracked task to stop and may interrupt its thread; the list is then
   * emptied so finished tasks are not kept.
   */
  @Override
  public void onPause() {
    super.onPause();

    for (AsyncTask task : mRequests) {
      task.cancel(true);
    }
    mRequests.clear();

    mActivity.unregisterReceiver(mLocationReceiver);
  }

  /**
   * Cancelling stops future runs, but a refresh already posted to the UI thread can still run
   * once.
   */
  @Override
  public void onStop() {
    timer.cancel();
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  /**
   * Runs on the main thread for every OrderChanged event. Only events for this order refresh it,
   * and onRefresh counts as a first load, so the map fragment is created again.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(OrderChanged order) {
    if (mOrderId == order.getOrderId()) {
      onRefresh();
    }
  }

  /**
   * With no stored signature the drawing dialog opens; an existing one is loaded and shown.
   */
  @OnClick(R.id.btnClientSign)
  void onSignClick() {

    Order order = OrderManager.get().getOrderById(mOrderId);

    if (order == null) {
      return;
    }

    if (order.getClientSign() == null) {
      showAlertCreateSign();
    } else showAlertShowSign(order);
  }

  /**
   * Loads the signature with Glide into a new ImageView and opens the dialog only once the image
   * is ready; meanwhile the refresh spinner acts as the loading indicator.
   */
  private void showAlertShowSign(Order order) {

    ImageView imageView = new ImageView(requireContext());
    imageView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));

    mSwipeRefreshLayout.setRefreshing(true);

    Glide
        .with(requireContext())
        .load(order.getClientSign())
        .into(new GlideDrawableImageViewTarget(imageView) {

          @Override
          public void onResourceReady(
              GlideDrawable resource,
              GlideAnimation<? super GlideDrawable> animation) {

            super.onResourceReady(resource, animation);

            // Glide can call back after the fragment has left its activity; no dialog is built
            // then.
            if (!isAdded()) {
              return;
            }

            mSwipeRefreshLayout.setRefreshing(false);

            imageView.setImageDrawable(resource);


            AlertDialog.Builder alert = new AlertDialog.Builder(requireContext());
            alert.setView(imageView);

            alert.setCancelable(true);

            alert.setNegativeButton("Отмена", (dialog, which) -> dialog.cancel());

            alert.create().show();
          }

          @Override
          public void onLoadFailed(Exception e, Drawable errorDrawable) {

            super.onLoadFailed(e, errorDrawable);

            if (!isAdded()) {
              return;
            }

            // A failed load only stops the spinner; no message is shown.
            mSwipeRefreshLayout.setRefreshing(false);
          }
        });
  }

  /**
   * Collects a signature on a DrawableView, uploads it and replaces the cached order with the
   * server's answer.
   */
  private void showAlertCreateSign() {

    AlertDialog.Builder alert = new AlertDialog.Builder(requireContext());

    LayoutInflater inflater = LayoutInflater.from(requireContext());

    // layoutContent is given only for layout parameters; attachToRoot false keeps the canvas out
    // of it so the dialog can host it.
    DrawableView canvas = (DrawableView) inflater.inflate(
        R.layout.view_canvas, layoutContent, false);

    alert.setView(canvas);

    // Отменить возможность выхода по нажатию не кнопку "Назад" или за пределами диалогового окна
    alert.setCancelable(false);

    // Null listeners here, real ones are set once the dialog shows; a listener passed through the
    // builder would always dismiss the dialog after the click.
    alert.setNegativeButton("Отмена", null);
    alert.setPositiveButton("Сохранить", null);

    AlertDialog dialog = alert.create();

    // getButton returns the buttons only after the dialog is shown, hence the OnShowListener.
    dialog.setOnShowListener(dialog1 -> {

      Button alertOkButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

      alertOkButton.setOnClickListener(v -> {

        // Returning here keeps the dialog open so the user can still sign.
        if (canvas.isEmpty()) {

          Toast.makeText(requireContext(), "Подпись отсутствует", Toast.LENGTH_SHORT).show();

          return;
        }

        mSwipeRefreshLayout.setRefreshing(true);

        // Encoded bitmap bytes from the canvas, passed to the upload request.
        byte[] sign = canvas.getBitmapByteArray();

        RequestBuilder.PostUserSign request = RequestBuilder.buildPostUserSign(
            requireContext(), mOrderId, sign,
            response -> {

              // The response body is the updated order as JSON; it is parsed, stored in
              // OrderManager and redrawn.
              String json = new String(response.data);
              JsonElement orderJson = new JsonParser().parse(json).getAsJsonObject();
              Order updatedOrder = ApiDeserializer.orderFromJson(orderJson);

              OrderManager.get().updateOrder(updatedOrder.getId(), updatedOrder);

              notifyOrderChanged();

              if (isAdded()) {
                mSwipeRefreshLayout.setRefreshing(false);
              }
            },
            error -> {
              if (!isAdded()) {
                return;
              }

              Toast.makeText(getContext(), "Ошибка сохранения", Toast.LENGTH_SHORT)
                  .show();

              mSwipeRefreshLayout.setRefreshing(false);
            }
        );

        // Tracked so onPause can cancel the upload.
        mRequests.add(request);
        request.execute();

        // The dialog closes at once; success or failure is reported later by the callbacks.
        dialog.dismiss();
      });

      Button alertCancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

      // setCancelable(false) only blocks Back and outside taps, so the Cancel button has to close
      // the dialog itself.
      alertCancelButton.setOnClickListener(v -> dialog.cancel());
    });

    dialog.show();
  }

  /**
   * Opens the client address in any app that handles geo: URIs.
   */
  @OnClick(R.id.tv_order_detail_client_address)
  public void onAddressClicked() {

    Order order = OrderManager.get()
        .getOrderById(mOrderId);

    if (order == null) {
      return;
    }

    // Takeaway orders have no delivery address to open.
    if (order.getTakeaway()) {
      return;
    }

    // Without coordinates, geo:0,0 lets the map app search for the address alone.
    LatLng latLng = order.getLatitude() == null || order.getLongitude() == null
        ? new LatLng(0, 0) : new LatLng(order.getLatitude(), order.getLongitude());

    String address;

    try {
      // UTF-8 is a charset every Java platform must support, so the fallback only satisfies the
      // checked exception.
      address = URLEncoder.encode(order.getAddress(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      address = order.getAddress();
    }

    // Example: coordinates 10.0 and 20.0 with address "A B" give geo:10.0,20.0?q=A+B, since
    // URLEncoder turns spaces into plus signs.
    Uri gmmIntentUri = Uri.parse(
        String.format("geo:%s,%s?q=%s", latLng.latitude, latLng.longitude, address)
    );

    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

    // Throws ActivityNotFoundException when no installed app handles the URI; a long toast is
    // shown instead.
    try {
      getContext().startActivity(mapIntent);

    } catch (ActivityNotFoundException e) {

      Toast.makeText(getContext(),
          "Не получается открыть адрес, не найдены приложения для навигации", Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Runs the Action stored in the button tag by notifyOrderChanged. Apart from ASSIGN_COURIER,
   * each branch that sends a request first hides the other action buttons and shows the progress
   * bar, so the request cannot be sent twice. The request callbacks then bring the buttons back.
   */
  @OnClick(R.id.btnNextAction)
  public void onActionButtonClicked() {

    Action nextAction = (Action) btnNextAction.getTag();

    if (nextAction == null) {
      return;
    }

    switch (nextAction) {
      // Because all setters share marginBottom, placing the progress-bar call last leaves the
      // spacer visible under the progress bar.
      case CONFIRM:
        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setDisposeButtonVisibility(View.GONE);
        setPlaceOutsourceVisibility(View.GONE);
        setCancelOutsourceVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);
        putOrderStatus(mOrderId, OrderStatus.confirm);
        break;
      // Courier and restaurant acceptance send the same confirm request; only the Action that
      // leads here differs.
      case ACCEPT_AS_COURIER:
        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setDisposeButtonVisibility(View.GONE);
        setPlaceOutsourceVisibility(View.GONE);
        setCancelOutsourceVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);
        putOrderConfirm(mOrderId);
        break;
      case ACCEPT_AS_RESTAURANT:
        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setDisposeButtonVisibility(View.GONE);
        setPlaceOutsourceVisibility(View.GONE);
        setCancelOutsourceVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);
        putOrderConfirm(mOrderId);
        break;
      // A vanished order closes the screen; otherwise the restaurant's couriers are offered in a
      // single-choice dialog.
      case ASSIGN_COURIER:
        Order order = OrderManager.get()
                .getOrderById(mOrderId);

        if (order == null) {
          finishFragment();
          return;
        } else {

          List<Courier> couriers = OrderManager.get()
                  .getCouriers(order.getRestaurantId());
          String[] name = new String[couriers.size()];
          // -1 means no row is preselected. It becomes the index of the current courier when that
          // courier is in the list. Example: couriers with ids 7, 9 and 12 and current courier 9
          // give 1.
          int selectedItem = -1;

          for (int i = 0; i < couriers.size(); ++i) {
            Courier c = couriers.get(i);

            name[i] = c.getName();
            // equals rather than ==, because both ids are boxed Long objects.
            if ((order.getCourierId() != null) && order.getCourierId().equals(c.getId())) {
              selectedItem = i;
            }
          }

          // The null choice listener means a tap only marks a row; the positive button reads the
          // checked row.
          new AlertDialog.Builder(requireContext(), R.style.MyAlertDialogTheme)
                  .setTitle(
                          requireContext().getString(R.string.order_detail_choose_courier_title)
                  )
                  .setSingleChoiceItems(name, selectedItem, null)
                  .setPositiveButton(
                          getContext().getString(R.string.order_detail_choose_courier_positive),
                          (dlg, whichButton) -> {
                            int pos = ((AlertDialog) dlg).getListView().getCheckedItemPosition();

                            // With nothing checked, the dialog closes without a request.
                            if (pos == -1) {
                              return;
                            }

                            Courier courier = couriers.get(pos);
                            Long courierId = courier.getId();

                            // Only the next-action, undo and arrived buttons are hidden here; the
                            // progress call comes last so the spacer stays visible.
                            setNextActionButtonVisibility(View.GONE);
                            setUndoButtonVisibility(View.GONE);
                            setArrivedButtonVisibility(View.GONE);
                            setPbOrderDetailButtonVisibility(View.VISIBLE);

                            AsyncTask<Void, Void, String> putCourierIdTask = RequestBuilder.buildPutCourierIdTask(
                                    mActivity, mOrderId, courierId,
                                    response -> {

                                      Timber.d("putCourierId is successful");

                                      if (!isAdded()) {
                                        return;
                                      }

                                      // Reloads the order, which redraws the courier block and
                                      // brings the buttons back.
                                      refreshOrder(mOrderId);
                                    },
                                    error -> {
                                      Timber.d("putCourierId error");
                                      error.printStackTrace();

                                      if (!isAdded()) {
                                        return;
                                      }

                                      // Redrawing from the unchanged cache brings the next-action
                                      // button back.
                                      notifyOrderChanged();

                                      Toast.makeText(
                                              MyApp.get(),
                                              "Ошибка при назначении курьера", Toast.LENGTH_SHORT)
                                              .show();
                                    }
                            );

                            mRequests.add(putCourierIdTask);
                            putCourierIdTask.execute();
                          })
                  .show();
        }
        break;
      case COMPLETE:

        // Reuses the order variable declared under ASSIGN_COURIER, since all switch cases share
        // one scope.
        order = OrderManager.get().getOrderById(mOrderId);

        Organization org = OrganizationManager.get()
            .getOrganization(order.getOrganizationId());

        // When the organization requires a client signature and none is stored, the status is not
        // sent and the buttons stay as they were.
        if ((org != null) &&
            (org.getFeatures().isClientSignNeeded()) &&
            (order.getClientSign() == null)) {
          Toast.makeText(
              requireContext(), R.string.client_sign_required, Toast.LENGTH_SHORT).show();
          break;
        }
        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setDisposeButtonVisibility(View.GONE);
        setPlaceOutsourceVisibility(View.GONE);
        setCancelOutsourceVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);
        putOrderStatus(mOrderId, OrderStatus.complete);
        break;
      case PREPARING:
        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setDisposeButtonVisibility(View.GONE);
        setPlaceOutsourceVisibility(View.GONE);
        setCancelOutsourceVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);
        putOrderStatus(mOrderId, OrderStatus.preparing);
        break;
      // Unlike the other branches, this one leaves the dispose button unchanged.
      case PREPARED:
        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setPlaceOutsourceVisibility(View.GONE);
        setCancelOutsourceVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);
        putOrderStatus(mOrderId, OrderStatus.prepared);
        break;
      // Sends the same dispose request as the dispose button.
      case DISPOSE:
        setNextActionButtonVisibility(View.GONE);
        setPlaceOutsourceVisibility(View.GONE);
        setCancelOutsourceVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);
        postOrderDispose(mOrderId);
        break;
      case DELIVERY:
        setNextActionButtonVisibility(View.GONE);
        setUndoButtonVisibility(View.GONE);
        setDisposeButtonVisibility(View.GONE);
        setPlaceOutsourceVisibility(View.GONE);
        setCancelOutsourceVisibility(View.GONE);
        setArrivedButtonVisibility(View.GONE);
        setPbOrderDetailButtonVisibility(View.VISIBLE);
        putOrderStatus(mOrderId, OrderStatus.delivery);
        break;
    }
  }

  /**
   * Tells the server the courier is at the restaurant. The flag is raised before the request, so
   * location checks that run meanwhile keep the arrived button hidden.
   */
  @OnClick(R.id.btnAcceptNearRestaurant)
  void onArrivedButtonClicked() {
    setNextActionButtonVisibility(View.GONE);
    setUndoButtonVisibility(View.GONE);
    setArrivedButtonVisibility(View.GONE);
    setPbOrderDetailButtonVisibility(View.VISIBLE);
    mSendingArrivedStatus = true;
    AsyncTask<Void, Void, String> postCourierNearRestaurantTask =
            RequestBuilder.buildPostCourierNearRestaurantTask(
                    getContext(), mOrderId,
                    response -> {
                      // The context is null if the fragment was detached before the answer; the
                      // notification is then left in place.
                      Context c = getContext();
                      if (c != null) {
                        NotificationManager nManager =
                                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nManager != null) {
                          // The order's notification is cancelled by the hash of its id.
                          // Long.hashCode folds the high and low 32 bits together, so id 42 gives
                          // 42.
                          nManager.cancel((Long.valueOf(mOrderId)).hashCode());
                        }
                      }
                      // refreshOrder redraws the buttons; the flag stays true after success.
                      refreshOrder(mOrderId);
                      Timber.d("postCourierLocationRequest is successful");
                    },
                    error -> {
                      // Lowering the flag and redrawing lets the arrived button appear again if
                      // the courier is still in range.
                      mSendingArrivedStatus = false;
                      notifyOrderChanged();
                      error.printStackTrace();
                      Timber.d("postCourierLocationRequest error");
                    }
            );

    mRequests.add(postCourierNearRestaurantTask);
    postCourierNearRestaurantTask.execute();
  }

 /**
  * Undo needs a next action, a cached order and the UNDO permission. Organizations with the cancel
  * feature get a dialog of cancel reasons, plus a comment when that feature is on; all others undo
  * at once without a reason.
  */
 @OnClick(R.id.btnUndo)
  void onUndoButtonClicked() {

    Action nextAction = (Action) btnNextAction.getTag();

    Order order = OrderManager.get().getOrderById(mOrderId);

    boolean hasUndoPermission = UserManager.get().havePermission(getContext(), Action.UNDO);

    if (nextAction == null ||
            order == null ||
            !hasUndoPermission) {
      return;
    }

    long orgId = order.getOrganizationId();

    Organization org = OrganizationManager.get().getOrganization(orgId);

    // No organization, no context or no cancel feature sends the undo directly, with a null reason
    // and comment.
    if (org == null || getContext() == null || !org.getFeatures().hasCancelFeature()) {
      setNextActionButtonVisibility(View.GONE);
      setUndoButtonVisibility(View.GONE);
      setArrivedButtonVisibility(View.GONE);
      setPbOrderDetailButtonVisibility(View.VISIBLE);
      putOrderStatus(mOrderId, OrderStatus.undo);
      return;
    }

    Boolean hasCancelCommentFeature = org.getFeatures().hasCancelCommentFeature();

    // The callback fires once a reason is chosen; the reason and comment travel with the undo
    // status, and the dialog is dismissed afterwards.
    SelectItemAlertDialog.createDialog(
            getContext(),
            org.getFeatures().getOrderCancelReasons(), hasCancelCommentFeature,
            (cancelAlertDialog, selectedReason, cancelComment) -> {
              setNextActionButtonVisibility(View.GONE);
              setUndoButtonVisibility(View.GONE);
              setArrivedButtonVisibility(View.GONE);
              setPbOrderDetailButtonVisibility(View.VISIBLE);
              putOrderStatus(mOrderId, OrderStatus.undo, selectedReason, cancelComment);
              cancelAlertDialog.dismiss();
            });
 }

  /**
   * Same guard as undo: next action set, order cached and the DISPOSE permission granted.
   */
  @OnClick(R.id.btnDispose)
  void onDisposeButtonClicked() {

    Action nextAction = (Action) btnNextAction.getTag();

    Order order = OrderManager.get().getOrderById(mOrderId);

    boolean hasDisposePermission = UserManager.get().havePermission(getContext(), Action.DISPOSE);

    if (nextAction == null || order == null || !hasDisposePermission) {
      return;
    }

    setNextActionButtonVisibility(View.GONE);
    setUndoButtonVisibility(View.GONE);
    setArrivedButtonVisibility(View.GONE);
    setPbOrderDetailButtonVisibility(View.VISIBLE);
    postOrderDispose(mOrderId);
  }

  /**
   * Requires the PLACE_OUTSOURCE permission; the request's callbacks decide whether the place
   * button shows again.
   */
  @OnClick(R.id.btnPlaceOutsource)
  void onPlaceOutsourceButtonClicked() {

    Action nextAction = (Action) btnNextAction.getTag();

    Order order = OrderManager.get().getOrderById(mOrderId);

    boolean hasPlaceOutsourcePermission = UserManager.get().havePermission(
            getContext(),
            Action.PLACE_OUTSOURCE);

    if (nextAction == null || order == null || !hasPlaceOutsourcePermission) {
      return;
    }

    setNextActionButtonVisibility(View.GONE);
    setUndoButtonVisibility(View.GONE);
    setArrivedButtonVisibility(View.GONE);
    setPbOrderDetailButtonVisibility(View.VISIBLE);
    putPlaceOutsource(mOrderId);
  }

  /**
   * Requires the CANCEL_OUTSOURCE permission; the cancel button is shown again only if the request
   * fails.
   */
  @OnClick(R.id.btnCancelOutsource)
  void onCancelOutsourceButtonClicked() {

    Action nextAction = (Action) btnNextAction.getTag();

    Order order = OrderManager.get().getOrderById(mOrderId);

    boolean hasCancelOutsourcePermission = UserManager.get().havePermission(
            getContext(),
            Action.CANCEL_OUTSOURCE);

    if (nextAction == null || order == null || !hasCancelOutsourcePermission) {
      return;
    }

    setNextActionButtonVisibility(View.GONE);
    setUndoButtonVisibility(View.GONE);
    setArrivedButtonVisibility(View.GONE);
    setPbOrderDetailButtonVisibility(View.VISIBLE);
    putCancelOutsource(mOrderId);
  }

  /**
   * Hands the payment to an external app through an implicit intent. Three checks come first, each
   * ending with a toast: the settings switch, an installed app that answers the action, and a
   * non-empty tax percent. The result comes back in onActivityResult.
   */
  @OnClick(R.id.btnAcceptPayment)
  void onAcceptPaymentClicked() {

    boolean isIBoxProEnabled = mSharedPreferences.getBoolean("pref_key_ibox_pro_switch", false);

    if (!isIBoxProEnabled) {
      Toast.makeText(getContext(), "Интеграция с iboxPro отключена в настройках", Toast.LENGTH_LONG).show();
      return;
    }

    // The payment app is found only by this custom action string, not by a package name.
    Intent i = new Intent("ru.ibox.pro.acceptpayment");

    // An empty match list means no installed activity answers the action, so the handler stops
    // before starting it.
    if (getContext().getPackageManager().queryIntentActivities(i, 0).size() == 0) {
      Toast.makeText(getContext(), "Не установлено приложение iboxPro", Toast.LENGTH_LONG).show();
      return;
    }

    String value = mSharedPreferences.getString("pref_key_ibox_pro_tax_percent", "");

    if (TextUtils.isEmpty(value)) {
      Toast.makeText(getContext(), getResources().getString(R.string.settings_pref_ibox_pro_no_vat), Toast.LENGTH_LONG).show();
      return;
    }

    Order order = OrderManager.get().getOrderById(mOrderId);

    i.putExtra("Email", mSharedPreferences.getString("pref_key_ibox_pro_login", ""));
    i.putExtra("Password", mSharedPreferences.getString("pref_key_ibox_pro_password", ""));
    i.putExtra("Description", String.format(Locale.getDefault(), "Drasazo Order Number: %s", order.getNumber()));
    // The charged amount adds the discount back onto the final sum. Example: a final sum of 900
    // and a discount of 100 send 1000.
    i.putExtra("Amount", order.getFinalSum() + order.getDiscountSum());

    List<Item> items = order.getAllItems();
    if (items.size() > 0) {
      StringBuilder itemsJsonStringBuilder = new StringBuilder();
      // Builds {"Purchases": [ ... ]} with one object per item and a last object for delivery.
      // Example: two items and a delivery price of 150 give three objects joined by commas.
      itemsJsonStringBuilder.append("{ \"Purchases\": [");
      for (int j = 0; j < items.size(); j++) {
        Item item = items.get(j);
        // Escape the name so quotes in it keep the JSON valid
        String itemName = String.valueOf(item.getName())
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
        itemsJsonStringBuilder.append("{");
        // Prices go through toString first, so they keep a dot as the decimal separator whatever
        // the default locale is.
        itemsJsonStringBuilder.append(String.format(Locale.getDefault(),
                PURCHASE_ITEM_FORMAT,
                itemName,
                item.getItemPrice().toString(),
                item.getAmount(),
                mSharedPreferences.getString("pref_key_ibox_pro_tax_percent", ""),
                "1",
                "4"));
        itemsJsonStringBuilder.append("}");
        // Commas go only between item objects; the delivery object brings its own leading comma.
        if (j != items.size() - 1) {
          itemsJsonStringBuilder.append(", ");
        }
      }
      // Delivery becomes an extra purchase with quantity 1 only when it costs more than zero.
      if (order.getDeliveryPrice() > 0) { //Delivery
        itemsJsonStringBuilder.append(", ");
        itemsJsonStringBuilder.append("{");
        itemsJsonStringBuilder.append(String.format(Locale.getDefault(),
                PURCHASE_ITEM_FORMAT,
                "Доставка",
                order.getDeliveryPrice().toString(),
                1,
                mSharedPreferences.getString("pref_key_ibox_pro_tax_percent", ""),
                "4",
                "4"));
        itemsJsonStringBuilder.append("}");
      }
      itemsJsonStringBuilder.append("]}");
      // With no items, the Purchases extra is not added at all, even when delivery costs money.
      i.putExtra("Purchases", itemsJsonStringBuilder.toString());
    }

    // Started from the fragment so the result arrives in this fragment's onActivityResult.
    startActivityForResult(i, REQUEST_ACCEPT_PAYMENT);
  }

  /**
   * On success the order is marked paid in memory and a per-order flag is written, which
   * notifyOrderChanged reads to keep the accept-payment button hidden. Any other result shows the
   * app's error message or a default text.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_ACCEPT_PAYMENT && resultCode == Activity.RESULT_OK) {
      Toast.makeText(getContext(), "Платеж выполнен успешно!", Toast.LENGTH_LONG).show();

      Order order = OrderManager.get().getOrderById(mOrderId);

      if (order != null) {
        order.setPaid(true);

        btnAcceptPayment.setVisibility(View.GONE);

        // commit writes synchronously, so notifyOrderChanged below already sees the flag. The key
        // is the order id as text; for example, order 42 stores "42" mapped to "true".
        SharedPreferences sp = getContext().getSharedPreferences("orders", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = sp.edit();
        spEdit.putString(order.getId().toString(), "true");
        spEdit.commit();

        notifyOrderChanged();
      }
    }
    // Cancellation and failure both land here; the text comes from the ErrorMessage extra when the
    // app supplies one.
    if (requestCode == REQUEST_ACCEPT_PAYMENT && resultCode != Activity.RESULT_OK) {
      if (data != null && data.hasExtra("ErrorMessage")) {
        Timber.e(data.getExtras().getString("ErrorMessage"));
        Toast.makeText(getContext(), data.getExtras().getString("ErrorMessage"), Toast.LENGTH_LONG).show();
      } else {
        Timber.e("Платеж не был проведен");
        Toast.makeText(getContext(), "Платеж не был проведен", Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Entry point for swipe-to-refresh, also called from onCreateView and OrderChanged events. The
   * spinner is turned off later, by refreshBuddies or by the error path of refreshOrder.
   */
  @Override
  public void onRefresh() {
    mSwipeRefreshLayout.setRefreshing(true);
    refreshOrder(mOrderId);
  }

  /**
   * Keeps the map for later redraws and draws the markers once now.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;
    setUpMap();
  }

  // Actualiza todo para la orden mientras carga y visualiza los datos
  public void notifyOrderChanged() {

    // Redraws the whole card from the cached order: header, restaurant, client, prices, external
    // delivery, courier, action buttons, payment, map and bonuses. It only reads the cache, apart
    // from side fetches for missing restaurant or courier data, and runs after every order fetch,
    // including the 5-second poll.
    Order order = OrderManager.get().getOrderById(mOrderId);

    // A missing order, or one whose id is -1, closes the screen.
    if (order == null || order.getId().equals(Long.valueOf(-1))) {
      finishFragment();
      return;
    }

    // A null context means the fragment is detached, so nothing is drawn.
    Context context = getContext();

    if (context == null) {
      return;
    }

    // Decides the main button below; null means this user has no next step.
    Action nextAction = UserManager.get().nextAction(context, order);

    updateOrderSourceName(order);
    tvNumber.setText(getResources().getString(R.string.order_detail_title_number, order.getNumber()));

    tvStatus.setText(OrderStatus.orderStatusToString(MyApp.get(), order.getStatus()));
    tvPickUpTime.setText(order.getPickUpAtTimeString());
    tvDeliveryTime.setText(order.getDeliveryAtTimeString());
    // The restaurant embedded in the order comes first, then the cached restaurant list.
    Restaurant restaurant = order.getRestaurant();
    if (restaurant == null) {
      restaurant = OrderManager.get().getRestaurantById(order.getRestaurantId());
    }
    // A missing or nameless restaurant starts a fetch of the restaurant list, which fills the
    // fields when it returns.
    if (restaurant == null || restaurant.getName().isEmpty()) {
      refreshCurrentRestaurants(order.getRestaurantId());
    }
    if (restaurant != null) {
      tvRestaurantName.setText(restaurant.getName());
      tvRestaurantAddress.setText(restaurant.getAddress());
      tvRestaurantPhone.setText(restaurant.getPhone());
    }
    // A courier id without a courier object starts a courier-list fetch that fills the courier
    // fields later.
    if (order.getCourierId() != null && order.getCourier() == null) {
      refreshCurrentCouriers(order.getCourierId());
    }
    tvClientName.setText(order.getContactName());
    String address = order.getAddressText();
    tvClientAddress.setText(address);
    // Takeaway replaces the address text with a fixed label.
    if (order.getTakeaway()) {
      tvClientAddress.setText("Самовывоз");
    }
    String phone = order.getContactPhone();
    tvClientPhone.setText(phone);
    // The listener captures this redraw's phone; with an empty phone, taps do nothing.
    tvClientPhone.setOnClickListener(v -> {
      if (!TextUtils.isEmpty(phone)) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
      }
    });
    if (order.getPaymentSource() != null) {
        tvPaymentSource.setText(order.getPaymentSource().toString(MyApp.get()));
    } else {
      tvPaymentSource.setText(R.string.payment_source_undefined);
    }

    // arrived button
    boolean arrivalNotificationIsNeeded = false;
    // Last location held by LocationManager; null when none has been received yet.
    Location freshLocation = LocationManager.get().getLocation();
    // The arrived button is considered only for a confirmed order, a known location and a user
    // allowed to send arrival notices. Each break below leaves only this block, so the button
    // stays hidden and the rest of the order is still shown.
    arrivalCheck:
    if (UserManager.get().canSendArrivingNotification(context) && freshLocation != null && order.isConfirmed()) {

      OrderManager orderManager = OrderManager.get();
      if (orderManager == null) break arrivalCheck;

      if (restaurant == null) break arrivalCheck;

      Double restaurantLatitude = restaurant.getLatitude();
      Double restaurantLongitude = restaurant.getLongitude();

      if (restaurantLatitude == null || restaurantLongitude == null) break arrivalCheck;

      Location restaurantLocation = new Location("restaurant");
      restaurantLocation.setLatitude(restaurantLatitude);
      restaurantLocation.setLongitude(restaurantLongitude);
      // Distance in meters, as Location.distanceTo returns it.
      float distance = freshLocation.distanceTo(restaurantLocation);

      // With no pick-up area set, the area is 0 and no distance is below it, so the button never
      // shows.
      long pickUpAreaDistance = 0;
      if (order.getFeatures() != null && order.getFeatures().getCourierPickupArea() != null) {
        pickUpAreaDistance = order.getFeatures().getCourierPickupArea();
      }

      boolean arrivalNotificationSent = UserManager.get().isArrivingSent(context, order.getMessages());

      // Example: 150 m from the restaurant with a 200 m area, no arrival message yet and no
      // arrival request in flight shows the button.
      if (distance < pickUpAreaDistance && !arrivalNotificationSent && !mSendingArrivedStatus) {
        arrivalNotificationIsNeeded = true;
      }

    }

    if (arrivalNotificationIsNeeded) {
      setArrivedButtonVisibility(View.VISIBLE);
    } else {
      setArrivedButtonVisibility(View.GONE);
    }

    // Payment status appears only for card payments; for other sources these views keep whatever
    // visibility they already had.
    if (order.getPaymentSource() == PaymentSource.card) {
      boolean isPaid = order.getPaymentSuccess();

      String paymentStatus = getString(
          isPaid
            ? R.string.order_paid
            : R.string.order_not_paid);

      tvPaymentStatus.setText(paymentStatus);

      int color;

      color = isPaid
            ? ContextCompat.getColor(context, R.color.payment_success)
            : ContextCompat.getColor(context, R.color.payment_not_success);


      tvPaymentStatus.setTextColor(color);

      tvPaymentStatus.setVisibility(View.VISIBLE);
      tvPaymentStatusTitle.setVisibility(View.VISIBLE);
    }

    // getTotal is a String parsed as a double, then the discount is added back. Example: "450.00"
    // and a discount of 50 give 500.0, which %s prints as 500.0 rather than with two decimals.
    Double orderSum = Double.parseDouble(order.getTotal()) + order.getDiscountSum();
    tvTotalSum.setText(String.format("%s %s",
        orderSum,
        LocaleCurrency.getCurrencySymbol(order.getCurrency().getCode())));
    // %.2f uses the device's default locale, so the decimal separator can be a comma.
    tvDeliveryPrice.setText(String.format("%.2f %s",
        order.getDeliveryPrice(),
        LocaleCurrency.getCurrencySymbol(order.getCurrency().getCode())));

    // The final sum is the total with the discount added back, plus delivery. Example: 500.0 + 100
    // prints 600.00.
    Double total = orderSum + order.getDeliveryPrice();

    tvFinalSum.setText(String.format("%.2f %s",
        total,
        LocaleCurrency.getCurrencySymbol(order.getCurrency().getCode())));

    Double usedBonuses = order.getUsedBonuses();
    // Bonuses are shown only when positive; nothing in this method hides them again once shown.
    if (usedBonuses > 0) {
      tvUsedBonusesLabel.setVisibility(View.VISIBLE);
      tvUsedBonuses.setVisibility(View.VISIBLE);
      tvUsedBonuses.setText(
          String.format("%.2f %s", usedBonuses, LocaleCurrency.getCurrencySymbol(order.getCurrency().getCode())));
    }
    tvAddressComment.setText(order.getAddressComment());
    tvOrderComment.setText(order.getDescription());

    // The change to give is shown only for cash orders that state it.
    if (order.getChange() != null && order.getPaymentSource() == PaymentSource.cash) {
      layoutChange.setVisibility(View.VISIBLE);
      tvChange.setText(order.getChange());
    } else {
      layoutChange.setVisibility(View.GONE);
      tvChange.setText("");
    }

    ExternalDelivery externalDelivery = order.getExternalDelivery();

    // The external courier block appears whenever the order has an external delivery. Provider and
    // status always fill it, and the courier's name and phone do when either is known.
    if (externalDelivery != null) {
      externalCourierSection.setVisibility(View.VISIBLE);
      tvExternalCourierProvider.setText(externalDelivery.getProviderName());
      String statusName = ExternalDeliveryType.externalDeliveryTypeToString(
              context, externalDelivery.getStatus());
      tvExternalCourierStatus.setText(statusName);
      if (externalDelivery.getCourierName() != null || externalDelivery.getCourierPhone() != null) {
        tvExternalCourierName.setVisibility(View.VISIBLE);
        tvExternalCourierPhone.setVisibility(View.VISIBLE);
        tvExternalCourierName.setText(externalDelivery.getCourierName());
        tvExternalCourierPhone.setText(externalDelivery.getCourierPhone());
      }
      List<Message> messages = order.getMessages();
      // Messages are rebuilt from scratch on each redraw, so repeated polls do not duplicate them.
      if (!messages.isEmpty()) {
        externalOrderMessages.setVisibility(View.VISIBLE);
        messagesDivider.setVisibility(View.VISIBLE);
        layoutMessagesContent.removeAllViews();
        for (Message message : messages) {
          OrderMessageView messageView = (OrderMessageView) LayoutInflater
                  .from(context)
                  .inflate(R.layout.order_message_item, null, false);

          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT);

          messageView.setLayoutParams(params);

          // Each message gets the order's time zone before display; TimeZone.getTimeZone falls
          // back to GMT for an unknown id.
          message.setTimeZone(TimeZone.getTimeZone(order.getTimezone()));
          messageView.setMessage(message);
          layoutMessagesContent.addView(messageView);
        }
      }
    }

    // With its own courier known, the order shows the name and phone; otherwise it shows the
    // no-courier label.
    if (order.getCourier() != null) {
      tvNoCourier.setVisibility(View.GONE);
      tvCourierName.setVisibility(View.VISIBLE);
      tvCourierPhone.setVisibility(View.VISIBLE);
      tvCourierName.setText(order.getCourier().getName());
      tvCourierPhone.setText(order.getCourier().getPhone());
    } else {
      tvCourierName.setVisibility(View.GONE);
      tvCourierPhone.setVisibility(View.GONE);
      tvNoCourier.setVisibility(View.VISIBLE);
    }

    // No next action hides both the main button and the sign button.
    if (nextAction == null) {
      btnClientSign.setVisibility(View.GONE);
      setNextActionButtonVisibility(View.GONE);
    } else {
      // The progress bar from a pending action is hidden now that the order has been redrawn.
      setPbOrderDetailButtonVisibility(View.GONE);
      setNextActionButtonVisibility(View.VISIBLE);
      btnNextAction.setText(Action.actionToString(MyApp.get(), nextAction));
      btnNextAction.setBackground(Action.getActionColor(getContext(), nextAction));
      // onActionButtonClicked and the other button handlers read this tag.
      btnNextAction.setTag(nextAction);

      Organization org = OrganizationManager.get()
              .getOrganization(order.getOrganizationId());

      // A null organization counts as no signature needed.
      boolean clientSignNeeded = org != null && org.getFeatures().isClientSignNeeded();

      // The sign button shows only when a signature is required and the next step is COMPLETE.
      btnClientSign.setVisibility(clientSignNeeded &&
              nextAction == Action.COMPLETE
              ? View.VISIBLE
              : View.GONE);

      // Same shelf-life rule as in onCreateView, recomputed here so the poll reveals dispose once
      // the shelf life ends.
      Date shelfLifeTill = order.getShelfLifeTill();

      if (shelfLifeTill != null) {

        Date currentTime = new Date();

        boolean expired = currentTime.after(shelfLifeTill);

        setDisposeButtonVisibility(
            (order.getStatus() == OrderStatus.prepared && expired) ? View.VISIBLE : View.GONE
        );

      } else {
        setDisposeButtonVisibility(View.GONE);
      }

      // Non-couriers get the same outsource rule as in onCreateView.
      boolean isCourier = UserManager.get().getCurrentUser(mActivity).getAccountType().equals(UserType.courier);
      boolean isNotCourier = !isCourier;

      if (externalDelivery != null && isNotCourier && order.getCourierId() == null) {
        boolean isInactive = !externalDelivery.getActive();
        setPlaceOutsourceVisibility(
                order.getStatus() == OrderStatus.confirm && isInactive ? View.VISIBLE : View.GONE
        );
        setCancelOutsourceVisibility(
                order.getStatus() == OrderStatus.confirm && !isInactive ? View.VISIBLE : View.GONE
        );
      } else {
        setPlaceOutsourceVisibility(View.GONE);
        setCancelOutsourceVisibility(View.GONE);
      }

      // Runs after the button styling above because, for couriers outside the delivery area, it
      // may disable the button and replace its background.
      notifyCourierLocationChanged();
    }

    // Archived orders with a signature always offer to show it, overriding the earlier choice.
    if (order.isArchive() && order.getClientSign() != null) {
      btnClientSign.setVisibility(View.VISIBLE);
    }

    // Reads the flag written in onActivityResult; an empty value means the order was not paid
    // through the app yet.
    SharedPreferences sp = getContext().getSharedPreferences("orders", Context.MODE_PRIVATE);
    String paid = sp.getString(order.getId().toString(), "");
    Boolean isAlreadyPaid = false;
    if (paid != null && !paid.isEmpty()) {
      isAlreadyPaid = Boolean.valueOf(paid);
    }

    // Accept payment appears only in delivery status, for non-card sources, when no payment has
    // been recorded here yet and the payment switch is on.
    if (order.getStatus() == OrderStatus.delivery
        && order.getPaymentSource() != PaymentSource.card
        && order.getPaymentSource() != PaymentSource.external_service_card_online
        && !isAlreadyPaid
        && mSharedPreferences.getBoolean("pref_key_ibox_pro_switch", false)){
      btnAcceptPayment.setVisibility(View.VISIBLE);
    } else btnAcceptPayment.setVisibility(View.GONE);

    // The map is redrawn only after onMapReady has stored it.
    if (mMap != null) {
      setUpMap();
    }

    // The label switches between drawing a signature and showing the stored one.
    if (order.getClientSign() == null) {
      btnClientSign.setText(R.string.user_sign);
    } else {
      btnClientSign.setText(R.string.show_user_sign);
    }

    // Cancel reason and comment appear when set; they are not hidden again later.
    if (order.getCancelReason() != null) {
      cancelReason.setVisibility(View.VISIBLE);
      cancelReason.setText(order.getCancelReason());
    }

    if (order.getCancelComment() != null) {
      cancelComment.setVisibility(View.VISIBLE);
      cancelComment.setText(order.getCancelComment());
    }

    // Bonus rows are rebuilt like the messages; without bonuses the block is hidden.
    List<Bonus> bonuses = order.getBonuses();

    if (bonuses.size() > 0) {
      layoutBonuses.setVisibility(View.VISIBLE);
      layoutBonusesContent.removeAllViews();
      for (Bonus bonus : bonuses) {
        BonusItemView bonusItemView = (BonusItemView) LayoutInflater
                .from(context)
                .inflate(R.layout.order_detail_list_bonus, null, false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        bonusItemView.setLayoutParams(params);

        bonusItemView.setBonus(bonus, order.getCurrency().getCode());
        layoutBonusesContent.addView(bonusItemView);
      }
    } else {
      layoutBonuses.setVisibility(View.GONE);
    }
  }

  /**
   * Maps the order's source code to a display name; codes not listed leave the label empty. The
   * source must be non-null, since a switch on a null String throws NullPointerException.
   */
  private void updateOrderSourceName(Order order) {
    String sourceName = "";
    switch (order.getSource()) {
      case "external_site":
        sourceName = "Внешний сайт";
        break;
      case "foodfox":
        sourceName = "Яндекс.Еда";
        break;
      case "external_site_mobile":
        sourceName = "Внешний сайт (мобильная версия)";
        break;
      case "board":
        sourceName = "Board";
        break;
      case "marketplace":
        sourceName = "Витрина Смартомато";
        break;
      case "marketplace_mobile":
        sourceName = "Витрина Смартомато (мобильная версия)";
        break;
      case "mobile_application_android":
        sourceName = "Приложение Android";
        break;
      case "mobile_application_ios":
        sourceName = "Приложение iOS";
        break;
      case "delivery_club":
        sourceName = "Delivery Club";
        break;
    }
    tvOrderSourceName.setText(sourceName);
  }

  /**
   * Re-evaluates the arrived button and, for couriers on a delivery, whether the next-action
   * button may be used. Called for each location broadcast and at the end of notifyOrderChanged.
   */
  public void notifyCourierLocationChanged() {

    Order order = OrderManager.get().getOrderById(mOrderId);
    User currentUser = UserManager.get().getCurrentUser(mActivity);

    if (order == null) {
      finishFragment();
      return;
    }

    Context context = getContext();

    Location freshLocation = LocationManager.get().getLocation();

    boolean arrivalNotificationIsNeeded = false;

    // Same arrival test as in notifyOrderChanged, except that the restaurant is taken from the
    // cached list by id.
    if (UserManager.get().canSendArrivingNotification(mActivity) && freshLocation != null && order.isConfirmed()) {

      long pickUpAreaDistance = 0;

      if (order.getFeatures() != null && order.getFeatures().getCourierPickupArea() != null) {
        pickUpAreaDistance = order.getFeatures().getCourierPickupArea();
      }

      OrderManager orderManager = OrderManager.get();
      // Each early return here leaves the whole method, so the delivery-area check below is
      // skipped and the arrived button keeps its previous state.
      if (orderManager == null) return;
      Restaurant restaurant = orderManager.getRestaurantById(order.getRestaurantId());

      if (restaurant == null) return;

      Double restaurantLatitude = restaurant.getLatitude();
      Double restaurantLongitude = restaurant.getLongitude();

      if (restaurantLatitude == null || restaurantLongitude == null) return;

      Location restaurantLocation = new Location("restaurant");
      restaurantLocation.setLatitude(restaurantLatitude);
      restaurantLocation.setLongitude(restaurantLongitude);
      float distance = freshLocation.distanceTo(restaurantLocation);
      boolean arrivalNotificationSent = UserManager.get().isArrivingSent(context, order.getMessages());

      if (distance < pickUpAreaDistance && !arrivalNotificationSent && !mSendingArrivedStatus) {
        arrivalNotificationIsNeeded = true;
      }
    }

    if (arrivalNotificationIsNeeded) {
      btnAcceptNearRestaurant.setVisibility(View.VISIBLE);
    } else {
      btnAcceptNearRestaurant.setVisibility(View.GONE);
    }

    // Gating applies only to couriers whose order is in delivery status and has a delivery area
    // set; for everyone else the button stays as notifyOrderChanged styled it.
    if (currentUser != null && currentUser.getAccountType().equals(UserType.courier)) {
      if (order.getStatus() == OrderStatus.delivery) { //Set as delivered button enabled/disabled
        if (order.getFeatures() != null && order.getFeatures().getCourierDeliveryArea() != null) {
          long deliveryArea = order.getFeatures().getCourierDeliveryArea();
          // Without a location the button is disabled, and the message names the required area.
          if (freshLocation == null) {
            tvCantSetAsDelivery.setVisibility(View.VISIBLE);
            tvCantSetAsDelivery.setText(getResources().getString(R.string.cant_set_as_delivery_undefined_location, deliveryArea));
            btnNextAction.setEnabled(false);
            btnNextAction.setBackground(getResources().getDrawable(R.color.action_disabled));
          } else {
            Location orderLocation = new Location("");
            orderLocation.setLatitude(order.getLatitude());
            orderLocation.setLongitude(order.getLongitude());
            // The distance is truncated to whole meters. Example: with an area of 300, a distance
            // of 312.7 m gives 312, which is not below 300, so the button is disabled and the
            // message shows 300 and 312.
            long distance = (long) freshLocation.distanceTo(orderLocation);
            if (distance < deliveryArea) {
              tvCantSetAsDelivery.setText("");
              tvCantSetAsDelivery.setVisibility(View.GONE);
              btnNextAction.setEnabled(true);
              btnNextAction.setBackground(getResources().getDrawable(R.color.action_complete));
            } else {
              tvCantSetAsDelivery.setVisibility(View.VISIBLE);
              tvCantSetAsDelivery.setText(getResources().getString(R.string.cant_set_as_delivery, deliveryArea, distance));
              btnNextAction.setEnabled(false);
              btnNextAction.setBackground(getResources().getDrawable(R.color.action_disabled));
            }
          }
        }
      }
    }
  }

  // Actualiza todo la lista de items por orden
  public void notifyItemsChanged() {

    // Rebuilds the item rows from the cached order's items, one OrderItemView each, priced in the
    // order's currency.
    Order order = OrderManager.get().getOrderById(mOrderId);

    if (order == null) {
      finishFragment();
      return;
    }

    Context context = getContext();
    if (context == null) {
      return;
    }

    // Old rows are removed first because this runs after every buddies fetch.
    layoutItemsContent.removeAllViews();

    for (Item item : order.getAllItems()) {
      OrderItemView orderItemView = (OrderItemView) LayoutInflater
          .from(context)
          .inflate(R.layout.order_detail_list_item, null, false);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);

      orderItemView.setLayoutParams(params);

      orderItemView.setItem(item, order.getCurrency().getCode());
      layoutItemsContent.addView(orderItemView);
    }
  }

  /**
   * Called from mLocationReceiver for broadcasts from LocationService, only while the fragment is
   * resumed.
   */
  @Override
  public void onLocationReceived(Location location) {
    notifyCourierLocationChanged();
  }

  // Actualiza la ubicacion en el mapa
  private void setUpMap() {

    // Draws client and restaurant markers and frames the camera on them. With both points it fits
    // both with padding, with one it zooms to level 13 on it, and with none it only clears the
    // map.
    Order order = OrderManager.get().getOrderById(mOrderId);

    if (order == null) {
      return;
    }

    // Each refresh draws the markers anew, so the ones drawn before are removed first.
    mMap.clear();

    LatLng clientLatLng = null;
    LatLng restaurantLatLng = null;

    // Each point needs both coordinates. The restaurant is read from order.getRestaurant(), which
    // is null until the restaurants are loaded.
    if (order.getLatitude() != null && order.getLongitude() != null) {
      clientLatLng = new LatLng(order.getLatitude(), order.getLongitude());
    }

    if (order.getRestaurant() != null && order.getRestaurant().getLatitude() != null && order.getRestaurant().getLongitude() != null) {
      restaurantLatLng = new LatLng(order.getRestaurant().getLatitude(), order.getRestaurant().getLongitude());
    }

    if (clientLatLng != null && restaurantLatLng != null) {

      // A bounds box needs the smaller latitude and longitude at the south-west corner and the
      // larger ones at the north-east, whichever point lies where. Example: client (10.0, 20.0)
      // and restaurant (10.2, 19.8) give south-west (10.0, 19.8) and north-east (10.2, 20.0).
      LatLng southWest = new LatLng(
              Math.min(clientLatLng.latitude, restaurantLatLng.latitude),
              Math.min(clientLatLng.longitude, restaurantLatLng.longitude)
      );

      LatLng northEast = new LatLng(
              Math.max(clientLatLng.latitude, restaurantLatLng.latitude),
              Math.max(clientLatLng.longitude, restaurantLatLng.longitude)
      );

      LatLngBounds bounds = new LatLngBounds(southWest, northEast);

      int width = mapContainer.getWidth();
      int height = mapContainer.getHeight();

      // A container not yet measured has size 0. The method then returns before the camera move
      // and the markers, so the map stays cleared until the next redraw.
      if (width == 0 || height == 0) {
        return;
      }

      // Padding is a tenth of the shorter side. Example: 1080 by 600 px gives 60 px.
      int padding = Math.min(width, height) / 10;

      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

      mMap.moveCamera(cameraUpdate);

      mMap.addMarker(new MarkerOptions()
              .position(clientLatLng)
              .title(order.getContactName())
              .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

      Marker marker = mMap.addMarker(new MarkerOptions()
              .position(restaurantLatLng)
              .title(order.getRestaurant().getName())
              .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

      // Only the restaurant's info window opens, since the map shows one info window at a time.
      marker.showInfoWindow();
    } else {

      // With one point, the camera centers on it at zoom 13; whichever point is missing is
      // skipped.
      if (clientLatLng != null) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(clientLatLng.latitude, clientLatLng.longitude),
                13);

        mMap.moveCamera(cameraUpdate);

        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(clientLatLng)
                .title(order.getContactName())
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

        marker.showInfoWindow();
      }

      if (restaurantLatLng != null) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(restaurantLatLng.latitude, restaurantLatLng.longitude),
                13);

        mMap.moveCamera(cameraUpdate);

        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(restaurantLatLng)
                .title(order.getRestaurant().getName())
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

        marker.showInfoWindow();
      }
    }

    // Disable scroll around the map
    UiSettings uiSettings = mMap.getUiSettings();
    uiSettings.setAllGesturesEnabled(false);
  }

  // Actualiza la orden del API
  private void refreshOrder(long orderId, Boolean... args) {
    // Fetches the order, stores it in OrderManager and redraws it. No flag, or true, means a first
    // load, which creates the map fragment and toasts errors; the poll passes false. Example:
    // refreshOrder(id) gives true, and refreshOrder(id, false) gives false.
    boolean firstLoad = args.length == 0 || args[0];
    AsyncTask<Void, Void, String> getOrderTask = RequestBuilder.buildGetOrderTask(
        mActivity, orderId,
        response -> {

          Timber.d("refreshOrder is successful");

          JsonElement jsonOrder = new JsonParser().parse(response.toString());

          Order order = ApiDeserializer.orderFromJson(jsonOrder);

          // The cache is updated before the isAdded check, so even a detached fragment leaves
          // fresh data in OrderManager.
          OrderManager.get().updateOrder(orderId, order);

          if (!isAdded()) {
            return;
          }

          // Shows content that onCreateView or a 404 had hidden.
          layoutContent.setVisibility(View.VISIBLE);
          setPbOrderDetailButtonVisibility(View.GONE);

          notifyOrderChanged();

          // Item data comes from a separate fetch, whose callbacks stop the spinner and show the
          // list.
          refreshBuddies(mOrderId);

          // Each first load replaces any earlier map fragment with a new one.
          if (firstLoad) {
            FragmentManager fm = getChildFragmentManager();
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();

            // commitAllowingStateLoss lets the transaction run even after the state was saved,
            // where commit would throw.
            fm.beginTransaction()
                    .replace(R.id.order_detail_map_container, mapFragment)
                    .commitAllowingStateLoss();

            // onMapReady will store the map and draw the markers.
            mapFragment.getMapAsync(this);
          }
        },
        error -> {

          if (!isAdded()) {
            return;
          }

          // Poll errors only stop the spinner; toasts are reserved for first loads.
          mSwipeRefreshLayout.setRefreshing(false);

          if (firstLoad) {
            String message = getErrorMessage(
                    error,
                    "Ошибка при получении заказа"
            );

            Toast.makeText(MyApp.get(), message, Toast.LENGTH_SHORT).show();

            // A 404 hides the content and leaves an empty screen.
            if (error.networkResponse != null && error.networkResponse.statusCode == 404 && mActivity != null) {
              layoutContent.setVisibility(View.GONE);
            }
          }
        }
    );

    // Tracked so onPause can cancel it.
    mRequests.add(getOrderTask);
    getOrderTask.execute();
  }

  // Actualiza la lista de elementos del API
  private void refreshBuddies(long orderId) {
    // Fetches the order's buddies, stores them in OrderManager and redraws the item list through
    // notifyItemsChanged. Success and failure both stop the spinner and swap the item progress bar
    // for the list.
    AsyncTask<Void, Void, String> getBuddiesTask = RequestBuilder.buildGetBuddiesTask(
        mActivity, orderId,
        response -> {
          Timber.d("refreshBuddies is successful");

          JsonElement jsonOrder = new JsonParser().parse(response.toString());
          // Stored before the isAdded check, like the order in refreshOrder.
          OrderManager.get().setBuddies(
                  ApiDeserializer.buddiesFromJson(jsonOrder),
                  orderId);

          if (!isAdded()) {
            return;
          }

          mSwipeRefreshLayout.setRefreshing(false);
          pbItems.setVisibility(View.GONE);
          layoutItemsContent.setVisibility(View.VISIBLE);
          notifyItemsChanged();

        },
        error -> {
          Timber.d("refreshBuddies error");

          error.printStackTrace();

          if (!isAdded()) {
            return;
          }

          // The list is shown even on error, with whatever items are already cached.
          mSwipeRefreshLayout.setRefreshing(false);
          pbItems.setVisibility(View.GONE);
          layoutItemsContent.setVisibility(View.VISIBLE);

          String message = getErrorMessage(
                  error,
                  "Ошибка при получении заказа"
          );

          Toast.makeText(MyApp.get(), message, Toast.LENGTH_SHORT).show();
        }
    );

    mRequests.add(getBuddiesTask);
    getBuddiesTask.execute();
  }

  /**
   * Sends the confirm request used by both accept actions. Success reloads the order, which hides
   * the progress bar and redraws the buttons. Failure brings the next-action button back and
   * toasts the server's error text.
   */
  private void putOrderConfirm(long orderId) {
    AsyncTask<Void, Void, String> putConfirmOrder = RequestBuilder.buildPutConfirmOrderTask(
        mActivity, orderId,
        response -> {
          Timber.d("putOrderConfirm is successful");

          if (!isAdded()) {
            return;
          }

          refreshOrder(orderId);
        },
        error -> {
          Timber.d("putOrderConfirm error");
          error.printStackTrace();

          if (!isAdded()) {
            return;
          }

          setPbOrderDetailButtonVisibility(View.GONE);
          setNextActionButtonVisibility(View.VISIBLE);

          String message = getErrorMessage(
                  error,
                  "Ошибка при подтверждении заказа"
          );

          Toast.makeText(MyApp.get(), message, Toast.LENGTH_SHORT).show();
        }
    );

    mRequests.add(putConfirmOrder);
    putConfirmOrder.execute();
  }

  /**
   * Status change without a cancel reason or comment.
   */
  private void putOrderStatus(long orderId, OrderStatus status) {
    putOrderStatus(orderId, status, null, null);
  }

  /**
   * Sends a status change; reason and comment are set only for an undo from the cancel dialog.
   * Success and failure are handled as in putOrderConfirm, with a different default error text.
   */
  private void putOrderStatus(long orderId, OrderStatus status, String cancelReason, String cancelComment) {

    AsyncTask<Void, Void, String> putOrderStatusTask = RequestBuilder.buildPutOrderStatusTask(
            mActivity,
            orderId,
            status,
            cancelReason,
            cancelComment,
            response -> {
              Timber.d("putOrderStatus(%s) is successful", status);
              if (!isAdded()) {
                return;
              }
              refreshOrder(orderId);
            },
            error -> {
              Timber.d("putOrderStatus(%s) error", status);
              error.printStackTrace();

              if (!isAdded()) {
                return;
              }

              setPbOrderDetailButtonVisibility(View.GONE);
              setNextActionButtonVisibility(View.VISIBLE);

              String message = getErrorMessage(
                      error,
                      "Ошибка при изменении статуса заказа"
              );

              Toast.makeText(MyApp.get(), message, Toast.LENGTH_SHORT).show();
            }
    );

    mRequests.add(putOrderStatusTask);
    putOrderStatusTask.execute();
  }

  /**
   * Dispose request, with the same success and failure handling as the other status requests.
   */
  private void postOrderDispose(long orderId) {
    AsyncTask<Void, Void, String> disposeOrder = RequestBuilder.buildPostDisposeOrderTask(
        mActivity, orderId,
        response -> {
          Timber.d("postOrderDispose is successful");

          if (!isAdded()) {
            return;
          }

          refreshOrder(orderId);
        },
        error -> {
          Timber.d("postOrderDispose error");
          error.printStackTrace();

          if (!isAdded()) {
            return;
          }

          setPbOrderDetailButtonVisibility(View.GONE);
          setNextActionButtonVisibility(View.VISIBLE);

          String message = getErrorMessage(
                  error,
                  "Ошибка при списании заказа"
          );

          Toast.makeText(MyApp.get(), message, Toast.LENGTH_SHORT).show();
        }
    );

    mRequests.add(disposeOrder);
    disposeOrder.execute();
  }

  /**
   * Places an external delivery request. Success reloads the order, and when the cached external
   * delivery reads active, the place button is hidden and a long toast is shown. Failure shows the
   * place button and the next-action button again.
   */
  private void putPlaceOutsource(long orderId) {

    AsyncTask<Void, Void, String> placeOutsource = RequestBuilder.buildPutPlaceOutsourceTask(
            mActivity, orderId,
            response -> {
              Timber.d("putPlaceOutsource is successful");

              if (!isAdded()) {
                return;
              }

              refreshOrder(orderId);
              boolean isInactive = !OrderManager.get().getOrderById(orderId).getExternalDelivery().getActive();
              if (!isInactive) {
                setPlaceOutsourceVisibility(View.GONE);
                notifyOrderChanged();
                Toast.makeText(MyApp.get(), "Заявка формируется, актуальный статус доставки доступен в блоке курьера", Toast.LENGTH_LONG).show();
              }
            },
            error -> {
              Timber.d("putPlaceOutsource error");
              error.printStackTrace();

              if (!isAdded()) {
                return;
              }

              setPbOrderDetailButtonVisibility(View.GONE);
              setNextActionButtonVisibility(View.VISIBLE);

              String message = getErrorMessage(
                      error,
                      "Ошибка при размещении заявки, обновите карточку заказа и повторите попытку в случае необходимости"
              );
              setPlaceOutsourceVisibility(View.VISIBLE);

              Toast.makeText(MyApp.get(), message, Toast.LENGTH_LONG).show();
            }
    );

    mRequests.add(placeOutsource);
    placeOutsource.execute();
  }

  /**
   * Cancels the external delivery request, mirroring putPlaceOutsource: a cached inactive delivery
   * hides the cancel button, and failure shows it again.
   */
  private void putCancelOutsource(long orderId) {

    AsyncTask<Void, Void, String> cancelOutsource = RequestBuilder.buildPutCancelOutsourceTask(
            mActivity, orderId,
            response -> {
              Timber.d("putCancelOutsource is successful");

              if (!isAdded()) {
                return;
              }

              refreshOrder(orderId);
              boolean isActive = OrderManager.get().getOrderById(orderId).getExternalDelivery().getActive();
              if (!isActive) {
                setCancelOutsourceVisibility(View.GONE);
                notifyOrderChanged();
                Toast.makeText(MyApp.get(), "Заявка отменена, актуальный статус доставки доступен в блоке курьера", Toast.LENGTH_LONG).show();
              }
            },
            error -> {
              Timber.d("putCancelOutsource error");
              error.printStackTrace();

              if (!isAdded()) {
                return;
              }

              setPbOrderDetailButtonVisibility(View.GONE);
              setNextActionButtonVisibility(View.VISIBLE);

              String message = getErrorMessage(
                      error,
                      "Ошибка при отмене заявки, обновите карточку заказа и повторите попытку в случае необходимости"
              );

              setCancelOutsourceVisibility(View.VISIBLE);

              Toast.makeText(MyApp.get(), message, Toast.LENGTH_LONG).show();
            }
    );

    mRequests.add(cancelOutsource);
    cancelOutsource.execute();
  }

  /**
   * Bound to the toolbar back icon and also called when the order is missing; pops this fragment
   * off the activity's back stack.
   */
  @OnClick(R.id.iv_detail_toolbar_back)
  public void finishFragment() {
    mActivity.getSupportFragmentManager().popBackStack();
  }

  // Visible el boton next action
  private void setNextActionButtonVisibility(int v) {
    // Each setter below also sets marginBottom, so after several calls in a row the spacer follows
    // the last one. Example: hiding next action and then showing the progress bar keeps the spacer
    // visible.
    btnNextAction.setVisibility(v);
    marginBottom.setVisibility(v);
  }

  private void setArrivedButtonVisibility(int v) {
    btnAcceptNearRestaurant.setVisibility(v);
    marginBottom.setVisibility(v);
  }

  private void setUndoButtonVisibility(int v) {
    btnUndo.setVisibility(v);
    marginBottom.setVisibility(v);
  }

  private void setDisposeButtonVisibility(int v) {
    btnDispose.setVisibility(v);
    marginBottom.setVisibility(v);
  }

  private void setPlaceOutsourceVisibility(int v) {
    btnPlaceOutsource.setVisibility(v);
    marginBottom.setVisibility(v);
  }

  private void setCancelOutsourceVisibility(int v) {
    btnCancelOutsource.setVisibility(v);
    marginBottom.setVisibility(v);
  }

  // Visible el button con la imagen de loading
  private void setPbOrderDetailButtonVisibility(int v) {
    pbOrderDetailButton.setVisibility(v);
    marginBottom.setVisibility(v);
  }

  /**
   * Unlike the other setters, this one leaves marginBottom alone.
   */
  private void setSignButtonVisibility(int v) {
    btnClientSign.setVisibility(v);
  }

  /**
   * Extracts the server's error text from a Volley error body. A missing response, an empty body
   * or malformed JSON each yield the given default.
   */
  private String getErrorMessage(VolleyError error, String defaultMessage) {
    if (error.networkResponse == null) {
      return defaultMessage;
    }

    String rawMessage = new String(error.networkResponse.data);

    // Snake-case naming maps a Java field such as someField to the JSON key some_field.
    Gson gson = new GsonBuilder()
            .setFieldNamingPolicy( FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES )
            .create();

    try {
      ru.drasazo.ordermachine.model.Error errorMessage =
              gson.fromJson(rawMessage, ru.drasazo.ordermachine.model.Error.class);

      // Gson returns null for an empty body.
      if (errorMessage == null) {
        return defaultMessage;
      }

      return errorMessage.getError();

    } catch(JsonSyntaxException ex) {
      // Malformed bodies are logged and fall through to the default.
      Timber.e("Error while parsing of message");
    }

    return defaultMessage;
  }

  /**
   * Fetches the current restaurant list into OrderManager and fills the restaurant fields when the
   * wanted id is found.
   */
  public void refreshCurrentRestaurants(Long restaurantId) {
    AsyncTask<Void, Void, String> getRestaurantsTask = RequestBuilder.buildGetCurrentRestaurantsTask(
      mActivity,
      response -> {

        Log.d("TAG", "refreshCurrentRestaurants is successful");

        JsonElement jsonElement = new JsonParser().parse(response.toString());

        List<Restaurant> restaurants =
          ApiDeserializer.restaurantsFromJson(jsonElement);

        OrderManager.get().setCurrentRestaurants(restaurants);

        Restaurant restaurant =
            OrderManager.get().getRestaurantById(restaurantId);

        if (restaurant != null) {
            bindRestaurantToUI(restaurant);
        }
      },
      error -> {

        Timber.e("refreshCurrentRestaurants error");
        error.printStackTrace();
      }
    );
    // Not added to mRequests, so onPause does not cancel it.
    getRestaurantsTask.execute();
  }

  /**
   * Does for couriers what refreshCurrentRestaurants does for restaurants: the list replaces the
   * cache, and the courier block shows the courier that was found.
   */
  public void refreshCurrentCouriers(Long courierId) {
    AsyncTask<Void, Void, String> getCouriersTask = RequestBuilder.buildGetCurrentCouriersTask(
      mActivity,
      response -> {

        Log.d("TAG", "refreshCurrentCouriers is successful");

        JsonElement jsonElement = new JsonParser().parse(response.toString());

        List<Courier> couriers =
          ApiDeserializer.couriersFromJson(jsonElement);

        OrderManager.get().setCurrentCouriers(couriers);

        Courier courier =
            OrderManager.get().getCourierById(courierId);

        if (courier != null) {
          bindCourierToUI(courier);
        }
      },
      error -> {

        Timber.e("refreshCurrentCouriers error");
        error.printStackTrace();
      }
    );
    getCouriersTask.execute();
  }

  /**
   * Writes the name, address and phone into the restaurant block.
   */
  public void bindRestaurantToUI(Restaurant restaurant) {
      tvRestaurantName.setText(restaurant.getName());
      tvRestaurantAddress.setText(restaurant.getAddress());
      tvRestaurantPhone.setText(restaurant.getPhone());
  }

  /**
   * Shows the courier fields with name and phone and hides the no-courier label.
   */
  public void bindCourierToUI(Courier courier) {
      tvNoCourier.setVisibility(View.GONE);
      tvCourierName.setVisibility(View.VISIBLE);
      tvCourierPhone.setVisibility(View.VISIBLE);
      tvCourierName.setText(courier.getName());
      tvCourierPhone.setText(courier.getPhone());
  }
}

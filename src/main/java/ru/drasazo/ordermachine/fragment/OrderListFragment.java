/*
 * Shows orders in a swipe-to-refresh list. A toolbar switch moves between current orders and the
 * archive, and order taps and settings clicks go to the hosting activity. A refresh runs six
 * requests one after another: current orders, archive orders, current restaurants, current
 * couriers, couriers and organizations. Each request starts only from the previous one's success
 * callback. The results go into the shared OrderManager and OrganizationManager singletons, and
 * the adapters are redrawn from them. While the chain runs, mUpdating blocks order taps, and any
 * failure or the end of the last step clears it.
 */
package ru.drasazo.ordermachine.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.glomadrian.materialanimatedswitch.MaterialAnimatedSwitch;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.adapter.ArchiveOrderListAdapter;
import ru.drasazo.ordermachine.adapter.CurrentOrderListAdapter;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.OrganizationManager;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.events.OrderAdded;
import ru.drasazo.ordermachine.events.OrderChanged;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import timber.log.Timber;

public class OrderListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "MyOrderListFragment";

    /**
     * Implemented by the host activity, which onAttach checks. Two anonymous instances are also
     * handed to the adapters; they filter taps before forwarding them to the host.
     */
    public interface OrderListFragmentCallbacks{
        void onOrderSelected(long orderId);
        void onSettingsClicked();
    }

    /**
     * This is static, so every instance of the fragment in the process shares it. onStart runs the
     * full refresh only while it is false and then sets it, so later starts skip the refresh
     * unless other code resets it.
     */
    public static boolean mRefreshOrdersOnStart = false;

    private CurrentOrderListAdapter mCurrentOrderListAdapter;
    private ArchiveOrderListAdapter mArchiveOrderListAdapter;
    private OrderListFragmentCallbacks mOrderListFragmentCallbacks;

    private boolean isToggled = false;
    /**
     * Parity flag for the archive switch listener. It starts false and flips on every callback, so
     * only every second callback acts.
     */
    private boolean isFirstChange = false;

    @BindView(R.id.order_list) RecyclerView mRecyclerView;
    @BindView(R.id.order_list_refresh) SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.list_toolbar) Toolbar mToolbar;
    @BindView(R.id.tv_list_toolbar_title) TextView tvToolbarTitle;
    @BindView(R.id.layout_order_list_no_orders) LinearLayout layoutNoOrders;
    @BindView(R.id.switch_archive_list_toolbar) MaterialAnimatedSwitch mSwitchArchive;

    private OrderActivity mActivity;

    /**
     * True from onRefresh until the chain ends or a step fails. While it is set, the adapter
     * wrappers drop order taps.
     */
    private boolean mUpdating;

    /**
     * Continuation that each refresh step runs after its own success handling. It takes no
     * arguments because every step writes its result into the managers.
     */
    private interface OnResult{
        void run();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must implement the callbacks and is then also cast to OrderActivity. A host
        // that implements the interface but is not an OrderActivity therefore fails with
        // ClassCastException two lines below.
        if (!(context instanceof OrderListFragmentCallbacks)) {
            throw new IllegalStateException("Context must implement fragment's callbacks.");
        }
        mOrderListFragmentCallbacks = (OrderListFragmentCallbacks) context;
        mActivity = (OrderActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.fragment_order_list, parent, false);

        // Fills the @BindView fields and wires the settings click. Every view field used below is
        // null until this runs.
        ButterKnife.bind(this, view);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        // Example: with isFirstChange false, the first callback only sets it to true. The second
        // callback swaps adapter, colours and title according to isChecked, starts onRefresh, and
        // resets the flag to false. The third callback is skipped again.
        mSwitchArchive.setOnCheckedChangeListener(isChecked -> {
            if (isFirstChange) {
                if (isChecked) {
                    mRecyclerView.setAdapter(mArchiveOrderListAdapter);
                    // showTvNoOrders reads the adapter just attached, so it must follow
                    // setAdapter.
                    showTvNoOrders();
                    setArchiveToolbarColor();
                    tvToolbarTitle.setText(getResources().getString(R.string.title_archived_orders));
                    isToggled = !isToggled;
                    // Each switch flip reloads all data, not only the list now shown.
                    onRefresh();
                } else {
                    mRecyclerView.setAdapter(mCurrentOrderListAdapter);
                    showTvNoOrders();
                    setInboxToolbarColor();
                    tvToolbarTitle.setText(getResources().getString(R.string.title_current_orders));
                    isToggled = !isToggled;
                    onRefresh();
                }
            }
            isFirstChange = !isFirstChange;
        });

        mSwipeRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.accent));
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Each adapter gets a wrapper rather than the host itself. Order taps during a refresh are
        // dropped, while settings clicks always pass through.
        mCurrentOrderListAdapter = new CurrentOrderListAdapter(getContext(), new OrderListFragmentCallbacks() {
            @Override
            public void onOrderSelected(long orderId) {
                if (mUpdating) return;
                mOrderListFragmentCallbacks.onOrderSelected(orderId);
            }

            @Override
            public void onSettingsClicked() {
                mOrderListFragmentCallbacks.onSettingsClicked();
            }
        });
        // Same wrapper as above, for the archive list.
        mArchiveOrderListAdapter = new ArchiveOrderListAdapter(getContext(), new OrderListFragmentCallbacks() {
            @Override
            public void onOrderSelected(long orderId) {
                if (mUpdating) return;
                mOrderListFragmentCallbacks.onOrderSelected(orderId);
            }

            @Override
            public void onSettingsClicked() {
                mOrderListFragmentCallbacks.onSettingsClicked();
            }
        });

        // This must be set before updateCurrentAdapter, whose showTvNoOrders call reads
        // mRecyclerView.getAdapter() and would otherwise get null.
        mRecyclerView.setAdapter(mCurrentOrderListAdapter);

        // Fills the list from whatever OrderManager already holds, so earlier loaded orders appear
        // before any network refresh.
        updateCurrentAdapter();
        tvToolbarTitle.setText(getResources().getString(R.string.title_current_orders));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mRefreshOrdersOnStart) {
            onRefresh();
            mRefreshOrdersOnStart = true;
        }
        // Registering here and unregistering in onStop limits event delivery to the started state.
        // EventBus throws if the same subscriber is registered twice without unregistering.
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, so the adapter is touched on the UI thread. Both events update
     * the current-orders adapter by id, even while the archive list is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OrderChanged event) {
        mCurrentOrderListAdapter.update(event.getOrderId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OrderAdded event) {
        mCurrentOrderListAdapter.update(event.getOrderId());
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOrderListFragmentCallbacks = null;
    }

    @Override
    public void onRefresh() {
        // Turns on the spinner and the tap block first. The nested lambdas fix the request order.
        // A failure in any step stops the chain there, because the next step is started only from
        // a success callback.
        setUpdating(true);
        refreshCurrentOrders(() ->
                refreshArchiveOrders(() ->
                        refreshCurrentRestaurants(() ->
                                refreshCurrentCouriers(() ->
                                        refreshCouriers(this::refreshOrganizations)))));
    }

    /**
     * The current list takes inbox and accepted orders as two separate groups, then re-checks the
     * empty placeholder.
     */
    public void updateCurrentAdapter() {
        OrderManager manager = OrderManager.get();
        mCurrentOrderListAdapter.setOrders(manager.getInboxOrders(), manager.getAcceptedOrders());
        showTvNoOrders();
    }

    public void updateArchiveAdapter() {
        // Clearing before adding keeps repeated refreshes from stacking duplicate sections. The
        // two titles label the completed and the canceled orders.
        mArchiveOrderListAdapter.clearData();
        mArchiveOrderListAdapter.addSection("Доставленные", OrderManager.get().getCompletedOrders());
        mArchiveOrderListAdapter.addSection("Отмененные", OrderManager.get().getCanceledOrders());
        // Checks whichever adapter is attached, so while the current list is showing it reflects
        // that list, not the archive.
        showTvNoOrders();
    }

    // Интернет и запросы >

    private void refreshCurrentOrders(OnResult result) {
        // On success the stored current orders are replaced, the list is redrawn and the chain
        // continues. On error the update ends and result is never called, so later steps never
        // start.
        RequestBuilder.buildGetCurrentOrdersTask(mActivity,
                response -> {
                    Log.d("TAG", "refreshCurrentOrders is successful");
                    // The response is turned into a string and re-parsed with Gson so that
                    // ApiDeserializer works on a JsonElement.
                    JsonElement jsonCurrentOrders = new JsonParser().parse(response.toString());
                    OrderManager.get().setCurrentOrders(ApiDeserializer.ordersFromJson(jsonCurrentOrders));
                    updateCurrentAdapter();
                    result.run();
                }, e -> {
                    Timber.e("refreshCurrentOrders error");
                    e.printStackTrace();
                    setUpdating(false);
                    if (mActivity != null)
                        Toast.makeText(mActivity.getApplicationContext(),
                                "Ошибка при обновлении заказов",
                                Toast.LENGTH_SHORT).show();
                    // A 401 ends the session. The current account is unset, the stored account and
                    // orders are cleared, the task is finished and the activity is restarted with
                    // its own intent. The same sequence repeats in the next three steps. It goes
                    // through mActivity, which stays set after the fragment is detached.
                    if (e.networkResponse != null && e.networkResponse.statusCode == 401) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                "Ошибка, недействительный пароль",
                                Toast.LENGTH_SHORT).show();
                        UserManager.get().setCurrentAccountByName(MyApp.get(), null);
                        UserManager.get().clearIboxProAccount(mActivity);
                        OrderManager.get().clear();
                        mActivity.finishAffinity();
                        mActivity.startActivity(mActivity.getIntent());
                    }
                }).execute();
    }

    public void refreshCurrentRestaurants(OnResult result) {
        RequestBuilder.buildGetCurrentRestaurantsTask(mActivity,
                response -> {
                    Log.d("TAG", "refreshCurrentRestaurants is successful");
                    JsonElement jsonCurrentRestaurants = new JsonParser().parse(response.toString());
                    OrderManager.get().setCurrentRestaurants(ApiDeserializer.restaurantsFromJson(jsonCurrentRestaurants));
                    // Restaurants arrive after both order lists, so orders are linked to their
                    // restaurant objects here by restaurant id, across the current and archive
                    // lists. Null orders are skipped, and an id with no restaurant leaves the
                    // order unchanged. A NullPointerException for one order is logged, and the
                    // loop goes on with the rest.
                    List<Order> currentOrders = OrderManager.get().getCurrentOrders();
                    List<Order> archiveOrders = OrderManager.get().getArchiveOrders();
                    for (Order o : currentOrders) {
                        if (o == null) continue;
                        try {
                            Restaurant r = OrderManager.get().getRestaurantById(o.getRestaurantId());
                            if (r != null) o.setRestaurant(r);
                        } catch (NullPointerException e) {
                            Log.d("TAG", e.getMessage());
                        }
                    }
                    for (Order o : archiveOrders) {
                        if (o == null) continue;
                        try {
                            Restaurant r = OrderManager.get().getRestaurantById(o.getRestaurantId());
                            if (r != null) o.setRestaurant(r);
                        } catch (NullPointerException e) {
                            Log.d("TAG", e.getMessage());
                        }
                    }
                    // Only the current adapter is redrawn here.
                    updateCurrentAdapter();
                    result.run();
                }, e -> {
                    Timber.e("refreshCurrentRestaurants error");
                    e.printStackTrace();
                    setUpdating(false);
                    if (mActivity != null)
                        Toast.makeText(mActivity.getApplicationContext(),
                                MyApp.get().getResources().getString(R.string.network_update_restaurants_fail),
                                Toast.LENGTH_SHORT).show();
                    if (e.networkResponse != null && e.networkResponse.statusCode == 401) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                "Ошибка, недействительный пароль",
                                Toast.LENGTH_SHORT).show();
                        UserManager.get().setCurrentAccountByName(mActivity, null);
                        UserManager.get().clearIboxProAccount(mActivity);
                        OrderManager.get().clear();
                        mActivity.finishAffinity();
                        mActivity.startActivity(mActivity.getIntent());
                    }
                }).execute();
    }

    private void refreshCurrentCouriers(OnResult result) {
        RequestBuilder.buildGetCurrentCouriersTask(mActivity,
                response -> {
                    Log.d("TAG", "refreshCurrentCouriers is successful");
                    JsonElement jsonCurrentCouriers = new JsonParser().parse(response.toString());
                    // Stored as the current couriers; refreshCouriers later stores a second list
                    // through setCouriers.
                    OrderManager.get().setCurrentCouriers(ApiDeserializer.couriersFromJson(jsonCurrentCouriers));
                    updateCurrentAdapter();
                    result.run();
                }, e -> {
                    Timber.e("refreshCurrentCouriers error");
                    e.printStackTrace();
                    setUpdating(false);
                    if (mActivity != null)
                        Toast.makeText(MyApp.get(),
                                MyApp.get().getResources().getString(R.string.network_update_couriers_fail),
                                Toast.LENGTH_SHORT).show();
                    if (e.networkResponse != null && e.networkResponse.statusCode == 401) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                "Ошибка, недействительный пароль",
                                Toast.LENGTH_SHORT).show();
                        UserManager.get().setCurrentAccountByName(mActivity, null);
                        UserManager.get().clearIboxProAccount(mActivity);
                        OrderManager.get().clear();
                        mActivity.finishAffinity();
                        mActivity.startActivity(mActivity.getIntent());
                    }
                }).execute();
    }

    private void refreshArchiveOrders(OnResult result){
        RequestBuilder.buildGetArchiveOrdersTask(mActivity,
                response -> {
                    JsonElement jsonArchiveOrders = new JsonParser().parse(response.toString());
                    // updateArchiveAdapter splits the archive into the completed and canceled
                    // sections through OrderManager.
                    OrderManager.get().setArchiveOrders(ApiDeserializer.ordersFromJson(jsonArchiveOrders));
                    Log.d("TAG", "refreshArchiveOrders is successful");
                    // Rebuilds the archive sections even while the current list is showing.
                    updateArchiveAdapter();
                    result.run();
                }, e -> {
                    Timber.e("refreshArchiveOrders error");
                    e.printStackTrace();
                    setUpdating(false);
                    if (mActivity != null)
                        Toast.makeText(mActivity.getApplicationContext(),
                                "Ошибка при обновлении заказов",
                                Toast.LENGTH_SHORT).show();
                    if (e.networkResponse != null && e.networkResponse.statusCode == 401) {
                        Toast.makeText(mActivity.getApplicationContext(),
                                "Ошибка, недействительный пароль",
                                Toast.LENGTH_SHORT).show();
                        UserManager.get().setCurrentAccountByName(mActivity, null);
                        UserManager.get().clearIboxProAccount(mActivity);
                        OrderManager.get().clear();
                        mActivity.finishAffinity();
                        mActivity.startActivity(mActivity.getIntent());
                    }
                }).execute();
    }

    /**
     * Unlike the earlier steps, its error handler has no 401 branch, and its success handler
     * redraws no adapter.
     */
    private void refreshCouriers(OnResult result) {
        RequestBuilder.buildGetCouriersTask(mActivity, response -> {
            JsonElement jsonCouriers = new JsonParser().parse(response.toString());
            OrderManager.get().setCouriers(ApiDeserializer.couriersFromJson(jsonCouriers));
            Log.d("TAG", "refreshCouriers is successful");
            result.run();
        }, e -> {
            Timber.e("refreshCouriers error");
            e.printStackTrace();
            setUpdating(false);
            if (mActivity != null)
                Toast.makeText(mActivity,
                        "Ошибка обновления курьеров",
                        Toast.LENGTH_SHORT).show();
        }).execute();
    }

    /**
     * Last link of the chain: it takes no continuation and ends the update on success and on
     * failure alike. After any chain that gets this far, mUpdating is false again.
     */
    private void refreshOrganizations() {
        RequestBuilder.buildGetOrganizations(mActivity, response -> {
            JsonElement jsonOrganizations = new JsonParser().parse(response.toString());
            OrganizationManager.get().setOrganizations(ApiDeserializer.organizationsFromJson(jsonOrganizations));
            setUpdating(false);
        }, e -> {
            Timber.e("refreshOrganizations error");
            e.printStackTrace();
            setUpdating(false);
        }).execute();
    }

    // Пустые заказы >

    private void showTvNoOrders() {
        // Toggles the placeholder against the item count of the adapter now attached, so it must
        // run after any setAdapter call.
        if (mRecyclerView.getAdapter().getItemCount() == 0)
            layoutNoOrders.setVisibility(View.VISIBLE);
        else
            layoutNoOrders.setVisibility(View.GONE);
    }

    // Настройки > //

    @OnClick(R.id.iv_settings_list_toolbar)
    public void onSettingsClicked() {
        // Forwards straight to the host, without the mUpdating check used for order taps.
        mOrderListFragmentCallbacks.onSettingsClicked();
    }

    private void setArchiveToolbarColor()
    {
        // setStatusBarColor exists only from Lollipop. On older versions neither the status bar
        // nor the toolbar changes colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = mActivity.getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.grey_primary_dark));
            mToolbar.setBackground(new ColorDrawable(getResources().getColor(R.color.grey_primary)));
        }
    }

    /**
     * Restores the primary colours used with the current-orders list, under the same version
     * guard.
     */
    private void setInboxToolbarColor()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = mActivity.getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
            mToolbar.setBackground(new ColorDrawable(getResources().getColor(R.color.primary)));
        }
    }

    private void setUpdating(boolean updating) {
        // The spinner change is posted to the layout's message queue and runs on the UI thread
        // after pending work, while mUpdating changes at once. The two can briefly differ.
        mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(updating));
        mUpdating = updating;
    }


}

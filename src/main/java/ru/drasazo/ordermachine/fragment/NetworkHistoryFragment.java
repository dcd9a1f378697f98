/*
 * Keeps a rolling log of network JSON payloads in shared preferences and shows it as a list.
 * setNetworkItemToStorage stamps each payload with the current time, appends it to the stored JSON
 * array and drops entries older than two days before writing back. getNetworkList reads the same
 * preference key and reverses the array so the newest entry comes first. onCreateView fills the
 * adapter once from storage, and the export button posts the whole list through RequestBuilder.
 */
package ru.drasazo.ordermachine.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.adapter.NetworkListAdapter;
import ru.drasazo.ordermachine.model.NetworkItem;
import ru.drasazo.ordermachine.network.RequestBuilder;

import timber.log.Timber;

public class NetworkHistoryFragment extends Fragment {
    /**
     * Scope label sent with the exported history so the stats request can tell it apart.
     */
    public static final String SCOPE = "network";

    public static final String TAG = "MyNetworkHistoryFragment";
    /**
     * Preference file and key holding the history as one JSON array, oldest entry first; the
     * reader and the writer must use the same pair.
     */
    public static final String PREF_NAME = "network_list";
    public static final String PREF_KEY = "LIST";

    @BindView(R.id.network_list) RecyclerView mRecyclerView;

    private NetworkListAdapter mNetworkListAdapter;
    private OrderActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the fragment is hosted by any activity other than
        // OrderActivity.
        mActivity = (OrderActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_network_history, viewGroup, false);
        // Must run before mRecyclerView is used, since binding is what assigns that field.
        ButterKnife.bind(this, view);

        // The adapter must exist before updateCurrentAdapter runs below, which would otherwise
        // throw on a null adapter.
        mNetworkListAdapter = new NetworkListAdapter(getContext());

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mNetworkListAdapter);

        updateCurrentAdapter();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reloads the adapter from storage, so it only works after onCreateView has created the
     * adapter.
     */
    public void updateCurrentAdapter() {
        List<NetworkItem> networkItemList = this.getNetworkList();
        mNetworkListAdapter.setNetworkItems(networkItemList);
    }

    // newest items first
    public List<NetworkItem> getNetworkList() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // With no stored value, Gson's fromJson on null returns null, which the check below turns
        // into an empty list.
        String listJson = prefs.getString(PREF_KEY,null);

        List<NetworkItem> list = new Gson().fromJson(listJson, new TypeToken<ArrayList<NetworkItem>>(){}.getType());

        if (list == null)
            list = new ArrayList<NetworkItem>();

        // Entries are appended on write, so reversing turns [A, B, C] into [C, B, A], with C the
        // newest.
        Collections.reverse(list);

        return list;
    }

    public String networkListAsString() {
        return new Gson().toJson(getNetworkList());
    }

    public void setNetworkItemToStorage(JSONObject jsonObject) {
        // Reads through the application object from MyApp.get() rather than the fragment's own
        // context.
        SharedPreferences prefs = MyApp.get().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();

        String json = prefs.getString(PREF_KEY, null);
        List<NetworkItem> list = gson.fromJson(json, new TypeToken<ArrayList<NetworkItem>>(){}.getType());

        if (list == null) {
            list = new ArrayList<NetworkItem>();
        }

        NetworkItem networkItem = convertToNetworkItem(jsonObject);

        list.add(networkItem);

        // Eviction runs on every write, so the stored list never keeps entries older than the
        // cutoff past the next write.
        list = evictStaleNetworkItems(list);

        editor.putString(PREF_KEY, gson.toJson(list));
        // apply writes the preference asynchronously and reports no failure.
        editor.apply();
    }

    private NetworkItem convertToNetworkItem(JSONObject jsonObject) {
        NetworkItem item = new NetworkItem();

        item.setPayload(jsonObject);

        // This pattern and default locale must match the parser in evictStaleNetworkItems, or
        // every stored date fails to parse.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss z", Locale.getDefault());
        item.setDate(format.format(new Date()));

        return item;
    }

    // keeps only items from the last two days; items with unparsable dates are kept
    private List<NetworkItem> evictStaleNetworkItems(List<NetworkItem> list) {
        List<NetworkItem> freshItems = new ArrayList<NetworkItem>();

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date()); // current
        // The cutoff is now minus two calendar days: at 12:00 on the 10th it is 12:00 on the 8th.
        cal.add(Calendar.DATE, -2); // two days

        Date date48hoursBack = cal.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss z", Locale.getDefault());
        Date itemDate;

        for (NetworkItem item : list) {
            // Defaults to the current time, so an item whose date fails to parse counts as newer
            // than the cutoff and is kept.
            itemDate = new Date();

            try {
                itemDate = dateFormat.parse(item.getDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // An item stamped on the 7th is dropped, while one from the 9th is kept.
            if (itemDate.after(date48hoursBack)) {
                freshItems.add(item);
            }
        }

        return freshItems;
    }

    @OnClick(R.id.export_network_history)
    public void postNetworkStatsRequest() {
        // The posted list is in newest-first order, as returned by getNetworkList.
        String jsonString = this.networkListAsString();

        RequestBuilder.buildPostStatsTask(getContext(), jsonString, SCOPE,
            (JSONObject response) -> {
                Timber.d("postNetworkStatsRequest is successful");

                Toast.makeText(MyApp.get(), R.string.post_data_to_stats_success, Toast.LENGTH_SHORT).show();
            },
            (VolleyError error) -> {
                error.printStackTrace();
                Timber.d("postNetworkStatsRequest error");

                // The error toast shows the Volley message, which may be null.
                Toast.makeText(MyApp.get(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        ).execute();
    }
}

/*
 * Keeps a rolling history of received push notifications in a private SharedPreferences file,
 * stored as one Gson-encoded JSON array, and shows it in a RecyclerView. setPushToStorage appends
 * each new push to the end of the stored array and prunes entries older than two days. getPushList
 * reads the array back reversed, so the newest push comes first, and both the adapter and the
 * export request use that reversed list. setPushToStorage takes its context from MyApp rather than
 * the fragment, whereas getPushList and the export need the fragment attached.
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
import ru.drasazo.ordermachine.adapter.PushListAdapter;
import ru.drasazo.ordermachine.model.Push;
import ru.drasazo.ordermachine.network.RequestBuilder;

import timber.log.Timber;

public class PushHistoryFragment extends Fragment {

    @BindView(R.id.push_list)
    RecyclerView mRecyclerView;

    public static final String TAG = "MyPushHistoryFragment";
    public static final String SCOPE = "push_notifications";

    private OrderActivity mActivity;
    private PushListAdapter mPushListAdapter;

    public PushHistoryFragment() {
    }

    public static final String PREF_NAME = "push_list";
    public static final String PREF_KEY = "LIST";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an OrderActivity; any other context fails this cast with a
        // ClassCastException.
        mActivity = (OrderActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_push_history, container, false);

        ButterKnife.bind(this, rootView);

        mPushListAdapter = new PushListAdapter(getContext());

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mPushListAdapter);

        // Fills the list from storage as soon as the adapter is attached, so the first frame
        // already shows the saved history.
        updateCurrentAdapter();

        return rootView;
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
     * Reloads the whole stored list on each call instead of merging, so it picks up pushes saved
     * by setPushToStorage since the last load. It needs mPushListAdapter, which only onCreateView
     * creates.
     */
    public void updateCurrentAdapter() {
        List<Push> pushList = getPushList();
        mPushListAdapter.setPushes(pushList);
    }

    /**
     * A missing key yields a null string, which Gson decodes to null, so an empty list is
     * returned. The reverse puts the newest push first because storage appends at the end: stored
     * [A, B, C], with C added last, comes back as [C, B, A].
     */
    public List<Push> getPushList() {
        SharedPreferences appSharedPrefs = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = appSharedPrefs.getString(PREF_KEY, null);

        ArrayList<Push> pushes = gson.fromJson(json, new TypeToken<ArrayList<Push>>() {}.getType());
        if (pushes == null) {
            pushes = new ArrayList<>();
        }
        Collections.reverse(pushes);

        return pushes;
    }

    /**
     * Serializes the newest-first list from getPushList, so the exported JSON is in reverse order
     * of arrival.
     */
    public String pushListAsString() {
        List<Push> pushes = getPushList();
        Gson gson = new Gson();
        return gson.toJson(pushes);
    }

    /**
     * Does a read-modify-write of the stored array: decode it (empty if absent), append the new
     * push, drop stale entries, encode it and save asynchronously with apply. Pruning happens only
     * here, so old entries stay visible until the next push is stored.
     */
    public void setPushToStorage(String type, JSONObject data) {
        SharedPreferences appSharedPrefs = MyApp.get().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        Gson gson = new Gson();
        String json = appSharedPrefs.getString(PREF_KEY, null);
        List<Push> pushes = gson.fromJson(json, new TypeToken<ArrayList<Push>>() {}.getType());
        if (pushes == null) {
            pushes = new ArrayList<>();
        }
        pushes.add(convertToPush(type, data));

        pushes = evictStalePushes(pushes);
        json = gson.toJson(pushes);

        prefsEditor.putString(PREF_KEY, json);
        prefsEditor.apply();
    }

    private Push convertToPush(String type, JSONObject data) {
        Push push = new Push();
        push.setType(type);
        push.setPayload(data);
        // The date is stored as text in the default locale, with a time zone name.
        // evictStalePushes parses it back with this same pattern, so the two patterns must stay
        // identical.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm:ss z", Locale.getDefault());
        Date date = new Date();
        push.setDate(formatter.format(date));
        return push;
    }

    // Удаление старых нотификаций
    private List<Push> evictStalePushes(List<Push> pushes) {
        List<Push> freshPushes = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The cutoff is the current time minus two calendar days. Calendar carries the subtraction
        // across month and year boundaries.
        cal.add(Calendar.DAY_OF_MONTH, -2);
        Date twoDaysAgo = cal.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm:ss z", Locale.getDefault());
        Date pushTime;
        for (Push p : pushes) {
            // Defaults to the current time, so a push whose date fails to parse counts as fresh
            // and is kept rather than dropped.
            pushTime = new Date();
            try {
                pushTime = formatter.parse(p.getDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The comparison is strict: a push stamped 47 hours ago is kept, and one stamped 49
            // hours ago is removed.
            if (pushTime.after(twoDaysAgo)) {
                freshPushes.add(p);
            }
        }

        return freshPushes;
    }

    /**
     * Sends the newest-first history as a JSON string under the push_notifications scope, read at
     * click time so it includes every push stored so far. Both callbacks report through a short
     * Toast on the application context, and the error Toast shows the error's message.
     */
    @OnClick(R.id.export_push_history)
    public void postPushStatsRequest() {
        String array = pushListAsString();
        RequestBuilder.buildPostStatsTask(getContext(), array, SCOPE,
                response -> {
                    Timber.d("postPushStatsRequest is successful");
                    Toast.makeText(MyApp.get(), R.string.post_data_to_stats_success, Toast.LENGTH_SHORT).show();
                }, error -> {
                    error.printStackTrace();
                    Timber.d("postPushStatsRequest error");
                    Toast.makeText(MyApp.get(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }
        ).execute();
    }

}

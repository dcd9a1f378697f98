/*
 * Opens a themed dialog offering two actions for an order's address: driving directions to its
 * coordinates, or showing the point on a map app labelled with the address. Each action fires an
 * ACTION_VIEW intent from the given context, and the cancel button closes the dialog. The action
 * clicks do not dismiss it, so it stays open behind whatever app handles the intent.
 */
package ru.drasazo.ordermachine.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.drasazo.ordermachine.R;

public class SelectAddressActionAlertDialog {

    public static void createDialog(Context context, LatLng latLng, String address) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.MyAlertDialogTheme);

        alert.setTitle(context.getString(R.string.order_address_action_title));

        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.view_select_address_action_dialog, null, false);
        // The inflated view has no parent, so the dialog's content area takes ownership of it.
        alert.setView(viewGroup);

        alert.setNegativeButton(
                context.getString(R.string.cancel),
                (dialog, which) -> dialog.cancel()
        );

        // The dialog is built before the action listeners are attached; those listeners use only
        // the captured context and coordinates, not the dialog.
        AlertDialog dialog = alert.create();

        viewGroup.findViewById(R.id.order_address_route).setOnClickListener(view -> {
            // Each coordinate is inserted with its plain string form, so a point at latitude 10.5
            // and longitude 20.25 gives "destination=10.5,20.25".
            Uri addressUri = Uri.parse(String.format("https://www.google.com/maps/dir/?api=1&destination=%s,%s", latLng.latitude, latLng.longitude));
            Intent navigationIntent = new Intent(Intent.ACTION_VIEW, addressUri);
            context.startActivity(navigationIntent);
        });

        viewGroup.findViewById(R.id.order_address_point).setOnClickListener(view -> {

            String query = address;
            try {
                // Encoding keeps spaces and punctuation in the address from breaking the query
                // part of the geo URI. UTF-8 is always supported on the Java platform, so the raw
                // address is kept only in the catch branch, which does not run in practice.
                query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {

            }

            // The coordinates place the map, and the q parameter carries the encoded address as
            // the search text.
            Uri geoLocation = Uri.parse(String.format("geo:%s,%s?q=%s", latLng.latitude, latLng.longitude, query));
            Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
            context.startActivity(intent);
        });

        dialog.show();

    }
}

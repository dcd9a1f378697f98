/*
 * Parses one organization with plain Gson using the snake_case naming policy. On any exception it
 * logs the error and returns null, so within a list one malformed organization becomes a null
 * entry rather than failing the list.
 */
package ru.drasazo.ordermachine.serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.drasazo.ordermachine.model.Organization;

import timber.log.Timber;

public class OrganizationDeserializer implements JsonDeserializer<Organization> {

    private static final String TAG = "OrganizationDeserializer";

    @Override
    public Organization deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // A separate Gson without this adapter is used so that parsing Organization here does not
        // recurse back into this method.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        try {
            return gson.fromJson(json, Organization.class);

        } catch (Exception e) {
            e.printStackTrace();
            Timber.e("Organization deserialization error: %s", e.getMessage());
            return null;
        }

    }
}

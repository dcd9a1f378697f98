/*
 * Parses one courier with plain Gson, then copies the avatar's medium_square value into the photo
 * url. Any exception is logged and turned into a null courier instead of failing the surrounding
 * parse.
 */
package ru.drasazo.ordermachine.serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import ru.drasazo.ordermachine.model.Courier;

import timber.log.Timber;

public class CourierDeserializer implements JsonDeserializer<Courier> {

    private static final String TAG = "CourierDeserializer";

    @Override
    public Courier deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // A fresh Gson without this adapter is used because parsing Courier through the context
        // would call this deserializer again without end.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        try {
            Courier courier = gson.fromJson(json, Courier.class);
            JsonElement avatarJson = json.getAsJsonObject().get("avatar");

            // avatar may be missing or null
            if (avatarJson != null && avatarJson.isJsonObject()) {
                JsonObject avatarJsonObject = avatarJson.getAsJsonObject();
                JsonElement mediumSquareJson = avatarJsonObject.get("medium_square");

                if (mediumSquareJson != null && !mediumSquareJson.isJsonNull()){
                    // If medium_square is not a primitive, this throws, and the catch below
                    // returns null for the whole courier.
                    JsonPrimitive photoUrlJson = avatarJsonObject.getAsJsonPrimitive("medium_square");

                    courier.setPhotoUrl(photoUrlJson.getAsString());
                }
            }

            return courier;

        } catch (Exception e) {
            e.printStackTrace();
            Timber.e("Courier deserialization error: %s", e.getMessage());
            return null;
        }

    }
}

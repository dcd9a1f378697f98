/*
 * Builds a User from a root that holds an api_user object plus staff_members or logistics_staffs
 * arrays. Fields are parsed with plain Gson, and then the avatar url, the account id and the role
 * are added by hand. The role is looked up in the staff array that matches the account type or,
 * for other types, taken from the type itself. Any missing key or wrong JSON shape throws inside
 * the try, and the method returns null.
 */
package ru.drasazo.ordermachine.serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.User;

import timber.log.Timber;

public class UserDeserializer implements JsonDeserializer<User> {

    private static final String TAG = "UserDeserializer";

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        try {
            JsonObject root = json.getAsJsonObject();
            // All later lookups read from api_user, except the staff arrays, which come from the
            // root.
            JsonObject userJsonObject = root.getAsJsonObject("api_user");
            User user = gson.fromJson(userJsonObject, User.class);

            // get photo url; avatar may be missing or null
            JsonElement avatarJson = userJsonObject.get("avatar");

            if (avatarJson != null && avatarJson.isJsonObject()) {
                JsonObject avatarJsonObject = avatarJson.getAsJsonObject();
                JsonElement mediumSquareJson = avatarJsonObject.get("medium_square");

                if (mediumSquareJson != null && !mediumSquareJson.isJsonNull()){
                    JsonPrimitive photoUrlJson = avatarJsonObject.getAsJsonPrimitive("medium_square");

                    user.setAvatarUrl(photoUrlJson.getAsString());
                }
            }

            // get account id
            JsonObject accountJsonObject = userJsonObject.getAsJsonObject("account");
            // The account id, not the user's own id, is what staff entries are matched against
            // below.
            user.setAccountId(accountJsonObject.getAsJsonPrimitive("id").getAsLong());

            // get account type
            JsonPrimitive typeJson = accountJsonObject.getAsJsonPrimitive("type");
            String strType = typeJson.getAsString();

            // Example: account {id: 7, type: staff_member} with staff_members [{id: 3}, {id: 7,
            // role: r}] sets the role parsed from r. When no entry matches, setAccountType is not
            // called and the field keeps what the first Gson parse left.
            if (strType.equals("staff_member")) {
                // A missing staff_members array gives null, so the loop throws and the user is
                // returned as null.
                JsonArray staffMembers = root.getAsJsonArray("staff_members");
                for (JsonElement staffMemberJson : staffMembers) {
                    boolean isIdEquals = staffMemberJson.getAsJsonObject().getAsJsonPrimitive("id").getAsLong() == user.getAccountId();

                    if (isIdEquals) {
                        // get role
                        JsonObject staffMemberJsonObject = staffMemberJson.getAsJsonObject();
                        JsonPrimitive roleJson = staffMemberJsonObject.getAsJsonPrimitive("role");
                        // Gson maps the role string to a UserType constant by name or serialized
                        // name; an unknown string yields null.
                        UserType role = gson.fromJson(roleJson, UserType.class);

                        user.setAccountType(role);
                        break;
                    }
                }

            } else if (strType.equals("logistics_staff")) {
                JsonArray staffMembers = root.getAsJsonArray("logistics_staffs");
                for (JsonElement staffMemberJson : staffMembers) {
                    boolean isIdEquals = staffMemberJson.getAsJsonObject().getAsJsonPrimitive("id").getAsLong() == user.getAccountId();

                    if (isIdEquals) {
                        // get role
                        JsonObject staffMemberJsonObject = staffMemberJson.getAsJsonObject();
                        JsonPrimitive roleJson = staffMemberJsonObject.getAsJsonPrimitive("role");
                        UserType role = gson.fromJson(roleJson, UserType.class);

                        user.setAccountType(role);
                        break;
                    }
                }

            } else {
                // For any other account type, the type string itself is parsed as the UserType.
                UserType role = gson.fromJson(typeJson, UserType.class);
                user.setAccountType(role);
            }

            return user;

        } catch (Exception e) {
            e.printStackTrace();
            Timber.e("User deserialization error: %s", e.getMessage());
            return null;
        }

    }
}

/*
 * Turns API response JSON into model objects with Gson. Each method builds its own Gson that maps
 * snake_case keys to camelCase fields, for example restaurant_id to restaurantId. Wrapper objects
 * are unwrapped by key, and parsing of Courier, User and Organization is handed to the custom
 * deserializers. orderFromJson also links the parsed order to restaurant and courier objects held
 * by OrderManager, so those need to be loaded before single orders are parsed.
 */
package ru.drasazo.ordermachine.serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.model.Buddy;
import ru.drasazo.ordermachine.model.Courier;
import ru.drasazo.ordermachine.model.Item;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.Organization;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.model.User;

public class ApiDeserializer {

    public static final String TAG = "ApiDeserializer";

    public static List<Order> ordersFromJson(JsonElement element) {
        JsonObject entryObject = element.getAsJsonObject();

        // Registering CourierDeserializer routes every Courier value in the parsed tree through
        // it; because it returns null on failure, a bad courier becomes a null entry or field
        // rather than aborting the whole list.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Courier.class, new CourierDeserializer())
                .create();

        // If the orders key is absent, getAsJsonArray gives null and Gson returns null rather than
        // an empty list.
        return gson.fromJson(entryObject.getAsJsonArray("orders"), new TypeToken<List<Order>>(){}.getType());
    }

    public static List<Restaurant> restaurantsFromJson(JsonElement element) {
        JsonObject entryObject = element.getAsJsonObject();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Courier.class, new CourierDeserializer())
                .create();

        return gson.fromJson(entryObject.getAsJsonArray("restaurants"), new TypeToken<List<Restaurant>>(){}.getType());
    }

    public static List<Courier> couriersFromJson(JsonElement element) {
        JsonObject entryObject = element.getAsJsonObject();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Courier.class, new CourierDeserializer())
                .create();

        return gson.fromJson(entryObject.getAsJsonArray("couriers"), new TypeToken<List<Courier>>(){}.getType());
    }

    public static Order orderFromJson(JsonElement element) {
        JsonObject entryObject = element.getAsJsonObject();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Courier.class, new CourierDeserializer())
                .create();

        Order order = gson.fromJson(entryObject.getAsJsonObject("order"), Order.class);

        Restaurant restaurant = null;
        // A null id leaves the link null; otherwise the order gets whatever OrderManager holds for
        // that id.
        if (order.getRestaurantId() != null){
            restaurant = OrderManager.get().getRestaurantById(order.getRestaurantId());
        }
        order.setRestaurant(restaurant);

        Courier courier = null;
        if (order.getCourierId() != null) {
            courier = OrderManager.get().getCourierById(order.getCourierId());
        }
        order.setCourier(courier);

        return order;
    }

    public static List<Buddy> buddiesFromJson(JsonElement element) {
        JsonObject entryObject = element.getAsJsonObject();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        List<Item> items = gson.fromJson(entryObject.getAsJsonArray("order_items"), new TypeToken<List<Item>>(){}.getType());
        List<Buddy> buddies = gson.fromJson(entryObject.getAsJsonArray("order_buddies"), new TypeToken<List<Buddy>>(){}.getType());

        // Each item is checked against every buddy, so the cost is items times buddies. For
        // buddies 1 and 2 and items with buddy ids 1, 1 and 3, buddy 1 gets two items, buddy 2
        // gets none, and the item for 3 is dropped.
        for (Buddy buddy : buddies){
            buddy.setItems(new ArrayList<>());
            for (Item item : items) {
                if (item.getBuddyId().equals(buddy.getId())) {
                    buddy.getItems().add(item);
                }
            }
        }

        return buddies;
    }

    public static User userFromJson(JsonElement element) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(User.class, new UserDeserializer())
                .create();

        // The whole element is passed because UserDeserializer reads both api_user and the staff
        // arrays from the root.
        return gson.fromJson(element, User.class);
    }


    public static List<Organization> organizationsFromJson(JsonElement element) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Organization.class, new OrganizationDeserializer())
                .create();

        return gson.fromJson(element.getAsJsonObject().getAsJsonArray("organizations"), new TypeToken<List<Organization>>(){}.getType());
    }

    public static Restaurant restaurantFromJson(JsonElement element) {

        // A JSON null or array here yields null instead of throwing in getAsJsonObject.
        if (!element.isJsonObject()){
            return null;
        }

        JsonObject entryObject = element.getAsJsonObject();

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        return gson.fromJson(entryObject.getAsJsonObject("restaurant"), Restaurant.class);
    }
}

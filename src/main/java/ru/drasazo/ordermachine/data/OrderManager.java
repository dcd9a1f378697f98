/*
 * Keeps an in-memory cache of orders, restaurants and couriers for the whole process. Each setter
 * replaces the contents of its list, lookups search those lists by id, and the list views derive
 * filtered, sorted copies. Current orders are split into inbox and accepted by comparing
 * UserManager's next action with PREPARING. Archived orders are split by status into completed and
 * canceled. updateOrder moves an order between the current and archive lists and keeps the buddies
 * attached to the old copy.
 */
package ru.drasazo.ordermachine.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.enums.Action;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.model.Buddy;
import ru.drasazo.ordermachine.model.Courier;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.Restaurant;

public class OrderManager {

    private static volatile OrderManager instance = null;

    /**
     * An order is placed here or in mArchiveOrders by addOrder according to its isArchive flag.
     */
    private ArrayList<Order> mCurrentOrders = new ArrayList<>();
    private ArrayList<Restaurant> mCurrentRestaurants = new ArrayList<>();
    private ArrayList<Courier> mCurrentCouriers = new ArrayList<>();
    private ArrayList<Order> mArchiveOrders = new ArrayList<>();
    /**
     * This is a separate list from mCurrentCouriers: getCourierById searches that one, while both
     * getCouriers methods read this one.
     */
    private List<Courier> mCouriers = new ArrayList<>();

    /**
     * The volatile field plus a second check inside the lock ensure that only one instance is ever
     * created.
     */
    public static OrderManager get() {
        OrderManager localInstance = instance;
        if (localInstance == null) {
            synchronized (OrderManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new OrderManager();
                }
            }
        }
        return instance;
    }

    private OrderManager() { }

    /**
     * The setters refill the existing list objects, so a list returned earlier by getCurrentOrders
     * or getArchiveOrders shows the new contents.
     */
    public synchronized void setCurrentOrders(List<Order> orders) {
        mCurrentOrders.clear();
        mCurrentOrders.addAll(orders);
    }

    public synchronized void setCurrentRestaurants(List<Restaurant> list) {
        mCurrentRestaurants.clear();
        mCurrentRestaurants.addAll(list);
    }

    public synchronized void setCurrentCouriers(List<Courier> list) {
        mCurrentCouriers.clear();
        mCurrentCouriers.addAll(list);
    }

    public synchronized void setArchiveOrders(List<Order> orders) {
        mArchiveOrders.clear();
        mArchiveOrders.addAll(orders);
    }

    public synchronized void setCouriers(List<Courier> couriers) {
        mCouriers.clear();
        mCouriers.addAll(couriers);
    }

    /**
     * Current orders are searched first, so if an id appears in both lists the current copy wins.
     */
    public Order getOrderById(long id) {
        for (Order order : mCurrentOrders) {
            if (order.getId() == id) {
                return order;
            }
        }
        for (Order order : mArchiveOrders) {
            if (order.getId() == id) {
                return order;
            }
        }
        return null;
    }

    public Restaurant getRestaurantById(long id) {
        for (Restaurant restaurant : mCurrentRestaurants) {
            if (restaurant.getId() == id) {
                return restaurant;
            }
        }
        return null;
    }

    public Courier getCourierById(long id) {
        for (Courier courier : mCurrentCouriers) {
            if (courier.getId() == id) {
                return courier;
            }
        }
        return null;
    }

    /**
     * Buddies live only on the cached Order object; updateOrder carries them over, but
     * setCurrentOrders and setArchiveOrders replace the objects without doing so.
     */
    public synchronized void setBuddies(List<Buddy> buddies, long orderId) {
        Order order = getOrderById(orderId);
        if (order != null) {
            order.setBuddies(buddies);
        }
    }

    public List<Order> getCurrentOrders() {
        return mCurrentOrders;
    }

    public List<Order> getArchiveOrders() {
        return mArchiveOrders;
    }

    /**
     * Enum compareTo follows declaration order, so an order counts as inbox when its next action
     * is declared before PREPARING; a null action counts as accepted. Orders are sorted by pick-up
     * time, with missing times first.
     */
    public List<Order> getInboxOrders() {
        List<Order> inboxOrders = new ArrayList<>();
        for (Order order : mCurrentOrders) {
            Action action = UserManager.get().nextAction(MyApp.get(), order);
            if (action != null && action.compareTo(Action.PREPARING) < 0) {
                inboxOrders.add(order);
            }
        }
        Collections.sort(inboxOrders, new OrderByPickUpAtDateComparator());
        return inboxOrders;
    }

    /**
     * The test is the exact negation of the inbox test, so each current order falls into one of
     * the two views for a given action.
     */
    public List<Order> getAcceptedOrders() {
        List<Order> acceptedOrders = new ArrayList<>();

        for (Order order : mCurrentOrders) {
            Action action = UserManager.get().nextAction(MyApp.get(), order);
            if (action == null || action.compareTo(Action.PREPARING) >= 0) {
                acceptedOrders.add(order);
            }
        }
        Collections.sort(acceptedOrders, new OrderByDeliveryAtDateComparator());
        return acceptedOrders;
    }

    /**
     * Completed orders are shown newest delivery first, with missing delivery times ahead of all
     * others.
     */
    public List<Order> getCompletedOrders() {
        List<Order> completeOrder = new ArrayList<>();
        for (Order order : mArchiveOrders) {
            if (order.getStatus() == OrderStatus.complete) {
                completeOrder.add(order);
            }
        }
        Collections.sort(completeOrder, new OrderByDeliveryAtDateDescComparator());
        return completeOrder;
    }

    /**
     * Canceled orders (status undo) are sorted by creation time, newest first, with missing times
     * first.
     */
    public List<Order> getCanceledOrders() {
        List<Order> canceledOrders = new ArrayList<>();
        for (Order order : mArchiveOrders) {
            if (order.getStatus() == OrderStatus.undo) {
                canceledOrders.add(order);
            }
        }
        Collections.sort(canceledOrders, new OrderByCreatedAtDateDescComparator());
        return canceledOrders;
    }

    public List<Courier> getCouriers() {
        return mCouriers;
    }

    /**
     * A courier qualifies if its restaurant ids contain the given id or if it has no restaurant
     * ids at all. For example, with A:[1,2], B:[], C:[3], restaurant 1 gives A and B. If no
     * courier qualifies, the full list is returned, as it is for a null id.
     */
    public List<Courier> getCouriers(Long restaurantId) {
        if (restaurantId == null) {
            return mCouriers;
        }

        List<Courier> couriers = new ArrayList<>();
        for (Courier courier : mCouriers) {
            if ((courier.getRestaurantIds() != null  && courier.getRestaurantIds().contains(restaurantId))
                    || (courier.getRestaurantIds() == null || courier.getRestaurantIds().isEmpty())){
                couriers.add(courier);
            }
        }
        if (couriers.size() > 0) {
            return couriers;
        } else {
            return mCouriers;
        }
    }

    /**
     * Iterator.remove allows deletion during the loop, and every entry with a matching id is
     * removed from both lists, not just the first.
     */
    public synchronized void removeOrder(long id) {
        Iterator<Order> currentOrderIterator = mCurrentOrders.iterator();
        while (currentOrderIterator.hasNext()) {
            if (currentOrderIterator.next().getId() == id) {
                currentOrderIterator.remove();
            }
        }

        Iterator<Order> archiveOrderIterator = mArchiveOrders.iterator();
        while (archiveOrderIterator.hasNext()) {
            if (archiveOrderIterator.next().getId() == id) {
                archiveOrderIterator.remove();
            }
        }
    }

    /**
     * Removing first means an order whose archive flag has changed does not stay in its old list,
     * and repeated updates leave no duplicates.
     */
    private synchronized void addOrder(Order order) {
        removeOrder(order.getId());

        if (order.isArchive()) {
            mArchiveOrders.add(order);
        } else {
            mCurrentOrders.add(order);
        }
    }

    /**
     * The buddies are taken from the order found under orderId, but addOrder removes and re-adds
     * by newOrder's own id.
     */
    public synchronized void updateOrder(long orderId, Order newOrder) {
        Order oldOrder = getOrderById(orderId);
        if (oldOrder != null) {
            newOrder.setBuddies(oldOrder.getBuddies());
        }
        addOrder(newOrder);
    }

    public void clear() {
        mCurrentOrders.clear();
        mCurrentRestaurants.clear();
        mCurrentCouriers.clear();
        mArchiveOrders.clear();
        mCouriers.clear();
    }

    /**
     * Orders without a pick-up time sort before all dated ones; only the sign of ±1000 matters to
     * the sort.
     */
    public static class OrderByPickUpAtDateComparator implements Comparator<Order> {
        @Override
        public int compare(Order o1, Order o2) {
            if (o1.getPickUpAt() == null) {
                return o2.getPickUpAt() == null ? 0 : -1000;
            }

            if (o2.getPickUpAt() == null) {
                return 1000;
            }

            return o1.getPickUpAt().compareTo(o2.getPickUpAt());
        }
    }

    public static class OrderByDeliveryAtDateComparator implements Comparator<Order> {
        @Override
        public int compare(Order order1, Order order2) {
            if (order1.getDeliveryAt() == null) {
                return order2.getDeliveryAt() == null ? 0 : -1000;
            }

            if (order2.getDeliveryAt() == null) {
                return 1000;
            }

            return order1.getDeliveryAt().compareTo(order2.getDeliveryAt());
        }
    }

    /**
     * Only the non-null comparison is reversed (order2 against order1), so null dates still sort
     * first, ahead of the newest.
     */
    public static class OrderByDeliveryAtDateDescComparator implements Comparator<Order> {
        @Override
        public int compare(Order order1, Order order2) {
            if (order1.getDeliveryAt() == null) {
                return order2.getDeliveryAt() == null ? 0 : -1000;
            }

            if (order2.getDeliveryAt() == null) {
                return 1000;
            }

            return order2.getDeliveryAt().compareTo(order1.getDeliveryAt());
        }
    }

    public static class OrderByCreatedAtDateDescComparator implements Comparator<Order> {
        @Override
        public int compare(Order order1, Order order2) {
            if (order1.getCreatedAt() == null) {
                return order2.getCreatedAt() == null ? 0 : -1000;
            }

            if (order2.getCreatedAt() == null) {
                return 1000;
            }

            return order2.getCreatedAt().compareTo(order1.getCreatedAt());
        }
    }
}

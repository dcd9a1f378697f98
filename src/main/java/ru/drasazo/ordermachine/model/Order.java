/*
 * Holds one order's data: client contact, delivery address and coordinates, timing, money totals,
 * and the linked courier, restaurant, payment and buddies whose items make up the order. Most
 * getters pass a fallback to ValueUtils.returnValue (empty string, 0.0, -1L, FALSE or draft),
 * while the dates, the other ids, the coordinates, features, messages and bonuses come back as
 * stored. String overloads of setDeliveryAt and setPickUpAt parse text through DateTimeUtils, and
 * the matching string getters format the stored dates back. The derived checks isArchive,
 * isConfirmed and getAllItems read fields directly and change no state.
 */
package ru.drasazo.ordermachine.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.PaymentSource;
import ru.drasazo.ordermachine.util.DateTimeUtils;
import ru.drasazo.ordermachine.util.ValueUtils;

public class Order {

    public static final int DISTANCE_RADIUS = 0;

    private Long id;
    private String number;
    private String description;

    //clientFields
    private String contactName;
    private String contactPhone;

    //к адресу -> address
    private String addressComment;
    private String addressString;
    private String addressText;
    private String city;
    /**
     * Latitude and longitude have no fallback, so callers must check for null before unboxing
     * them.
     */
    private Double latitude;
    private Double longitude;

    private PaymentSource paymentSource;
    /**
     * Stored raw; getStatus substitutes draft for null, but isArchive reads this field itself.
     */
    private OrderStatus status;

    //order time
    private Date createdAt;
    //время доставки
    private Date deliveryAt;
    //время самовывоза
    private Date pickUpAt;

    private Date courierConfirmedAt;
    private Date restaurantConfirmedAt;
    /**
     * The cancel reason and its comment have getters but no setters in this class.
     */
    private String cancelReason;
    private String cancelReasonComment;

    /**
     * Cooking and delivery times are read through getters that fall back to -1L, not 0, so a zero
     * time stays distinct from one that was never set.
     */
    private Long cookingTime;
    private Long deliveryTime;
    private Boolean deliveryAsap;
    private Boolean takeaway;
    private String change;
    private Double deliveryPrice;

    /**
     * The total is kept as text with an empty-string fallback, separate from the numeric finalSum
     * and itemsSum.
     */
    private String total;
    private Double finalSum;
    private Double itemsSum;

    private Double discountSum;
    private Double commissionSum;

    private String address;

    /**
     * The courier id and the courier object are set independently, so nothing here keeps them in
     * agreement; the same holds for the restaurant and payment pairs.
     */
    private Long courierId;
    private Courier courier;

    private Long restaurantId;
    private Restaurant restaurant;

    private Long organizationId;
    private Features features;

    private Long paymentId;
    private Payment payment;
    /**
     * Three payment signals coexist: this Boolean with a FALSE fallback, the primitive isPaid that
     * starts false, and Payment.isSuccess on the linked payment.
     */
    private Boolean paymentSuccess;
    private boolean isPaid;

    private ExternalDelivery externalDelivery;

    /**
     * Source list for getAllItems, which flattens the items of every buddy.
     */
    private List<Buddy> buddies;

    private String clientSign;

    private List<Message> messages;

    private String source;
    private String timezone;

    private Currency currency;

    /**
     * Disposal and shelf-life fields have capitalized names; their setters assign them directly,
     * and DisposalCount starts at 0 as a primitive.
     */
    private Date DisposalAt;
    private int DisposalCount;
    private Date ShelfLifeTill;

    private Double usedBonuses;
    private List<Bonus> bonuses;


    public Long getId() {
        // Falls back to -1L rather than 0.
        return ValueUtils.returnValue(id, -1L);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return ValueUtils.returnValue(number, "");
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return ValueUtils.returnValue(description, "");
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContactName() {
        return ValueUtils.returnValue(contactName, "");
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhone() {
        return ValueUtils.returnValue(contactPhone, "");
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getAddressComment() {
        return ValueUtils.returnValue(addressComment, "");
    }

    public void setAddressComment(String addressComment) {
        this.addressComment = addressComment;
    }

    public String getAddressString() {
        return ValueUtils.returnValue(addressString, "");
    }

    public void setAddressString(String addressString) {
        this.addressString = addressString;
    }

    public String getAddressText() {
        return ValueUtils.returnValue(addressText, "");
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }

    public String getCity() {
        return ValueUtils.returnValue(city, "");
    }

    public void setCity(String city){
        this.city = city;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getDeliveryAt() {
        return deliveryAt;
    }

    public void setDeliveryAt(Date deliveryAt) {
        this.deliveryAt = deliveryAt;
    }

    public Date getPickUpAt() {
        return pickUpAt;
    }

    public void setPickUpAt(Date pickUpAt) {
        this.pickUpAt = pickUpAt;
    }

    public Date getCourierConfirmedAt() {
        return courierConfirmedAt;
    }

    public void setCourierConfirmedAt(Date courierConfirmedAt) {
        this.courierConfirmedAt = courierConfirmedAt;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    /**
     * Reads cancelReasonComment; the getter name drops the word Reason.
     */
    public String getCancelComment() {
        return cancelReasonComment;
    }

    public Date getRestaurantConfirmedAt() {
        return restaurantConfirmedAt;
    }

    /**
     * Reads the order-level flag, not the linked Payment's isSuccess.
     */
    public Boolean getPaymentSuccess() {
        return ValueUtils.returnValue(paymentSuccess, Boolean.FALSE);
    }

    public void setRestaurantConfirmedAt(Date restaurantConfirmedAt) {
        this.restaurantConfirmedAt = restaurantConfirmedAt;
    }

    public Long getCookingTime() {
        return ValueUtils.returnValue(cookingTime, -1L);
    }

    public void setCookingTime(Long cookingTime) {
        this.cookingTime = cookingTime;
    }

    public Long getDeliveryTime() {
        return ValueUtils.returnValue(deliveryTime, -1L);
    }

    public void setDeliveryTime(Long deliveryTime){
        this.deliveryTime = deliveryTime;
    }

    public Boolean getDeliveryAsap() {
        return ValueUtils.returnValue(deliveryAsap, Boolean.FALSE);
    }

    public void setDeliveryAsap(Boolean deliveryAsap) {
        this.deliveryAsap = deliveryAsap;
    }

    public Boolean getTakeaway() {
        return ValueUtils.returnValue(takeaway, Boolean.FALSE);
    }

    public void setTakeaway(Boolean takeaway) {
        this.takeaway = takeaway;
    }

    public String getChange() {
        // Returned raw, so unlike most string getters here this one can yield null.
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public Double getDeliveryPrice() {
        return ValueUtils.returnValue(deliveryPrice, 0.0);
    }

    public void setDeliveryPrice(Double deliveryPrice) {
        this.deliveryPrice = deliveryPrice;
    }

    public String getTotal() {
        return ValueUtils.returnValue(total, "");
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public Double getFinalSum() {
        return ValueUtils.returnValue(finalSum, 0.0);
    }

    public void setFinalSum(Double finalSum) {
        this.finalSum = finalSum;
    }

    public Double getItemsSum() {
        return ValueUtils.returnValue(itemsSum, 0.0);
    }

    public void setItemsSum(Double itemsSum) {
        this.itemsSum = itemsSum;
    }

    public Double getDiscountSum() {
        return ValueUtils.returnValue(discountSum, 0.0);
    }

    public void setDiscountSum(Double discountSum) {
        this.discountSum = discountSum;
    }

    public Double getCommissionSum() {
        return ValueUtils.returnValue(commissionSum, 0.0);
    }

    public void setCommissionSum(Double commissionSum) {
        this.commissionSum = commissionSum;
    }

    public Long getCourierId() {
        return courierId;
    }

    public void setCourierId(Long courierId) {
        this.courierId = courierId;
    }

    public Long getRestaurantId() {
        return restaurantId;
    }

    public Long getPaymentId() {
        return paymentId;
    }

    public void setRestaurantId(Long restaurantId) {
        this.restaurantId = restaurantId;
    }

    public String getAddress() {
        return ValueUtils.returnValue(address, "");
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public PaymentSource getPaymentSource() {
        return paymentSource;
    }

    public void setPaymentSource(PaymentSource paymentSource) {
        this.paymentSource = paymentSource;
    }

    public OrderStatus getStatus() {
        // Falls back to draft, so callers of this getter never see a null status.
        return ValueUtils.returnValue(status, OrderStatus.draft);
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    /**
     * Primitive flag, false until setPaid is called.
     */
    public boolean isPaid() {
        return isPaid;
    }

    public void setPaid(boolean paid) {
        isPaid = paid;
    }

    public ExternalDelivery getExternalDelivery() {
        return externalDelivery;
    }

    /**
     * No fallback here, unlike getRestaurant and getPayment, so a missing courier comes back as
     * null.
     */
    public Courier getCourier() {
        return courier;
    }

    public void setCourier(Courier courier) {
        this.courier = courier;
    }

    public Restaurant getRestaurant() {
        // Java evaluates the new Restaurant() argument before the call, so one is built on every
        // call; it is never assigned to the field, so setRestaurant is the only way to attach a
        // restaurant.
        return ValueUtils.returnValue(restaurant, new Restaurant());
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    public Payment getPayment() {
        // As with getRestaurant, a new Payment is built on each call and never stored in the
        // field.
        return ValueUtils.returnValue(payment, new Payment());
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public List<Buddy> getBuddies() {
        // The fallback list is built on every call and never assigned to the field, so setBuddies
        // is the only way to store a list.
        return ValueUtils.returnValue(buddies, new ArrayList<>());
    }

    public void setBuddies(List<Buddy> buddies) {
        this.buddies = buddies;
    }

    public boolean isArchive() {
        // Compares the raw field, so a null status gives false even though getStatus would report
        // draft.
        return status == OrderStatus.complete || status == OrderStatus.undo;
    }

    public boolean isConfirmed() {
        // Only the courier confirmation counts; restaurantConfirmedAt plays no part.
        return getCourierConfirmedAt() != null;
    }

    /**
     * Builds a new list each call, appending each buddy's items in list order and skipping buddies
     * whose item list is null; for example, buddies with 2 items, null and 3 items give 5 items,
     * and a null buddies field gives an empty list.
     */
    public List<Item> getAllItems() {
        ArrayList<Item> allItems = new ArrayList<>();
        if (buddies != null) {
            for (Buddy buddy : buddies) {
                if (buddy.getItems() != null) {
                    allItems.addAll(buddy.getItems());
                }
            }
        }

        return allItems;
    }

    public String getDeliveryAtString() {
        // A missing delivery date gives an empty string instead of calling the formatter.
        if (deliveryAt == null) {
            return "";
        } else {
            return DateTimeUtils.dateToString(deliveryAt);
        }
    }

    public String getDeliveryAtTimeString() {
        if (deliveryAt == null) {
            return "";
        } else {
            return DateTimeUtils.dateToTime(deliveryAt);
        }
    }

    /**
     * String overload: null leaves the current date untouched, and a parse failure prints the
     * stack trace and also keeps the previous date, so the caller gets no signal that the text was
     * rejected.
     */
    public void setDeliveryAt(String deliveryAt) {
        if (deliveryAt ==null) return ;
        try {
            this.deliveryAt = DateTimeUtils.ISO8601_TIME_FORMAT.parse(deliveryAt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same empty-string handling as getDeliveryAtString, applied to the pickup date.
     */
    public String getPickUpAtString() {
        if (pickUpAt == null) {
            return "";
        } else {
            return DateTimeUtils.dateToString(pickUpAt);
        }
    }

    public String getPickUpAtTimeString() {
        if (pickUpAt == null) {
            return "";
        } else {
            return DateTimeUtils.dateToTime(pickUpAt);
        }
    }

    /**
     * Follows the same rules as setDeliveryAt(String): null or unparseable text leaves pickUpAt as
     * it was.
     */
    public void setPickUpAt(String pickUpAt) {
        if (pickUpAt ==null) return ;
        try {
            this.pickUpAt = DateTimeUtils.ISO8601_TIME_FORMAT.parse(pickUpAt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getClientSign() {
        return clientSign;
    }

    public void setClientSign(String clientSign) {
        this.clientSign = clientSign;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setExternalDelivery(ExternalDelivery externalDelivery) {
        this.externalDelivery = externalDelivery;
    }

    /**
     * Courier area settings; the pickup area has a getter but no setter.
     */
    public static class Features {
        private Long courierDeliveryArea;
        private Long courierPickupArea;

        public Long getCourierDeliveryArea() {
            return courierDeliveryArea;
        }

        public void setCourierDeliveryArea(Long courierDeliveryArea) {
            this.courierDeliveryArea = courierDeliveryArea;
        }

        public Long getCourierPickupArea() {
            return courierPickupArea;
        }


    }

    /**
     * The time zone is kept as plain text and returned as stored.
     */
    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * Returns the capitalized field DisposalAt as stored, with no fallback.
     */
    public Date getDisposalAt() {
        return DisposalAt;
    }

    public void setDisposalAt(Date disposalAt) {
        DisposalAt = disposalAt;
    }

    public int getDisposalCount() {
        return DisposalCount;
    }

    public void setDisposalCount(int disposalCount) {
        DisposalCount = disposalCount;
    }

    public Date getShelfLifeTill() {
        return ShelfLifeTill;
    }

    public void setShelfLifeTill(Date shelfLifeTill) {
        ShelfLifeTill = shelfLifeTill;
    }

    public Double getUsedBonuses() {
        // Falls back to 0.0 when no bonuses were used.
        return ValueUtils.returnValue(usedBonuses, 0.0);
    }

    public void setUsedBonuses(Double usedBonuses) {
        this.usedBonuses = usedBonuses;
    }

    /**
     * Returned raw, so unlike getBuddies this can yield null.
     */
    public List<Bonus> getBonuses() {
        return bonuses;
    }

    public void setBonuses(List<Bonus> bonuses) {
        this.bonuses = bonuses;
    }

}

/*
 * Builds endpoint address strings for the order API by joining a host, a port and a path. Fixed
 * endpoints are computed once when the class loads, while per-order and per-courier endpoints are
 * formatted on each call, so those methods read HOST and PORT as they stand at call time.
 */
package ru.drasazo.ordermachine.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.drasazo.ordermachine.enums.OrderStatus;

public class URL {

    public static String HOST = System.getProperty("ordermachine.host", "https://orders.example");
    public static String PORT = System.getProperty("ordermachine.port", "443");

    /**
     * These constants are formatted at class initialization, so reassigning HOST or PORT
     * afterwards changes the method-built addresses but not these.
     */
    public static String URL_POST_SESSION = String.format("%s:%s/api/session", HOST, PORT);
    public static String URL_DELETE_SESSION = String.format("%s:%s/api/session", HOST, PORT);
    /**
     * The archive list asks for the first page of 25 orders with status complete or undo; the
     * current list asks for up to 100 orders in five active statuses.
     */
    public static String URL_GET_ORDERS_ARCHIVE = String.format("%s:%s/api/orders?page=1&per_page=25&status[]=complete&status[]=undo", HOST, PORT);
    public static String URL_GET_ORDERS_CURRENT = String.format("%s:%s/api/orders?archive=1&page=1&per_page=100&status[]=preparing&status[]=prepared&status[]=pending&status[]=confirm&status[]=delivery",
            HOST, PORT);
    public static String URL_PUT_GCM_TOKEN = String.format("%s:%s/api/api_user", HOST, PORT);
    public static String URL_GET_COURIERS = String.format("%s:%s/api/couriers", HOST, PORT);
    public static String URL_GET_RESTAURANTS = String.format("%s:%s/api/restaurants", HOST, PORT);
    public static String URL_GET_ORGANIZATION = String.format("%s:%s/api/organizations", HOST, PORT);
    public static String URL_POST_STAT = String.format("%s:%s/api/api_user/stat", HOST, PORT);

    public static String URL_GET_ORDER_BUDDIES(long orderId) {
        return String.format("%s:%s/api/orders/%d/buddies", HOST, PORT, orderId);
    }
    public static String URL_GET_ORDER(long orderId) {
        return String.format("%s:%s/api/orders/%d", HOST, PORT, orderId);
    }
    public static String URL_PUT_ORDER_CONFIRM(long orderId) {
        return String.format("%s:%s/api/orders/%d/confirm", HOST, PORT, orderId);
    }
    public static String URL_POST_ORDER_DISPOSE(long orderId) {
        return String.format("%s:%s/api/orders/%d/dispose", HOST, PORT, orderId);
    }
    public static String URL_PUT_ORDER_STATUS(long orderId, OrderStatus newStatus, String cancelReason, String cancelReasonComment) {

        try {
            // Both reasons are URL-encoded as UTF-8 so that spaces and reserved characters survive
            // the query string; for example "too late" becomes too+late.
            cancelReason = (cancelReason != null) ? URLEncoder.encode(cancelReason, "UTF-8") :  cancelReason;
            cancelReasonComment = (cancelReasonComment != null) ? URLEncoder.encode(cancelReasonComment, "UTF-8") : cancelReasonComment;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If encoding fails, the address carries only the status parameter and drops both
            // reasons.
            return String.format("%s:%s/api/orders/%d/status?status=%s",
                    HOST, PORT, orderId,
                    newStatus.toString().toLowerCase());
        }

        // The status value is the enum's text in lower case, so a constant whose toString is
        // DELIVERY is sent as delivery.
        return String.format("%s:%s/api/orders/%d/status?status=%s&cancel_reason=%s&cancel_reason_comment=%s",
                HOST, PORT, orderId,
                newStatus.toString().toLowerCase(),
                cancelReason,
                cancelReasonComment);
    }


    static String URL_POST_COURIER_LOCATION(long courierId) {
        return String.format("%s:%s/api/couriers/%d/position", HOST, PORT, courierId);
    }

    static String URL_POST_COURIER_NEAR_RESTAURANT(long orderId) {
        return String.format("%s:%s/api/orders/%d/message", HOST, PORT, orderId);
    }

    static String URL_PUT_ORDER(long orderId){
        return String.format("%s:%s/api/orders/%d", HOST, PORT, orderId);
    }

    static String URL_POST_BITMAP(long orderId){
        return String.format("%s:%s/api/orders/%d/client_sign", HOST, PORT, orderId);
    }

    public static String URL_POST_STAT_GOT_PUSH(long courierId){
        return String.format("%s:%s/api/couriers/%d/stat", HOST, PORT, courierId);
    }

    public static String URL_PUT_PLACE_OUTSOURCE(long orderId) {
        return String.format("%s:%s/api/orders/%d/place_outsource", HOST, PORT, orderId);
    }

    public static String URL_PUT_CANCEL_OUTSOURCE(long orderId) {
        return String.format("%s:%s/api/orders/%d/cancel_outsource", HOST, PORT, orderId);
    }
}

/*
 * Holds an organization's id, name and nested feature flags that switch client signatures, cancel
 * reasons, cancel comments and promos. There are no setters, and the primitive fields read as 0 or
 * false until assigned.
 */
package ru.drasazo.ordermachine.model;

import java.util.List;

public class Organization {

    private long id;
    private String name;
    private Features features;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Features getFeatures() {
        return features;
    }

    public static class Features {
        private boolean clientSignNeeded;
        private List<String> orderCancelReasons;
        private boolean orderCancelCommentEnabled;
        private boolean promosEnabled;

        public boolean isPromosEnabled() {
            return promosEnabled;
        }

        public boolean isClientSignNeeded() {
            return clientSignNeeded;
        }

        public List<String> getOrderCancelReasons() {
            return orderCancelReasons;
        }

        /**
         * True only when the list is non-null and holds at least one reason, so an empty list
         * counts as the feature being off.
         */
        public boolean hasCancelFeature() {
            return orderCancelReasons != null && !orderCancelReasons.isEmpty();
        }

        public boolean hasCancelCommentFeature() {
            return orderCancelCommentEnabled;
        }
    }
}

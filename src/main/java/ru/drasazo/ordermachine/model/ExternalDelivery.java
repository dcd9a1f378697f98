/*
 * Holds an outside provider's delivery state and courier contact. The active flag and the status
 * go through ValueUtils.returnValue with a fallback, while the provider and courier fields are
 * returned as stored and may be null.
 */
package ru.drasazo.ordermachine.model;

import ru.drasazo.ordermachine.enums.ExternalDeliveryType;
import ru.drasazo.ordermachine.util.ValueUtils;

/**
 * Delivery by an outside provider. An unset active flag reads as FALSE.
 */
public class ExternalDelivery {
    private Boolean active;
    private String providerName;
    private ExternalDeliveryType status;
    private String courierName;
    private String courierPhone;

    public Boolean getActive() {
        return ValueUtils.returnValue(active, Boolean.FALSE);
    }

    public String getProviderName() {
        return providerName;
    }

    public ExternalDeliveryType getStatus() {
        return ValueUtils.returnValue(status, ExternalDeliveryType.undefined);
    }

    public String getCourierName() {
        return courierName;
    }

    public String getCourierPhone() {
        return courierPhone;
    }
}

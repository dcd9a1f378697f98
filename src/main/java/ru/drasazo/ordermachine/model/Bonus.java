/*
 * Holds one bonus entry: its id, name, computed sum, percent, summand, fixed flag and price. The
 * numeric getters pass the stored value with a 0.0 fallback to ValueUtils.returnValue, while the
 * id, name and fixed flag come back exactly as stored.
 */
package ru.drasazo.ordermachine.model;

import ru.drasazo.ordermachine.util.ValueUtils;

public class Bonus {
    private Long id;
    private String name;
    private Double calculatedSum;
    private Double percent;
    private Double summand;
    private Boolean isFixed;
    private Double price;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getCalculatedSum() {
        return ValueUtils.returnValue(calculatedSum, 0.0);
    }

    public void setCalculatedSum(Double calculatedSum) {
        this.calculatedSum = calculatedSum;
    }

    public Double getPercent() {
        return ValueUtils.returnValue(percent, 0.0);
    }

    public void setPercent(Double percent) {
        this.percent = percent;
    }

    public Double getSummand() {
        return ValueUtils.returnValue(summand, 0.0);
    }

    public void setSummand(Double summand) {
        this.summand = summand;
    }

    /**
     * Unlike the numeric getters, no fallback is applied here, so a caller that unboxes the result
     * must handle null.
     */
    public Boolean getFixed() {
        return isFixed;
    }

    public void setFixed(Boolean aFixed) {
        isFixed = aFixed;
    }

    public Double getPrice() {
        return ValueUtils.returnValue(price, 0.0);
    }

    public void setPrice(Double price) {
        this.price = price;
    }
}

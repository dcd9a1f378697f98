/*
 * Holds one error text, readable but never set within this class.
 */
package ru.drasazo.ordermachine.model;

public class Error {

    private String error;

    public String getError() {
        return error;
    }
}

/*
 * Holds MOTOECommerce mode, transaction type, secure type, order and installment values as plain
 * strings with no ExtDataName keys, all starting empty.
 */
package com.pax.poslink.entity;

public class MOTOECommerce {

    public String MOTOECommerceMode;
    public String TransactionType;
    public String SecureType;
    public String OrderNumber;
    public String Installments;
    public String CurrentInstallment;

    public MOTOECommerce(){
        MOTOECommerceMode = "";
        TransactionType = "";
        SecureType = "";
        OrderNumber = "";
        Installments = "";
        CurrentInstallment = "";
    }
}

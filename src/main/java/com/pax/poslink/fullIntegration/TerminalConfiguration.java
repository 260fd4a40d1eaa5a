/*
 * Holds eight terminal configuration values as plain strings, with getters and setters and no
 * validation or conversion.
 */
package com.pax.poslink.fullIntegration;

public class TerminalConfiguration {

    /**
     * Every field starts as "" rather than null, so a getter returns "" until its setter is
     * called. Setters store whatever they receive, including null, so a getter can return null
     * after a setter has been called with null.
     */
    private String emvKernelConfigurationSelection = "";
    private String transactionDate = "";
    private String transactionTime = "";
    private String currencyCode = "";
    private String currencyExponent = "";
    private String merchantCategoryCode = "";
    private String transactionSequenceNumber = "";
    /**
     * Kept as a string like the other fields, so any numeric format is left to whoever sets and
     * reads it.
     */
    private String transactionCVMLimit = "";

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCurrencyExponent() {
        return currencyExponent;
    }

    public String getEmvKernelConfigurationSelection() {
        return emvKernelConfigurationSelection;
    }

    public String getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    public String getTransactionCVMLimit() {
        return transactionCVMLimit;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setCurrencyExponent(String currencyExponent) {
        this.currencyExponent = currencyExponent;
    }

    public void setEmvKernelConfigurationSelection(
            String emvKernelConfigurationSelection) {
        this.emvKernelConfigurationSelection = emvKernelConfigurationSelection;
    }

    public void setMerchantCategoryCode(String merchantCategoryCode) {
        this.merchantCategoryCode = merchantCategoryCode;
    }

    public void setTransactionCVMLimit(String transactionCVMLimit) {
        this.transactionCVMLimit = transactionCVMLimit;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setTransactionSequenceNumber(String transactionSequenceNumber) {
        this.transactionSequenceNumber = transactionSequenceNumber;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

}

/*
 * Holds one sold product line for a customer, with product, attribute map, SKU, discount and
 * quantity, linked to the customer by server id and mobile id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;

@Table(id = "_id", name = "DBCustomerSale")
public class DBCustomerSale extends OrderAndOrderItemChildObject {
    @Column public Integer customerId;
    @Column public Long customerMobileId;
    @Column public int companyId;
    @Column public Integer productId;
    @Column public Integer productAttributeMapId;
    @Column public String sku;
    @Column public String discountCode;
    @Column public Integer discountId;
    @Column public Double quantity;

    /**
     * Copies both identifiers; a null customer throws before anything is set.
     */
    public void setCustomer(DBCustomer customer) {
        this.customerId = customer.id;
        this.customerMobileId = customer.mobileId;
    }
}

/*
 * Maps one cost record whose capitalised JSON keys, such as "Cost_ID" and "Gross_Amount", are
 * bound to camel-case fields through SerializedName. Amounts and the exchange rate are boxed
 * Doubles, so any key missing from the reply leaves its field null.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class CostModel {
    @SerializedName("Cost_ID")
    Long id;

    @SerializedName("Expense_Date")
    String expenseDate;

    @SerializedName("Expense_Code")
    String expenseCode;

    @SerializedName("Invoice_Date")
    String invoiceDate;

    @SerializedName("Provider_Invoice")
    String provider;

    @SerializedName("Gross_Amount")
    Double grossAmount;

    @SerializedName("Net_Amount")
    Double netAmount;

    @SerializedName("VAT_Amount")
    Double vatAmount;

    @SerializedName("Fxrate_Invoice")
    Double fxRate;

    @SerializedName("Currency_Invoice")
    String currency;
}

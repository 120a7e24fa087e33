package eu.torralor.fiemobility.data.dao;

/**
 * One cost entry (invoice line) of a car; every field starts non-null.
 */
public class Cost {

    public Long id = 0L;
    public String expenseDate = "";
    public String expenseCode = "";
    public String invoiceDate = "";
    public String provider = "";
    public Double grossAmount = 0.0;
    public Double netAmount = 0.0;
    public Double vatAmount = 0.0;
    public Double fxRate = 0.0;
    public String currency = "";

}

package eu.torralor.fiemobility.data.dao;

/**
 * Distance driven by a car in one period; every field starts non-null.
 */
public class DrivenDistance {

    public String period = "";
    public Double distance = 0.0;

}

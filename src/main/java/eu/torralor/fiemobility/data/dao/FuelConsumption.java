package eu.torralor.fiemobility.data.dao;

/**
 * Fuel consumption of a car in one period; every field starts non-null.
 */
public class FuelConsumption {

    public String period = "";
    public Double fuelConsumption = 0.0;

}

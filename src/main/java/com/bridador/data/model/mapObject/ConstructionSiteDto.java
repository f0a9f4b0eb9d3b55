package com.bridador.data.model.mapObject;

/**
 * Construction site at a coordinate with a name and description, keyed by field names.
 */
public class ConstructionSiteDto {
    public int id;
    public double latitude;
    public double longitude;
    public String description;
    public String name;
}

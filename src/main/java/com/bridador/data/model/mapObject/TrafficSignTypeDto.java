package com.bridador.data.model.mapObject;

/**
 * Traffic sign type record pairing an id with a code and a name.
 */
public class TrafficSignTypeDto {
    public int id;
    public String code;
    public String name;
}

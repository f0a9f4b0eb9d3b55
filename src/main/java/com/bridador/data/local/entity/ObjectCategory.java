/*
 * Integer constants for map object categories, numbered 1 to 3.
 */
package com.bridador.data.local.entity;

public class ObjectCategory {
    public static final int CAMERA = 1;
    public static final int TRAFFIC_SIGN = 2;
    public static final int CONSTRUCTION_SITE = 3;
}

package com.calveno.model;

import java.io.Serializable;

/**
 * Serializable, so a venue can go through Java object serialization.
 */
public class Venue implements Serializable {
    public String id;
    public String name;
}

/*
 * Serializable description of a vehicle: plate, model, color, VIN and maker, set through the
 * five-argument constructor or directly.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

public class CarAsset implements Serializable {

    private static final long serialVersionUID = 1L;

    public CarAsset() {
    }

    public CarAsset(String plateNumber, String model, String color, String vin, String maker) {
        super();
        this.plateNumber = plateNumber;
        this.model = model;
        this.color = color;
        this.vin = vin;
        this.maker = maker;
    }
    public String plateNumber;
    public String model;
    
    /**
     * Neither constructor sets modelId, so it stays null until it is assigned.
     */
    public String modelId;
    public String color;
    public String vin;
    public String maker;
}

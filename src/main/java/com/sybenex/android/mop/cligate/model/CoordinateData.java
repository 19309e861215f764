/*
 * Holds a float screen position in which -1 on both axes means unset, as after the no-argument
 * constructor or clear.
 */
package com.sybenex.android.mop.cligate.model;

import android.graphics.Point;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class CoordinateData {
    @SerializedName("x")
    private float x;
    @SerializedName("y")
    private float y;

    public CoordinateData() {
        x = -1;
        y = -1;
    }

    public CoordinateData(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void clear() {
        x = -1;
        y = -1;
    }

    /**
     * Bounds are strict, so a coordinate of 0 is not valid; the Point overload also rejects a
     * value equal to the Point's x or y, such as x = 1080 for a Point 1080 wide.
     */
    public boolean isValid() {
        return x > 0 && y > 0;
    }

    public boolean isValid(Point point) {
        return x > 0 && y > 0 && x < point.x && y < point.y;
    }

    /**
     * Serializes an unset instance, so both keys hold -1.
     */
    public static String getDefaultJsonString() {
        return new Gson().toJson(new CoordinateData());
    }

    @Override
    public String toString() {
        return "CoordinateData{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }
}

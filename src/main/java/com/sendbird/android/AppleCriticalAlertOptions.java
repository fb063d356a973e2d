/*
 * Holds an immutable name and volume pair for a critical alert and converts it to and from a Gson
 * JsonObject. The three shorter constructors fill any value left out with DEFAULT_NAME or
 * DEFAULT_VOLUME. create reads the "name" and "volume" keys leniently, and toJson writes the same
 * two keys back. equals and hashCode compare both fields.
 */
package com.sendbird.android;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.Objects;

public final class AppleCriticalAlertOptions {
    /**
     * Fixed name value
     */
    @NonNull
    static final String DEFAULT_NAME = "default";

    /**
     * Fixed volume value
     */
    public static final double DEFAULT_VOLUME = 1.0;

    @NonNull
    final String name;
    final double volume;

    public AppleCriticalAlertOptions() {
        this(DEFAULT_NAME, DEFAULT_VOLUME);
    }

    public AppleCriticalAlertOptions(double volume) {
        this(DEFAULT_NAME, volume);
    }

    public AppleCriticalAlertOptions(@NonNull String name) {
        this(name, DEFAULT_VOLUME);
    }

    public AppleCriticalAlertOptions(@NonNull String name, double volume) {
        this.name = name;
        this.volume = volume;
    }

    @NonNull
    static AppleCriticalAlertOptions create(@NonNull JsonObject object) {
        // Each field starts at its default and is replaced only if its key reads cleanly. A
        // missing key makes get return null and the call throw, and a wrong type throws from the
        // getAs call, so {"volume":0.5} yields name "default" with volume 0.5.
        String name = DEFAULT_NAME;
        double volume = DEFAULT_VOLUME;
        try {
            name = object.get("name").getAsString();
        } catch (RuntimeException ignore) {
        }
        try {
            volume = object.get("volume").getAsDouble();
        } catch (RuntimeException ignore) {
        }
        return new AppleCriticalAlertOptions(name, volume);
    }

    /**
     * Gets name of the critical alert
     *
     * @return name of the critical alert (default is "default")
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Gets volume of the critical alert
     *
     * @return volume of the critical alert
     */
    public double getVolume() {
        return volume;
    }

    @NonNull
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("name", name);
        object.addProperty("volume", volume);
        return object;
    }

    @NonNull
    @Override
    public String toString() {
        return "AppleCriticalAlertOptions{" +
               "name='" + name + '\'' +
               ", volume=" + volume +
               '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppleCriticalAlertOptions)) return false;
        AppleCriticalAlertOptions that = (AppleCriticalAlertOptions) o;
        // Double.compare rather than == makes two NaN volumes equal and keeps 0.0 and -0.0 apart,
        // which matches the boxed Double equality that Objects.hash relies on in hashCode.
        return Double.compare(that.getVolume(), getVolume()) == 0 &&
                getName().equals(that.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getVolume());
    }
}

package com.cytalia.campfyre.client;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Test settings that point the network parts at this machine instead of the real network.
 */
@Environment(EnvType.CLIENT)
final class HolePuncher {
    private HolePuncher() {
    }

    /**
     * The system property {@code property} split on commas, each entry trimmed and empty ones
     * dropped, or {@code fallback} when the property is unset or blank.
     */
    static String[] testOverride(String property, String[] fallback) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}

package com.elnotec.system.classes;

import java.util.HashMap;

/** Reads the engine's options map; a missing map or key gives the default. */
public class OptionsReader {
    private final HashMap<String, Object> options;

    public OptionsReader(HashMap<String, Object> options) {
        this.options = options;
    }

    public Object get(String key, Object defaultValue) {
        return options != null && options.get(key) != null ? options.get(key) : defaultValue;
    }
}

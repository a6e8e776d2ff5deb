/*
 * Non-instantiable namespace for the scheme types: a scheme has an id, a name and fields, and a
 * field may nest component fields. The Fields and Components arrays are public references, so
 * callers can change their contents.
 */
package com.mitavik.mobile.rtr;

/**
 * Descriptions of the schemes of data a profile captures.
 */
public final class DataCapture {
    private DataCapture() {
    }

    public static final class DataScheme {
        public final String Id;
        public final String Name;
        public final DataFieldInfo[] Fields;

        DataScheme(String id, String name, DataFieldInfo[] fields) {
            Id = id;
            Name = name;
            Fields = fields;
        }
    }

    public static final class DataFieldInfo {
        public final String Id;
        public final String Name;
        public final DataFieldInfo[] Components;

        DataFieldInfo(String id, String name, DataFieldInfo[] components) {
            Id = id;
            Name = name;
            Components = components;
        }
    }
}

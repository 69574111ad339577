// Stand-in replacement for xUtils 2's RequestParams (body parameters only), written for this project.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RequestParams {
    private final List<Map.Entry<String, Object>> bodyParams = new ArrayList<>();

    /** A null value is sent as an empty string. */
    public void addBodyParameter(String name, String value) {
        bodyParams.add(new SimpleImmutableEntry<>(name, value == null ? "" : value));
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new SimpleImmutableEntry<>(name, file));
    }

    /** The parameters in insertion order; each value is a String or a File. */
    public List<Map.Entry<String, Object>> getBodyParams() {
        return Collections.unmodifiableList(bodyParams);
    }
}

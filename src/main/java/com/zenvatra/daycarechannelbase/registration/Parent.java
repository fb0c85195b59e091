package com.zenvatra.daycarechannelbase.registration;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

// Short field names match the JSON keys of the scanned payload.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Parent {

    /**
     * Keys with no matching field here are skipped while parsing.
     */
    public String guid;
    public String r;
    public String f;
    public String l;
}

package com.zenvatra.daycarechannelbase.registration;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

// Short field names match the JSON keys of the scanned payload.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Child {

    /**
     * Keys with no matching field here are skipped while parsing.
     */
    public int id;
    public String n;
    public String img;
    public String g;
    public String fullImageUrl;
}

/*
 * Jackson-mapped scanned payload holding a URL, name, logo, Parent users and Child entries;
 * unknown keys are ignored.
 */
package com.zenvatra.daycarechannelbase.registration;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QRScan {

    public String url;
    public String name;
    public String logo;
    public List<Parent> users;
    public List<Child> children;
}

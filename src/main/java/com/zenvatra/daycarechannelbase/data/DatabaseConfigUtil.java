/*
 * Subclass of ORMLite's OrmLiteConfigUtil, whose static methods generate raw table-config files.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
}

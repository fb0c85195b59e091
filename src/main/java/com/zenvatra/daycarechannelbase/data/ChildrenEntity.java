/*
 * Holds child data exactly as it appears in JSON, with short keys and no database annotations, so
 * it is never stored by ORMLite.
 */
package com.zenvatra.daycarechannelbase.data;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChildrenEntity extends DaycareChannelEntity {
	public int id;
	public int classId;
	public String className;
	public String n;
	public String img;
	public int bd;
	public int bm;
	public int by;
	public String g;
	
	@Override
	public List<?> getAll() {
		return null;
	}
}

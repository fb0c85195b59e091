/*
 * Stores a dated, titled album that is read from JSON and persisted by ORMLite. Its media entries
 * are a lazy collection of MediaEntity rows linked back to the album.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlbumEntity extends DaycareChannelEntity {
	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * Indexed for lookups by this id, which is distinct from the generated row id.
	 */
	@DatabaseField(index = true)
	public int albumId;
	@DatabaseField
	public Date albumDate;
	@DatabaseField
	public String title;

	@DatabaseField
	public boolean deleted;

	/**
	 * Not loaded with the album; the MediaEntity rows are queried when the collection is first
	 * iterated, and JSON never fills this field.
	 */
	@ForeignCollectionField(eager = false)
	@JsonIgnore
	public ForeignCollection<MediaEntity> medias;
	
	@Override
	public List<?> getAll() {
		return null;
	}
}

/*
 * Media item row that Jackson fills from JSON and ORMLite stores. JSON properties without a
 * matching field are skipped.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public class MediaEntity extends DaycareChannelEntity {

	private static final String ALBUM_FIELD_NAME = "album";
    
    @DatabaseField(generatedId = true)
	public int id;
    
    @DatabaseField(index = true)
	public int albumMediaId;

    public int albumId;
    
    @DatabaseField(index = true)
    public String title;
    
    @DatabaseField(index = true)
    public String link;

    @DatabaseField
    public boolean isRead;
    
    @DatabaseField(index = true)
    public boolean deleted;

    @DatabaseField(index = true)
    public String mediaType;

    @DatabaseField(index = true)
    public Date mediaDate;
    
    /**
     * localLink, thumbnail and isDownloading exist in new databases and in databases upgraded
     * through DataManager's version 11 step.
     */
    @DatabaseField(index = true)
    public String localLink;
    
    @DatabaseField(index = true)
    public String thumbnail;
    
    @DatabaseField(index = true)
    public boolean isDownloading;

    /**
     * Stored as the album's id in column album and reloaded with the album whenever a media row is
     * read. Jackson skips this field, so JSON never fills it.
     */
    @DatabaseField(columnName = ALBUM_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    public AlbumEntity album;

    @DatabaseField
    public Date modifyDate;

	@Override
	public List<?> getAll() {
		return null;
	}
}

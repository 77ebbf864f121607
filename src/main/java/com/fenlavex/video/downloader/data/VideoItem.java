/*
 * Holds the text fields of one video entry: id, name, source, picture and date. Each starts as
 * null until its setter is called, and the class is Serializable so entries can go through Java
 * serialization.
 */
package com.fenlavex.video.downloader.data;

import java.io.Serializable;

public class VideoItem implements Serializable{


	/**
	 * Version number checked when an entry is deserialized; changing it makes entries serialized
	 * earlier unreadable.
	 */
	public static final long serialVersionUID = 1L;
	
	private String id = null;
	private String name = null;
	private String source = null;
	private String picture = null;
	private String date = null;
	
	public VideoItem()
    {
       
    }
	
	public void setId(String data){
		id = data;
	}
	
	public String getId(){
		return id;
	}
	
	public void setName(String data){
		name = data;
	}
	
	public String getName(){
		return name;
	}
	
	public void setSource(String data){
		source = data;
	}
	
	public String getSource(){
		return source;
	}
	
	public void setPicture(String data){
		picture = data;
	}
	
	public String getPicture(){
		return picture;
	}
	
	public void setDate(String data){
		date = data;
	}
	
	public String getDate(){
		return date;
	}

}

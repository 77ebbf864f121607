/*
 * Describes one queued download for DownManager. DownManager reads the name, which is the file
 * name saved inside the video directory, and the URL it is fetched from. Status, progress and size
 * are plain integer holders that default to 0.
 */
package com.fenlavex.video.downloader.download;

public class DownItem{
	String filename;
	String url;
	int status;
	int progress;
	int size;
	
	public void setName(String data){
		filename = data;
	}
	
	public String getName(){
		return filename;
	}
	
	public void setURL(String data){
		url = data;
	}
	
	public String getURL(){
		return url;
	}
	
	public void setStatus(int data){
		status = data;
	}
	
	public int getStatus(){
		return status;
	}
	
	public void setProgress(int data){
		progress = data;
	}
	
	public int getProgress(){
		return progress;
	}
	
	public void setSize(int data){
		size = data;
	}
	
	public int getSize(){
		return size;
	}

}

/*
 * Holds one news item as plain strings, each set and read through its own setter and getter with
 * no checks, so any field stays null until its setter is called.
 */
package az.unimark.milliaz.utils;

import org.json.JSONObject;

public class NewsBean {

	private String id;
	private String title;
	private String date;
	private String text;
	private String img;
	/**
	 * Keeps the JSON form of the item by reference, so the getter hands back the very object
	 * passed to the setter and later changes show through both.
	 */
	private JSONObject newsShortVer;
	
	public NewsBean(){
		
	}
	
	public void setNewsId(String newsID){
		id = newsID;
	}
	
	public void setTitle(String ttl){
		title = ttl;
	}
	
	public void setShortText(String txt){
		text = txt;
	}
	
	public void setDate(String dt){
		date = dt;
	}
	
	public void setImageSmall(String imgSrc){
		img = imgSrc;
	}
	
	public void setNewsShortVer(JSONObject jo){
		this.newsShortVer = jo;
	}
	
	public String getNewsId(){
		return id;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getShortText(){
		return text;
	}
	
	public String getDate(){
		return date;
	}
	
	public String getImageSmall(){
		return img;
	}
	
	
	public JSONObject getNewsShortVer(){
		return newsShortVer;
	}
	
}

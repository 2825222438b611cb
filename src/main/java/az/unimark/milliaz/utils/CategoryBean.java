package az.unimark.milliaz.utils;

/**
 * One category of the menu: cat_id and cat_name of the "categories" answer.
 */
public class CategoryBean {

	private String id;
	private String title;

	public void setId(String catID){
		id = catID;
	}

	public void setTitle(String ttl){
		title = ttl;
	}

	public String getId(){
		return id;
	}

	public String getTitle(){
		return title;
	}

}

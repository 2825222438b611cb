/*
 * Holds app-wide constants, including the endpoint that CategoryFragment posts its JSON-RPC
 * requests to.
 */
package az.unimark.milliaz;

public final class Config {
	
	public static final boolean DEVELOPER_MODE = false;
    
    public static final String URL = "http://news.example/exports/crutch_api.php";
    
}

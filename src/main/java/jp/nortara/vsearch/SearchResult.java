package jp.nortara.vsearch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The search results of the local search and the sever search is stored.
 * 
 * ローカル検索、サーバ側の検索結果を格納するクラス
 *
 */
public class SearchResult {

	/**
	 * Stored as given; null is allowed and none of the fields are checked.
	 */
	private String imgName;
	private float score;
	private String metaData;
	
	/**
	 * Instantiates a new search result.
	 */
	public SearchResult() {}
	
	/**
	 * Instantiates a new search result.
	 *
	 * @param imgName the img name
	 * @param score the score
	 * @param metaData the meta data
	 */
	public SearchResult(String imgName, float score, String metaData) {
		this.imgName = imgName;
		this.score = score;
		this.metaData = metaData;
	}
	
	/**
	 * Gets the img name.
	 *
	 * @return the img name
	 */
	public String getImgName() { return imgName; }
	
	/**
	 * Sets the img name.
	 *
	 * @param imgName the new img name
	 */
	public void setImgName(String imgName) { this.imgName = imgName; }
	
	/**
	 * Gets the score.
	 *
	 * @return the score
	 */
	public float getScore() { return score; }
	
	/**
	 * Sets the score.
	 *
	 * @param score the new score
	 */
	public void setScore(float score) { this.score = score; }
	
	/**
	 * Gets the meta data.
	 *
	 * @return the meta data
	 */
	public String getMetaData() { return metaData; }
	
	/**
	 * Sets the meta data.
	 *
	 * @param metaData the new meta data
	 */
	public void setMetaData(String metaData) { this.metaData = metaData; }
	
	/**
	 * To json object.
	 *
	 * @return the JSON object
	 * @throws JSONException the jSON exception
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		// Both keys carry the same value, so readers of either key see the image name.
		obj.put("name", imgName);
		obj.put("imageName", imgName);
		// The float widens to double, so 10.1f is written as 10.100000381469727.
		obj.put("score", score);
		// Under org.json a null value removes the key, so a null field leaves its key out.
		obj.put("metaData", metaData);
		return obj;
	}

}

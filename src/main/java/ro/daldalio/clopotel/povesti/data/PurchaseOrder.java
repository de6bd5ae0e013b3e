/*
 * Holds one purchase order as an id, a status and its JSON data, built either from a stored row or
 * from a JSON object carrying orderId.
 */
package ro.daldalio.clopotel.povesti.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseOrder {

    public String id ="";
    int status=0;
	public JSONObject jsonData;

    public PurchaseOrder(String id, int status, String data) {
        this.id=id;
        this.status=status;
		try {
			// If data is not valid JSON, the error is printed and jsonData stays null.
			this.jsonData= new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	public PurchaseOrder(JSONObject jo) {
		jsonData=jo;
		id=jo.optString("orderId", "");
		status=0;
		
	}


}

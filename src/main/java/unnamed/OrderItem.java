/*
 * Holds one product line of an Order, with price and quantity kept as float text, and renders it
 * as a map with fixed keys.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class OrderItem
{
	private String productId;
	private String productName;
	private String price;
	private String quantity;
	Map<String, String> extras;

	OrderItem(String productId, String productName, float price, float quantity, Map<String, String> extras)
	{
		this.productId = productId;
		this.productName = productName;
		this.price = Float.toString(price);
		// For example, a quantity of 2f is stored as "2.0".
		this.quantity = Float.toString(quantity);
		this.extras = extras;
	}

	Map<String, Object> toMap()
	{
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("product_name", productName);
		data.put("product_id", productId);
		data.put("quantity", quantity);
		data.put("price", price);
		if(extras != null) data.put("extras", new JSONObject(extras));
		return data;
	}
}

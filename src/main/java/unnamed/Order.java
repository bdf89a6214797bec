/*
 * Collects one purchase with its line items and flattens both into a map for sending, with each
 * product turned into a JSONObject inside a JSONArray.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order
{
	private String orderId;
	private String price;
	private String customerId;
	private String coupon;
	private Map<String, String> extras;
	private ArrayList<OrderItem> products;
	private String currency;

	public Order(String orderId, String customerId, float price, String currencyCode, String coupon, Map<String, String> extras)
	{
		this.orderId = orderId;
		this.customerId = customerId;
		// The price is kept as text; for example, 9.5f becomes "9.5" and 10f becomes "10.0".
		this.price = Float.toString(price);
		this.coupon = coupon;	
		this.extras = extras;
		this.currency = currencyCode;
		// The EUR default applies only here, since setCurrency stores whatever it receives, null
		// included.
		if(this.currency == null)
			this.currency = "EUR";
		this.products = new ArrayList<OrderItem>();
	}

	public void addProduct(String productId, String productName, float quantity, float price, Map<String, String> extras)
	{
		// The argument orders differ: addProduct takes quantity before price, while OrderItem
		// takes price before quantity.
		OrderItem oi = new OrderItem(productId, productName, price, quantity, extras);
		products.add(oi);
	}

	public void setCurrency(String currencyCode)

	{
		this.currency = currencyCode;
	}

	public Map<String, Object> toMap()

	{
		ArrayList<JSONObject> jsonProducts = new ArrayList<JSONObject>();
		for (OrderItem product : products)
		{
			JSONObject itemData = new JSONObject(product.toMap());
			jsonProducts.add(itemData);
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("orderid", orderId);
		// The customer, coupon and extras keys are left out when null, while orderid, price,
		// emma_currency_code and products are always present. The coupon goes under the key cupon.
		if (customerId != null) data.put("customerid", customerId);
		data.put("price", price);
		data.put("emma_currency_code", currency);
		data.put("products", new JSONArray(jsonProducts));
		if (coupon != null) data.put("cupon",coupon);
		if(extras != null) data.put("extras", new JSONObject(extras));
		return data;
	}
}

/*
 * Builds eMMaCoupon objects from a JSON reply: parseCoupons checks the status, walks the response
 * array and keeps each coupon parseCoupon returns. parseCoupon copies the fields, falls back to
 * the current time for dates it cannot parse, and returns null when eMMaBaseSDK.checkFilterInfo
 * rejects the FILTER_INFO object, so filtered coupons are dropped from the list.
 */
package unnamed;

import android.content.Context;

import com.solvalio.android.eMMaBaseSDK;
import com.solvalio.android.eMMaCoupon;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponParser {

	public static eMMaCoupon parseCoupon(Context context,
			JSONObject jsonCoupon) throws JSONException {
		eMMaCoupon coupon = new eMMaCoupon();

		// ID is required: getInt throws JSONException when it is missing, which also aborts the
		// whole list in parseCoupons.
		coupon.setCouponId(jsonCoupon.getInt("ID"));
		coupon.setCurrentRedemms(jsonCoupon.optInt("CURRENT_REDEEMS"));
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// A BEGIN or END value that does not match the pattern raises ParseException and is
		// replaced with the current time.
		try {
			coupon.setDateBegin(sdf.parse(jsonCoupon
					.optString("BEGIN")));
		} catch (ParseException e) {
			coupon.setDateBegin(new Date());
		}
		try {
			coupon.setDateEnd(sdf.parse(jsonCoupon.optString("END")));
		} catch (ParseException e) {
			coupon.setDateEnd(new Date());
		}
		coupon.setImageUrl(jsonCoupon.optString("IMAGE_URL"));
		coupon.setDescription(jsonCoupon.optString("DESCRIPTION"));
		coupon.setTitle(jsonCoupon.optString("TITLE"));
		coupon.setMaxRedeem(jsonCoupon.optInt("MAX_REDEEM"));

		coupon.setOfferCode(jsonCoupon.optString("OFFER_CODE"));

		JSONObject gJsonFilterInfo = jsonCoupon
				.optJSONObject("FILTER_INFO");
		if (!eMMaBaseSDK.checkFilterInfo(gJsonFilterInfo)) {
			return null;
		}
		return coupon;
	}

	public static List<eMMaCoupon> parseCoupons(Context context,
			JSONObject jCoupons) throws JSONException {
		int status = jCoupons.getInt("status");
		// Any status other than 200 returns null rather than an empty list, so callers must check
		// for null.
		if (status != 200) {
			return null;
		}

		JSONArray jArrayCoupons = jCoupons.getJSONArray("response");
		List<eMMaCoupon> coupons;
		coupons = new ArrayList<eMMaCoupon>();
		for (int i = 0; i < jArrayCoupons.length(); i++) {
			JSONObject jsonCoupon = jArrayCoupons.getJSONObject(i);

			eMMaCoupon coupon;
			coupon = parseCoupon(context, jsonCoupon);
			if (coupon != null) {
				coupons.add(coupon);
			}
		}
		return coupons;
	}

}

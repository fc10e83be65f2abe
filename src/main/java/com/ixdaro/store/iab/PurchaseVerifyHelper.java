/*
 * Reads the verification server's JSON reply. It takes the "code" field as the result and logs the
 * "info" field.
 */
package com.ixdaro.store.iab;

import android.annotation.SuppressLint;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;

public class PurchaseVerifyHelper {
	
	public static final String tag = "PurchaseVerifyHelper";
	
	public static final int REPURCHASE = 100;
	public static final int FAILED = 101;//验证失败
	public static final int SUCCESS = 200;
	
	public static final String SYMBOL_CODE = "code";
	public static final String SYMBOL_INFO = "info";
	
	@SuppressLint("NewApi") 
	public static int verify(HttpEntity entity) {
		
		// Stays REPURCHASE (100) if the reply has no "code" field or parsing fails before reaching
		// it.
		int resultCode = REPURCHASE;
		
		JsonReader reader = null;
		InputStream inputStream = null;

		try {
			inputStream = entity.getContent();
						
			reader = new JsonReader(new InputStreamReader(inputStream));

			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
					if (name.equals(SYMBOL_CODE)) {
						// For example, {"code":200,"info":"ok"} returns 200.
						resultCode = reader.nextInt();
					} else if (name.equals(SYMBOL_INFO)) {
						Log.d(tag, "info: " + reader.nextString());
					}
			}
			reader.endObject();
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader!=null){
					reader.close();
				}
				if (inputStream!=null){
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return resultCode;
	}
}

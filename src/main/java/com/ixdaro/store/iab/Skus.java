/*
 * Lists the purchasable diamond SKUs in a fixed order and derives the diamond count from each SKU
 * name.
 */
package com.ixdaro.store.iab;

import java.util.ArrayList;
import java.util.List;

public class Skus {
	
	public final static String DIAMOND_16000 = "diamond_16000";
	public final static String DIAMOND_36000 = "diamond_36000";
	public final static String DIAMOND_80000 = "diamond_80000";
	public final static String DIAMOND_140000 = "diamond_140000";
	public final static String DIAMOND_4000 = "diamond_4000";
	
	public static List<String> list = new ArrayList<String>();
	
	static
	{
		list.add(DIAMOND_4000);
		list.add(DIAMOND_16000);
		list.add(DIAMOND_36000);
		list.add(DIAMOND_80000);
		list.add(DIAMOND_140000);
	}
	
	public static int getDiamondBySku(String sku)
	{
		int diamond = -1;
		try {
			// Takes the text after the first underscore, so "diamond_16000" gives 16000. A
			// non-numeric suffix leaves -1.
			diamond = Integer.parseInt(sku.split("_")[1]);
		}catch(NumberFormatException e) {
			e.printStackTrace();
		}
		
		return diamond;
	}

}

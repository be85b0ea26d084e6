/*
 * Runs one advanced item search on the US eBay site and prints the raw response text.
 */
package com.prirelor.Demo;

import com.prirelor.Dao.EbayProductAbout;
import com.prirelor.tool.MyHttpRequest;

import java.util.ArrayList;

public class ceshi {

	public static void addSampleName(ArrayList<String> names)
	{
		names.add("samplename");
	}
	public static void main(String[] args) {
		try
		{
			MyHttpRequest request = EbayProductAbout.findItemsAdvanced("98477", "", "EBAY-US", 1);
			System.out.println(request.getResponse());
							
		}
		catch(Exception e)
		{
			// Failures are only printed, so main still returns normally after an error.
			e.printStackTrace();
		}
		
		
		
	}

}

/*
 * Flattens the parameters of a servlet request into a single name-to-value map, reading either
 * through the parameter map or through the parameter-name enumeration.
 */
package com.prirelor.tool;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HttpParameters {
	public static HashMap<String, String> GetAllHttpParameters(
			HttpServletRequest request, Boolean IsNew)
			throws UnsupportedEncodingException {
		HashMap<String, String> list = new HashMap<String, String>();
		// This must run before any parameter is read, because the container fixes the encoding at
		// its first read.
		request.setCharacterEncoding("UTF-8");
		if (IsNew) {
			Map<String, String[]> parameterMap = request.getParameterMap();
			Iterator<Map.Entry<String, String[]>> iterator = parameterMap
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String[]> entry = iterator.next();
				String ParameterName = entry.getKey();
				String[] ParameterValues = entry.getValue();
				for (int i = 0; i < ParameterValues.length; i++) {
					String ParameterValue = ParameterValues[i];
					// Each value overwrites the one before, so for a name sent several times, such
					// as a=1&a=2, the map keeps only the last value, 2.
					list.put(ParameterName, ParameterValue);
				}
			}
			return list;
		} else {
			for (Enumeration ParameterNames = request.getParameterNames(); ParameterNames
					.hasMoreElements();) {
				String ParameterName = (String) ParameterNames.nextElement();
				String[] ParameterValues = request
						.getParameterValues(ParameterName);
				for (int i = 0; i < ParameterValues.length; i++) {
					String ParameterValue = ParameterValues[i];
					list.put(ParameterName, ParameterValue);
				}
			}
			return list;
		}
	}

	/**
	 * Uses the parameter-map branch by default.
	 */
	public static HashMap<String, String> GetAllHttpParameters(HttpServletRequest request) throws UnsupportedEncodingException {
		return GetAllHttpParameters(request, true);
	}
}

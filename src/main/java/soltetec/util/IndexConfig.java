/*
 * Groups FieldIndexProp entries by tag, so one tag can feed several index fields.
 */
package soltetec.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexConfig {
	private Map<String, List<FieldIndexProp>> configMap;
	
	/**
	 * Creates the map on first use and appends to any list already stored for the tag, so repeated
	 * calls with one tag accumulate in call order.
	 */
	public void add(String tag, List<FieldIndexProp> fipList) {
		if (configMap == null) {
			configMap = new HashMap<String, List<FieldIndexProp>>();
		}
		
		List<FieldIndexProp> fList = configMap.get(tag);
		
		if (fList == null) {
			fList = new ArrayList<FieldIndexProp>();
		} 
		
		fList.addAll(fipList);
		configMap.put(tag, fList);
		
	}

	
	/**
	 * Same accumulation as the list overload, for a single entry.
	 */
	public void add(String tag, FieldIndexProp fip) {
		if (configMap == null) {
			configMap = new HashMap<String, List<FieldIndexProp>>();
		}
		
		List<FieldIndexProp> fList = configMap.get(tag);
		
		if (fList == null) {
			fList = new ArrayList<FieldIndexProp>();
		} 
		
		fList.add(fip);
		configMap.put(tag, fList);
		
	}
	
	/**
	 * Gives null before any add or for an unknown tag; otherwise gives the stored list itself, so
	 * changing it changes the config.
	 */
	public List<FieldIndexProp> getIndexProp(String tag) {
		return configMap != null ? configMap.get(tag) : null;
	}
	
	
}

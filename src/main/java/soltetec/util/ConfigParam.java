package soltetec.util;

import java.util.Map;

/**
 * One element of an XML config file: its name attribute and all its attributes.
 */
public class ConfigParam {

	private String name;
	private Map<String, String> attributes;

	/**
	 * The name may be null, and the map is kept as given, not copied.
	 */
	public ConfigParam(String name, Map<String, String> attributes) {
		this.name = name;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null when the element lacks the attribute.
	 */
	public String getAttribute(String attrName) {
		return attributes.get(attrName);
	}
}

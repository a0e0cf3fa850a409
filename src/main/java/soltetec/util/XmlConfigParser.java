package soltetec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML config file in which each element under the root is one ConfigParam.
 */
public class XmlConfigParser {

	/**
	 * A file that cannot be read or parsed is logged, and the parameters read so far (none) are
	 * returned.
	 */
	public ArrayList<ConfigParam> read(String file) {
		ArrayList<ConfigParam> cfgParamList = new ArrayList<ConfigParam>();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(file)).getDocumentElement();
			// Only direct children of the root are read; deeper elements are ignored.
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				// Text, whitespace and comments between elements are skipped.
				if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				// The element's own name is not kept, only its attributes.
				NamedNodeMap attrs = nodes.item(i).getAttributes();
				Map<String, String> attrMap = new HashMap<String, String>();
				for (int j = 0; j < attrs.getLength(); j++) {
					attrMap.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
				}
				// An element without a name attribute still gives a ConfigParam, with a null name.
				cfgParamList.add(new ConfigParam(attrMap.get("name"), attrMap));
			}
		} catch (Exception ex) {
			Logger.getLogger(XmlConfigParser.class.getName()).log(Level.SEVERE, null, ex);
		}
		return cfgParamList;
	}
}

/*
 * Builds an IndexConfig from an XML config file, turning each parameter that is read into a
 * FieldIndexProp filed under its "tag" attribute.
 */
package soltetec.util;

import java.util.ArrayList;

public class SoltetecSolrIndexConfig extends XmlConfigParser {
	
	public IndexConfig readIndexConfig(String cFile) {
		ArrayList<ConfigParam> cfgParamList = super.read(cFile);
		
		IndexConfig indexConfig = new IndexConfig();
		FieldIndexProp fip;
		for (ConfigParam cfgParam : cfgParamList) {
			String fieldName = cfgParam.getName();
			String tag = cfgParam.getAttribute("tag");
			String sfIncl = cfgParam.getAttribute("subfieldIncl");
			String sfExcl = cfgParam.getAttribute("subfieldExcl");
			String sfConcatStr = cfgParam.getAttribute("sfConcatStr");
			String firstFieldOnly = cfgParam.getAttribute("firstFieldOnly");
			// Only the exact string "1" turns on first-field-only; a missing attribute or "true"
			// leaves it false.
			boolean ffo = firstFieldOnly != null && firstFieldOnly.equals("1");
			
			fip = new FieldIndexProp(fieldName, sfIncl, sfExcl, sfConcatStr, ffo);
			indexConfig.add(tag, fip);
		}
		
		return indexConfig;
	}
	
	
}

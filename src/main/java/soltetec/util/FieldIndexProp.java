/*
 * Holds the indexing rules for one Solr field: its name, which subfield codes to include or
 * exclude, the separator for joined subfield values, and a first-occurrence flag. The constructor
 * and the include/exclude setters turn comma-separated code strings into character sets through
 * getSubFieldCodeList. indexSubfield then checks each subfield code against those sets.
 */
package soltetec.util;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Index properties for each index field
 *
 */
public class FieldIndexProp {
	// Lucene/Solr field name
	private String fieldName;
	
	// Subfield code list to be indexed
	private HashSet<Character> subfieldsIncl;
	
	// Subfield code list NOT to be indexed
	private HashSet<Character> subfieldsExcl;

	// Separator placed between concatenated subfield values
	private String sfConcatStr = " ";
	
	// Whether only the first occurrence of the field should be indexed
	boolean firstFieldOnly;
	
	public FieldIndexProp() {
		
	}
	
	
	/**
	 * Replaces the single-space default separator with whatever sfConStr is passed.
	 */
	public FieldIndexProp(String fieldName, String sfInclStr, String sfExclStr, String sfConStr,  boolean ffo) {
		this.fieldName = fieldName;
		this.sfConcatStr = sfConStr;
		this.subfieldsIncl = getSubFieldCodeList(sfInclStr);
		this.subfieldsExcl = getSubFieldCodeList(sfExclStr);
		this.firstFieldOnly = ffo;
	}
	

	/**
	 * A code is indexed if the include set has it, or if the exclude set is non-empty and lacks
	 * it. For example, include {a} with an empty exclude gives true for 'a' and false for 'b'.
	 * Empty include with exclude {x} gives true for 'b' and false for 'x'.
	 */
	public boolean indexSubfield(char sfCode) {
		if ((subfieldsIncl != null && subfieldsIncl.contains(sfCode)) 
				|| (subfieldsExcl != null && !subfieldsExcl.isEmpty() && !subfieldsExcl.contains(sfCode)) ){
			return true;
		} else return false;
	}
	
	
	/////////////////////////////////////////////////////////////////////
	//////////////////       	Getter      ////////////////////
	/////////////////////////////////////////////////////////////////////

	
	public String getFieldName() {
		return fieldName;
	}


	public Set<Character> getSubfieldsIncl() {
		return subfieldsIncl;
	}


	public Set<Character> getSubfieldsExcl() {
		return subfieldsExcl;
	}


	public String getSfConcatStr() {
		return sfConcatStr;
	}
	


	public boolean isFirstFieldOnly() {
		return firstFieldOnly;
	}


	/////////////////////////////////////////////////////////////////////
	//////////////////          Setter       ////////////////////
	/////////////////////////////////////////////////////////////////////

	public void setSfConcatStr(String sfc) {
		this.sfConcatStr = sfc;
	}
	


	public void setFirstFieldOnly(boolean ffo) {
		this.firstFieldOnly = ffo;
	}
	


	public void setFieldName(String fName) {
		this.fieldName = fName;
	}
	
	
	public void setSubfieldsIncl(String sfInclStr) {
		this.subfieldsIncl = getSubFieldCodeList(sfInclStr);
	}


	public void setSubfieldsExcl(String sfExclStr) {
		this.subfieldsExcl = getSubFieldCodeList(sfExclStr);
	}
	
	/**
	 * Splits on commas and keeps only one-character pieces without trimming, so "a,b,cd, e" yields
	 * {a, b}.
	 */
	private HashSet<Character> getSubFieldCodeList(String sfListStr) {
		HashSet<Character> sfCodeSet = new HashSet<Character>();
		
		String[] sfCodeArr = sfListStr.split(",");
		for (String s : sfCodeArr) {
			if (s.length() == 1) {
				sfCodeSet.add(s.charAt(0));
			}
		}
		
		return sfCodeSet;
	}
	

}

/*
 * Holds one MARC data field as a three-character tag, two indicator characters and an ordered list
 * of subfields, which MarcXmlReader builds per datafield element and MarcRecord collects. The
 * subfield list is created lazily on the first add, so it stays null on a field from the
 * no-argument constructor until then.
 */
package soltetec.marc;

import java.util.ArrayList;
import java.util.List;

public class DataField {
    
    private String tag;
    private char ind1;
    private char ind2;
    private List<Subfield> subFieldList;

    public DataField() {
    }
    
    /**
     * Only a tag of exactly three digits is stored; for anything else, such as "24a", none of the
     * four values are set and the tag stays null.
     */
    public DataField(String tag, char ind1, char ind2, List<Subfield> subFieldList) {
        if (tag.matches("[\\d]{3}")) {
            this.tag = tag;
            this.ind1 = ind1;
            this.ind2 = ind2;
            this.subFieldList = subFieldList;
        }
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return the ind1
     */
    public char getInd1() {
        return ind1;
    }

    /**
     * @param ind1 the ind1 to set
     */
    public void setInd1(char ind1) {
        this.ind1 = ind1;
    }

    /**
     * @return the ind2
     */
    public char getInd2() {
        return ind2;
    }

    /**
     * @param ind2 the ind2 to set
     */
    public void setInd2(char ind2) {
        this.ind2 = ind2;
    }
    
    public List<Subfield> getSubFields() {
        return subFieldList;
    }

    public List<Subfield> getSubfields(char code) {
        List<Subfield> sfList = new ArrayList<>();
        for (Subfield sf:subFieldList) {
            if (code == sf.getCode()) sfList.add(sf);
        }
        return sfList;
    }

    public void addSubField(Subfield subfield) {
        if (subFieldList == null) this.subFieldList = new ArrayList<>();
        subFieldList.add(subfield);
    }

    public void addSubFields(ArrayList<Subfield> sfList) {
        if (subFieldList == null) this.subFieldList = new ArrayList<>();
        subFieldList.addAll(sfList);
    }    
    
    /**
     * Returns the first subfield with the code in list order, or null when none matches.
     */
    public Subfield get1stSubfield(char code) {
        Subfield subfield = null; 
        for (Subfield sf:subFieldList) {
            if (code == sf.getCode()) {
                subfield = sf;
                break;
            }
        }
        return subfield;
    }
}

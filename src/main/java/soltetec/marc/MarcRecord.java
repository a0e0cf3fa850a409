/*
 * Collects one parsed MARC record: a leader string plus control and data fields, each kept in
 * insertion order. Both lists start null and are created on the first add, so the unfiltered
 * getters return null for a record that never received that kind of field, while the tag-filtered
 * getters return an empty list instead.
 */
package soltetec.marc;

import java.util.ArrayList;
import java.util.List;

public class MarcRecord {
    private String leader;
    private ArrayList<ControlField> controlFieldList;
    private ArrayList<DataField> dataFieldList;

    /**
     * @return the leader
     */
    public String getLeader() {
        return leader;
    }

    
    /**
     * Returns the stored list itself, so changes made through it change the record.
     */
    public List<DataField> getDataFields() {
        return dataFieldList;
    }
    
    /**
     * Compares on each stored field's own tag, so every stored DataField needs a non-null tag;
     * results keep record order, e.g. three 650 fields come back in the order they were added.
     */
    public List<DataField> getDataFields(String tag) {
        ArrayList<DataField> dfList = new ArrayList<>();
        if (dataFieldList != null) {
            for (DataField df:dataFieldList) {
                if (df.getTag().equals(tag)) {
                    dfList.add(df);
                }
            }
        }
        return dfList;
    } 

    public List<ControlField> getControlFields() {
        return controlFieldList;
    }
    
    public List<ControlField> getControlFields(String tag) {
        ArrayList<ControlField> ctrFieldList = new ArrayList<>();
        if (controlFieldList != null) {
            for (ControlField ctrField:controlFieldList) {
                if (tag.equals(ctrField.getTag())) {
                    ctrFieldList.add(ctrField);
                }
            }
        }
        return ctrFieldList;
    }  
    
    /**
     * @param leader the leader to set
     */
    public void setLeader(String leader) {
        this.leader = leader;
    }

    public void addControlField(ControlField ctrField) {
        if (controlFieldList == null) {
            controlFieldList = new ArrayList<>();
        }
        controlFieldList.add(ctrField);
    }

    public void addControlFields(List<ControlField> ctrFieldList) {
        if (controlFieldList == null) {
            controlFieldList = new ArrayList<>();
        }
        controlFieldList.addAll(ctrFieldList);
    } 
    
    public void addDataField(DataField df) {
        if (dataFieldList == null) {
            dataFieldList = new ArrayList<>();
        }
        dataFieldList.add(df);
    }

    public void addDataFields(List<DataField> dfList) {
        if (dataFieldList == null) {
            dataFieldList = new ArrayList<>();
        }
        dataFieldList.addAll(dfList);
    } 
    
}

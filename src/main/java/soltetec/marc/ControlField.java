/*
 * Holds a control field's tag and data, both set only by the constructor and read back through the
 * two getters.
 */
package soltetec.marc;

public class ControlField {

    private String tag;
    private String data;

    public ControlField(String tag, String data) {
        this.tag = tag;
        this.data = data;
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the data
     */
    public String getData() {
        return data;
    }
}

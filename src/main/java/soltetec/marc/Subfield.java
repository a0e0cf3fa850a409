/*
 * Holds one subfield's single-character code and its data string, set only by the constructor and
 * read back unchanged.
 */
package soltetec.marc;

public class Subfield {

    private char code;
    private String data;

    public Subfield(char code, String data) {
        this.code = code;
        this.data = data;
    }

    /**
     * @return the code
     */
    public char getCode() {
        return code;
    }

    /**
     * @return the data
     */
    public String getData() {
        return data;
    }
}

/*
 * Reads a MARCXML file into a MarcRecord by loading the whole file into one string and scanning it
 * with regular expressions rather than an XML parser. parse opens the file and joins its lines,
 * then parseXml takes the first leader, every control field and every data field, and each data
 * field's inner text is scanned again for subfields. Control field and subfield values have their
 * character entities decoded; the leader is kept as it appears.
 */
package soltetec.marc;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarcXmlReader {
    static final Pattern ldPattern = Pattern.compile("<leader>(.*?)</leader>");
    /**
     * Attributes must appear in exactly this form with double quotes, and control field tags are
     * limited to 001 through 009; elements that differ, for example with extra attributes or
     * single quotes, simply do not match.
     */
    static final Pattern cfPattern = Pattern.compile("<controlfield tag=\"(00[1-9])\">(.*?)</controlfield>");
    static final Pattern sfPattern = Pattern.compile("<subfield code=\"([\\w])\">(.*?)</subfield>");
    /**
     * Each indicator is one word character or a space, so groups 2 and 3 always hold exactly one
     * character; the lazy content group stops at the first closing datafield tag.
     */
    static final Pattern dfPattern = Pattern.compile("<datafield tag=\"([\\d][\\d][\\d])\" ind1=\"([\\w ])\" ind2=\"([\\w ])\">(.*?)</datafield>");
    /**
     * XML's five predefined entities and numeric character references, decimal or hex.
     */
    static final Pattern entPattern = Pattern.compile("&(lt|gt|quot|apos|amp|#x([0-9a-fA-F]+)|#(\\d+));");

    public MarcRecord parse(String fname) throws IOException {
        BufferedReader reader = getReader(fname);
        // A file that cannot be opened yields null rather than an empty record.
        if (reader == null) { return null; }
        StringBuilder xml = getXmlStr(reader);
        reader.close();
        return parseXml(xml);
    }
    
    private BufferedReader getReader(String fname) {
        BufferedReader reader = null;
        try {
            FileReader fr = new FileReader(fname);
            reader = new BufferedReader(fr);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(MarcXmlReader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return reader;
    }
    
    private StringBuilder getXmlStr(BufferedReader reader) {
        StringBuilder xml = new StringBuilder();
        String lineStr = "";
        try {
            while ((lineStr = reader.readLine()) != null) {
                // Lines are joined with no separator, so an element split across lines still
                // matches the patterns, whose dot does not match line breaks; a read error keeps
                // the text read so far.
                xml.append(lineStr);
            }
        } catch (IOException ex) {
            Logger.getLogger(MarcXmlReader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return xml;
    }
    
    private MarcRecord parseXml(StringBuilder xml) {
        MarcRecord mrcRec = new MarcRecord();
        
        Matcher ldMatcher = ldPattern.matcher(xml);
        if (ldMatcher.find()) {
            mrcRec.setLeader(ldMatcher.group(1));
        }
        mrcRec.addControlFields(parseControlField(xml));
        mrcRec.addDataFields(parseDataField(xml));
        
        return mrcRec;
    }

    private List<ControlField> parseControlField(StringBuilder xml) {
        List<ControlField> cfList = new ArrayList<>();
        Matcher cfMatcher = cfPattern.matcher(xml);
        while (cfMatcher.find()) {
            cfList.add(new ControlField(cfMatcher.group(1), decodeXml(cfMatcher.group(2))));
        }   
        return cfList;
    }    
    private List<DataField> parseDataField(StringBuilder xml) {
        ArrayList<DataField> dfList = new ArrayList<>();
        
        Matcher dfMatcher = dfPattern.matcher(xml);
        while (dfMatcher.find()) {
            String tag = dfMatcher.group(1);
            char ind1 = dfMatcher.group(2).charAt(0);
            char ind2 = dfMatcher.group(3).charAt(0);
            String fieldCont = dfMatcher.group(4);
            dfList.add(new DataField(tag, ind1, ind2, parseSubField(fieldCont)));
        }     
          
        return dfList;
    }
    
    private List<Subfield> parseSubField(String sfXml) {
        ArrayList<Subfield> sfList = new ArrayList<>();
        Matcher sfMatcher = sfPattern.matcher(sfXml);
        while (sfMatcher.find()) {
            sfList.add(new Subfield(sfMatcher.group(1).charAt(0), decodeXml(sfMatcher.group(2))));
        }   
        return sfList;
    }

    /**
     * Field data is handed on as plain text, since MarcXmlSolrParser escapes it when it writes the
     * Solr XML. One pass from left to right, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private static String decodeXml(String text) {
        Matcher m = entPattern.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String c;
            if (m.group(2) != null) {
                // Hex references are parsed in base 16 and taken as a code point, so &#x41; and
                // &#65; both become A.
                c = Character.toString(Integer.parseInt(m.group(2), 16));
            } else if (m.group(3) != null) {
                c = Character.toString(Integer.parseInt(m.group(3)));
            } else {
                switch (m.group(1)) {
                    case "lt": c = "<"; break;
                    case "gt": c = ">"; break;
                    case "quot": c = "\""; break;
                    case "apos": c = "'"; break;
                    default: c = "&";
                }
            }
            // quoteReplacement is needed because a decoded dollar sign or backslash would
            // otherwise be read as a group reference or escape in the replacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}

package soltetec.solrindex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import soltetec.marc.ControlField;
import soltetec.marc.DataField;
import soltetec.marc.MarcRecord;
import soltetec.marc.MarcXmlReader;
import soltetec.marc.Subfield;
import soltetec.util.FieldIndexProp;
import soltetec.util.IndexConfig;
import soltetec.util.SoltetecSolrIndexConfig;

/**
 * Turns one MARC XML record file into Solr add-document XML: one main bibliographic doc plus one
 * doc per subject and per author field, each linked back by rid.
 */
public class MarcXmlSolrParser {

    /**
     * Each template takes its id and body through String.format, so any literal percent sign added
     * here must be written as %%.
     */
    static String docFormatStr = "<doc>\n"
            + "<field name=\"db\">main</field>\n"
            + "<field name=\"id\">%s</field>\n"
            + "%s\n"
            + "</doc>\n";
    
    static String docFormatStr_arl = "<doc>\n"
            + "<field name=\"db\">ARL</field>\n"
            + "<field name=\"id\">%s</field>\n"
            + "%s\n"
            + "%s\n"
            + "</doc>\n";
    
    static String docFormatStr_sbj = "<doc>\n"
            + "<field name=\"db\">subject</field>\n"
            + "<field name=\"id\">%s</field><field name=\"rid\">%s</field>\n"
            + "%s\n"
            + "</doc>\n";
    
    static String docFormatStr_auth = "<doc>\n"
            + "<field name=\"db\">author</field>\n"
            + "<field name=\"id\">%s</field>\n"
            + "<field name=\"rid\">%s</field>\n"
            + "%s\n"
            + "</doc>\n";
    
    /**
     * Configurator for MARC fields to Solr field mapping
    */
    private IndexConfig config; 

    public MarcXmlSolrParser() {
    }    

    /**
     * Only this constructor loads the index configuration; getDataFields reads config, so parsing
     * with an object from the no-argument constructor fails there.
     */
    public MarcXmlSolrParser(String icfFile) {
        SoltetecSolrIndexConfig cnfParser = new SoltetecSolrIndexConfig();
        config = cnfParser.readIndexConfig(icfFile);
    }

    /**
     * Generate Solr recored XML for a input MARC xml record with subject and author data
     *
     * @param fileName : MARC record xml file name 
     * @return Solr record in xml format for posting 
     */
    public String parse2SolrXml(String fileName) {
        // On a read or parse error the partly built text is kept and returned, so the caller sees
        // an empty string only when the failure came before the main doc was appended.
        StringBuilder solrXml = new StringBuilder();
        String bibRecXml = "";
        try {
            MarcXmlReader reader = new MarcXmlReader();
            MarcRecord record = reader.parse(fileName);
            List<ControlField> ctrFields = record.getControlFields();
            // The record id is escaped once here and reused in every child doc id and rid, so
            // child ids follow the pattern sbj_<rid>_<n> and aut_<rid>_<n>.
            String rid = escapeXml(getRecId(ctrFields));
            
            //get bibliographic fields
            List<Field> fieldList = getDataFields(record);
            
            //Lexile fields
            List<Field> lexileFields = getLexileFields(record);
            // Lexile and ARL fields are appended before the XML is built so they land in the same
            // main doc; subject and author lists are then scanned from this merged list.
            if(lexileFields!=null && lexileFields.size()>0)
                fieldList.addAll(lexileFields);
            
            //ARL fields merged into fieldList, support the same ARL record.
            List<Field> arlFieldList = getARLField(record);
            if (arlFieldList != null && arlFieldList.size() > 0) {
                fieldList.addAll(arlFieldList);
            }
            
            bibRecXml = createSolrBibXml(fieldList);
            solrXml.append(String.format(docFormatStr, rid, bibRecXml));
            
            //create subject document in solr xml
            List<String> sbjList = getSubjectList(fieldList);
            // The counter restarts at 0 for each record, giving sbj_123_0, sbj_123_1 and so on, so
            // a re-index produces the same ids and overwrites instead of duplicating.
            int i = 0;
            for (String sbjXml : sbjList) {
                String sbjId = String.format("sbj_%s_%d", rid, i++);
                solrXml.append(String.format(docFormatStr_sbj, sbjId, rid, sbjXml));
            }
            
            //create author document in solr xml
            List<String> authorList = getAuthorList(fieldList);
            i = 0;
            if (authorList != null) {
                for (String authXml : authorList) {
                    String authId = String.format("aut_%s_%d", rid, i++);
                    solrXml.append(String.format(docFormatStr_auth, authId, rid, authXml));
                }
            }
            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(MarcXmlSolrParser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MarcXmlSolrParser.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return solrXml.toString();
    }

    /**
     * Return record id from a list of control field 
     *
     * @param cfList : list of control fields
     * @return record id
     */
    private String getRecId(List<ControlField> cfList) {
        // An empty id is returned when no 001 field exists; the doc is still built with id "".
        String rid = "";
        for(ControlField cf: cfList){
           if (cf.getTag().equals("001")){
               rid = cf.getData();
               break;
           }
        }
      return rid;
    }

    /**
     * Return three character ISO 639-2 language codes from a list of control field
     *
     * @param ctrlField : list of control fields
     * @return the language code string
     */
    private String getLanguageCode(List<ControlField> ctrlField) {
        String lCode = "";
        for (ControlField cf : ctrlField) {
            if (!cf.getTag().equals("008")) {
                continue;
            }

            //MARC control field 008 holds the three character ISO 639-2 language
            //codes of the textual content of the item.
            if (cf.getData().length() > 37) {
                // Positions 35 to 37 of field 008 give the three-letter code; the length check
                // needs at least 38 characters so substring(35, 38) cannot throw.
                lCode = cf.getData().substring(35, 38).trim();
            }
            break;
        }

        //set language to default if undetermined
        if (lCode.length() != 3) {
            lCode = "eng";
        }
        return lCode;
    }

    /**
     * Return literary form of a record from a list of control fields 
     *
     * @param ctrlField : list of control fields
     * @return literary form string
     */
    private String getRecLiteraryForm(List<ControlField> ctrlField) {
        String litForm = "";
        char litCode = ' ';
        for (ControlField cf : ctrlField) {
            if (!cf.getTag().equals("008")) {
                continue;
            }

            //MARC control field 008 position 33 holds literary form, we are only
            //intended to extract a subset of the literay code: fiction, short stories,
            //poetry, etc.
            if (cf.getData().length() > 33) {
                // Only the first 008 field is read; a string of length 34 or more is needed for
                // charAt(33).
                litCode = cf.getData().charAt(33);
            }
            break;
        }

        //translate MARC 008 code 33 to literary form
        switch (litCode) {
            case '0':
                litForm = "nonFiction";
                break;
            case '1':
                litForm = "fiction";
                break;
            case 'c':
                litForm = "comicStrips";
                break;
            case 'd':
                litForm = "dramas";
                break;
            case 'e':
                litForm = "essays";
                break;
            case 'f':
                litForm = "novels";
                break;
            case 'h':
                litForm = "humor";
                break;
            case 'i':
                litForm = "letters";
                break;
            case 'j':
                litForm = "shortStories";
                break;
            case 'm':
                litForm = "mixedDorms";
                break;
            case 'p':
                litForm = "poetry";
                break;
            case 's':
                litForm = "speeches";
                break;
            default:
                litForm = "unknown";
        }
        return litForm;
    }

    /**
     * Get resource format type from Leader, control field 007 and 008
     *
     * @param leader the MARC record leader
     * @param ctrlFields the control feild list
     * @return list of format type
     */
    private List<String> getRecFormat(String leader, List<ControlField> ctrlFields) {
        List<String> recFormat = new ArrayList<String>();
        char l_06 = ' ';
        char l_07 = ' ';
        char cf007_00 = ' ';
        char cf007_01 = ' ';
        char cf008_26 = ' ';

        //check presence
        if (leader != null && leader.length() > 7) {
            l_06 = leader.charAt(6);
            l_07 = leader.charAt(7);
        }

        //get control field data
        if (ctrlFields != null) {
            for (ControlField cf : ctrlFields) {
                if (!cf.getTag().equals("007")) {
                    continue;
                }
                if (cf.getData().length() > 0) {
                    cf007_00 = cf.getData().charAt(0);
                }
                if (cf.getData().length() > 1) {
                    cf007_01 = cf.getData().charAt(1);
                }
                break;
            }

            for (ControlField cf : ctrlFields) {
                if (!cf.getTag().equals("008")) {
                    continue;
                }
                if (cf.getData().length() > 26) {
                    cf008_26 = cf.getData().charAt(26);
                }
                break;
            }
        }

        //generate format type string
        switch (l_06) {
            case 'a':
            case 't':
                // For leader type a or t, bibliographic level s or b means serial; levels a, c, d
                // and m mean book; any other level adds no format here.
                if (l_07 == 's' || l_07 == 'b') {
                    recFormat.add("journal");
                } else if ("acdm".indexOf(l_07) >= 0) {
                    recFormat.add("book");
                }
                break;
            case 'c':
            case 'd':
                recFormat.add("sheetMusic");
                break;
            case 'e':
            case 'f':
                //maps and atlases
                recFormat.add("map");
                break;
            case 'g':
                //projected medium
                recFormat.add("movie");
                break;
            case 'i':
                recFormat.add("bookOnTape");
                break;
            case 'j':
                recFormat.add("musicCassette");
                break;
            case 'k':
                //non-proj. graphics
                recFormat.add("aphotoPoster");
                break;
            case 'm':
                //eLectronic resource
                if (cf008_26 == 'j') {
                    recFormat.add("internet");
                } else {
                    recFormat.add("electronicMedia");
                }
                break;
            case 'o':
            case 'p':
                recFormat.add("libraryKit");
                break;
            case 'r':
                //three_dim
                recFormat.add("artifact");
                break;
        }

        // The 007 checks run independently of the leader switch, so a record can carry two
        // formats, for example "book" and "CDMusic".
        if (cf007_00 == 's' && cf007_01 == 'd') {
            recFormat.add("CDMusic");
        } else if (cf007_00 == 'c' && cf007_01 == 'o') {
            recFormat.add("compactDisc");
        }

        // Every record gets at least one format; with nothing matched it is treated as a book.
        if (recFormat.size() == 0) {
            recFormat.add("book");
        }

        return recFormat;
    }

    /**
     * Populate document fields with the data fields from the record list indicated by configuration file.
     *
     * @param record MARC record
     * @return list of Solr fields
     */
    private List<Field> getDataFields(MarcRecord record) {
        List<Field> fieldList = new ArrayList<Field>();
        
        //get some extra field data from control fields 
        String leader = record.getLeader();
        List<ControlField> ctrFields = record.getControlFields();
        String rid = getRecId(ctrFields);
        String langCode = getLanguageCode(ctrFields);
        String litForm = getRecLiteraryForm(ctrFields);
        List<String> fmtList = getRecFormat(leader, ctrFields);
        //add these fields to solr doc fieldList early on
        fieldList.add(new Field("rid", rid));
        fieldList.add(new Field("language", langCode));
        fieldList.add(new Field("literaryForm", litForm));
        for(String fmt:fmtList){
            fieldList.add(new Field("format", fmt));
        }

        // Holds Solr field names already filled whose mapping is marked first-field-only; later
        // MARC fields mapping to the same name are skipped.
        HashSet<String> notRepeatableField = new HashSet<String>();
        List<DataField> dfList = record.getDataFields();
        for (DataField df : dfList) {
            String tag = df.getTag();
            List<FieldIndexProp> fipList = this.config.getIndexProp(tag);
            if (fipList == null) {
                continue;
            }

            //process each field property that can be possibly mapped to one of my solr doc fields
            for (FieldIndexProp fip : fipList) {
                // The check is by Solr field name, not by MARC tag, so a first-only rule also
                // blocks other tags that map to the same name.
                if (notRepeatableField.contains(fip.getFieldName())) {
                    continue;
                }

                //get field data from selected subfields into one data string
                String dataStr = "";
                for (Subfield sf : df.getSubFields()) {
                    //test if current sf to be indexed
                    if (fip.indexSubfield(sf.getCode())) {
                        //check if subfield data is to be concatinated by a specific string of characters
                        if (!dataStr.isEmpty()) {
                            // The join string goes only between subfields, never before the first;
                            // for subfields "A" and "B" with join " -- " the result is "A -- B".
                            dataStr += fip.getSfConcatStr();
                        }
                        dataStr += sf.getData();
                    }
                }
                dataStr = dataStr.trim();

                //create solr doc field if data string is not empty
                if (!dataStr.isEmpty()) {
                    //special case: need to strip number in 245(title) ind2
                    if ("title_sort".equals(fip.getFieldName())
                            && (df.getInd2() > '0' && df.getInd2() <= '9')) {
                        dataStr = dataStr.substring((df.getInd2() - '0'));
                    } else if ("datePublication".equals(fip.getFieldName())) {
                        //extract number only if any
                        dataStr = dataStr.replaceAll("\\D", "");
                    }
                    fieldList.add(new Field(fip.getFieldName(), dataStr));
                }

                //remove from following check if this is a field that should only store data of first occurance
                if (fip.isFirstFieldOnly()) {
                    notRepeatableField.add(fip.getFieldName());
                }
            }
        }
        return fieldList;
    }

    /**
     * Generate solr field xml for all field data collected from MARC record.
     *
     * @param fieldList list of all solr fields
     * @return solr fields in xml string format
     */
    private String createSolrBibXml(List<Field> fieldList) {
        StringBuilder solrXml = new StringBuilder();
        for (Field field : fieldList) {
            // Both name and value are escaped here; data must not be escaped beforehand or the
            // ampersands would be doubled.
            solrXml.append(String.format("<field name=\"%s\">%s</field>\n", escapeXml(field.getName()), escapeXml(field.getData())));
        }

        return solrXml.toString();
    }

    /**
     * Encode a text value for use as XML character data or attribute value.
     *
     * @param text the text value
     * @return the encoded text
     */
    private static String escapeXml(String text) {
        // A null in the input yields null, which String.format then prints as the text "null".
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Return the ISBN unchanged.
     *
     * @param String isbn
     * @return String isbn
     */
    private String fixISBN(String isbn) {
        return isbn;
    }

    /**
     * Get ARL related data fields if any. 
     * ARL fields are merged into the biblio fieldList into the same solr document.
     * to support easy search
     * @param record MARC record.
     * @return ARL field lable-data pairs list
     */
    private List<Field> getARLField(MarcRecord record) {
    
        List<Field> arlFieldList = null;
        List<DataField> dfList = record.getDataFields("526");
        // At most one Accelerated Reader set and one Reading Counts set are kept per record; later
        // matching 526 fields of the same program are skipped.
        int arCount = 0, rcCount = 0; //limiting to one set of ar/rc data per record
        String[][] arlFieldmap = {{"b", "interestLevel"},
        {"c", "readingLevel"},
        {"d", "pointValue"},
        {"z", "quizNumber"}};

        // Null is returned when there are no 526 fields, and callers check for it.
        if (dfList != null && !dfList.isEmpty()) {
            //loop through all 526 fields if existed
            arlFieldList = new ArrayList<Field>();
            String prefix = "";
            for (DataField df : dfList) {
                Subfield sf = df.get1stSubfield('a');
                if (sf == null) {
                    continue;
                }
                
                // The program name or its acronym must stand as whole words, case-insensitively, so
                // "Library" is not taken for AR; the Accelerated Reader test runs first and wins
                // when both would match.
                if (sf.getData().matches("(?i)(.*)\\b(accelerated[\\s]+reader|ar)\\b(.*)") && arCount < 1) {
                    arlFieldList.add(new Field("studyPrgm", "Accelerated Reader"));
                    prefix = "AR_";
                    arCount = 1;
                } else if (sf.getData().matches("(?i)(.*)\\b(reading[\\s]+counts?|rc)\\b(.*)") && rcCount < 1) {
                    arlFieldList.add(new Field("studyPrgm", "Reading counts"));
                    prefix = "RC_";
                    rcCount = 1;
                } else {
                    continue;
                }

                //now collect all other field data for the ARL document
                for (String[] sfm : arlFieldmap) {
                    sf = df.get1stSubfield(sfm[0].charAt(0));
                    if (sf != null) {
                        // Keys carry the program prefix, for example AR_readingLevel, so both
                        // programs' values can sit in one doc without clashing.
                        arlFieldList.add(new Field(prefix + sfm[1], sf.getData()));
                    }
                }
            }
        }

        return arlFieldList;
    }
    /**
     * Process ARL fields of a record into subdocuments.
     * @param record MARC record
     * @return a list of ARL subdocument
     */
    private List<String> getARLXmlRecList(MarcRecord record) {
        
        List<String> arlRecList = null;
        String fs = "field", ns = "name";
        List<DataField> dfList = record.getDataFields("526");
        String[][] arlFieldmap = {{"b", "interestLevel"},
            {"c", "readingLevel"},
            {"d", "pointValue"},
            {"z", "quizNumber"}};

        if (dfList != null && !dfList.isEmpty()) {
            //loop through all 526 fields if existed
            arlRecList = new ArrayList<String>();
            String arlXml = "";
            String prefix = "";
            for (DataField df : dfList) {
                arlXml = "";
                // This subfield is used without a null check, unlike in getARLField.
                Subfield sf = df.get1stSubfield('a');
                
                if (sf.getData().matches("(?i)(.*)\\b(accelerated[\\s]+reader|ar)\\b(.*)")) {
                    arlXml = String.format("<%s %s=\"%s\">%s</%s>\n", fs, ns, "studyPrgm", "Accelerated Reader",fs);
                    prefix = "AR_";
                } else if (sf.getData().matches("(?i)(.*)\\b(reading[\\s]+counts?|rc)\\b(.*)")) {
                    arlXml = String.format("<%s %s=\"%s\">%s</%s>\n", fs, ns, "studyPrgm", "Reading counts",fs);
                    prefix = "RC_";
                } else {
                    continue;
                }

                //now collect all other field data for the ARL document
                for (String[] sfm : arlFieldmap) {
                    sf = df.get1stSubfield(sfm[0].charAt(0));
                    if (sf != null) {
                        arlXml += String.format("<%s %s=\"%s%s\">%s</%s>\n", fs, ns, prefix, sfm[1], escapeXml(sf.getData()),fs);
                    }
                }

                if(!arlXml.isEmpty())
                    arlRecList.add(arlXml);
            }
        }

        return arlRecList;
    }

    /**
     * Build the subject group field xml for each subject field.
     *
     * @param fieldList list of all solr fields
     * @return list of subject group field xml
     */
    private List<String> getSubjectList(List<Field> fieldList) {
        List<String> sbjxmlList = new ArrayList<String>();
        String xmlStr = "<field name=\"%s\">%s</field>";

        for (Field field : fieldList) {
            if ("subject".equals(field.getName())) {
                sbjxmlList.add(String.format(xmlStr, "subject_grp", escapeXml(field.getData())));
            }
        }

        return sbjxmlList;
    }

    private List<String> getAuthorList(List<Field> fieldList) {
        List<String> authXmlList = new ArrayList<String>();
        String xmlStr = "<field name=\"%s\">%s</field>";

        for (Field field : fieldList) {
            if ("author".equals(field.getName())) {
               authXmlList.add(String.format(xmlStr, "author_grp", escapeXml(field.getData())));
            }
        }

        return authXmlList;
    }
    
    private List<Field> getLexileFields(MarcRecord record) {
        
        List<Field> lexileList = new ArrayList<Field>();
        List<DataField> dfList = record.getDataFields("521");

        // Only the first field with indicator 1 equal to '8' whose subfield b mentions lexile is
        // used; the loop stops once that field gave any result.
        for (DataField df : dfList) {
            char ind1 = df.getInd1();
            if (ind1 == '8') {
                Subfield sfa = df.get1stSubfield('a');
                Subfield sfb = df.get1stSubfield('b');
                if (sfa != null && sfb != null && sfb.getData().matches("(?i:.*lexile.*)")) {
                    // Group 1 is the text before the first digit run, and group 2 is that run; for
                    // "HL600L" this gives the code "HL" and the measure "600".
                    Pattern p = Pattern.compile("(.*?)(\\d+).*");
                    Matcher m = p.matcher(sfa.getData().trim());
                    if (m.find()) {
                        if (!m.group(1).isEmpty()) {
                            lexileList.add(new Field("lexileCode", m.group(1)));
                        }
                        lexileList.add(new Field("lexileMeasure", m.group(2)));
                    }
                }
            }
            if (lexileList.size() >= 1) {
                break;
            }
        }

        return lexileList;
    }
    
    /**
     * Private helper member class to store solr field item of name value pair.
     */
    private class Field {

        private String name;
        private String data;

        private Field(String fieldName, String dataStr) {
            this.name = fieldName;
            this.data = dataStr;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }
}

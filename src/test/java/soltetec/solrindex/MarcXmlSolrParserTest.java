/*
 * Tests how MarcXmlSolrParser turns a MARC XML record into Solr doc XML. Most tests write a small
 * record to a temporary file with the parse helpers, call parse2SolrXml, and pull field values out
 * of the result with a regex in values. Records carry a 001 of "1" and a closing 245, so each test
 * only supplies the fields it checks. The shared config path INDEX_CONF is also used by
 * SoltetecSolrIndexTest.
 */
package soltetec.solrindex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MarcXmlSolrParserTest {

    /**
     * Relative path, resolved against the working directory, so tests must run from the project
     * root.
     */
    static final String INDEX_CONF = "etc/soltetec/solr/conf/indexConf.xml";

    /**
     * Gives each test a fresh directory that is removed afterwards, so record and config files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own parser on
     * the shared config.
     */
    private final MarcXmlSolrParser parser = new MarcXmlSolrParser(INDEX_CONF);

    @Test
    public void mapsRecordToMainSubjectAndAuthorDocs() {
        // Compared as one exact string, so field order, newlines and escaping all matter. A main
        // doc comes first, then one subject doc per subject and one author doc per author, with
        // ids sbj_<rid>_<n> and aut_<rid>_<n> counted from 0. Text that already holds "&lt;" is
        // escaped again to "&amp;lt;".
        String expected = "<doc>\n<field name=\"db\">main</field>\n<field name=\"id\">123</field>\n"
                + "<field name=\"rid\">123</field>\n"
                + "<field name=\"language\">eng</field>\n"
                + "<field name=\"literaryForm\">fiction</field>\n"
                + "<field name=\"format\">book</field>\n"
                + "<field name=\"author\">Smith, Jane.</field>\n"
                + "<field name=\"title\">The cats &amp; dogs a story</field>\n"
                + "<field name=\"title_sort\">cats &amp; dogs</field>\n"
                + "<field name=\"datePublication\">2001</field>\n"
                + "<field name=\"subject\">Cats -- Fiction &lt;juvenile&gt; &amp;lt;3</field>\n"
                + "<field name=\"subject\">Ohio \u2013 Akron</field>\n"
                + "<field name=\"author\">Dupr\u00e9, Jean.</field>\n\n</doc>\n"
                + "<doc>\n<field name=\"db\">subject</field>\n"
                + "<field name=\"id\">sbj_123_0</field><field name=\"rid\">123</field>\n"
                + "<field name=\"subject_grp\">Cats -- Fiction &lt;juvenile&gt; &amp;lt;3</field>\n</doc>\n"
                + "<doc>\n<field name=\"db\">subject</field>\n"
                + "<field name=\"id\">sbj_123_1</field><field name=\"rid\">123</field>\n"
                + "<field name=\"subject_grp\">Ohio \u2013 Akron</field>\n</doc>\n"
                + "<doc>\n<field name=\"db\">author</field>\n<field name=\"id\">aut_123_0</field>\n"
                + "<field name=\"rid\">123</field>\n<field name=\"author_grp\">Smith, Jane.</field>\n</doc>\n"
                + "<doc>\n<field name=\"db\">author</field>\n<field name=\"id\">aut_123_1</field>\n"
                + "<field name=\"rid\">123</field>\n<field name=\"author_grp\">Dupr\u00e9, Jean.</field>\n</doc>\n";
        // Reads a fixture relative to the working directory.
        assertEquals(expected, parser.parse2SolrXml("src/test/resources/record.xml"));
    }

    @Test
    public void formatFromLeaderAnd007And008() throws Exception {
        // In "00000nam" the characters at offsets 6 and 7 are 'a' and 'm'. The cases expect am to
        // give book and as to give journal. mm is split by 008 offset 26, where 'j' gives internet
        // and 'a' gives electronicMedia. A 007 starting "sd" adds CDMusic after book, and an
        // unlisted pair such as zz still gives book.
        assertEquals(Arrays.asList("book"), values(parse("<leader>00000nam</leader>"), "format"));
        assertEquals(Arrays.asList("journal"), values(parse("<leader>00000nas</leader>"), "format"));
        assertEquals(Arrays.asList("internet"), values(parse("<leader>00000nmm</leader>"
                + "<controlfield tag=\"008\">" + pad("", 26) + "j</controlfield>"), "format"));
        assertEquals(Arrays.asList("electronicMedia"), values(parse("<leader>00000nmm</leader>"
                + "<controlfield tag=\"008\">" + pad("", 26) + "a</controlfield>"), "format"));
        assertEquals(Arrays.asList("book", "CDMusic"), values(parse("<leader>00000nam</leader>"
                + "<controlfield tag=\"007\">sd</controlfield>"), "format"));
        assertEquals(Arrays.asList("book"), values(parse("<leader>00000nzz</leader>"), "format"));
    }

    @Test
    public void languageAndLiteraryFormFrom008() throws Exception {
        // Thirty-three spaces put 'p' at 008 offset 33, the literary form, and "fre" at offsets 35
        // to 37, the language.
        String out = parse("<controlfield tag=\"008\">" + pad("", 33) + "p fre d</controlfield>");
        assertEquals(Arrays.asList("fre"), values(out, "language"));
        assertEquals(Arrays.asList("poetry"), values(out, "literaryForm"));
        // This 008 is only 37 characters long, so offset 37 is missing and the expected language
        // falls back to "eng".
        out = parse("<controlfield tag=\"008\">" + pad("", 33) + "p fr</controlfield>");
        assertEquals(Arrays.asList("eng"), values(out, "language"));
    }

    @Test
    public void lexileFrom521WithInd1Eight() throws Exception {
        // With ind1 '8', $a "HL600L" is expected to split into code "HL" and measure "600". With a
        // blank ind1 at 263 no lexile field appears.
        String out = parse("<datafield tag=\"521\" ind1=\"8\" ind2=\" \"><subfield code=\"a\">HL600L</subfield>"
                + "<subfield code=\"b\">Lexile</subfield></datafield>");
        assertEquals(Arrays.asList("HL"), values(out, "lexileCode"));
        assertEquals(Arrays.asList("600"), values(out, "lexileMeasure"));
        out = parse("<datafield tag=\"521\" ind1=\" \" ind2=\" \"><subfield code=\"a\">HL600L</subfield>"
                + "<subfield code=\"b\">Lexile</subfield></datafield>");
        assertEquals(new ArrayList<String>(), values(out, "lexileMeasure"));
    }

    @Test
    public void studyProgramsFrom526OneSetEach() throws Exception {
        // Each program appears twice. The expected output lists each program once and keeps only
        // its first reading level (4.5, not 9.9; 5.1, not 7.0). "Reading count" in the data comes
        // out as "Reading counts".
        String out = parse(arl("Accelerated Reader", "4.5") + arl("Reading count", "5.1")
                + arl("Accelerated Reader", "9.9") + arl("Reading count", "7.0"));
        assertEquals(Arrays.asList("Accelerated Reader", "Reading counts"), values(out, "studyPrgm"));
        assertEquals(Arrays.asList("4.5"), values(out, "AR_readingLevel"));
        assertEquals(Arrays.asList("MG"), values(out, "AR_interestLevel"));
        assertEquals(Arrays.asList("5.1"), values(out, "RC_readingLevel"));
    }

    @Test
    public void subfieldsIncludedOrExcludedAndJoined() throws Exception {
        // Its own two-field config on tag 500. "incl" keeps only a and c, joined by "/", so the
        // expected value is "A/C". "excl" drops a and joins the rest with " + ", giving "B + C".
        File conf = tmp.newFile("conf.xml");
        Files.writeString(conf.toPath(), "<indexConfig>"
                + "<field name=\"incl\" tag=\"500\" subfieldIncl=\"a,c\" subfieldExcl=\"\" sfConcatStr=\"/\"/>"
                + "<field name=\"excl\" tag=\"500\" subfieldIncl=\"\" subfieldExcl=\"a\" sfConcatStr=\" + \"/>"
                + "</indexConfig>");
        String out = parse(new MarcXmlSolrParser(conf.getPath()), "<datafield tag=\"500\" ind1=\" \" ind2=\" \">"
                + "<subfield code=\"a\">A</subfield><subfield code=\"b\">B</subfield><subfield code=\"c\">C</subfield></datafield>");
        assertEquals(Arrays.asList("A/C"), values(out, "incl"));
        assertEquals(Arrays.asList("B + C"), values(out, "excl"));
    }

    /**
     * Builds a 526 with the program in $a, a fixed interest level "MG" in $b and the reading level
     * in $c.
     */
    private static String arl(String program, String readingLevel) {
        return "<datafield tag=\"526\" ind1=\"0\" ind2=\" \"><subfield code=\"a\">" + program + "</subfield>"
                + "<subfield code=\"b\">MG</subfield><subfield code=\"c\">" + readingLevel + "</subfield></datafield>";
    }

    private static String pad(String s, int len) {
        // Left-justifies with spaces, so pad("", 26) is 26 spaces and the next character lands at
        // offset 26.
        return String.format("%-" + len + "s", s);
    }

    private String parse(String fields) throws Exception {
        return parse(parser, fields);
    }

    /** Writes a record with 001 "1", the given fields and a 245, and maps it. */
    private String parse(MarcXmlSolrParser p, String fields) throws Exception {
        // A new file for each call, so several parses in one test don't overwrite each other.
        File rec = tmp.newFile();
        Files.writeString(rec.toPath(), "<record><controlfield tag=\"001\">1</controlfield>" + fields
                + "<datafield tag=\"245\" ind1=\"0\" ind2=\"0\"><subfield code=\"a\">T</subfield></datafield></record>");
        return p.parse2SolrXml(rec.getPath());
    }

    /**
     * Collects the text of every field with this name across all docs, in document order. The lazy
     * group stops at the first closing tag, and the list is empty when the name never occurs.
     */
    private static List<String> values(String solrXml, String name) {
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile("<field name=\"" + name + "\">(.*?)</field>").matcher(solrXml);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }
}

/*
 * Runs SoltetecSolrIndex against a local JDK HttpServer that records every body posted to the
 * database's Solr update path. setUp starts the server on a free port and creates the record
 * folder under the temporary z/210/record/<db>. The conf helper writes a config pointing at both.
 * The main test calls updateIndex repeatedly and checks the posts: adds for new files, nothing for
 * unchanged ones, delete then add for a changed file, delete for a removed one, and a commit after
 * each run. tearDown stops the server and clears /data/solr/<db>.
 */
package soltetec.solrindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class SoltetecSolrIndexTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * nanoTime makes the name unique per run, so the context path and the /data/solr/<db>
     * directory don't clash with earlier runs.
     */
    private final String db = "soltetectest" + System.nanoTime();
    /**
     * Synchronized because the handler adds from server threads while the test thread reads.
     */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer solr;
    private File folder;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and conf reads it back through getAddress().
        solr = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only POSTs to /solr/<db>/update are recorded. Requests to other paths get the server's
        // 404 and are not counted.
        solr.createContext("/solr/" + db + "/update", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 with length -1 sends an empty body, so the poster logs no error.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        solr.start();
        new File("/data/solr").mkdirs();
        folder = new File(tmp.getRoot(), "z/210/record/" + db + "/f");
        folder.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        solr.stop(0);
        File state = new File("/data/solr/" + db);
        // listFiles returns null when the directory was never created, for example when nothing
        // was indexed, so the loop guards against it.
        File[] files = state.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        state.delete();
    }

    @Test
    public void indexesNewChangedAndDeletedFilesOnce() throws Exception {
        String conf = conf("sHost=localhost\n");
        File one = record("1", "One");
        record("2", "Two");
        // A plain file next to the record folder must add no posts, which the count of three
        // confirms.
        Files.writeString(new File(folder.getParentFile(), "notes.txt").toPath(), "not a folder");

        SoltetecSolrIndex index = new SoltetecSolrIndex(conf);
        index.updateIndex();
        assertEquals(3, posts.size());
        // The two adds may come in either order, so they are sorted first. "…id\">1<" sorts before
        // "…id\">2<".
        List<String> adds = new ArrayList<String>(posts.subList(0, 2));
        Collections.sort(adds);
        for (int i = 0; i < 2; i++) {
            String rid = String.valueOf(i + 1);
            assertTrue(adds.get(i).startsWith("<add><doc>\n<field name=\"db\">main</field>\n<field name=\"id\">" + rid + "<"));
            assertTrue(adds.get(i).contains("<field name=\"id\">sbj_" + rid + "_0</field>"));
            assertTrue(adds.get(i).contains("<field name=\"id\">aut_" + rid + "_0</field>"));
        }
        assertEquals("<commit/>", posts.get(2));

        posts.clear();
        // Nothing changed, so only the commit is expected.
        index.updateIndex();
        assertEquals(Arrays.asList("<commit/>"), posts);

        posts.clear();
        Files.writeString(one.toPath(), recordXml("1", "One again"));
        // Moves the modification time forward 10 seconds, so it surely differs from the one seen
        // in the previous run.
        one.setLastModified(one.lastModified() + 10000);
        index.updateIndex();
        assertEquals(3, posts.size());
        assertEquals("<delete><query>rid:1</query></delete>", posts.get(0));
        assertTrue(posts.get(1).contains("<field name=\"title\">One again</field>"));

        posts.clear();
        new File(folder, "2.xml").delete();
        index.updateIndex();
        assertEquals(Arrays.asList("<delete><query>rid:2</query></delete>", "<commit/>"), posts);

        posts.clear();
        // A new instance sees nothing to do, which shows that what was indexed outlasts the
        // object.
        new SoltetecSolrIndex(conf).updateIndex();
        assertEquals(Arrays.asList("<commit/>"), posts);
    }

    @Test
    public void databaseWithoutSolrHostIsLeftAlone() throws Exception {
        record("1", "One");
        // Without an sHost line nothing is posted, not even a commit.
        new SoltetecSolrIndex(conf("")).updateIndex();
        assertEquals(new ArrayList<String>(), posts);
    }

    private String conf(String sHostLine) throws Exception {
        File conf = tmp.newFile();
        // sIndexConfig is made absolute so it doesn't depend on where the indexer resolves paths,
        // and zRoot plus zPort give the folder layout built in setUp.
        Files.writeString(conf.toPath(), "# test database\nzDatabase=" + db + "\n" + sHostLine
                + "sPort=" + solr.getAddress().getPort() + "\n"
                + "sIndexConfig=" + new File(MarcXmlSolrParserTest.INDEX_CONF).getAbsolutePath() + "\n"
                + "zRoot=" + tmp.getRoot() + "/z\nzPort=210\n");
        return conf.getPath();
    }

    private File record(String rid, String title) throws Exception {
        File rec = new File(folder, rid + ".xml");
        Files.writeString(rec.toPath(), recordXml(rid, title));
        return rec;
    }

    private static String recordXml(String rid, String title) {
        // One 100 and one 650 per record give exactly one author doc and one subject doc, ids
        // aut_<rid>_0 and sbj_<rid>_0.
        return "<record><controlfield tag=\"001\">" + rid + "</controlfield>"
                + "<datafield tag=\"100\" ind1=\"1\" ind2=\" \"><subfield code=\"a\">Author</subfield></datafield>"
                + "<datafield tag=\"245\" ind1=\"0\" ind2=\"0\"><subfield code=\"a\">" + title + "</subfield></datafield>"
                + "<datafield tag=\"650\" ind1=\" \" ind2=\"0\"><subfield code=\"a\">Subject</subfield></datafield></record>";
    }
}

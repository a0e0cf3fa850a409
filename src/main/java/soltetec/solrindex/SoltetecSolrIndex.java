package soltetec.solrindex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoltetecSolrIndex extends FileWatcher {

    /**
     * parser for bibliographic record
     */
    static MarcXmlSolrParser mParser;
    /**
     * Solr index post agent
     */
    private SolrDocPoster solrDocPoster;
    // configuration parameters
    private String sHost = "";
    private String sPort = "8983";
    private String sDb = "";
    private String sIndexConfig = "/etc/soltetec/solr/conf/indexConf.xml";
    private String solrDataDir = "/data/solr/";
    private String zDataDir = "";

    public SoltetecSolrIndex(String ocfFile) {
        loadConfig(ocfFile);
        // The process exits here if the index mapping file is missing, because the parser cannot
        // map fields without it.
        if (!new File(sIndexConfig).exists()) {
            System.err.println("Unable to read soltetec configuaration!");
            System.exit(1);
        }
        mParser = new MarcXmlSolrParser(sIndexConfig);

        // Host, port and core come from the soltetec config; an empty host still builds a URL, and
        // updateIndex then skips posting.
        String solrSrvUrl = String.format("http://%s:%s/solr/%s/update", sHost, sPort, sDb);
        solrDocPoster = new SolrDocPoster(solrSrvUrl);
    }

    @Override
    protected void onFileDelete(String fname) {
        System.out.println("delete: " + fname);
        deleteRecord(fname);
    }

    @Override
    protected void onFileChange(String fname) {
        // A change is handled as delete then add, so stale subject and author child docs from the
        // old version are removed by rid first.
        System.out.println("changed: " + fname);
        deleteRecord(fname);
        addRecord(fname);
    }

    @Override
    protected void onFileNew(String fname) {
        System.out.println("new: " + fname);
        addRecord(fname);
    }

    private void addRecord(String fname) {
        //parse BibRecord file to Solr record
        String solrDoc = mParser.parse2SolrXml(fname);

        //post record to Solr
        if (!solrDoc.isEmpty()) {
            solrDocPoster.post("<add>" + solrDoc + "</add>");
        }
    }

    private void deleteRecord(String fname) {
        // The record id is the digit run just before ".xml", so "/x/123.xml" deletes every doc
        // with rid 123: the main doc and all its children.
        Pattern p = Pattern.compile("(.*?)(\\d+)\\.xml");
        Matcher m = p.matcher(fname);
        if (m.matches()) {
            String rid = m.group(2);
            String solrDoc = "<delete><query>rid:" + rid + "</query></delete>";
            System.out.println(solrDoc);
            solrDocPoster.post(solrDoc);
        }
    }

    /**
     * Index the record files in zDataDir to the Solr server and commit.
     *
     * Nothing is done unless the Solr host and the record data folder
     * (zDataDir) are configured.
     */
    public void updateIndex() {
        if (hasSolrDb()) {
            // index .xml record files in zDataDir
            this.check(this.zDataDir);
            // Commit runs once after the whole folder scan rather than once per file.
            solrDocPoster.post("<commit/>");
        }
    }

    /**
     * Check if the Solr host and the record data directory are configured.
     *
     * It is called by the method updateIndex() to know if there is data to be indexed
     *
     * @return whether the Solr database is set (true) or not (false)
     */
    private boolean hasSolrDb() {
        return (!sHost.isEmpty() && !zDataDir.isEmpty());
    }

    @Override
    protected Map<String, Long> loadStat(String dir) {

        // The state file is named after the last path part of the watched folder and kept per
        // database under solrDataDir.
        String dirName = dir.substring(dir.lastIndexOf('/') + 1);
        Map<String, Long> dbStat = new HashMap<String, Long>();
        File d = new File(solrDataDir + "/" + sDb + "/" + dirName + ".ser");
        if (d.exists()) {
            try (FileInputStream fs = new FileInputStream(d);
                    ObjectInputStream os = new ObjectInputStream(fs)) {
                // Read or cast errors are printed and an empty map is returned, so every file then
                // counts as new and is indexed again.
                dbStat = (HashMap) os.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return dbStat;
    }

    @Override
    protected void saveStat(String dir, Map<String, Long> dirStat) {

        String dirName = dir.substring(dir.lastIndexOf('/') + 1);
        File statDir = new File(solrDataDir);
        if (!statDir.exists()) {
            // The process exits if the state root is missing; only the per-database folder under
            // it is created.
            System.err.printf("%S does not exist ", solrDataDir);
            System.exit(1);
        }

        File dbPath = new File(statDir, sDb);
        if (!dbPath.exists()) {
            dbPath.mkdir();
        }

        File stat = new File(dbPath, dirName + ".ser");
        try (FileOutputStream fs = new FileOutputStream(stat);
                ObjectOutputStream os = new ObjectOutputStream(fs)) {
            os.writeObject(dirStat);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadConfig(String cfFile) {

        // get soltetec configuration
        Map<String, String> ocf = this.getSoltetecConfig(cfFile);
        File file = new File(cfFile);
        if (!file.exists() || !file.canRead()) {
            System.err.printf("Error: unable to read %s", cfFile);
        }

        if (ocf.containsKey("zDatabase")) {
            this.sDb = ocf.get("zDatabase");
        } else {
            System.err.printf("Error: database name is missing in %s", cfFile);
        }
        if (ocf.containsKey("sHost")) {
            this.sHost = ocf.get("sHost");
        }
        if (ocf.containsKey("sPort")) {
            this.sPort = ocf.get("sPort");
        }
        if (ocf.containsKey("sIndexConfig")) {
            this.sIndexConfig = ocf.get("sIndexConfig");
        }
        // The record folder is zRoot/zPort/record/<zDatabase>; without both keys it stays empty
        // and updateIndex does nothing.
        if (ocf.containsKey("zRoot") && ocf.containsKey("zPort")) {
            this.zDataDir = String.format("%s/%s/record/%s", ocf.get("zRoot"), ocf.get("zPort"), this.sDb);
        }

    }

    /**
     * Extracts configuration parameters from a file.
     *
     * The configuration file must be of the properties type, with 'param_name=param_value'
     * one per line. Lines starting with '#' are not considered.
     *
     * @param path the configuration file.
     * @return a map with the parameters and its values
     */
    private Map<String, String> getSoltetecConfig(String path) {

        FileReader f = null;
        Map<String, String> ocf = new HashMap<String, String>();
        try {

            // open it
            f = new FileReader(path);
            BufferedReader br = new BufferedReader(f);
            String str = "";
            // read all the file
            while ((str = br.readLine()) != null) {
                str = str.trim();
                // skip comments
                if (str.startsWith("#")) {
                    continue;
                }
                // get param_name and param_value
                int p = str.indexOf('=');
                // Lines without '=' or starting with it are ignored; name and value are not
                // trimmed, so "a = b" stores the key "a " and the value " b".
                if (p > 0) {
                    String name = str.substring(0, p);
                    String value = str.substring(p + 1);
                    ocf.put(name, value);
                }
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SoltetecSolrIndex.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SoltetecSolrIndex.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // release file resources
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ex) {
                    Logger.getLogger(SoltetecSolrIndex.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return ocf;
    }

}

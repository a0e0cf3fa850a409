// Stand-in Solr server for running the indexer on this machine: starts a real Solr with
// JettySolrRunner on the Solr home in stubs/solr/home, on port 8983 or the port given as argument.
package solrstub;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;

public class SolrServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8983;
        JettyConfig config = JettyConfig.builder().setPort(port).setContext("/solr").build();
        JettySolrRunner solr = new JettySolrRunner(System.getProperty("solrstub.home", "home"), config);
        solr.start();
        System.out.println("Solr running at " + solr.getBaseUrl());
        Thread.currentThread().join();
    }
}

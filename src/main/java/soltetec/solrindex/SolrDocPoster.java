package soltetec.solrindex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Posts Solr update XML (add, delete, commit) to one Solr update URL.
 */
public class SolrDocPoster {

    private String solrUrl;

    public SolrDocPoster(String solrUrl) {
        this.solrUrl = solrUrl;
    }

    /**
     * Sends the XML as the body of a POST. Errors and non-2xx answers are logged, not thrown, so
     * the caller goes on with the next database.
     */
    public void post(String xml) {
        try {
            // A new connection is opened for each call, so no state is kept between posts.
            HttpURLConnection conn = (HttpURLConnection) new URL(solrUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // Closing the stream ends the request body before the status is read.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any status from 200 to 299 counts as success: 204 / 100 gives 2, 404 gives 4, and -1
            // (not a valid HTTP answer) gives 0.
            if (code / 100 != 2) {
                InputStream es = conn.getErrorStream();
                // getErrorStream is null when the server sent no body, hence the empty string.
                String body = es == null ? "" : new String(es.readAllBytes(), StandardCharsets.UTF_8);
                Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE,
                        "{0} answered {1}: {2}", new Object[]{solrUrl, code, body});
            }
            conn.disconnect();
        } catch (IOException ex) {
            Logger.getLogger(SolrDocPoster.class.getName()).log(Level.SEVERE, solrUrl, ex);
        }
    }
}

/*
 * Runs a timer task that, once now and then every minute, rescans the conf directory and updates
 * one SoltetecSolrIndex per entry there.
 */
package soltetec.solrindex;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends TimerTask {

    /**
     * Keyed by the conf file, in the order first seen; entries are only added, so an index stays
     * here after its file is removed.
     */
    private Map<File, SoltetecSolrIndex> osiList = new LinkedHashMap<>();

    public static void main(String arg[]) throws Exception {
        TimerTask osi = new Main();

        // Create a Timer
        Timer timer = new Timer();

        // Run the task now and then once every minute.
        timer.schedule(osi, new Date(), 60 * 1000);
    }

    public void loadDb() {
        File confDir = new File("/etc/soltetec/conf");
        // /etc/soltetec/conf must exist, because listFiles returns null otherwise.
        for (File db : confDir.listFiles()) {
            if (!osiList.containsKey(db)) {
                System.out.println("adding:"+db.getName());
                osiList.put(db, new SoltetecSolrIndex(db.getAbsolutePath()));
            }
        }
    }

    @Override
    public void run() {
        loadDb();
        // Indexes are updated one after another on the timer thread.
        for(Map.Entry<File, SoltetecSolrIndex> e:osiList.entrySet()) {
            System.out.println(e.getKey().getName());
            e.getValue().updateIndex();
        }
    }
    
}

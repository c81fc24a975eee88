/*
 * Keeps best run times for performance tests in perftest-timings.dat, keyed by bridge type and
 * test name. loadData fills an in-memory map from the file's comma-separated lines, getBestTime
 * reads that map, and writeTime appends one line per run and may raise the stored best. Each
 * appended line carries the best time current when it was written, so a later loadData rebuilds
 * the map from those lines, with later lines overriding earlier ones for the same key.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDatabaseServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class TimedTestData {
    private static final String TIME_DATA_FILE = "perftest-timings.dat";

    public enum TEST_STATE {
        SUCCESS, FAILED, IMPROVED, BASELINE
    }

    /**
     * Best times in milliseconds, keyed by the bridge-prefixed key from computeKey; empty until
     * loadData runs or writeTime records an IMPROVED or BASELINE result.
     */
    Map<String /*key*/, Long/*time millis*/> bestTimes = new HashMap<String, Long>();

    public TimedTestData() {
    }

    public void loadData() {
        File f = new File(TIME_DATA_FILE);
        // A missing or unreadable file is ignored, leaving the map as it was.
        try {
            FileReader fileReader = new FileReader(f);
            BufferedReader reader = new BufferedReader(fileReader);
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                Scanner scanner = new Scanner(line);
                scanner.useDelimiter(",");
                // Only the second and third fields are used: the padded key, which is trimmed, and
                // the best time recorded when the line was written.
                scanner.next();  // date
                String key = scanner.next().trim();
                long bestTime = scanner.nextLong();
                bestTimes.put(key, new Long(bestTime));
            }
            reader.close();
            fileReader.close();
        } catch (IOException ignored) {
        }
    }

    public final Long getBestTime(String key) {
        return bestTimes.get(computeKey(key));
    }

    /**
     * Prefixes the test key with the core database's bridge type, so times for different bridge
     * types are stored apart; test key "login" becomes "<bridge type>:login".
     */
    private String computeKey(String testKey) {
        String bridgeType = CoreDatabaseServer.getCoreDB().getBridgeType();
        return bridgeType + ":" + testKey;
    }

    public void writeTime(String key, TEST_STATE status, long successMean, long failMean, List<Long> runTimes) {
        if (key.length() > 30) throw new IllegalArgumentException("test key \"" + key + "\" cannot be > 30 chars");
        // Only IMPROVED and BASELINE runs make successMean the new best; SUCCESS and FAILED keep
        // the previous best, and that best is what gets written below.
        if ((status == TEST_STATE.IMPROVED) || (status == TEST_STATE.BASELINE))
            bestTimes.put(computeKey(key), new Long(successMean));
        Long bestTime = getBestTime(key);
        try {
            FileWriter writer = new FileWriter(new File(TIME_DATA_FILE), true);
            PrintWriter p = new PrintWriter(writer);
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            p.print(df.format(new Date()));
            p.print(',');
            p.print(CJIO.formatToLength(computeKey(key), 40, true));
            p.print(',');
            p.print(fmtLong(bestTime));
            p.print(',');
            p.print(fmtLong(successMean));
            p.print(',');
            p.print(fmtLong(failMean));
            p.print(',');
            p.print(CJIO.formatToLength(status.toString(), 8, true));
            for (Long oneTime : runTimes) {
                p.print(',');
                p.print(fmtLong(oneTime));
            }
            p.println();
            p.close();
            writer.close();
        } catch (IOException e) {
            System.err.println("Cannot write timing data \"" + TIME_DATA_FILE + "\" : " + e.getMessage());
        }
    }

    private String fmtLong(long l) {
        return CJIO.padNumToLength(Long.toString(l), 12);
    }

}

/*
 * Runs the program against a client server and a cloud server on local ports and checks the whole
 * path from config file to replicated rows. Each test first writes a config file with writeConfig,
 * then either calls the config and connection code in this JVM or starts TelreTor as a child
 * process with startProgram. The tests then watch both servers through their own JDBC connections,
 * using rows to read results and waitFor to poll. XmlParse keeps its values in static fields, so
 * tests that run in this JVM reset or reread them before asserting.
 */
package telretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Utility.DblinkToJar;
import Utility.XmlParse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * Runs against the two local servers of mariadb-local.sh, in the working directory target/work.
 */
class TelreTorTest {

    /**
     * Port 1 is the port the tests expect every connection attempt to fail on.
     */
    private static final String CLIENT_PORT = "3307", CLOUD_PORT = "3308", DEAD_PORT = "1";
    private static final String USER = "telretor", PASSWORD = "telretor-pass";

    /** Writes a plain config, as shipped, into DIR/src/resource/config/config.xml. */
    private static Path writeConfig(Path dir, String cloudPort) throws Exception {
        // The path is resolved against DIR, so the program must run with DIR as its working
        // directory to find this file.
        Path file = dir.resolve("src/resource/config/config.xml");
        Files.createDirectories(file.getParent());
        // The flag NO marks the values as plain, and a one-second interval keeps the waits in
        // these tests short.
        String xml = "<ENCRIPTION_FLAG>NO</ENCRIPTION_FLAG>\n<SHEDULER_INTERVEL_IN_SECONDS>1</SHEDULER_INTERVEL_IN_SECONDS>\n";
        for (String[] side : new String[][] {{"CLIENT", CLIENT_PORT}, {"CLOUD", cloudPort}}) {
            // In the format, %1$s is the side name (CLIENT or CLOUD), %2$s its port, %3$s the user
            // and %4$s the password, so both sides share a host and credentials and differ only in
            // port.
            xml += String.format("<%1$s_HOST_NAME>127.0.0.1</%1$s_HOST_NAME>\n<%1$s_DATABASE_PORTNO>%2$s</%1$s_DATABASE_PORTNO>\n"
                    + "<%1$s_DB_USERNAME>%3$s</%1$s_DB_USERNAME>\n<%1$s_DB_PASSWORD>%4$s</%1$s_DB_PASSWORD>\n", side[0], side[1], USER, PASSWORD);
        }
        Files.writeString(file, xml);
        return file;
    }

    private static Connection connect(String port) throws Exception {
        // The URL names no database, so every query must qualify its tables or issue USE first.
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + port + "/", USER, PASSWORD);
    }

    private static void execute(Connection conn, String... sqls) throws Exception {
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** Every row of the query, its columns joined by '|'. */
    private static List<String> rows(Connection conn, String sql, Object... params) throws Exception {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Each column is followed by '|', and a SQL NULL appends the text "null", so a
                    // row of 1 and NULL reads "1|null|".
                    row.append(rs.getString(i)).append('|');
                }
                out.add(row.toString());
            }
        }
        return out;
    }

    private static boolean waitFor(Callable<Boolean> check) throws Exception {
        // The loop makes up to 60 checks 500 ms apart, about 30 seconds in all, and returns false
        // instead of throwing, so callers wrap it in assertTrue when a timeout must fail the test.
        for (int i = 0; i < 60; i++) {
            if (check.call()) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }

    /** Starts TelreTor.main in its own JVM in DIR and waits until it reads the client's binary log. */
    private static Process startProgram(Path dir, Connection client) throws Exception {
        // The child runs on the same JVM and classpath as the test, and its stdout and stderr both
        // go to telretor.log in DIR.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), TelreTor.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("telretor.log").toFile()).start();
        // A Binlog Dump thread with an ID above the test's own connection can only have been
        // opened after that connection, so it marks the program as reading the client's log.
        assertTrue(waitFor(() -> !rows(client, "SELECT ID FROM information_schema.PROCESSLIST"
                + " WHERE COMMAND='Binlog Dump' AND ID>CONNECTION_ID()").isEmpty()));
        return process;
    }

    /** Drops the connections opened to CONN's server after CONN, other than binary log readers. */
    private static void killNewerConnections(Connection conn) throws Exception {
        for (String id : rows(conn, "SELECT ID FROM information_schema.PROCESSLIST WHERE ID>CONNECTION_ID() AND COMMAND<>'Binlog Dump'")) {
            // Each id from rows ends in '|', which is stripped before it goes into KILL.
            execute(conn, "KILL " + id.replace("|", ""));
        }
    }

    @Test
    void settingsAreEncryptedOnFirstReadAndDecryptedOnTheNext() throws Exception {
        // Path.of("") writes into the current working directory, the same place the config reader
        // looks.
        Path file = writeConfig(Path.of(""), CLOUD_PORT);
        DblinkToJar.StartDblinkToJar();
        String written = Files.readString(file);
        // After the first read the file is rewritten with the ITSJ flag, the interval is left as
        // plain text, and the password no longer appears anywhere.
        assertTrue(written.contains("<ENCRIPTION_FLAG>ITSJ</ENCRIPTION_FLAG>"));
        assertTrue(written.contains("<SHEDULER_INTERVEL_IN_SECONDS>1</SHEDULER_INTERVEL_IN_SECONDS>"));
        assertFalse(written.contains(PASSWORD));
        List<String> client = Arrays.asList("127.0.0.1", CLIENT_PORT, "", USER, PASSWORD);
        assertEquals(client, XmlParse.ClientDbinfo);
        assertEquals(Arrays.asList("127.0.0.1", CLOUD_PORT, "", USER, PASSWORD), XmlParse.CloudDbinfo);
        assertEquals(PASSWORD, XmlParse.CLIENT_DB_PASSWORD);
        assertEquals("1", XmlParse.SHEDULER_INTERVEL_IN_SECONDS);

        // The parsed fields are cleared first, so the next asserts can only pass if ReadXmlvalue
        // sets them again from the encrypted file.
        XmlParse.ClientDbinfo = new ArrayList<>(Arrays.asList("", "", "", "", ""));
        XmlParse.CLIENT_DB_PASSWORD = null;
        XmlParse.ReadXmlvalue();
        // An identical file shows that reading an already encrypted config does not rewrite or
        // re-encrypt it.
        assertEquals(written, Files.readString(file));
        assertEquals(client, XmlParse.ClientDbinfo);
        assertEquals(PASSWORD, XmlParse.CLIENT_DB_PASSWORD);

        // A file without the flag line counts as plain; the rewrite adds the flag.
        Files.writeString(file, Files.readString(writeConfig(Path.of(""), CLOUD_PORT)).replace("<ENCRIPTION_FLAG>NO</ENCRIPTION_FLAG>\n", ""));
        // The field is cleared so the assertion below proves the file was read again.
        XmlParse.CLIENT_DB_PASSWORD = null;
        XmlParse.ReadXmlvalue();
        assertEquals(PASSWORD, XmlParse.CLIENT_DB_PASSWORD);
        assertTrue(Files.readString(file).contains("<ENCRIPTION_FLAG>ITSJ</ENCRIPTION_FLAG>"));
    }

    @Test
    void connectionChecksReportServersUpAndDown() throws Exception {
        writeConfig(Path.of(""), CLOUD_PORT);
        XmlParse.ReadXmlvalue();
        assertTrue(DblinkToJar.CheckClientConnection());
        assertTrue(DblinkToJar.CheckCloudConnection());
        // Index 1 of each list is the port, so only the port changes between the passing and
        // failing checks.
        XmlParse.ClientDbinfo.set(1, DEAD_PORT);
        XmlParse.CloudDbinfo.set(1, DEAD_PORT);
        assertFalse(DblinkToJar.CheckClientConnection());
        assertFalse(DblinkToJar.CheckCloudConnection());
    }

    @Test
    void changesOnTheClientReachTheCloud() throws Exception {
        Path dir = Files.createDirectories(Path.of("e2e"));
        writeConfig(dir, CLOUD_PORT);
        try (Connection client = connect(CLIENT_PORT); Connection cloud = connect(CLOUD_PORT)) {
            execute(cloud, "DROP DATABASE IF EXISTS telretor_test");
            execute(client, "DROP DATABASE IF EXISTS binlog", "DROP DATABASE IF EXISTS telretor_test",
                    "DROP DATABASE IF EXISTS telretor_only", "CREATE DATABASE telretor_only",
                    "CREATE TABLE telretor_only.skipped (id INT)", "CREATE TABLE telretor_only.onlyclient (id INT)", "CREATE DATABASE binlog",
                    "CREATE TABLE binlog.bin_excludetables (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                    + " tablenames VARCHAR(150))");
            // The table "skipped" is listed before the program starts, so its changes are expected
            // to stay out of the replicated stream.
            try (PreparedStatement ps = client.prepareStatement("INSERT INTO binlog.bin_excludetables (tablenames) VALUES (?)")) {
                ps.setString(1, "skipped");
                ps.executeUpdate();
            }
            Process process = startProgram(dir, client);
            try {
                // This drops the program's connections to the cloud, so anything it sends to the
                // cloud afterwards goes through connections it opens after this point.
                killNewerConnections(cloud);
                for (String table : new String[] {"bin_querylogs", "bin_excludetables", "bin_errorquery"}) {
                    assertEquals(1, rows(client, "SHOW TABLES FROM binlog LIKE ?", table).size());
                }
                // The data covers a doubled quote, a NULL, a primary-key change in an UPDATE and a
                // DELETE; onlyclient's database exists only on the client, so replaying that
                // insert on the cloud must fail.
                execute(client, "CREATE DATABASE telretor_test", "CREATE TABLE telretor_test.t (id INT PRIMARY KEY,"
                        + " name VARCHAR(50) NOT NULL DEFAULT '', at DATETIME, note TEXT, skipped_rows INT NULL)",
                        "USE telretor_test",
                        "INSERT INTO t VALUES (1, 'O''Brien', '2026-01-02 03:04:05', 'first text', NULL),"
                        + " (2, 'plain', '2026-05-06 07:08:09', 'second', 7), (3, 'gone', '2026-01-01 00:00:00', 'x', 1)",
                        "UPDATE t SET id = 4, name = 'Renamed', note = 'changed text' WHERE id = 2",
                        "DELETE FROM t WHERE id = 3",
                        "INSERT INTO telretor_only.skipped VALUES (1)", "INSERT INTO telretor_only.onlyclient VALUES (5)");
                String all = "SELECT * FROM telretor_test.t ORDER BY id";
                List<String> expected = rows(client, all);
                assertEquals(List.of("1|O'Brien|2026-01-02 03:04:05|first text|null|",
                        "4|Renamed|2026-05-06 07:08:09|changed text|7|"), expected);
                // This wait is not asserted, because the assertion below reports the actual rows
                // when it fails.
                waitFor(() -> !rows(cloud, "SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA='telretor_test' AND TABLE_NAME='t'").isEmpty()
                        && rows(cloud, all).equals(expected));
                assertEquals(expected, rows(cloud, all));
                String create = "SHOW CREATE TABLE telretor_test.t";
                assertEquals(rows(client, create), rows(cloud, create));
                // An empty bin_querylogs means every queued statement was processed, whether it
                // succeeded or failed.
                assertTrue(waitFor(() -> rows(client, "SELECT id FROM binlog.bin_querylogs").isEmpty()));
                List<String> errors = rows(client, "SELECT queryval, errorinfo FROM binlog.bin_errorquery");
                // Exactly one error row is expected: the onlyclient insert. The excluded table
                // produces none.
                assertEquals(1, errors.size(), errors::toString);
                assertTrue(errors.get(0).contains("telretor_only.onlyclient") && errors.get(0).contains("doesn't exist"), errors.get(0));
            } finally {
                // The finally block stops the child process even when an assertion fails, so the
                // next test does not start while it still holds connections.
                process.destroy();
                process.waitFor();
            }
        }
    }

    @Test
    void changesStayQueuedWhileTheCloudIsDown() throws Exception {
        Path dir = Files.createDirectories(Path.of("down"));
        // With the cloud on the dead port, statements have nowhere to go and must stay in the
        // queue.
        writeConfig(dir, DEAD_PORT);
        try (Connection client = connect(CLIENT_PORT)) {
            execute(client, "CREATE DATABASE IF NOT EXISTS telretor_test", "DROP TABLE IF EXISTS telretor_test.queued",
                    "CREATE TABLE telretor_test.queued (id INT)");
            Process process = startProgram(dir, client);
            try {
                // The program's non-log connections to the client are dropped, so queueing the
                // insert below needs connections it opens after this point.
                killNewerConnections(client);
                execute(client, "INSERT INTO telretor_test.queued VALUES (42)");
                String queued = "SELECT id FROM binlog.bin_querylogs WHERE queryval LIKE ?";
                // The pattern matches a queued statement naming the table and then the quoted
                // value '42'.
                assertTrue(waitFor(() -> rows(client, queued, "%telretor_test.queued%'42'%").size() == 1));
                // Three seconds covers about three scheduler intervals of one second, and one row
                // afterwards shows the entry was neither removed nor queued twice.
                Thread.sleep(3000);
                assertEquals(1, rows(client, queued, "%telretor_test.queued%'42'%").size());
            } finally {
                process.destroy();
                process.waitFor();
            }
        }
    }
}

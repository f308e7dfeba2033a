package Vimptech.Vmenu;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Opens the client and cloud server connections. A list holds, as XmlParse lays it out: 0 host,
 * 1 port, 2 database (empty), 3 user, 4 password.
 */
public class MysqlConnection {

    public Connection ClientConnWithOutDb(ArrayList<String> Dbinfo) throws SQLException {
        return OpenConnection(Dbinfo, "");
    }

    /**
     * A statement logged under a database is replayed as "USE db; sql;" in one statement, hence
     * allowMultiQueries.
     */
    public Connection ServerConnWithoutDb(ArrayList<String> Dbinfo) throws SQLException {
        return OpenConnection(Dbinfo, "?allowMultiQueries=true");
    }

    private Connection OpenConnection(ArrayList<String> Dbinfo, String options) throws SQLException {
        String url = "jdbc:mysql://" + Dbinfo.get(0) + ":" + Dbinfo.get(1) + "/" + Dbinfo.get(2) + options;
        return DriverManager.getConnection(url, Dbinfo.get(3), Dbinfo.get(4));
    }
}

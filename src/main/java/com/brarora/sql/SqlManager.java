/*
 * Opens a new JDBC connection for each call, runs one SQL string on it and, when that yields a
 * result set, copies each row into a QueryResult keyed by column label, with null values stored as
 * empty strings. The finally block closes the connection whether or not the SQL worked.
 */
package com.brarora.sql;

import com.brarora.util.PropertiesReader;
import com.brarora.util.StringTool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

// Runs SQL on one database alias: "" is the default database (db.url), any other its db.<alias>.url
public class SqlManager {

    private static Logger logger = Logger.getLogger(SqlManager.class);

    private String url = "";

    public SqlManager() {

        this("");
    }

    public SqlManager(String alias) {

        // The URL is read once, when the object is made; alias epaper reads key db.epaper.url.
        url = PropertiesReader.getProperty(alias.equals("") ? "db.url" : "db." + alias + ".url");
    }

    // One QueryResult a row; empty where the SQL fails or gives no rows
    public Vector queryResult(String sql) {

        Vector rows = new Vector();
        Connection conn = null;

        try {
            conn = DriverManager.getConnection(url);
            Statement stmt = conn.createStatement();
            // execute() returns false for updates and other statements with no result set, and
            // those give an empty Vector.
            if (stmt.execute(sql)) {
                ResultSet rs = stmt.getResultSet();
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Hashtable row = new Hashtable();
                    for (int i = 1; i <= meta.getColumnCount(); i ++)
                        row.put(meta.getColumnLabel(i), StringTool.validString(rs.getString(i)));
                    rows.addElement(new QueryResult(row));
                }
            }
        } catch (SQLException e) {
            logger.error("SQL failed: " + sql, e);
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {}
        }
        return rows;
    }

    public void update(String sql) {

        queryResult(sql);
    }
}

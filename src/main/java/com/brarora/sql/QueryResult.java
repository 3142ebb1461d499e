package com.brarora.sql;

import com.brarora.util.StringTool;

import java.util.Hashtable;

// One row of a query: column name to value as text
public class QueryResult {

    private Hashtable row;

    public QueryResult(Hashtable row) {

        this.row = row;
    }

    public String getString(String column) {

        return StringTool.validString((String) row.get(column));
    }
}

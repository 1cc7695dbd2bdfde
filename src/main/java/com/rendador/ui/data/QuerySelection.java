/*
 * Pairs a where clause, held in a mutable StringBuilder, with its parameter array. toString prints
 * both.
 */
package com.rendador.ui.data;

import java.util.Arrays;

public class QuerySelection {
    public StringBuilder where;
    public String[]params;
    
    public QuerySelection(StringBuilder where, String[] params) {
        this.where = where;
        this.params = params;
    }
    
    public QuerySelection(String where, String[]params) {
    	// A null string stays null rather than becoming an empty builder.
    	this(where==null?null:new StringBuilder(where), params);
    }
    
    public String toString() {
    	return "where = <" + where + ">, params = " + Arrays.toString(params);
    }
}

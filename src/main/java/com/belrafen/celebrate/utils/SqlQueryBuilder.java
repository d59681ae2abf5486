/*
 * Assembles a SELECT statement from separate clause fields, rebuilding the full string after every
 * change so getQuery always returns the latest state. Clause text is inserted exactly as given,
 * and the fields are joined in SQL clause order.
 */
package com.belrafen.celebrate.utils;

public class SqlQueryBuilder {

    private String query = "";
    private String select = "SELECT";
    private String from = " FROM ";
    private String where = "";
    private String groupBy = "";
    private String orderBy = "";
    private String limit = "";

    /**
     * A null columnNames list gives "SELECT * FROM t". For {"a","b"} the result is "SELECT a, b FROM
     * t".
     */
    public SqlQueryBuilder(String[] columnNames, String tableName) {
        if (columnNames == null) {
            select += " *";
        } else {
            StringBuilder columns = new StringBuilder("");
            for(int i = 0; i < columnNames.length; i++) {
                if(i > 0){
                    columns.append(",");
                }
                columns.append(" ").append(columnNames[i]);
            }
            select += columns.toString();
        }
        from += tableName;

        buildQuery();
    }

    public void addWhere(String whereClause) {
        // Empty clauses are ignored; each other clause is wrapped in parentheses and joined with
        // AND, e.g. "a=1" then "b=2 OR c=3" gives " WHERE (a=1) AND (b=2 OR c=3)".
        if (!whereClause.isEmpty()) {
            if (where.isEmpty()) {
                where = " WHERE (";
            } else {
                where = where + " AND (";
            }
            where = where + whereClause + ")";
            buildQuery();
        }
    }

    public void addOrderBy(String orderByClause) {
        // Only the first ORDER BY is kept; later calls leave it unchanged.
        if(this.orderBy.isEmpty()){
            this.orderBy = " ORDER BY " + orderByClause;
        }
        buildQuery();
    }

    public void addOffset(int offset) {
        // The offset is added only after a limit exists, so addLimit must be called first, or the
        // offset is dropped.
        if(!this.limit.isEmpty()){
            this.limit = this.limit + " OFFSET " + offset;
        }
        buildQuery();
    }

    private void buildQuery() {
        query = select +
            from +
            where +
            groupBy +
            orderBy +
            limit;
    }

    public void addLimit(int limit) {
        // Only the first limit is kept, and it is skipped once an offset has been appended.
        if(this.limit.isEmpty()){
            this.limit = " LIMIT " + limit;
        }
        buildQuery();
    }

    public String getQuery() {
        return query;
    }
}
